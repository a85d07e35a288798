/*
 * An IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread,
 * while CANCEL is handled in onStartCommand on the main thread so it can reach a job that is
 * already running. Each step records its progress through setStatus, which writes the status name
 * to shared preferences so that the static isLoading, isExpanding and isSaving checks can read it
 * from any context. Results go out as local broadcasts whose actions begin with getActionPrefix,
 * and error broadcasts carry the status name. A loaded or expanded playlist is kept in a static
 * field, which EXPAND reads and SAVE writes to disk.
 */
package com.mivorio.dev550261.app509723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev550261.app509723.Playlist.PlaylistBuilder;
import com.mivorio.dev550261.app509723.Playlist.PlaylistLoader;
import com.mivorio.dev550261.app509723.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Radio127751_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service: LOAD and EXPAND set it on success, and EXPAND and
	 * SAVE read it, so EXPAND needs an earlier LOAD or setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;

	public Radio127751_PlaylistManager() {
		super("Radio127751_PlaylistManager");
	}

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; once it is true, later LOAD jobs in this instance report
	 * CANCELLED_LOADING and EXPAND jobs stop early.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast can use
	 * it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Action and broadcast strings are this prefix followed by "action.X" or "broadcast.X", and
	 * receivers must match the whole string.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the loader field holds the save job, so it is left alone;
		// otherwise a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio127751_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix().concat("action.LOAD"), null, context, Radio127751_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the staleness check; the 24-hour default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	
		return intent;
	}

	/**
	 * Loads a stored playlist.
	 * 
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMilliSecs the age after which a stored playlist is
	 * considered stale; 0 or less disables the check.
	 * @return the loaded playlist, or null if it is missing, stale or could
	 * not be read.
	 */
	private Playlist load(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load began:
				// with a max age of 86400000, a file saved 90000000 ms earlier is STALE and null
				// is returned.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING, on failure it is ERROR_LOADING; null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = nowMillis - loader.timestamp;
					// Because && binds tighter than ||, any max age of 0 or less accepts the file,
					// and otherwise a negative age (a timestamp in the future) also counts as
					// stale.
					if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void save(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load job held in loader, which is why onDestroy checks for SAVING
			// before it cancels.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
            	broadcast.setAction(Radio127751_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", fileName);
            	broadcastManager.sendBroadcast(broadcast);
            	return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// if we get here there was an error saving the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the current status, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
    	broadcast.setAction(Radio127751_PlaylistManager.getActionPrefix().concat("broadcast.ERROR"));
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS", status.name());
    	if (fileName != null) {
        	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", fileName);
    	}
        if (playlistId != null) {
        	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * EXPANDING counts as loading here and also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
			   || playlistStatus == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
			   || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionPrefix().concat("action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = load(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	// The static playlist is set before the broadcast is sent, so
		                	// receivers can call getCurrentPlaylist.
		                	setCurrentPlaylist(playlist);
		                	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", fileName);
		                	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                	this.broadcastManager.sendBroadcast(broadcast);
						}
						else {
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	// The status tells receivers why nothing was loaded, for example
		                	// STALE, NOT_FOUND or ERROR_LOADING.
		                	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS", status.name());
		                	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", fileName);
		                	this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (getActionPrefix().concat("action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Callers must supply all four array resource ids, because the default 0 names
					// no resource.
					int filesResId = intent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					boolean saveAfter = intent.getBooleanExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A null file name passes this test, so a save requested with no name reaches
					// save and reports ERROR_SAVING.
					if (!"".equals(fileName) && saveAfter) {
						saveAfterExpanding = true;
					}
					Resources resources;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null
						&& (resources = getResources()) != null)
					{
						// The builder copies the old id, name and metadata and adds tracks from
						// the four parallel resource arrays.
						expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.link = oldPlaylist.link;
							newPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
						}
					}
					
					// A cancel made during the build takes precedence over a playlist that was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is passed the old playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						
	            		if (newPlaylist != null) {
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	setCurrentPlaylist(newPlaylist);
		                	broadcast.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		                	this.broadcastManager.sendBroadcast(broadcast);
	            		}
	            		// The save runs after the EXPANDED broadcast, so the status then moves on
	            		// to SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding) {
	            			save(newPlaylist, fileName);
	            		}
					}
					else {
						// there was an error expanding the playlist; broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (getActionPrefix().concat("action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds, and a null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME");
				save(currentPlaylist, fileName);
			} else if (getActionPrefix().concat("action.CANCEL").equals(action)) {
				// handled in start command
			}
		}
	}

}
