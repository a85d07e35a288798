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
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background thread as requested
 * by other parts of the application.
 * 
 * @see IntentService
 */
public class Radio248409_PlaylistManager extends IntentService {
    // Playlist preferences
    private static final String PLAYLIST_PREFS = "com.mivorio.dev550261.app509723.Radio248409.PlaylistManager"; //$NON-NLS-1$

    private static final String STATUS_PREF = "STATUS"; //$NON-NLS-1$

    // Actions the PlaylistManager can handle
    static final String ACTION_LOAD = PLAYLIST_PREFS + ".action.LOAD"; //$NON-NLS-1$

    static final String ACTION_EXPAND = PLAYLIST_PREFS + ".action.EXPAND"; //$NON-NLS-1$
	
    static final String ACTION_SAVE = PLAYLIST_PREFS + ".action.SAVE"; //$NON-NLS-1$

    static final String ACTION_CANCEL = PLAYLIST_PREFS + ".action.CANCEL"; //$NON-NLS-1$

	// Intent extras
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_FILENAME = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

	/**
	 * Zero means any age is accepted. If this extra is missing, the 24 hour default applies.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    static final String EXTRA_STATUS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	// Broadcast action strings
    static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_PREFS + ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_PREFS + ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_PREFS + ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

	static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_PREFS + ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	static final String ERROR_BROADCAST = PLAYLIST_PREFS + ".broadcast.ERROR"; //$NON-NLS-1$

    // Local broadcast manager
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // Default expiry time of the playlist in milliseconds (24 hours)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Instance playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Instance playlist builder
    private volatile Playlist.PlaylistBuilder builder;

    // Status of the Playlist Manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist currently loaded by the playlist manager
	private static Playlist loadedPlaylist;

    // Cancellation flag
    private volatile boolean cancelled;

    public Radio248409_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio248409_PlaylistManager");
	}

	/**
	 * Retrieve the common prefix of the actions and broadcasts of the playlist manager.
	 * 
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		// Actions and broadcasts share this prefix, for example ACTION_LOAD is this prefix plus
		// "action.LOAD". The extras use a different prefix.
		return PLAYLIST_PREFS + ".";
	}

	/**
	 * Create an Intent to load a playlist.
	 * 
	 * @param context
	 *            Activity context.
	 * @param playlistFile
	 *            Playlist filename.
	 * @return The new Intent.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(Radio248409_PlaylistManager.ACTION_LOAD, null, context, Radio248409_PlaylistManager.class);
		intent.putExtra(Radio248409_PlaylistManager.EXTRA_FILENAME, playlistFile);
		// A zero max age turns off the staleness check. Leaving this extra out would apply
		// DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra(Radio248409_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Test if the playlist is being expanded.
	 * 
	 * @param context
	 *            Context to use.
	 * @return {@code true} if the playlist is being expanded, {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus rc = readStatus(context);
		return rc == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieve the currently loaded playlist.
	 * 
	 * @return the currently loaded Playlist.
	 */
    static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Test if the currently loaded playlist is being loaded or expanded.
	 * 
	 * @param context
	 *            Context to use.
	 * @return {@code true} if the playlist is being loaded or expanded, {@code false} otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus rc = readStatus(context);
        return rc == PlaylistStatus.LOADING || rc == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test if a playlist is currently being saved or expanded.
	 * 
	 * @param context
	 *            Context to use.
	 * @return {@code true} if a new playlist is being saved or expanded, {@code false} otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus rc = readStatus(context);
        return rc == PlaylistStatus.SAVING || rc == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set the loaded playlist.
	 * 
	 * @param playlist
	 *            Playlist to set.
	 */
    static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

