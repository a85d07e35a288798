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
 * Runs each request on one worker thread, in order. Status is also written to SharedPreferences so
 * the static isLoading/isSaving/isExpanding checks can read it from any context.
 */
public class Audio617207_PlaylistManager extends IntentService
{
	/** Action prefix. */
	public static String getActionPrefix()
	{
		// Every action and broadcast name is built from this prefix, so senders and receivers must
		// use it unchanged.
		return "com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.";
	}

	/**
	 * Status of the playlist, whether it's being loaded, saved, or whether
	 * we're in error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Broadcast manager.
	 *
	 * <p>We send broadcasts to inform the UI that something's happening with a
	 * playlist.</p>
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** The playlist. */
	private static Playlist currentPlaylist;

	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander. Builds a playlist from the various string arrays. */
	private volatile Playlist.PlaylistBuilder expander;

	/** Operation cancelled? */
	private volatile boolean cancelled;

	/** Handles playlist loading in background. */
	public Audio617207_PlaylistManager()
	{
		super("Audio617207_PlaylistManager");
	}

	/**
	 * Create an intent to start a request to load a playlist with the given
	 * filename.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio617207_PlaylistManager.class);
		result.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to one day.
		result.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Handle saving a playlist in the background.
	 *
	 * @param destinationPlaylist    The playlist to be saved.
	 * @param filename    	         The filename to save it as.
	 */
	private void savePlaylist(Playlist destinationPlaylist, String filename)
	{
		// Nothing to save
		if (destinationPlaylist == null)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else if ((filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist
			loader = new Playlist.PlaylistLoader(destinationPlaylist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Tell the UI that the playlist was saved.
					Intent message = new Intent();
					message.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(message);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/** Save and broadcast the status. */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The same preferences name must be used in getStatus. commit() writes synchronously, so a
		// status check made right after setStatus returns sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the error message.
	 *
	 * @param filename        The filename that we had the issue with.
	 * @param playlistId      The playlistId we had the issue with.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent message = new Intent();
		message.setAction(getActionPrefix() + "broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so setStatus has to run before broadcastError for the
		// STATUS extra to be right.
		message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** Get the current status from a context. */
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager", MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// The stored string must match an enum constant name, or valueOf throws
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loading or expanding in progress?
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentlySaving = getStatus(context);
		return (currentlySaving == PlaylistStatus.LOADING) || (currentlySaving == PlaylistStatus.EXPANDING);
	}

	/**
	 * Saving or expanding in progress?
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentlySaving = getStatus(context);
		// EXPANDING counts as both loading and saving.
		return (currentlySaving == PlaylistStatus.SAVING) || (currentlySaving == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Get the playlist manager going.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * We're going down, stop any loader or expander still at work.
	 */
	@Override
	public void onDestroy()
	{
		// Try and clean up the loader
		if (status != PlaylistStatus.SAVING 
			&& loader != null
			&& (loader.isPending() || loader.isRunning()))
		{
			// A loader is not marked cancelled while the status is SAVING.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Try and clean up the expander
		if (expander != null 
			&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		// Gets data from the incoming Intent
		if (workIntent != null)
		{
			final String action = workIntent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME");
				// Default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
				long loadAge = workIntent.getLongExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				// Try to load the playlist from disk
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, loadAge);

					// The cancel flag and the loader or expander state can be changed by a CANCEL
					// handled in onStartCommand while the load runs. They are checked after the
					// load, so cancellation wins over any result.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else 
					{
						if (loadedPlaylist == null)
						{
							// Ok we failed to load a playlist. Report that
							Intent message = new Intent();
							message.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, the last also
							// when the loader failed without throwing.
							message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS", status.name());
							message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(message);
						}
						else if (loadedPlaylist != null)
						{
							// Notify the UI that we've loaded a playlist.
							Intent message = new Intent();
							message.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the loaded playlist so the UI can get at it
							currentPlaylist = loadedPlaylist;
							
							message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", filename);
							message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(message);
						}
					}
				}
			}
			// Handle playlist expansion on background thread
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Check to see if we have a playlist loaded
				Playlist source = currentPlaylist;
				Playlist destinationPlaylist = null;

				if (source != null)
				{
					String sourcePlaylistId = source.id;

					// Resource ids of the arrays to expand from
					int filesId = workIntent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = workIntent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = workIntent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = workIntent.getIntExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// ... and filename to save to
					String filename = workIntent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saving = !"".equals(filename) && workIntent.getBooleanExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						destinationPlaylist = null;
						return;
					}
					else if (source != null)
					{
						// Try to expand the playlist.
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Build the playlist.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null)
							{
								// Each id must name a string-array resource. The default 0, used
								// when an extra is missing, makes getStringArray throw
								// Resources.NotFoundException.
								String files[] = resources.getStringArray(filesId);
								String titles[] = resources.getStringArray(titlesId);
								String descriptions[] = resources.getStringArray(descriptionsId);
								String trackTypes[] = resources.getStringArray(trackTypesId);
								expander.description = source.description;
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;

								destinationPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked even when build() returned a playlist, so a cancelled expansion is
					// never published.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					// Playlist expanded. Save the playlist locally so we can
					// access it from the UI.
					else if (destinationPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the source playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(source);

						// Notify the UI that we've expanded a playlist.
						if (destinationPlaylist != null)
						{
							Intent message = new Intent();
							message.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = destinationPlaylist;
							message.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.PLAYLIST_ID", destinationPlaylist.id);
							broadcastManager.sendBroadcast(message);
						}
						if (saving)
						{

							// Save the playlist to disk
							savePlaylist(destinationPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				// No playlist loaded; report the error.
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Handle playlist saving on background thread
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// A null currentPlaylist makes savePlaylist set ERROR_SAVING and broadcast the
				// error.
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist; savePlaylist reports a missing one
				savePlaylist(currentPlaylist,
						workIntent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME"));
			}
			// Handle cancel request (nothing required here, onStartCommand
			// already flagged the cancellation)
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
			}
		}
	}

	/**
	 * Load the contents of the playlist from disk.
	 *
	 * @return      The loaded playlist, or null if it couldn't be loaded or
	 *              was too old.
	 */
	private Playlist loadPlaylist(String filename, long loadAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// Try to load the playlist from disk
			try
			{
				long startTime = System.currentTimeMillis();
				// The start time is taken before loading, so the time the load takes is not
				// counted in the age.
				loader.load(this, filename);

				// Make sure the load wasn't cancelled or failed
				if (!loader.isCancelled() && !loader.isFailed())
				{

					// See if it's recent enough for our needs
					long age = startTime - loader.timestamp;
					// Stale when loadAge > 0 and the saved timestamp is in the future or older
					// than loadAge. Example: loadAge 86,400,000 and age 90,000,000 gives STALE and
					// a null result.
					if ((loadAge > 0) && ((age < 0) || (age > loadAge)))
					{
						// Too stale! Report that the playlist we loaded was too old ...
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Extract the playlist from the loader.
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);

					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// The caller then sends PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				// I/O error. Report that.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On a cancel request, flag the cancellation, stop the loader and the
	 * expander and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier request is still being handled.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			// Nothing in this class clears the flag. Every later LOAD or EXPAND handled by this
			// instance reports as cancelled.
			cancelled = true;

			// Try and clean up the loader so we don't leak
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Try and clean up the expander so we don't leak
			if (expander != null)
			{
				expander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels whatever loader or expander is still
			// active.
			stopSelf();
		}
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
