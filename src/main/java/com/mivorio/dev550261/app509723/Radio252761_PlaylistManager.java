/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Callers start the service with an action intent, and
 * createLoadIntent builds the load request. onHandleIntent dispatches on the action to
 * loadPlaylist, expandInlinePlaylist or savePlaylist, then sends one of the broadcasts. The last
 * loaded or expanded playlist is held in a static field, so an expand or save acts on whatever an
 * earlier request left there. Every status change is written to shared preferences so the static
 * isLoading, isExpanding and isSaving checks can read it from another context, while cancel
 * intents are caught in onStartCommand on the main thread even while a request is still running.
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

public class Radio252761_PlaylistManager extends IntentService {
  
  static final String IntentAction_Prefix = "com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.";
  static final String IntentAction_LoadPlaylist = IntentAction_Prefix + "action.LOAD";
  static final String IntentAction_SavePlaylist = IntentAction_Prefix + "action.SAVE";
  static final String IntentAction_Cancel = IntentAction_Prefix + "action.CANCEL";
  static final String IntentAction_ExpandPlaylist = IntentAction_Prefix + "action.EXPAND";
  
  static final String IntentAction_BroadcastLoaded = IntentAction_Prefix + "broadcast.PLAYLIST_LOADED";
  static final String IntentAction_BroadcastNotLoaded = IntentAction_Prefix + "broadcast.PLAYLIST_NOT_LOADED";
  
  static final String IntentAction_BroadcastExpanded = IntentAction_Prefix + "broadcast.PLAYLIST_EXPANDED";
  
  static final String IntentAction_BroadcastSaved = IntentAction_Prefix + "broadcast.PLAYLIST_SAVED";
  static final String IntentAction_BroadcastError = IntentAction_Prefix + "broadcast.ERROR";

  static final String Preferences_Name = "com.mivorio.dev550261.app509723.Radio252761.PlaylistManager";

  static final String Extra_Prefix = "com.mivorio.dev550261.app509723.PlaylistManager.";
  static final String Extra_Filename = Extra_Prefix + "extra.FILENAME";
  static final String Extra_MaxPlaylistAgeMilliSecs = Extra_Prefix + "extra.MAX_AGE_MILLISECS";
  static final String Extra_PlaylistId = Extra_Prefix + "extra.PLAYLIST_ID";
  static final String Extra_PlaylistLoadStatus = Extra_Prefix + "extra.STATUS";
  