    /**
     * Load the Playlist from file.
     * 
     * @param playlistFile
     *            Filename of the playlist.
     * @param playlistMaxAgeMilliSecs
     *            Max playlist age before it counts as stale in milliseconds or zero if it doesn't matter how
     *            old the playlist is.
     * @return The loaded Playlist or null if the playlist could not be loaded.
     */
    private Playlist loadFromFile(String playlistFile, long playlistMaxAgeMilliSecs) {
        Playlist rc = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                // The time is read before open(), so the time spent opening the file does not
                // count towards the playlist's age.
                loader.load(this, playlistFile);
                // If the loader is cancelled, nothing is read and the status stays LOADING; the
                // caller then reports the cancellation. An error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadedDate = loader.timestamp;
                    long timeDifference = currentTime - loadedDate;
                    // A zero max age skips the age check. Otherwise a timestamp in the future, or
                    // older than the limit, makes the playlist STALE and the method returns null.
                    // Example: with the 86400000 ms default, a file saved 90000000 ms ago is
                    // stale.
                    if (playlistMaxAgeMilliSecs > 0 && (timeDifference < 0 || timeDifference > playlistMaxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rc = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(rc);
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
        return rc;
    }

	/**
	 * Save the supplied playlist to file.
	 * 
	 * @param playlist
	 *            Playlist to save.
	 * @param playlistFile
	 *            Filename to use to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		boolean error = false;
		// A null playlist or a null or empty filename goes straight to the error path. The error
		// broadcast may carry a null filename.
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFile);
				localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}

	/**
	 * Record a new status and save it to preferences.
	 * 
	 * @param newStatus
	 *            New status to save.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so once this returns, readStatus() from any component
		// sees the new status. The static is* helpers depend on this.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Read the current status of the Playlist Manager from the preferences.
	 * 
	 * @param context
	 *            Context to use to read the status.
	 * @return The Status of the Playlist Manager or {@code PlaylistStatus.UNKNOWN} if the status is unknown.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// setStatus stores name(), so the stored string converts back through valueOf.
			// Renaming an enum constant would make values stored earlier fail here. The result is
			// UNKNOWN if no status has ever been written.
			rc = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return rc;
	}

	/**
	 * Broadcast an ERROR broadcast message.
	 * 
	 * @param filename
	 *            Filename of related playlist or {@code null} if no filename is needed.
	 * @param playlistID
	 *            ID of the related Playlist or {@code null} if no ID is needed.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save that is in progress is not abandoned
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
            final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            long playlistMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails at once, before any loader is created.
            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }
            Playlist newPlaylist = loadFromFile(playlistFile, playlistMaxAgeMilliSecs);
            // This checks the service flag and both workers' flags, because a cancel can arrive
            // through onStartCommand while the load is running.
            if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
			}
            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is set only on success. It is static, so it outlives this service
                    // instance and stays readable through getLoadedPlaylist().
                    loadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else
        if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            boolean error = false;
			String playlistId = null;
            // Check if we need to save the playlist
            boolean saveAfterExpanding = false;
            String playlistFile = null;
            if (playlist != null) {
                playlistId = playlist.id;
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
                Playlist newPlaylist = null;
                if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                // The resource ids default to 0 when the extra is missing, and
                                // getStringArray(0) throws Resources.NotFoundException. All four
                                // ids must therefore be supplied.
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.link = playlist.link;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // The return skips the error broadcast further down, so a cancelled build is
                // reported only once.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
					return;
				}
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // saves the expanded version.
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
                    // SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, playlistFile);
                    }
                } else {
                    error = true;
                }
            } else {
                error = true;
            }
            if (error) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
        if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // The static loaded playlist is saved. savePlaylist reports ERROR_SAVING if it is null
            // or the filename is missing.
            savePlaylist(loadedPlaylist, playlistFile);
        } else
        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time in onHandleIntent. Handling cancel here,
        // as the intent arrives, lets it reach a load or expand that is already running. The
        // cancel intent is still passed to super and later reaches onHandleIntent, where it does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
				builder.cancel();
			}
			// stopSelf() leads to onDestroy(), which cancels the loader and builder again if they
			// are still pending or running.
			stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
