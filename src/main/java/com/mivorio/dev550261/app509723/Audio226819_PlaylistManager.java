/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context without a service instance. The static
 * currentPlaylist links the actions: a successful load or expand replaces it, and a save writes
 * whatever it holds. Cancel requests are caught in onStartCommand on the main thread, which marks
 * the running loader or builder cancelled; the worker checks this after its call returns and
 * reports a CANCELLED status.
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

public class Audio226819_PlaylistManager extends IntentService
{

	/**
	 * Each action is this prefix plus a suffix; createLoadIntent and getActionPrefix spell the
	 * same text out literally, so a change here has to be made there as well.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use a prefix without the Audio226819 segment, and the broadcasts below write
	 * these same keys as literals, so receivers must use exactly this text.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Age limit in milliseconds for a load; 0 or less turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives each service instance and is shared with callers through the getter
	 * and setter; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread, read on the main thread by onDestroy and put into broadcasts
	 * by broadcastError.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Kept in fields so the main thread can cancel the running builder or loader from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Set only by a cancel request; nothing in this class resets it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio226819_PlaylistManager()
	{
		super("Audio226819_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		// Max age 0 makes the load skip the staleness check and accept a file of any age.
		Intent intent = new Intent("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.action.LOAD", null, context, Audio226819_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, stale, missing or unreadable; the status names which of the
	 * last four it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading starts, so the age is measured against the start of the
				// load.
				long loadedIfNewerThanMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled loader returns null without setting a status; onHandleIntent then
				// sees isCancelled and reports CANCELLED_LOADING.
				if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed()))
				{
					if (playlistLoader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
		
				// Example: a load starting at 10000 with a file timestamp of 4000 gives an age of
				// 6000; with a limit of 5000 that is STALE, and with a limit of 0 the check is
				// skipped. A timestamp later than the start gives a negative age, which also
				// counts as stale.
				long asset_age = loadedIfNewerThanMillisecs - playlistLoader.timestamp;
				if (maxAgeMillisec > 0L && ((asset_age < 0L) || (asset_age > maxAgeMillisec)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}			
				
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, which
				// keeps NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the playlist that a later save or expand works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty arguments fail at once with ERROR_SAVING and an ERROR broadcast, which
		// carries the filename only when it is not null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				// On success the PLAYLIST_SAVED broadcast carries the filename; on IOException the
				// ERROR broadcast carries ERROR_SAVING instead.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			return;
		}
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		// The status goes to private preferences and is written with commit, which blocks until it
		// is stored, so a static reader in another component sees it straight away.
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status field into the broadcast, so callers must set the failing status
	 * first; filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; the stored text comes from setStatus, which
	 * writes an enum name that valueOf maps back.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playliststatus;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must exist before any onHandleIntent call, because every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not marked cancelled, so a running save is left
		// to finish; a running or pending builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before any check, so isLoading is true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to 86400000 ms, which is 24 hours; intents from
			// createLoadIntent carry 0 instead.
			long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				// Cancellation comes before the result: a cancel request, a cancelled loader or a
				// cancelled builder each give CANCELLED_LOADING, even if a playlist came back.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else
				if (playlist == null)
				{
					// The status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
					// travels in the STATUS extra so the receiver knows why nothing loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else
				if (playlist != null)
				{
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// Stored before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
				    broadcastIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			return;
		}
		if (ACTION_EXPAND.equals(action))
		{
			int files_res_id;
			int titles_res_id;
			int descriptions_res_id;
			int track_types_res_id;
			String filename;
			boolean save_after_expanding;
			Playlist playlist = null;
			// EXPANDING is stored first, so isLoading and isSaving both report true while the
			// expand runs.
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by the last load, expand or setCurrentPlaylist;
			// if there is none it fails with ERROR_EXPANDING and no playlist id.
			Playlist original = currentPlaylist;
			if (original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The four array resource ids default to 0 when their extra is absent, so callers must
			// pass all four.
			files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			save_after_expanding = false;
			// Only an empty filename rules out saving; with a null filename the flag is still
			// read, and if it is true, savePlaylist then fails with ERROR_SAVING and an ERROR
			// broadcast.
			if (!"".equals(filename))
				save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
			// Checks the cancel flag before any resources are read, so an early cancel does no
			// work.
			if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
			} else {
				Resources resources = getResources();
				if (resources != null)
				{
					// The builder keeps the original's id and name and copies its author, link,
					// description and image URL, so only the tracks come from the resource arrays.
					playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
					if (playlistExpander != null)
					{
						String files[] = resources.getStringArray(files_res_id);
						String titles[] = resources.getStringArray(titles_res_id);
						String descriptions[] = resources.getStringArray(descriptions_res_id);
						String trackTypes[] = resources.getStringArray(track_types_res_id);
						playlistExpander.author = original.author;
						playlistExpander.link = original.link;
						playlistExpander.description = original.description;
						playlistExpander.imageUrl = original.imageUrl;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after build returns, because a cancel from the main thread can mark the
			// builder while it is working.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			
			if (playlist != null)
			{
			    setStatus(PlaylistStatus.EXPANDED);
			    AudioService.onPlaylistExpanded(original);

			    if (playlist != null)
			    {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.mivorio.dev550261.app509723.Audio226819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        broadcastIntent.addCategory("android.intent.category.DEFAULT");
			        // From here currentPlaylist is the expanded playlist, so a later ACTION_SAVE
			        // writes that one.
			        currentPlaylist = playlist;
			        broadcastIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
			    }
			    if (save_after_expanding)
			    {
			        // The save sets its own SAVED or ERROR_SAVING status and sends its broadcast
			        // after the EXPANDED one.
			        savePlaylist(playlist, filename);
			        return;
			    }
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, original.id);
			}
		} else
		if (ACTION_SAVE.equals(action))
		{
			// A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		ACTION_CANCEL.equals(action);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the work
		// already running instead of waiting behind it in the IntentService queue.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag covers a request whose loader or builder does not exist yet; the worker
				// reads it after the current call returns.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf asks the service to stop; onDestroy cancels a still-running loader or
				// builder once more.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
