/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks the work by intent action. Loading and
 * saving go through Playlist.PlaylistLoader, while expansion rebuilds the current playlist with a
 * Playlist.PlaylistBuilder fed from string-array resources. Every state change passes through
 * setStatus, which also writes the status to shared preferences so the static isLoading, isSaving
 * and isExpanding queries can read it without a service instance. Cancel requests are handled in
 * onStartCommand on the main thread, and the static currentPlaylist links a load or expand to a
 * later expand or save.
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

/**
 * Intents run one at a time on the worker thread, while onStartCommand and onDestroy run on the
 * main thread; that is why the fields they share with the work are volatile.
 */
public class Radio248407_PlaylistManager extends IntentService {
    /**
     * ACTION_CANCEL is acted on in onStartCommand; the other three actions are handled in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them; each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Defaults to one day when absent; a value of 0 or less turns the age check in loadPlaylist
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS";

    public static final String SHARED_PREFS_NAME = "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives the service instance, which IntentService destroys once its queue is
     * empty. It is replaced only by a successful, uncancelled load or expand, and it is read by
     * expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader ran last, for a load or for a save; onDestroy reads status to avoid
     * cancelling it during a save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by ACTION_CANCEL and never cleared within an instance; load and expand check it after or
     * before doing their work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call from any instance
     * and stays until the next one.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving because an expand can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant above; for example, ACTION_LOAD
     * is this prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio248407_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Radio248407_PlaylistManager() {
        super("Radio248407_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers need this, and onCreate runs before any onStartCommand or
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent would queue the cancel behind the running job.
            // The loader is stopped by writing its state directly and the builder by cancel(); the
            // running load or expand sees this once its call returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the loader, if we have one.
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Cancel the expander, if we have one.
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Self-stop.
                stopSelf();
            }
        }
        // super still queues every intent, including the cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If we are loading a playlist, stop it.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If we are expanding a playlist, let it die an unnatural death.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load flow: mark LOADING, read filename and maximum age, load, then broadcast loaded,
            // not loaded or error.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get the filename and expiration.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent always passes 0 instead,
                // which skips the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename fails at once with ERROR_LOADING; when it is null, the
                // error broadcast has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals wins even when a playlist was loaded; that
                    // playlist is then dropped and currentPlaylist is left as it was.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        //If cancelled, broadcast the error, but not the playlist after this intentservice terminates.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result here means loadPlaylist left status at STALE, NOT_FOUND or
                        // ERROR_LOADING, and that name goes out with the broadcast.
                        if (playlist != null) {
                            //Broadcast the playlist to other components, such as the activity.
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            //The playlist did not load for some reason.
                            broadcastPlaylistNotLoaded(status.name(), filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand flow: rebuild the current playlist's tracks from four string-array
                // resources, then broadcast and optionally save the result.
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field; its id is kept for error broadcasts even after the
                // field is replaced.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String currentPlaylistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;

                    // All four resource IDs come from the caller and default to 0 when missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // is rejected later by savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this intent started stops the expand before any
                    // building.
                    if (cancelled) {
                        //If cancelled, broadcast the error, but not the playlist after this intentservice terminates.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the source playlist's id and name, so the
                                // expanded playlist keeps the same id.
                                playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The field stays set so onStartCommand and onDestroy can
                                    // cancel the build.
                                    // Only tracks are added. The
                                    // description carries over from the source
                                    // playlist.
                                    playlistExpander.description = playlistToExpand.description;
                                    // build's result decides the outcome below: null leads to
                                    // ERROR_EXPANDING.
                                    expandedPlaylist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    //Did it get killed before it finished expanding?
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, then the broadcast, which
                        // replaces currentPlaylist, and last the optional save, which moves status
                        // on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        // Broadcast the new playlist.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Should we save the expanded playlist?
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist.
                final Playlist currentPlaylist = Radio248407_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Wraps the playlist in a PlaylistLoader and calls save. Success sets SAVED, broadcasts and
     * returns early; a failed guard or an IOException falls through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // Save it.
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets onDestroy see it; the SAVING status set just
            // above keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preference; commit writes synchronously, so the stored value
     * is in place before the caller's next broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also store the status in shared prefs, where the static status queries read it.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the file is
     * within maxAge. It sets FRESH, STALE, ERROR_LOADING or NOT_FOUND along the way.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Create and start the parser.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // now is taken before loading, so the time spent loading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                // expiration is 90,000,000, greater than maxAge, so the result is STALE. A
                // timestamp later than now gives a negative value, which is also STALE.
                long expiration = now - playlistLoader.timestamp;
                if (maxAge > 0 && (expiration < 0 || expiration > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } else if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled loader gets here with status still LOADING; onHandleIntent's cancel
            // check then sets CANCELLED_LOADING.
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * The status extra is taken from the field, so every caller sets status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigning the static playlist here means only a load that reaches this broadcast
        // replaces currentPlaylist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast a playlist is ready
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces currentPlaylist before the optional save, so a later ACTION_SAVE writes the
        // expanded playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status parameter shadows the field; callers pass status.name().
     */
    private void broadcastPlaylistNotLoaded(String status, String filename) {
        // Broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The maximum age of 0 disables the staleness check, so an old file still loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio248407_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
}
