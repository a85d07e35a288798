/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * to in-process receivers through LocalBroadcastManager. onHandleIntent dispatches by action: a
 * load reads a file through Playlist.PlaylistLoader and checks its age, an expansion rebuilds the
 * current playlist with tracks from four string-array resources and may then save it, and a save
 * writes the current playlist. The current playlist lives in a static field shared with other
 * classes. Each step's PlaylistStatus is mirrored into SharedPreferences so the static isLoading,
 * isExpanding and isSaving queries can read it from any context. A cancel intent is caught in
 * onStartCommand, which flags the running loader or builder, and the worker checks those flags
 * after each step.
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

public class Audio226837_PlaylistManager extends IntentService {

    /**
     * Each action and broadcast name is getActionPrefix() plus a suffix, so senders and receivers
     * should build them from these constants.
     */
    public static final String ACTION_CANCEL_PROCESS = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the preferences file where setStatus stores the status under the key "STATUS" and
     * readStatus reads it back.
     */
    static final String PREFS_NAME = "com.mivorio.dev550261.app509723.Audio226837.PlaylistManager";

    // 60 * 60 * 24 * 1000 = 1 day
    static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; a load or expansion replaces it, and expansion
     * and saving read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * onStartCommand and onDestroy write these on the main thread while onHandleIntent reads them
     * on the worker thread, and volatile makes each write visible across threads; cancelled is
     * only ever set, never cleared, in this class.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * setStatus keeps this equal to the value in preferences, and the broadcasts read it from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio226837_PlaylistManager() {
        super("Audio226837_PlaylistManager");
    }

    /**
     * A maximum age of 0 switches off the age check in loadPlaylist, so a file loaded through this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio226837_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(Audio226837_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return load;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or the loader was cancelled or
     * failed; the status records which. After a cancel it leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from the start of the
                // load, not its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.timestamp;
                    // A non-positive limit accepts any age; otherwise the age must lie in
                    // 0..maxAgeMillis. With the one-day default, a file stamped three hours
                    // earlier has age 10,800,000 and is fresh, one stamped 25 hours earlier has
                    // age 90,000,000 and is stale, and a timestamp later than now gives a negative
                    // age and is also stale.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The static field initializers above call this, so it must not depend on instance state.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status from preferences, so any context can ask without a reference to the
     * service; an expansion in progress counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to ERROR_SAVING and an error broadcast
        // that carries the filename.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save out of the error path below; an
                // IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes before returning, so a readStatus call made after setStatus returns sees
        // the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the service has handled
     * its first intent.
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so receivers can tell CANCELLED_LOADING,
        // ERROR_SAVING and the other failures apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is left alone; a pending or running load is marked CANCELLED,
        // as the cancel path in onStartCommand does.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent passes 0 to remove
                // it.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel seen after loadPlaylist returns, whether through the flag, the
                    // loader or the expander, turns the result into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on the loaded playlist is the one that later
                                // expansions and saves work on.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                            // LOADING if the loader was cancelled.
                            broadcastIntent.putExtra(Audio226837_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already placed in loadedPlaylist by a load or
                // setCurrentPlaylist; with none it reports ERROR_EXPANDING with neither filename
                // nor id.
                Playlist imported = loadedPlaylist;
                if (imported != null) {
                    String importedId = imported.id;

                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException otherwise, including for the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    boolean save = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing one (null) still lets the
                    // save flag through, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // A cancel that arrived before building starts ends the expansion here, before
                    // any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, imported.id);
                        return;
                    } else {
                        if (imported != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(imported.id, imported.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the imported description, author,
                                    // image and link; only the tracks are new.
                                    expander.description = imported.description;
                                    expander.author = imported.author;
                                    expander.imageUrl = imported.imageUrl;
                                    expander.link = imported.link;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // onStartCommand or onDestroy can cancel the builder while addTracks and build
                    // run, so its flag is checked before the result is used.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, importedId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; only
                        // afterwards is loadedPlaylist replaced by the expanded one.
                        AudioService.onPlaylistExpanded(imported);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (save) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, importedId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; with none loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PROCESS.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the loader or builder while onHandleIntent
        // is still busy; super also queues the intent for onHandleIntent, which ignores it.
        if ((intent != null) && ACTION_CANCEL_PROCESS.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
