/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports results as local broadcasts. Progress is kept as a PlaylistStatus that setStatus
 * also writes to shared preferences, so the static isLoading, isExpanding and isSaving helpers can
 * read it from other components. A load reads a file through a PlaylistLoader, rejects it if it is
 * too old, and stores it in the static current playlist. An expand rebuilds that current playlist
 * with tracks from four string-array resources, so a successful load must come first, and it can
 * then save the result. A cancel is caught in onStartCommand on the main thread, and the worker
 * checks the volatile flags after each long step.
 */
package com.mivorio.dev550261.app509723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio229661_PlaylistManager extends IntentService {
    /**
     * All action and broadcast strings begin with the prefix returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered with it in this
     * process get them.
     */
    protected static final String BROADCAST_ERROR = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The extra keys use a shorter prefix than the actions: it has no Audio229661 segment, so
     * receivers must use these constants rather than getActionPrefix.
     */
    protected static final String EXTRA_FILENAME = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID";


    private static final String PREFERENCES_NAME = "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager";
    private static final String PREFERENCES_NAME_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is the default maximum age when a load intent has
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * The field is static, so the playlist outlives each service instance. Load and expand replace
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Only an ACTION_CANCEL sets this flag, on the main thread. It stays true for this service
	 * instance, so every later intent that instance handles is treated as cancelled.
	 */
	private volatile boolean cancelled;
    /**
     * This is the in-memory copy of the status that setStatus writes to preferences.
     * broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the latest loader and builder, so that onStartCommand and onDestroy can cancel
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    //
    // LocalBroadcastManager is from Google's compatibility pack
    //
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.";
    }

    public Audio229661_PlaylistManager() {
        super("Audio229661_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * whatever its timestamp. An intent without the extra would use one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio229661_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every branch of onHandleIntent
        // and savePlaylist broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here because onStartCommand runs right away on the main thread. In
        // onHandleIntent it would wait in the queue behind the job it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is skipped while the status is SAVING, because savePlaylist then uses it to
        // write the file.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("unused")
	@Override
    protected void onHandleIntent(Intent intent) {
        //
        // Note that this method runs in a separate thread so shouldn't interact with the UI
        //
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns the age check off. Intents built
                // elsewhere without the extra get one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // do the loading
                final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load, because a cancel may arrive while the
                // file is read. It takes priority over any result.
                final boolean loadCancelled = cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled());
                if (loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (result == null) {
                    // The status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, goes in EXTRA_STATUS so receivers can tell why nothing
                    // loaded.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else {
                    // send the broadcast
                    if (result != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio229661_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(result);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // 0 is not a valid resource id, so getStringArray below throws
                // Resources.NotFoundException if any of the four id extras is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean savePlaylistAfterExpansion = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist = getCurrentPlaylist();
                // Expanding builds on the playlist from an earlier load. Without one, the error
                // broadcast has no filename or id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder is also stored in expander so that a cancel can stop it
                        // mid-build. The id, name and metadata are copied from the current
                        // playlist, and only the tracks come from the resources.
                        final Playlist.PlaylistBuilder builder = expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (builder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            builder.description = playlist.description;
                            builder.link = playlist.link;
                            builder.author = playlist.author;
                            builder.imageUrl = playlist.imageUrl;
                            result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked again after the build, because a cancel can arrive while the tracks are
                // added.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (result == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion, while result
                    // becomes the current playlist below.
                    AudioService.onPlaylistExpanded(playlist);
                    // send the broadcast
                    if (result != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio229661_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(result);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (savePlaylistAfterExpansion) {
                        // The save uses result directly, so it does not depend on the static field
                        // set just above.
                        savePlaylist(result, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The status is set before broadcastError, because the broadcast carries the current
        // status.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the field so that a cancel in onStartCommand can reach it while
        // the file is written.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Returning here keeps success from falling through to the error path below, which
            // only an IOException reaches.
            return;
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status is set
     * for the last four; the caller handles a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before the load, so time spent reading the file does not add to the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A maximum age of 0 or less turns the check off. Example: with the one-day
                // default and a timestamp 90,000,000 ms before now, age is greater than
                // 86,400,000, so the result is STALE. A timestamp in the future gives a negative
                // age, which is also STALE.
                if (maxAgeMillisecs > 0) {
                    final long age = now - loader.timestamp;
                    if ((age < 0) || (age > maxAgeMillisecs)) {
                        // the file is too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent checks for a cancel, so it can
                // hear of a playlist that is later reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value. From onHandleIntent this runs on the worker thread.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes into the broadcast as its enum name. Callers set the status first, so it
        // names this failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The result is UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if ((preferences != null) && preferences.contains(PREFERENCES_NAME_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