  //Resource IDs for Expanding a Playlist
  static final String Extra_FilesResID = Extra_Prefix + "extra.FILES_RES_ID";
  static final String Extra_TitlesResID = Extra_Prefix + "extra.TITLES_RES_ID";
  static final String Extra_DescriptionsResID = Extra_Prefix + "extra.DESCRIPTIONS_RES_ID";
  static final String Extra_TrackTypesResID = Extra_Prefix + "extra.TRACK_TYPES_RES_ID";
  static final String Extra_SaveAfterExpanding = Extra_Prefix + "extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Written on the worker thread and changed from onStartCommand and onDestroy on the main thread,
   * hence volatile; savePlaylist also replaces it with a loader that wraps the playlist being
   * saved.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;  
  private LocalBroadcastManager broadcaster;
  /**
   * Set by the two broadcast helpers just before they send, and read by the expand and save
   * actions and by getCurrentPlaylist.
   */
  private static Playlist mActivePlaylist;
  /**
   * Set by a cancel intent; checked after a load returns and before an expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value persisted by setStatus; the error and not-loaded broadcasts send its name as
   * the reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A constructor is required, and must calls the super IntentService(String)
   * constructor with a name for the worker thread.
   */
  public Radio252761_PlaylistManager() {
      super(Radio252761_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which only applies the age limit
   * when it is greater than 0, so a playlist from this intent is never reported STALE.
   */
  static Intent createLoadIntent(Context context, String m3uFilename) {
    Intent loadPlaylistIntent = new Intent(
        IntentAction_LoadPlaylist, 
        null, context, 
        Radio252761_PlaylistManager.class);

    loadPlaylistIntent.putExtra(Extra_Filename, m3uFilename);
    loadPlaylistIntent.putExtra(Extra_MaxPlaylistAgeMilliSecs, 0L);
    return loadPlaylistIntent;
  }

  public static String getActionPrefix() {
    return IntentAction_Prefix;
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. 
   * @param intent
   * When this method returns, IntentService stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (IntentAction_LoadPlaylist.equals(action)) {
        setStatus(PlaylistStatus.LOADING);    
        final String filename = intent.getStringExtra(Extra_Filename);
        // Falls back to one day only when the extra is absent.
        final long maxPlaylistAgeMillisecs = intent.getLongExtra(Extra_MaxPlaylistAgeMilliSecs, DEFAULT_EXPIRY_MILLISECONDS);
        // A null filename gives an error broadcast with no filename extra; an empty one is still
        // put in the reply.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);           
        } else {
          final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
          // Checked after the load has returned, so a cancel that arrives during the load gives
          // CANCELLED_LOADING even if a playlist came back; the expander from an earlier expansion
          // is also consulted.
          final boolean aborting = (
              cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())); 
          if (aborting) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastLoadedPlaylist(filename, playlist);
          } else {
            //No playlist was loaded; report the status
            Intent reply = new Intent();
            reply.setAction(IntentAction_BroadcastNotLoaded);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason for the failure: STALE, NOT_FOUND or ERROR_LOADING.
            reply.putExtra(Extra_PlaylistLoadStatus, status.name());
            reply.putExtra(Extra_Filename, filename);
            broadcaster.sendBroadcast(reply);
          }
        }
  
      } else if (IntentAction_ExpandPlaylist.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once so the rest of this request keeps using the same playlist even if the static
        // field is reassigned meanwhile.
        final Playlist currentPlaylist = mActivePlaylist;
        if (currentPlaylist != null) {
          final String playlistId = currentPlaylist.id;
          // Each id names a string array resource that expandInlinePlaylist reads for one of the
          // four track fields.
          final int filesResId = intent.getIntExtra(Extra_FilesResID, 0);
          final int titlesResId = intent.getIntExtra(Extra_TitlesResID, 0);
          final int descriptionsResId = intent.getIntExtra(Extra_DescriptionsResID, 0);
          final int trackTypesResId = intent.getIntExtra(Extra_TrackTypesResID, 0);
          final String savePlaylistFilename = intent.getStringExtra(Extra_Filename);
          // With no filename extra, savePlaylistFilename is null and this test still passes, so
          // the result rests on the boolean extra alone; savePlaylist then turns a null name into
          // ERROR_SAVING.
          final boolean expandAndSave = !"".equals(savePlaylistFilename) 
              && intent.getBooleanExtra(Extra_SaveAfterExpanding, false);
          final Playlist expanded;
          if (cancelled) {
            expanded = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            expanded = expandInlinePlaylist(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
          } else {
            expanded = null;
          }
          // The expander may be cancelled from onStartCommand or onDestroy while addTracks and
          // build run.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion, while the broadcast
            // stores and announces the expanded one.
            AudioService.onPlaylistExpanded(currentPlaylist);
            broadcastExpandedPlaylist(expanded);
            if (expandAndSave) {
              // Runs after the expanded broadcast, so listeners see EXPANDED before SAVED or an
              // error.
              savePlaylist(expanded, savePlaylistFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
  
      } else if (IntentAction_SavePlaylist.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(Extra_Filename);
        final Playlist currentPlaylist = mActivePlaylist;
        // With no active playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
  
      } else if (IntentAction_Cancel.equals(action)) {
        //Cancellation is handled in onStartCommand
      }
    }
  }  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for every start request, so a cancel takes effect while the worker
    // is busy. The intent is still passed to super and queued, and onHandleIntent ignores it.
    if (intent != null && IntentAction_Cancel.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }    
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the load is neither cancelled nor failed and is fresh enough.
   * Otherwise it returns null, with the reason left in status; a cancelled load leaves status at
   * LOADING.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMilliseconds) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before the load, so time spent loading does not count toward the playlist's age.
        final long now = System.currentTimeMillis();
        loader.load(this, playlistFilename);
        if (loader.isCancelled() || loader.isFailed()) {
          //Handle cancellation and non-loaded playlists
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the
          // delta exceeds the limit, so the status is STALE and null is returned; a timestamp in
          // the future gives a negative delta and is also STALE.
          final long lastLoadTimeDelta = now - loader.timestamp;
          if (maxPlaylistAgeMilliseconds > 0 && (lastLoadTimeDelta < 0L 
              || lastLoadTimeDelta > maxPlaylistAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh loads.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);    
      } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);    
      }
    }
    return result;
  }
  
  
  /**
   * Builds a new playlist with the inline playlist's id, name and metadata, and tracks from four
   * parallel string arrays. The builder is kept in expander so a cancel can reach it while it
   * runs.
   */
  private Playlist expandInlinePlaylist(Playlist inlinePlaylist, int filesResId, int titlesResId, int descrsResId, int trackTypesResId) {    
    Playlist result = null;
    if (inlinePlaylist != null) {
      final Resources resources = getResources();
      if (resources != null) {
        expander = new Playlist.PlaylistBuilder(inlinePlaylist.id, inlinePlaylist.name);
        if (expander != null) {
          final String[] trackFileNames = resources.getStringArray(filesResId);
          final String[] trackTitles = resources.getStringArray(titlesResId);
          final String[] trackDescriptions = resources.getStringArray(descrsResId);
          final String[] trackTypes = resources.getStringArray(trackTypesResId);
          expander.description = inlinePlaylist.description;
          expander.imageUrl = inlinePlaylist.imageUrl;
          expander.author = inlinePlaylist.author;
          expander.link = inlinePlaylist.link;
          result = expander.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();      
        }
      }
    }
    return result;
  }

  
  /**
   * Stores the playlist as the active one before sending, so a receiver that calls
   * getCurrentPlaylist gets it.
   */
  protected void broadcastLoadedPlaylist(String filename, final Playlist playlist) {
      
    if (playlist != null) {      
      Intent reply = new Intent();
      reply.setAction(Radio252761_PlaylistManager.IntentAction_BroadcastLoaded);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      mActivePlaylist = playlist;
      reply.putExtra(Radio252761_PlaylistManager.Extra_Filename, filename);
      reply.putExtra(Radio252761_PlaylistManager.Extra_PlaylistId, playlist.id);
      broadcaster.sendBroadcast(reply);
    }
  }
  
  protected void broadcastExpandedPlaylist(final Playlist playlist) {
      
    if (playlist != null) {      
      Intent reply = new Intent();
      reply.setAction(Radio252761_PlaylistManager.IntentAction_BroadcastExpanded);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      mActivePlaylist = playlist;
      reply.putExtra(Radio252761_PlaylistManager.Extra_PlaylistId, playlist.id);
      broadcaster.sendBroadcast(reply);
    }
  }
    
  /**
   * The status name tells receivers the reason; filename and playlist id are added only when
   * non-null.
   */
  protected void broadcastError(String filename, String playlistId) {
    Intent reply = new Intent();
    reply.setAction(Radio252761_PlaylistManager.IntentAction_BroadcastError);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(Radio252761_PlaylistManager.Extra_PlaylistLoadStatus, status.name());
    if (filename != null) {
      reply.putExtra(Radio252761_PlaylistManager.Extra_Filename, filename);
    }
    if (playlistId != null) {
      reply.putExtra(Radio252761_PlaylistManager.Extra_PlaylistId, playlistId);
    }
    broadcaster.sendBroadcast(reply);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this instance, and onCreate runs before any intent reaches
    // onStartCommand or onHandleIntent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader is doing a save and is not marked cancelled; otherwise a
    // running or pending load is.
    if (status != PlaylistStatus.SAVING) {
      if (this.loader != null && (loader.isRunning() || loader.isPending())) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();  
    }
    super.onDestroy();
  }
  
  static Playlist getCurrentPlaylist() {
    return mActivePlaylist;
  }
  
  static void setCurrentPlaylist(Playlist value) {
    mActivePlaylist = value;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Also true while expanding.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Also true while expanding.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
      final PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

  /**
   * Gives UNKNOWN when no status has ever been stored; setStatus stores the enum name, which
   * valueOf turns back into the constant.
   */
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = 
        contextWrapper.getSharedPreferences(Preferences_Name, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = 
        getSharedPreferences(Preferences_Name, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously on the calling thread, so the new status is stored before
        // the next step runs.
        editor.commit();
      }
    }
  }
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent has no max-age extra.
   */
  static final long DEFAULT_EXPIRY_MILLISECONDS = 
      24L*60L*60L*1000L; //one day in mSecs
  
  /**
   * Needs a non-null playlist and a non-empty filename, or it reports ERROR_SAVING at once. A save
   * that succeeds broadcasts SAVED with the filename, and an IOException gives ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) { 
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent reply = new Intent();
          reply.setAction(Radio252761_PlaylistManager.IntentAction_BroadcastSaved);
          reply.addCategory(Intent.CATEGORY_DEFAULT);
          reply.putExtra(Radio252761_PlaylistManager.Extra_Filename, filename);
          broadcaster.sendBroadcast(reply);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
}
