/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which also saves the status name in SharedPreferences so the static isLoading, isSaving and
 * isExpanding checks can read it from any component. The static currentPlaylist is set by a
 * successful load or expand, and it is what expand and save work on. A cancel intent is seen in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks between
 * steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio177305_PlaylistManager extends IntentService {
	// The status.
	private volatile PlaylistStatus status;

	/**
	 * Newest loader; loadPlaylist and savePlaylist each replace it, and onStartCommand and
	 * onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by the expand branch; cancelling calls its cancel method, and the load and expand
	 * branches check isCancelled on it.
	 */
	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager broadcaster;

	// Keeps track of whether the service has been told to cancel itself.  If it has, then it should stop at the
	// first opportunity (i.e. when the current task is completed).
	private volatile boolean cancelRequested;

	/**
	 * Static, so it outlives each service instance; getCurrentPlaylist hands it to callers and to
	 * the EXPAND and SAVE branches.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Preferences file that holds only the status name under STATUS_KEY.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev550261.app509723.Radio177305.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_PREFIX =
			"com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.action.";

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev550261.app509723.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX =
			"com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";


	/**
	 * Returns the shared base string, which is a prefix of both ACTION_PREFIX and
	 * BROADCAST_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.";
	}


	/**
	 * Sets max age 0, which turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio177305_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	public Radio177305_PlaylistManager() {
		// The name is given to the worker thread; UNKNOWN is held only in memory until the first
		// setStatus stores a value.
		super("Radio177305_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so an unfinished save is not marked cancelled
		// when the service is torn down.
		if (status != PlaylistStatus.SAVING &&
				(loader != null && (loader.isPending() || loader.isRunning()))) {
			// Mark the loader as cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs before super queues the intent, so cancellation takes effect while the
			// worker is still busy with an earlier request; the queued cancel intent does nothing
			// in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					// Mark the loader as cancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					// Tell the builder to cancel itself.
					builder.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeAllowed = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeAllowed);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Check whether loading was cancelled.
				if (cancelRequested || (loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					// Any of the three flags counts as a cancel, reported as an error broadcast
					// with CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Send a broadcast saying that a new playlist has been loaded.
						Intent outgoing;
						outgoing = new Intent();
						outgoing.setAction(BROADCAST_PLAYLIST_LOADED);
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						outgoing.putExtra(EXTRA_FILENAME, filename);
						outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(outgoing);
					}
				} else {
					// Send a broadcast saying that no playlist was loaded.
					Intent outgoing = new Intent();
					outgoing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outgoing.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					outgoing.putExtra(EXTRA_STATUS, status.name());
					outgoing.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(outgoing);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				String sourceId;
				Playlist playlist = null;
				if (source != null) {
					sourceId = source.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four resource ids must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; if saving is requested, savePlaylist then
				// rejects it and broadcasts ERROR_SAVING after the expand broadcast.
				boolean shouldSave = (!"".equals(filename)) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
						false;

				// Check whether expanding was cancelled.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the source's id, name, title, author and
						// description, and takes its tracks from the four parallel resource
						// arrays.
						builder = new Playlist.PlaylistBuilder(source.id, source.name);
						if (builder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.title = source.title;
							builder.author = source.author;
							builder.description = source.description;
							playlist = builder.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Check whether expanding was cancelled.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist from before expansion, not the new
					// one.
					AudioService.onPlaylistExpanded(source);

					if (playlist != null) {
						// Send a broadcast saying that the playlist has been expanded.
						Intent outgoing;
						outgoing = new Intent();
						outgoing.setAction(BROADCAST_PLAYLIST_EXPANDED);
						outgoing.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(outgoing);
					}
					// Runs after the expanded broadcast, so the save result arrives as a second
					// broadcast.
					if (shouldSave) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is loaded, savePlaylist gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}


	/**
	 * Returns null on cancel, load failure, stale file, missing file or IOException, and leaves
	 * the matching status; a cancel without failure leaves LOADING for the caller's cancel check.
	 * Example: started 100000, file timestamp 40000 and max age 50000 give 60000 elapsed, which is
	 * over the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeAllowed) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Captured before load, so the time spent loading does not count toward the file's
				// age.
				long started = System.currentTimeMillis();
				loader.load(this, filename);

				// Check whether loading was cancelled.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Check the age of the file, if requested (i.e. maxAgeAllowed > 0).
				long timepassed = started - loader.timestamp;
				if ((maxAgeAllowed > 0) &&
						((timepassed < 0) || (timepassed > maxAgeAllowed))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * On success it broadcasts SAVED and returns early; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send a broadcast saying that the playlist has been saved.
				Intent outgoing;
				outgoing = new Intent();
				outgoing.setAction(BROADCAST_PLAYLIST_SAVED);
				outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				outgoing.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(outgoing);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Uses commit rather than apply, so the value is written before the next step, and a
	 * readStatus call from another component right after sees it.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, st.name());
				editor.commit();
			}
		}
	}


	/**
	 * The broadcast carries the current status, so callers must call setStatus before this; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String sourceId) {
		Intent outgoing = new Intent();
		outgoing.setAction(BROADCAST_ERROR);
		outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) outgoing.putExtra(EXTRA_FILENAME, filename);
		if (sourceId != null) outgoing.putExtra(EXTRA_PLAYLIST_ID, sourceId);
		broadcaster.sendBroadcast(outgoing);
	}


	static boolean isExpanding(ContextWrapper w) {
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoading(ContextWrapper w) {
		PlaylistStatus st = readStatus(w);
		// EXPANDING also counts as loading here, and isSaving below counts it as saving too.
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper w) {
		PlaylistStatus st = readStatus(w);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper w) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				st = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return st;
	}
}
