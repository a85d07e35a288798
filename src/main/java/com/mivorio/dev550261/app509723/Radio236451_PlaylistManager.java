/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A single static playlist links the actions. A
 * successful load or expand stores the playlist, and expand and save read it, so a load (or
 * setCurrentPlaylist) must come before either of them. Every step records its status in a private
 * SharedPreferences file, which lets the static isLoading, isSaving and isExpanding queries read
 * it from another component. A cancel request is caught in onStartCommand on the main thread. It
 * sets volatile flags that the running worker step checks once its loader or builder returns.
 */
package com.mivorio.dev550261.app509723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous operations on a
 * background thread. Use {@link #createLoadIntent(android.content.Context, String)}
 * to create an Intent that specifies the parameters of your operation.
 * <p/>
 */
public class Radio236451_PlaylistManager extends IntentService {
    // Actions
    private static final String PREFIX = "com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.";
    /**
     * Action and broadcast names share PREFIX, which getActionPrefix exposes to receivers; the
     * extras use the separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Parameters
    private static final String EXTRA_PREFIX = "com.mivorio.dev550261.app509723.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Status constants
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Results    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Broadcast messages
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each service instance; it is replaced by every successful load or
     * expand and by setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    // ---------------------------------------------------------------------------------------------
    // Static methods
    // ---------------------------------------------------------------------------------------------
    /**
     * Creates an intent to load a playlist.
     *
     * @param context
     * @param filename Specifies the filename to load the playlist from.
     * @return The intent to start the load.
     */
    static Intent createLoadIntent(
            Context context,
            String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio236451_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this intent returns any readable file, however old; only intents that omit the extra get
        // the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // ---------------------------------------------------------------------------------------------
    // Instance variables
    // ---------------------------------------------------------------------------------------------
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus                         status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader                playlistLoader;
    private volatile Playlist.PlaylistBuilder              playlistExpander;
    private volatile boolean                                cancelled;

    public Radio236451_PlaylistManager() {
        super("Radio236451_PlaylistManager");
    }

    // ---------------------------------------------------------------------------------------------
    // Instance methods
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(
            Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxPlaylistAgeMillisecs = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename never reaches the loader: the status becomes
                // ERROR_LOADING and the error broadcast omits the filename when it is null.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

                    // Cancellation wins over the result, so a playlist that finished loading just
                    // before a cancel is still reported as CANCELLED_LOADING and is not published.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        sendPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The NOT_LOADED broadcast carries the status that loadPlaylist left
                        // behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // why nothing was loaded.
                        sendPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist that is already loaded, not on a file; with none
                // loaded it fails at once with ERROR_EXPANDING.
                Playlist unexpandedPlaylist = loadedPlaylist;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                String playlistId = unexpandedPlaylist.id;

                // All four array ids must be supplied; a missing extra defaults to 0, and
                // getStringArray throws Resources.NotFoundException for an unknown id, which
                // nothing here catches.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; a null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // cancelled is never reset on this instance, so after one cancel every later
                // expand queued to the same service ends here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;

                            // The builder starts from the loaded playlist's id and name and copies
                            // its description, author and image URL, so only the tracks come from
                            // the resource arrays.
                            expandedPlaylist = playlistExpander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // A cancel that arrives during addTracks or build is seen only here, after the
                // build returns, and it discards whatever was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the unexpanded playlist before the broadcast replaces
                        // loadedPlaylist with the expanded one; the save comes last, so the status
                        // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        sendPlaylistExpanded(expandedPlaylist, filename);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is stored right now; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while a
     * long load or expand is still running on the worker; the intent itself is still passed to
     * super and queued.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses the playlistLoader
        // field for writing and marking it cancelled here would touch the save.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(
            PlaylistStatus status)
    {
        this.status = status;

        // The preference file name is PREFIX without its trailing dot; getStatus must use the same
        // name to read what is written here.
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a static status query made right after this call
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so load time counts toward the age; e.g.
                // with maxAge 86,400,000 and a file timestamp 90,000,000 ms before this moment,
                // the age exceeds the limit and the result is STALE.
                long system_time_millisecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled load returns null and leaves the status at LOADING; onHandleIntent's
                // cancel check then reports it as CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                }
                else {
                    long playlistAgeMillisecs = system_time_millisecs - playlistLoader.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale; a
                    // maxAge of 0 or less skips the check entirely.
                    if (maxAgeMillisecs > 0L &&
                            (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(
            Playlist playlist,
            String filename)
    {
        boolean saved = false;

        // Any failure path, including a null playlist, a null or empty filename or an IOException
        // from save, falls through to the ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader still held in the shared field, so a later cancel or onDestroy
            // acts on this saver instead.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void sendPlaylistLoaded(
            Playlist playlist,
            String filename)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is set before broadcasting, so receivers that call
            // getCurrentPlaylist see the new playlist.
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(
            String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(
            Playlist playlist,
            String filename)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Unlike the loaded broadcast, this one carries only the playlist id, not the
            // filename.
            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(
            String filename,
            String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from an error; the filename and
        // playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Static methods
    // ---------------------------------------------------------------------------------------------
    static boolean isExpanding(
            ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(
            ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and it also counts as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(
            ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(
            ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.
                getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);

        // UNKNOWN is returned until some service instance has stored a status; a stored name that
        // is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }
}
