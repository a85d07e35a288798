/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. The current playlist lives in a static field shared by
 * all instances and by the static getters. The latest status is kept both in a field and in
 * private preferences, so the static isLoading, isSaving and isExpanding checks work without a
 * service instance. Cancel requests are caught in onStartCommand on the calling thread. There they
 * flag the cancelled field, the loader and the expander, which onHandleIntent checks after each
 * step.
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

public class Audio226810_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    
	// Sends the manager's broadcasts within the app.
    private LocalBroadcastManager broadcaster;
	
    /**
     * Shared across service instances, and replaced on each successful load or expand and through
     * setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    
    public Audio226810_PlaylistManager() {
    	// The name is used for the worker thread.
		super("Audio226810_PlaylistManager");
	}

	// Actions
	public static String getActionPrefix() { return "com.mivorio.dev550261.app509723.Audio226810.PlaylistManager."; }
	/**
	 * Actions and broadcasts share the prefix from getActionPrefix, while extras and preferences
	 * use their own fixed names.
	 */
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extras
	private final static String EXTRA_FILENAME = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries status.name(), so a receiver can turn it back into a status with
	 * PlaylistStatus.valueOf.
	 */
	private final static String EXTRA_STATUS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS";

	// Preferences holding the last status
	private final static String PREFS_NAME = "com.mivorio.dev550261.app509723.Audio226810.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every result path in onHandleIntent sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// IntentService calls onDestroy() automatically after handling
	// the Intent, before exiting, so this is still used after the
	// work thread is finished.
	@Override
    public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
        super.onDestroy();
    }	

	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms, which is one day. createLoadIntent sends 0, which
            	// accepts a stored playlist of any age.
            	long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
            	// A null or empty filename fails at once with ERROR_LOADING, and the filename
            	// extra is left out when it is null.
            	if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillis);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// Cancellation is checked after the load, so even a loaded playlist is dropped
            	// here and the broadcast carries CANCELLED_LOADING. By then loadPlaylist may
            	// already have set FRESH and notified AudioService.
            	if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else {
            		if (playlist != null) {
            			playlistLoaded(filename, playlist);
            		} else { // not loaded
            			// Not cancelled but nothing loaded. The status sent is whatever
            			// loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            			Intent returnIntent = new Intent();
        		    	returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		    	returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		    	returnIntent.putExtra(EXTRA_STATUS, status.name());
        		    	returnIntent.putExtra(EXTRA_FILENAME, filename);
        		    	broadcaster.sendBroadcast(returnIntent);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	Playlist original = Audio226810_PlaylistManager.loadedPlaylist;
            	// Expanding needs a playlist loaded earlier; without one the request ends in
            	// ERROR_EXPANDING with no extras.
            	if (original != null) {
                	String loadedPlaylistId = original.id;
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving after expansion needs the extra to be set and a non-empty filename. A
	            	// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
	            	Playlist playlist;
	            	// Only the service-wide flag is checked before building; the expander's own
	            	// cancel state is checked after build returns.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, original.id);
	            		playlist = null;
	            		return;
            		} else {
            			Resources res = getResources();
            			if (res != null) {
    	            		// The new playlist keeps the loaded one's id and name. Its tracks come
    	            		// from four string-array resources named by the extras, passed in the
    	            		// order addTracks takes them.
    	            		expander = new Playlist.PlaylistBuilder(original.id, original.name);
    	            		if (expander != null) {
    			            	String[] files = res.getStringArray(filesResId);
    	
    			            	String[] titles = res.getStringArray(titlesResId);
    	
    			            	String[] descriptions = res.getStringArray(descriptionsResId);
    	
    			            	String[] trackTypes = res.getStringArray(trackTypesResId);
    			            	
    			            	// Playback state is copied so the expanded playlist keeps the
    			            	// repeat and shuffle of the loaded one.
    			            	expander.repeatMode = original.repeatMode;
    			            	expander.shuffleMode = original.shuffleMode;
    			            	
    		            		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    	            		} else {
    	            			playlist = null;
    	            		}
            			} else {
            				playlist = null;
            			}
            		}
            			
            		// A cancel that arrives during the build wins over a playlist that was built.
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, loadedPlaylistId);
            		} else if (playlist != null) {
            			playlistExpanded(playlist);
            			if (saveAfterExpanding) {
            				// Runs after the expanded broadcast, and moves the status on to SAVING
            				// and then to SAVED or ERROR_SAVING.
            				savePlaylist(playlist, filename);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, loadedPlaylistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// Saves whatever playlist is current; a null playlist or a missing filename ends
        		// in ERROR_SAVING.
        		savePlaylist(Audio226810_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// already handled by onStartCommand
            }
        }
    }
	
    private void playlistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
	    	Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// The current playlist is replaced before the broadcast goes out, so
	    	// getCurrentPlaylist already returns it.
	    	Audio226810_PlaylistManager.loadedPlaylist = playlist;
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcaster.sendBroadcast(intent);
		}
    }
    
    private void playlistExpanded(Playlist playlist) {
		setStatus(PlaylistStatus.EXPANDED);
    	// AudioService is handed the playlist that is still current, which is the one that was
    	// expanded, before the result below replaces it.
    	AudioService.onPlaylistExpanded(Audio226810_PlaylistManager.loadedPlaylist);
    	if (playlist != null) {
        	Intent intent = new Intent();
	    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	Audio226810_PlaylistManager.loadedPlaylist = playlist;
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcaster.sendBroadcast(intent);
    	}
    }
    
    /**
     * Reports the status field as it stands, so callers set the error status first. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent returnIntent = new Intent();
    	returnIntent.setAction(BROADCAST_ERROR);
    	returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	returnIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		returnIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(returnIntent);    	
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
        	// Runs on the main thread before the intent is queued, so it reaches a load or expand
        	// that onHandleIntent is still running. super.onStartCommand still queues the cancel
        	// intent, and onHandleIntent ignores it.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * A max age of 0 makes loadPlaylist accept the stored playlist regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio226810_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

	/**
	 * Reads the persisted status, so it works from any component; an expand also counts as
	 * loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// Falls back to UNKNOWN when nothing has been stored. setStatus stores enum names,
			// which valueOf turns back into a status.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				// now is taken before loading, so diff is the stored playlist's age at the start
				// of the call. Example: a max age of 86400000 and a timestamp one hour old give
				// diff 3600000, so the playlist is FRESH. A timestamp in the future gives a
				// negative diff and STALE, unless the max age is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A failed load sets ERROR_LOADING; a cancelled one leaves LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long diff = now - loader.timestamp;
		    	if (maxAgeInMillis <= 0 || diff >= 0 && diff <= maxAgeInMillis) {
		    		playlist = loader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before playlistLoaded makes it
					// current.
					AudioService.onPlaylistLoaded(playlist);
		    	} else {
					setStatus(PlaylistStatus.STALE);
		    	}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it has to be caught first to report
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio226810_PlaylistManager.loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist, and onDestroy leaves this
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent returnIntent = new Intent();
				returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				returnIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(returnIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException; only a successful save returns before this
		// point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also reports true here, as it does in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
}
