/*
 * Runs playlist work on the IntentService worker thread. Each queued intent names one action (load
 * a file, expand the current playlist from resource arrays, or save it), and each outcome goes out
 * as a local broadcast carrying a filename, a playlist id or a status name. The playlist from the
 * last successful load or expansion sits in a static field that every instance and the static
 * accessors share. Each status change goes to a volatile field and to private shared preferences,
 * so isLoading, isSaving and isExpanding can read it through any context. Cancel intents are
 * caught in onStartCommand on the main thread and set flags that the worker checks after a
 * blocking load or build.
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
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio617315_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and preference names are built from this prefix, while extra names use
	 * their own prefix string, so changing one leaves the other unchanged.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev550261.app509723.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Preferences file where only the status name is stored, under PREFS_STATUS_KEY; it stays
	 * readable after the service stops.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev550261.app509723.Audio617315.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives single service instances; it is replaced here after a successful load
	 * or expansion, or from outside through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;

	public Audio617315_PlaylistManager() {
		super("Audio617315_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist file regardless of its age.
	 * @param context the context used to address this service.
	 * @param filename the path to the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 switches the age check in loadPlaylist off; an intent without this extra
		// would fall back to 86400000 ms instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio617315_PlaylistManager.class);
		intent.putExtra(Audio617315_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio617315_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Dispatches on the action string; an unknown action or a null intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING through
				// broadcastError.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading during a cancel is dropped and never becomes current; a cancelled
					// builder left over from an earlier expansion also counts.
					if (cancelled ||
							(fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {
						// Playlist could not be loaded
						Intent broadcastIntent = new Intent();
						// The status extra carries whatever loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell an old file from a missing one.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							// Loaded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets the playlist whose id it was given.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current playlist's id, name and metadata plus
				// tracks taken from four string-array resources; any resource id extra that is
				// absent reads as 0.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existingPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (existingPlaylist != null) {
					final String existingPlaylistId = existingPlaylist.id;
					final int filesResId =
							intent.getIntExtra(
									EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(
									EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
					final String newPlaylistFilename = 
							intent.getStringExtra(
									EXTRA_FILENAME);
					// An empty filename turns saving off even if the flag is true; a null filename
					// does not, and then savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							"".equals(newPlaylistFilename) ? false :
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					// A cancel received before building starts returns here without touching
					// currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
								existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(
								existingPlaylist.id,
								existingPlaylist.name);
							if (expandTask != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								expandTask.author = existingPlaylist.author;
								expandTask.imageUrl = existingPlaylist.imageUrl;
								expandTask.description = existingPlaylist.description;
								expandTask.link = existingPlaylist.link;
								newPlaylist = 
										expandTask
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The builder's own cancel flag, set by onStartCommand or onDestroy while
					// build runs, outranks a playlist that was built anyway.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
								existingPlaylistId);
					} else if (newPlaylist != null) {
						// Expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the service to adjust the current playlist
						AudioService.onPlaylistExpanded(existingPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService above receives the playlist as it was before expansion;
							// only after that is the current playlist swapped for the expanded
							// one.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// savePlaylist sends its own SAVED or ERROR broadcast, after the EXPANDED
						// one.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, newPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
								null,
								existingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none loaded, or with no filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist existingPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(existingPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) { 
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before super queues the intent, so a cancel reaches a load or build
	 * that is still running on the worker. The loader is stopped by setting its state directly,
	 * the builder through cancel().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While status is SAVING, fileTask holds the loader doing the save, so it is left running; a
	 * pending or running builder is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && 
					(fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null &&
				(expandTask.isPending() ||
						expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null and
	 * leaves the reason in status. Age is measured from a time taken before load, e.g. maxAge
	 * 86400000 and a file timestamp 90000000 ms earlier gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				long currentTimeStamp = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancelled loader that did not fail leaves status at LOADING; the caller then
				// sees the cancel and reports CANCELLED_LOADING.
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					long fileAgeMillis = currentTimeStamp - fileTask.timestamp;
					// A non-positive maximum age accepts playlists of any age
					if (maxAgeMillis <= 0L ||
							(fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis)) {
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell the service to set the current playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileTask.isFailed()) {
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

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio617315_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(
			Playlist playlist, 
			String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);;
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileTask with the saving loader, so onStartCommand and onDestroy act on the
			// save and not on an earlier load.
			fileTask = new Playlist.PlaylistLoader(
					playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Saved playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the static status checks see the new value as soon as this
	 * returns on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the status held in the field at call time, so callers set the error status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,  MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
}
