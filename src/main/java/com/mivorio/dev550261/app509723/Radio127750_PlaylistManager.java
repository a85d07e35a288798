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
 * An {@link IntentService} subclass that handles loading, expanding and saving
 * a {@link com.mivorio.dev550261.app509723.Playlist}.
 * <p/>
 * <p>The playlist managed by this service is cached inside this service.</p>
 *
 */
public class Radio127750_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file holding only the last status under the key "STATUS", so other
     * components can read it through readStatus without binding to the service.
     */
    private static final String PREF_SET = "com.mivorio.dev550261.app509723.Radio127750.PlaylistManager";

    /**
     * Command actions and broadcast actions both start with this base, and getActionPrefix returns
     * it, so a caller can match either kind.
     */
    private static final String ACTION_BASE = "com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.";
    private static final String ACTION_PREFIX = ACTION_BASE + "action.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_BASE + "broadcast.";

    /** Action to cancel the current operation. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /** Action to expand the current playlist. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /** Action to load a playlist given a filename. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /** Action to save the current playlist to a file. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /** Action broadcast after a playlist has been successfully loaded. */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Action broadcast after a playlist failure to load. */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Action broadcast after a playlist has been successfully expanded. */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Action broadcast after a playlist has been successfully saved. */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Action broadcast after an operation failed or was cancelled. */
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, which is not derived from ACTION_BASE.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev550261.app509723.PlaylistManager.extra.";

    /** Extra for passing in a filename. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** Extra for passing in a playlist id. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** Extra for tagging an intent with an optional max age. */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Extra for passing in the resource id of the string array with the list of media filenames. */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /** Extra for passing in the resource id of the string array with the list of titles. */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /** Extra for passing in the resource id of the string array with the list of descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** Extra for passing in the resource id of the string array with the list of track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** Extra requesting that the playlist be saved to the given filename after it has successfully been expanded. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Extra for passing in a playlist status. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. setStatus keeps the persisted copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The running loader and expander; read from other threads to cancel them. */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /** Used to signal an abort operation. */
    private volatile boolean cancelled;

    /**
     * Used for broadcasting progress and status changes.
     */
    private LocalBroadcastManager broadcastManager;

    /** The playlist currently managed by this service, kept in <b><i>static</i></b> memory. */
    private static Playlist currentPlaylist;

    /**
     * The name given to the superclass is used for its worker thread.
     */
    public Radio127750_PlaylistManager() {
        super("Radio127750_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file, whatever its age.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio127750_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist and return it only if it was successfully created.
     *
     * @param filename Internal storage filename to load playlist file from.
     * @param maxAge Maximum age of playlist files in millisecs. Playlist files older than this are reported as stale.
     * @return The loaded playlist, or <code>null</code> if none was loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null when the file is stale, missing or unreadable, or when the loader was
        // cancelled or failed without throwing. In the last two cases the status is left as the
        // caller set it.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to its
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check if loaded playlist is too old.
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a modification time in the future, also counts as
                    // stale. Example: maxAge 86,400,000 (one day) and a file modified 25 hours ago
                    // give age 90,000,000, so it is STALE and no playlist is returned.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and handed to AudioService.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return Radio127750_PlaylistManager.ACTION_BASE;
    }

    /**
     * Static, so the playlist outlives this service instance for as long as the process lives.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Save the playlist to the file specified and broadcast the result.
     *
     * @param playlist The playlist to be saved using this playlist manager.
     * @param filename Internal storage filename used to write out the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Validate filename and playlist.
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null or empty filename or a null playlist is rejected before anything is written.
            // A null filename is then left out of the error broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field. While status is SAVING, onDestroy does not cancel it, but a
            // CANCEL command still does.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                // Record progress.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast progress.
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps a copy of the playlist's status for retrieval at any time.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Every status change goes through here so that the field and the persisted copy agree.
        status = newStatus;

        // Write this to preferences as well.
        final SharedPreferences preferences = getSharedPreferences(PREF_SET, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a readStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ACTION_ERROR with the current status. Filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Notify any listeners.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so setStatus must run before this is called.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Allows other classes/packages to check whether the playlist manager is loading or not without having to bind to the service.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus lastStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Allows other classes/packages to check whether the playlist manager is saving its file or not without having to bind to the service.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus lastStatus = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand request may save its result.
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_SET, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
            // a constant therefore breaks reading a status persisted under the old name.
            ret = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expansion still running.
        if (status != PlaylistStatus.SAVING) {
            // A loader that is saving is left alone so the write can finish. The expander is
            // cancelled in every case.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle a passed-in intent. The following actions are recognized:<ul>
     * <li>load a playlist from a file,</li>
     * <li>expand the current playlist,</li>
     * <li>save the current playlist,</li>
     * <li>cancel (handled in {@link #onStartCommand(Intent, int, int)}).</li>
     * </ul>
     *
     * @param intent The passed-in intent.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. CANCEL takes effect in
        // onStartCommand instead, because this queue would only reach it after the current work
        // ends.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Allow the caller to specify the maximum age of any playlist files we may load.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Ensure load was not cancelled...
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Notify any listeners.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so listeners calling getCurrentPlaylist
                                // get the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The input playlist to be expanded is always the one currently being managed by this service.
                final Playlist oldPlaylist = currentPlaylist;

                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;

                    // Resource ids of the string arrays the expanded playlist is built from.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save the expanded playlist only if requested and the filename isn't empty.
                    final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this check. savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check for cancellation...
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // Get resources.
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                // Fill the required fields for the new playlist.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the old playlist's properties.
                                expander.title = oldPlaylist.title;
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;

                                // Perform the playlist expansion!
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only update internal playlist if it wasn't cancelled elsewhere.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the outgoing playlist before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Now save, if necessary.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, saveAfterExpandingFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist to expand.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy, so cancellation reaches the
     * running loader and expander through the volatile fields.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel an ongoing operation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // still running. The CANCEL intent is still passed on, and onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
