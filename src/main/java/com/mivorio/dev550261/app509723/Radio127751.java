/*
 * Shows a radio playlist and drives its playback through a bound AudioService, keeping the
 * controls, the seek bar and the title in step with that service. On creation the playlist is
 * either built from resource arrays or requested from Radio127751_PlaylistManager, which answers
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes all of it, so service-driven updates
 * arrive only between those two calls. Playback changes come in as AudioServiceReceiver broadcasts
 * and through a one-second progressUpdater loop. Context-menu actions lead to play, download,
 * ringtone and track-info flows, and the track-info text lives in fields that are saved with the
 * instance state.
 */
package com.mivorio.dev550261.app509723;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio127751 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;

  /**
   * One checker is shared by every instance of this activity, and isParentReachable asks it, under
   * the key "material", whether the parent screen can still be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
   * expanded playlist, and it becomes the service's own instance when both are the same playlist,
   * so the activity and the service can end up editing one object.
   */
  private Playlist playlist;

  /**
   * Set in onCreate only on a fresh start that did not come from a notification. The first place
   * where both the playlist and the service exist (the service connection or
   * refreshPlaylistAdapter) starts track 0 if the service is idle, then clears the flag.
   */
  private boolean autoPlayPending;

  /**
   * True when the track resource arrays hold expandable entries. In that case the playlist is
   * loaded and expanded by the manager service, saved again in onStop, and ads are refreshed in
   * onRestart.
   */
  private boolean playlistExpandable;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton, pauseButton, stopButton;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Created on first use by showToast and reused, so a new message replaces the text of the one
   * already on screen.
   */
  private Toast toast = null;

  private int toolbarColor;
  /**
   * Both theme colours are overwritten by applyThemeColors once the toolbar theme resolves or a
   * swatch colour is passed in.
   */
  private int themeTextColor = -536870913;
  private int themeAccentColor = -536870913;

  /**
   * Holds the display rotation read in onCreate, and stays -1 when no default display is returned.
   */
  private int startRotation = -1;

  /**
   * Taken from the "AutoPlayTrack" intent extra, with -1 meaning none. It takes precedence over
   * autoPlayPending and is reset to -1 once consumed, whether or not playback was actually
   * started.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * All three receivers are registered through this manager, so only broadcasts sent inside this
   * app process reach them.
   */
  private LocalBroadcastManager localBroadcastManager;

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio127751_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Decides whether the refresh item stays in the options menu. It is set when the playlist is
   * expandable and is kept across restarts through the saved state.
   */
  private boolean needRefreshAction;

  /**
   * Lowercases the type name and appends "_event", which gives "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Mirrors the last text passed to setTitleText. The Stopped handling compares it with the "no
   * track" string to tell an error message apart from the normal empty state, and it is restored
   * into the title after a restart.
   */
  private String statusText;

  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions are dropped here, so playTrack never receives one from a row click.
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Every item added below carries the track position as its item id and the action as its group
    // id. onContextItemSelected decodes both values, so the two methods must stay in step.
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        // The index is valid but no item was returned, so only a generic header is shown and no
        // track-info entry is added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony. With the field defaults further down, share is
      // the only one of these four entries that is added.
      if (ringtoneMenuEnabled && hasPhoneService())
      {
        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Set when the player connection delivers its binder and cleared in onDestroy. Every use checks
   * for null because the binder may yield no service.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called and before the connection arrives. This keeps onStart and
   * playTrack from binding twice, and onStop unbinds when either this flag or serviceBound is set.
   */
  private boolean serviceBindRequested = false;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // Updated before the playlist reconciliation below, so the controls match the service state
      // even if the rest of this method changes nothing.
      updatePlaybackUi();

      // A track of this playlist that is already paused on connect starts the blinking time
      // display, the same way a Paused broadcast does.
      if ((audioService != null) && (isPlayingThisPlaylist()))
      {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
          if (progressBlinker != null)
          {
            progressBlinker.start();
          }
        }
      }

      // Reconciles the service playlist with the one loaded here, and only once both of them
      // exist.
      if ((playlist != null) && (audioService != null))
      {
        Playlist currentPlaylist = audioService.getPlaylist();
        if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) // If we have no playlist, select the activity's playlist for playing.
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(currentPlaylist)) // If the activity's playlist is the one we're listening to, assign its instance variable to ours.
        {
          // Adopting the service's instance means index changes the service makes are seen here as
          // well, and the adapter is pointed at that same object.
          playlist = currentPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(currentPlaylist);
          }
        }

        // Auto-play may start only when the service is stopped, or when it is paused on a
        // different playlist. For example, a paused track of this same playlist is left alone
        // instead of being restarted from another position.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        // An explicit index wins over the plain pending flag. Both markers are cleared even when
        // canAutoPlay is false, so auto-play is tried at most once per activity start.
        if (autoPlayTrackIndex >= 0)
        {
          if (canAutoPlay)
          {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay)
          {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private void setTimeText(String s)
  {
    // The view is looked up lazily, and the lookup is repeated on every call until it succeeds.
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(s);
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // Compares with isSameAs rather than by reference, so a reloaded copy of the same playlist
    // still counts as the one being played.
    return (audioService != null) && (playlist != null) &&
      playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Builds "Title (artist, album, year)" from the parts that have text. E.g. title "Song", artist
   * "A", no album, year "1999" gives "Song (A, 1999)". A remote item adds " " plus its URL; an
   * item without a title falls back to the bare URL. The result is wrapped in the listening_to
   * string, or is empty when there is no title or URL.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String nowPlaying = "";
    if (audioItem != null)
    {
      if ((audioItem.title != null) && (audioItem.title.length() > 0))
      {
        String title = audioItem.title;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean artistHasText = (artist != null) && (artist.length() > 0);
        boolean albumHasText = (album != null) && (album.length() > 0);
        boolean yearHasText = (year != null) && (year.length() > 0);

        if (artistHasText || albumHasText || yearHasText)
        {
          nowPlaying = title + " (";
          if (artistHasText)
          {
            nowPlaying += artist;
            if (albumHasText)
            {
              nowPlaying += ", ";
              nowPlaying += album;
            }
            if (yearHasText)
            {
              nowPlaying += ", ";
              nowPlaying += year;
            }
          }
          else
          {
            if (albumHasText)
            {
              nowPlaying += album;
              if (yearHasText)
              {
                nowPlaying += ", ";
                nowPlaying += year;
              }
            }
            else
            {
              if (yearHasText)
              {
                nowPlaying += year;
              }
            }
          }
          nowPlaying += ")";
        }
        else
        {
          nowPlaying = title;
        }

        if (audioItem.isUrlShareable())
        {
          if (nowPlaying.length() > 0)
          {
            nowPlaying += " ";
          }
          nowPlaying += audioItem.url;
        }
      }
      else
      {
        if ((audioItem.url != null) && (audioItem.url.length() > 0))
        {
          nowPlaying = audioItem.url;
        }
      }
    }

    String listeningToDesc = getString(
      R.string.listening_to,
      nowPlaying
    );
    return nowPlaying.length() > 0 ? listeningToDesc : "";
  }

  private void stopProgressBlink()
  {
    // Acts only once the time view is known. It then stops the blinker and forces the view
    // visible, because a blink may have left it INVISIBLE.
    if ((progressBlinker != null) && (timeCurrentView != null))
    {
      progressBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startProgressBlink()
  {
    if (progressBlinker != null)
    {
      progressBlinker.start();
    }
  }

  /**
   * Zeroes the seek bar, looking it up if needed, and sets the time text to "0:00".
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }

    setTimeText("0:00");
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing this playlist, so events from another
      // screen's playlist never touch these controls.
      if (!isPlayingThisPlaylist())
      {
        return;
      }

      if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action))
      {
        String playbackState = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState name, so
        // every STATE_CHANGED sender must include a valid one.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
        switch (state)
        {
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);

            // Playing and Preparing stop the blink and Paused starts it, so the blinking time
            // display marks a paused track.
            stopProgressBlink();

            break;

          case Paused:
            updatePlayPauseButtons(false);

            startProgressBlink();
            break;

          case Preparing:
            if (audioService != null)
            {
              // While a track is preparing, the service's now-playing text is shown right away,
              // and progress is reset for the new track.
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);

            stopProgressBlink();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            break;

          case Stopped:
            // Stopped clears progress and shows the play button. The title is blanked only when it
            // holds something other than "no track", which is the text an error leaves behind.
            resetProgress();
            updatePlayPauseButtons(false);

            stopProgressBlink();

            // Remove the status text if it is not "No Track", which means there was an error.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            {
              setTitleText("");
            }

            break;

          default:
            break;
        }

        // The rows are redrawn after every state change, so per-row playing indicators follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The same position value drives both the seek bar and TimeFormat, so the seek bar's
          // maximum must use that unit. Without a seek bar only the text is updated.
          int position = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setTimeText(TimeFormat.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);

          setTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track". While stopped with an error still in the title, new text
        // is blanked instead of shown, in line with the Stopped case above.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else
        {
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            nowPlayingText = "";
          }
        }
        setTitleText(nowPlayingText);
      }
      else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action))
      {
        // The error text is shown in the title and is therefore stored in statusText, which lets
        // the next Stopped broadcast recognise it and clear it.
        String errorString = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
        if (errorString != null)
        {
          setTitleText(errorString);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // On connect the service is switched to the shared cache file and then this screen's own
      // cache file is loaded if present. Only after both is CacheSyncTask started, because it
      // reads item states from the loaded cache.
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.loadIfNotMissing("Radio127751_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Losing the cache service also drops the playback session that depends on it.
      playbackSession = null;
    }
  };

  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Cleared when the cache connection drops.
   */
  private AudioCacheController playbackSession;

  /**
   * The trackInfo fields hold what the TRACK_INFO dialog shows. onPrepareDialog renders them, and
   * onSaveInstanceState and onCreate carry them across restarts.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * Written by the RemoteInfoTask error callback and read by isNewHtml. It holds the last URL
   * found not to be a status page or to be a bad URL, so that URL is not fetched again.
   */
  volatile String lastBadHtml;
  /**
   * The running info task, if any. Cancelling the progress dialog or destroying the activity
   * cancels it.
   */
  Cancelable trackInfoTask;

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // A non-null pending item means the progress dialog was up. onCreate treats its presence as
    // track info being active.
    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable(GETTING_TRACK_INFO_ITEM_KEY, pendingTrackInfoItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read live from the dialog view, and only while the info dialog is
    // showing. Otherwise the last stored offset is not saved.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    // Saves whether the refresh spinner is waiting for the menu, so onCreateOptionsMenu can start
    // it after a restart.
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshProgressActive);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * These keys must match the ones onCreate reads back, or the restored values come back as
   * defaults.
   */
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String GETTING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";

  // Hands the loaded playlist to the audio service, keeping its current track when it is the same playlist.
  private void syncServicePlaylist(Playlist targetPlaylist)
  {
    // Nothing happens without a service or a target.
    if ((audioService != null) && (targetPlaylist != null))
    {
      Playlist oldPlaylist = audioService.getPlaylist();

      if (oldPlaylist != null)
      {
        Playlist.isLoggingEnabled();
        // Fires when the old service playlist does not match this screen's playlist. A different
        // playlist makes the method return without handing anything over, while the same playlist
        // gets its current track carried into the target.
        if (!oldPlaylist.matches(playlist))
        {
          if (!oldPlaylist.isSameAs(targetPlaylist))
          {
            return;
          }

          int currentTrack = oldPlaylist.getCurrentIndex();
          // The old index is trusted only if it still points at the item the service is playing.
          // Otherwise the item is searched in the target, first as an item and then by URL. For
          // example, if the service plays the item now at index 2 of the reloaded list, index 2 is
          // selected.
          if ((currentTrack == -1) || (!AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())))
          {
            AudioItem currentlyPlayingItem = audioService.getCurrentItem();
            if (currentlyPlayingItem != null)
            {
              currentTrack = targetPlaylist.indexOf(currentlyPlayingItem);
              if (currentTrack == -1)
              {
                currentTrack = targetPlaylist.indexOfUrl(currentlyPlayingItem.url);
              }
            }
            else
            {
              currentTrack = -1;
            }
          }

          // An index of -1 or one beyond the new list leaves the target's own index untouched.
          if (targetPlaylist.isValidIndex(currentTrack))
          {
            targetPlaylist.setCurrentIndex(currentTrack);
          }
        }

        // Copies the service's state into the new instance, so saveListState and the adapter
        // report what the service is doing.
        targetPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(targetPlaylist);
      audioService.playerType = 3;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist field is replaced, so it compares the service with the
        // previously shown playlist. It is true when the service has no playlist or the same one.
        boolean autoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // getPlaylistMode still sees the old playlist here, so the shuffle mode carries over to
        // the loaded list while repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist currentPlaylist = Radio127751_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Refreshing the adapter may also start pending auto-play, now that a playlist exists.
          refreshPlaylistAdapter();

          // Writes the loaded list back to the manager's file through savePlaylist.
          savePlaylist();

          // syncServicePlaylist may return without handing over, so the playlist is forced into
          // the service here when autoPlay allows it.
          if (autoPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          if ((audioService != null) && (isPlayingThisPlaylist()))
          {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              startProgressBlink();
            }
          }
        }
      }
      else if ("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load falls back to expanding the playlist from the resource arrays.
        loadPlaylist();
      }
      else if ("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean autoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist currentPlaylist = Radio127751_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();

          if (autoPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner is hidden whether or not an expanded playlist came back.
        hideRefreshItem();
      }
      else if ("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusStr = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // valueOf throws when the status is not a PlaylistStatus name. Only an expansion error
          // changes the UI, by hiding the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;

            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {}
    }
  }

  /**
   * True while the info dialog is open. It is saved, so the dialog is prepared again after a
   * restart, and cleared by its OK button or by cancel.
   */
  boolean showingTrackInfo;

  /**
   * The item whose info is being fetched. It is non-null while the progress dialog runs and is
   * saved as a Parcelable.
   */
  AudioItem pendingTrackInfoItem;

  private void playTrack(int position)
  {
    // The index is moved even when no service is bound, so the selection changes regardless.
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is taken from the adapter, so nothing is played when no adapter is attached or the
    // position has no item there.
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (audioItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // The service is started with its own play action and the track index, so playback
        // continues even if this screen later unbinds.
        Intent playIntent = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass()
        );
        playIntent.putExtra(
          "com.mivorio.dev550261.app509723.extra.TRACK_INDEX",
          position
        );

        startService(playIntent);

        // Clearing the cached view makes updatePlaybackUi look it up again and write the new
        // now-playing title, because that method sets the title only when this field is null.
        trackTitleView = null;

        // A first bind reuses the play intent. The connection callback then refreshes the UI,
        // which is why the else branch does it directly.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  }

  private void updatePlaybackUi()
  {
    // Does nothing unless the service is playing this playlist.
    if ((audioService != null) && isPlayingThisPlaylist())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
        {
          setTitleText(audioService.getNowPlayingText());
        }

        int progress = audioService.getPosition();
        // A position of -1 means the service has none and is shown as "0:00". While playing,
        // progressUpdater is scheduled one second ahead and then reschedules itself.
        setTimeText(progress != -1 ? TimeFormat.format(progress) : "0:00");
        if (audioService.isPlaying())
        {
          if (timeCurrentView != null)
          {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button is shown only while playing this playlist, otherwise the play button. The
    // stop button is not touched.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs about every second while the service plays. It stops rescheduling itself as soon as
      // isPlaying turns false, so a pause or stop ends the loop.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int progress = audioService.getPosition();
          if (progress != -1)
          {
            seekBar.setProgress(progress);
            setTimeText(TimeFormat.format(progress));
          }
          else
          {
            // ProgressBar clamps the -1 to its minimum, so the bar shows the start.
            seekBar.setProgress(progress);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // onStop nulls seekBar, and from then on this branch updates the time text only.
          int progress = audioService.getPosition();
          if (progress != -1)
          {
            setTimeText(TimeFormat.format(progress));
          }
          else
          {
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void savePlaylist()
  {
    // The playlist is handed over through the manager's static current playlist, which is set
    // before the SAVE action starts. It is written to the same file name the load and expand
    // requests use.
    Intent intent = new Intent(
      "com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.action.SAVE",
      null,
      this,
      Radio127751_PlaylistManager.class
    );
    intent.putExtra(
      "com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
      "Radio127751_playlist.json"
    );
    Radio127751_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist()
  {
    Intent intent = new Intent(
      "com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Radio127751_PlaylistManager.class
    );
    // An empty shell playlist with name, id and modes is stored as the manager's current playlist.
    // The EXPAND action fills it from the resource arrays passed as ids and answers with
    // PLAYLIST_EXPANDED.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio127751/radio_playlist_509723_550261_127751";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    // Uses the same id scheme as the playlist built in onCreate.
    builder.id = getClass().getName();
    Radio127751_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127751_track_files);
    intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127751_track_titles);
    intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127751_track_descriptions);
    intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127751_track_types);
    intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio127751_playlist.json");
    // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handling does not save
    // again.
    intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the refresh spinner now, or defers it until the menu exists.
    showRefreshProgress();
  }

  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The first call creates the adapter, with this activity as row-click and context-menu
    // listener. Later calls only swap its playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio127751));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      // Restores the row saved by saveListState, defaulting to 0.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((playlist != null) && (audioService != null))
    {
      // Same auto-play rules as the service connection: an explicit index first, otherwise track 0
      // when autoPlayPending. For example, with the service paused on another playlist and index 3
      // requested, track 3 starts and the index resets to -1.
      if (autoPlayTrackIndex >= 0)
      {
        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
        {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!autoPlayPending)
        {
          // With nothing pending the method returns early, leaving autoPlayPending untouched.
          return;
        }
        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // The order is the screen's playlist, then the service, then SEQUENTIAL. The playlist's value
    // is returned as it is, even when it is null.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void saveListState()
  {
    if (layoutManager != null)
    {
      // Stores the first fully visible row, with NO_POSITION stored as 0, in this activity's
      // private preferences, together with the playback state and current index. commit writes
      // synchronously.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
      {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Each run flips the time view between VISIBLE and INVISIBLE. The interval is set by
   * RepeatingTask.
   */
  private RepeatingTask progressBlinker = new RepeatingTask(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        if (titleVisibleToggle)
        {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else
        {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        titleVisibleToggle = !titleVisibleToggle;
      }
    }
  });

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track position set in onCreateTrackContextMenu. An id of -1 belongs to
    // menus not built there and goes to the base class.
    int position = item.getItemId();
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }

    AudioItem audioItem = null;

    String errorMessageString = null;

    switch (item.getGroupId())
    {
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            pendingTrackInfoItem = audioItem;
            // Showing the progress dialog triggers onPrepareDialog, which starts fetching info for
            // pendingTrackInfoItem.
            showDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
        return true;

      case MENU_GROUP_RINGTONE:
        if (ringtoneMenuEnabled)
        {
          // The ringtone flow first needs WRITE_SETTINGS and then storage access. Request codes 1,
          // 2 and 3 stand for ringtone, notification and alarm and are carried through both
          // permission steps.
          if (canWriteSettings())
          {
            handleStoragePermissionResult(1, position);
          }
          else
          {
            requestWriteSettingsPermission(1, position);
          }
          return true;
        }
        break;

      case MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            handleStoragePermissionResult(2, position);
          }
          else
          {
            requestWriteSettingsPermission(2, position);
          }
          return true;
        }
        break;

      case MENU_GROUP_ALARM_SOUND:
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            handleStoragePermissionResult(3, position);
          }
          else
          {
            requestWriteSettingsPermission(3, position);
          }
          return true;
        }
        break;

      case MENU_GROUP_SHARE:
        if (shareMenuEnabled)
        {
          Intent shareIntent = null;

          if (playlist != null)
          {
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String nowPlaying = buildNowPlayingText(audioItem);

              // An item that yields no text is still shared, using the accent colour's name in the
              // listening_to string.
              if (nowPlaying.length() == 0)
              {
                nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else
            {
              errorMessageString = getString(R.string.error_could_not_get_selected_item);
            }
          }
          else
          {
            errorMessageString = getString(R.string.error_no_playlist);
          }

          if (errorMessageString != null)
          {
            Toast.makeText(this, errorMessageString, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null)
          {
            startActivity(shareIntent);

            return true;
          }
        }
        break;

      case MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          // Only cacheable items that are not live streams are downloaded. The method still
          // returns true otherwise, so the menu counts as handled.
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
          {
            // The download starts playback through this pending intent when it is complete.
            int requestCode = IdGenerator.next();
            Playlist playlistLocal = playlist;
            String trackTitle = audioItem.title;
            Intent playIntent = new Intent(
              "com.mivorio.dev550261.app509723.audio.action.PLAY",
              null,
              this,
              AudioService.class
            );
            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
            if (playlistLocal != null)
            {
              playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", playlistLocal.id);
            }
            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio127751_PlaylistManager.getActionPrefix());
            if ((trackTitle != null) && (!trackTitle.isEmpty()))
            {
              playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", trackTitle);
            }

            Intent loadIntent = Radio127751_PlaylistManager.createLoadIntent(this, "Radio127751_playlist.json");
            // A second PendingIntent lets whoever handles the play intent reload the playlist from
            // its file before playing.
            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent pendingPlayIntent = PendingIntent.getService(
              this,
              requestCode,
              playIntent,
              0
            );

            if (pendingPlayIntent != null)
            {
              // With the cache service bound, the download is requested directly. Otherwise it is
              // started by intent with the same URL, autoplay flag and play intent.
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
              }
              else
              {
                Intent intent = new Intent(
                  "com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
                );
                intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }

            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;

      case MENU_GROUP_DOWNLOAD_NO_PLAY:
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadWithoutAutoplay(audioItem.url);
              return true;
            }

            Intent intent = new Intent(
              "com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD",
              null,
              getApplicationContext(),
              AudioCacheService.class
            );
            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
            intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        return true;

      case MENU_GROUP_CANCEL_DOWNLOAD:
        if ((playlist != null) && (audioCacheService != null))
        {
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.url);
            return true;
          }
        }
        return true;

      case MENU_GROUP_PLAY_TRACK:
      case MENU_GROUP_STREAM:
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        return true;

      case MENU_GROUP_PAUSE:
        if ((audioService != null) && (playlist != null))
        {
          boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // Pause, stop and mark-not-played act on the service only when the chosen row is the
          // current track of the playlist the service is playing.
          if ((isPlayingThisPlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent pauseIntent = new Intent(
              audioService.getPauseAction(),
              null,
              this,
              audioService.getClass()
            );

            startService(pauseIntent);

            return true;
          }
        }
        return true;

      case MENU_GROUP_STOP:
        if ((audioService != null) && (playlist != null))
        {
          boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if ((isPlayingThisPlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent stopIntent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass()
            );

            startService(stopIntent);

            return true;
          }
        }
        return true;

      case MENU_GROUP_MARK_NOT_PLAYED:
        if ((audioService != null) && (playlist != null))
        {
          boolean updated = false;
          boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if ((isPlayingThisPlaylist) && (playlist.isCurrentIndex(position)))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // For the current track, playback is rewound and the stored cache progress is reset.
            // For any other row only the stored progress is reset, and only if the cache service
            // is bound.
            audioService.seekTo(0);

            if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
            }
            updated = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
            updated = true;
          }

          if (updated)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();

              return true;
            }
          }
        }
        return true;

      case MENU_GROUP_DELETE_CACHED:
        if (playlist != null)
        {
          audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Deletes through the bound cache service, or by a DELETE intent when it is not bound.
            if (audioCacheService != null)
            {
              audioCacheService.deleteCached(audioItem.url);
              return true;
            }

            Intent intent = new Intent(
              "com.mivorio.dev550261.app509723.AudioCache.action.DELETE",
              null,
              getApplicationContext(),
              AudioCacheService.class
            );
            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
            startService(intent);
            return true;
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
    // Reached after a break, when a ringtone, notification, alarm or share entry was disabled or
    // share had no intent to send.
    return true;
  }

  private void handleStoragePermissionResult(int requestCode, int trackIndex)
  {
    // The codes are stored first because the rationale dialog and the permission callback run
    // later. Both are reset to -1 once the ringtone is set or the user declines.
    pendingPermissionCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      switch (requestCode)
      {
        // Request codes map to ringtone types: 1 gives RINGTONE (1), 2 gives NOTIFICATION (2) and
        // 3 gives ALARM (4).
        case 1:
          setAsRingtone(trackIndex, RINGTONE);
          break;

        case 2:
          setAsRingtone(trackIndex, NOTIFICATION);
          break;

        case 3:
          setAsRingtone(trackIndex, ALARM);
          break;

        default:
          break;
      }

      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    }
    else
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // User has understood and accepted.
                  ActivityCompat.requestPermissions(Radio127751.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  // User has understood and declined.
                  pendingPermissionCode = -1;
                  pendingTrackIndex = -1;
                  break;

                default:
                  pendingPermissionCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      }
      else
      {
        // With no rationale to show, the request code itself is used as the permission request
        // code, so onRequestPermissionsResult can map it back.
        ActivityCompat.requestPermissions(Radio127751.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the system write-settings screen: if access is now granted, the stored
    // ringtone request continues with the storage check, otherwise it is dropped.
    if (requestCode == REQUEST_MANAGE_WRITE_PERMISSION)
    {
      if (canWriteSettings())
      {
        if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
        {
          handleStoragePermissionResult(pendingPermissionCode, pendingTrackIndex);
        }
      }
      else
      {
        // The user denied the permission.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    // Stored before the dialog so onActivityResult can resume the request after the settings
    // screen closes.
    pendingPermissionCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              // User has understood and accepted.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));

              startActivityForResult(intent, REQUEST_MANAGE_WRITE_PERMISSION);

              break;

            case DialogInterface.BUTTON_NEGATIVE:
              // User has understood and declined.
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;

              break;

            default:
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;

              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;

        }
      }
    );
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by the which argument, while back or
    // an outside tap goes to the cancel listener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 set the stored track as ringtone, notification or alarm if the first result was
    // granted. Any other code goes to the base class.
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(pendingTrackIndex, RINGTONE);
        }
        break;

      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(pendingTrackIndex, NOTIFICATION);
        }
        break;

      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(pendingTrackIndex, ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every code, granted or not.
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  private MenuItem refreshMenuItem;

  private boolean refreshProgressActive;

  private void showRefreshProgress()
  {
    // If the menu item exists, its action view is expanded at once and nothing is deferred.
    // Otherwise refreshProgressActive stays true until onCreateOptionsMenu shows it.
    boolean startWhenReady;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    refreshProgressActive = startWhenReady;
  }

  private void hideRefreshItem()
  {
    // Collapses the action view if present and drops any deferred start.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressActive = false;
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Resumes at the playlist's current index, or 0 without a playlist.
          playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this playlist, previous and next go to the service. Otherwise
        // only the local selection moves and the rows are redrawn.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE based on the current mode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or mode counts
        // as OFF.
        Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
          playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // When sharing is visible the share action always sits in the toolbar; otherwise the item is
    // removed.
    if (shareActionVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner deferred by
    // showRefreshProgress is started here, once the item exists.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();

    // A false value passes the item to the base class as well.
    boolean dispatched = true;

    switch (itemId)
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        saveListState();
        loadPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          dispatched = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          dispatched = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          dispatched = false;
        }
        break;

      case R.id.shuffle_mode_off:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, null);
          // Shuffle items are applied here and then also passed to the base class.
          dispatched = false;
          break;
        }

      case R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, null);
          dispatched = false;
          break;
        }

      case R.id.share:
        String nowPlaying = "";

        // When the service has a track, its now-playing text is wrapped in listening_to and the
        // URL is added if shareable. "no track" and empty texts contribute nothing.
        if ((audioService != null) && (audioService.hasTrack()))
        {
          String title = audioService.getNowPlayingText();
          if ((title == null) || (title.length() <= 0) || (title.equals(getString(R.string.no_track))))
          {
            title = "";
          }
          else
          {
            title = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isUrlShareable()))
          {
            if (title.length() > 0)
            {
              title += " ";
            }
            title += audioItem.url;
          }

          nowPlaying = title;
        }
        else
        {
          // Not actively playing a stream. Compose a "now playing" message from
          // the currently selected item, if there is one.
          if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
          }
        }

        // The accent-colour fallback keeps the share text from being empty.
        if (nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass()
          );

          startService(stopIntent);
        }
        break;

      default:
        dispatched = false;
        break;
    }

    if (!dispatched)
    {
      if (!super.onOptionsItemSelected(item))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Ids of the dialogs managed through showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case TRACK_INFO_DIALOG:
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton)
              {
                showingTrackInfo = false;
              }
            }
          )
          .setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }
          )
          .create();

      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              // Cancelling abandons the running task and removes the dialog, so the next
              // showDialog builds a fresh one.
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(GETTING_TRACK_INFO_DIALOG);
              }
            }
          }
        );

        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case TRACK_INFO_DIALOG:
        // Each section's heading, separator and text are shown only when that field has text,
        // otherwise all three are hidden. The title falls back to track_has_no_title.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            textView.setText(
              (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)
            );
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistHeadingView != null)
            {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistSeparator != null)
            {
              artistSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeadingView != null)
            {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistSeparator != null)
            {
              artistSeparator.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumSeparator = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumHeadingView != null)
            {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumSeparator != null)
            {
              albumSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeadingView != null)
            {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumSeparator != null)
            {
              albumSeparator.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearSeparator = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearHeadingView != null)
            {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearSeparator != null)
            {
              yearSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeadingView != null)
            {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearSeparator != null)
            {
              yearSeparator.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (shoutcastHeadingView != null)
            {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastSeparator != null)
            {
              shoutcastSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeadingView != null)
            {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastSeparator != null)
            {
              shoutcastSeparator.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (descriptionHeadingView != null)
            {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionSeparator != null)
            {
              descriptionSeparator.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the restored offset is applied after the dialog has laid out its text.
                scrollView.post(
                  new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  }
                );
              }
            }
          }
          else
          {
            if (descriptionHeadingView != null)
            {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionSeparator != null)
            {
              descriptionSeparator.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case GETTING_TRACK_INFO_DIALOG:
        final AudioItem audioItem = pendingTrackInfoItem;
        if (audioItem != null)
        {
          // Live streams ask their status page through RemoteInfoTask, unless this URL has already
          // failed, in which case an empty info is shown at once.
          if (audioItem.type.isLiveStream())
          {
            if (isNewHtml(audioItem.url))
            {
              pendingTrackInfoItem = audioItem;
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
                new RemoteInfoTask.DownloadListener()
                {
                  @Override
                  public void onInfoDownloaded(ShoutcastInfo info)
                  {
                    showTrackInfo(audioItem, info);
                  }

                  @Override
                  public void onDownloadError(String url, int errorCode)
                  {
                    // Only these two errors record the URL, so other failures are retried next
                    // time.
                    if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteInfoTask.ERROR_BAD_URL)
                      lastBadHtml = url;
                  }
                }
              );
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(audioItem.url);
            }
            else
            {
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          }
          else
          {
            pendingTrackInfoItem = audioItem;
            TrackInfoListener listener = new TrackInfoListener()
            {
              @Override
              public void onTrackInfoReceived(final TrackInfo info)
              {
                // The fields are captured on the callback's thread, and the dialog work is posted
                // to the handler so it runs on the main thread.
                final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                handler.post(
                  new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      removeDialog(GETTING_TRACK_INFO_DIALOG);
                      // An empty tag title falls back to the playlist item's title.
                      trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACK_INFO_DIALOG);
                    }
                  }
                );
              }
            };
            if (audioItem.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              trackInfoTask = assetInfoTask;
              try
              {
                String assetFilePath = audioItem.url;
                // Assets are opened relative to the playlist folder when one is set: folder
                // "radio" with url "a.mp3" opens "radio/a.mp3".
                if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder)))
                {
                  assetFilePath = playlist.folder + "/" + assetFilePath;
                }
                assetInfoTask.execute(getAssets().openFd(assetFilePath));
              }
              catch (IOException ex)
              {
                ex.printStackTrace();

                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null)
                {
                  handler.post(
                    new Runnable()
                    {
                      @Override
                      public final void run()
                      {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        setTrackInfo(audioItem, null);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                      }
                    }
                  );
                }
              }
            }
            else
            {
              FileInfoTask fileInfoTask = new FileInfoTask(listener);
              trackInfoTask = fileInfoTask;
              fileInfoTask.execute(audioItem.url);
            }
          }
        }
        else
        {
          // No pending item, for example after a restart without one, so the progress dialog is
          // simply removed.
          if (handler != null)
          {
            handler.post(
              new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
              }
            );
          }
        }
        break;

      default:
        break;
    }
  }

  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
  {
    // Clears the task markers at once, then swaps the dialogs on the main thread. Without a
    // handler no dialog is shown.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(
        new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(GETTING_TRACK_INFO_DIALOG);
            setTrackInfo(audioItem, info);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
          }
        }
      );
    }
  }

  private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info)
  {
    String shoutcastText;
    // An info that is the same object as ShoutcastInfo.empty() counts as none. Otherwise the song
    // title is added under the station title, for example "Station", two line breaks, then "Song",
    // and the status lines are built.
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
      shoutcastText = new StringBuilder()
        .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are cleared so no tag data from a previous track stays in the dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  private boolean isNewHtml(String html)
  {
    // True for any non-null URL other than the last one that failed.
    if ((html != null) && (!html.equals(lastBadHtml)))
    {
      return true;
    }
    return false;
  }

  private boolean isCachedFileAvailable(String fileName)
  {
    // True only when the cache service is bound, the name is non-empty and the file exists under
    // the cache path.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * -1 means no ringtone request is pending. Set together with pendingTrackIndex and cleared
   * together with it.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;

  private void showToast(String text)
  {
    // Empty or null text is ignored.
    if ((text != null) && (text.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Set when a configuration change retains state and reset on the next onPause.
   */
  private boolean configChanging;
  int accentColor = -1;
  private boolean titleVisibleToggle = false;
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;
  private TextView trackTitleView;
  private final Handler handler = new Handler();

  /**
   * Values passed to SetRingtoneService and getRingtoneTypeName. They are separate from the
   * request codes 1 to 3 used for permissions.
   */
  private static final int RINGTONE = 1;
  private static final int NOTIFICATION = 2;
  private static final int ALARM = 4;

  private void applyThemeColors(int textColor)
  {
    // -1 means the text colour is resolved from the toolbar theme. If the theme does not resolve,
    // themeTextColor keeps its previous value.
    if (textColor == -1)
    {
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        themeTextColor = textColor;
      }
    }
    else
    {
      themeTextColor = textColor;
    }

    // The accent colour defaults to the text colour and is replaced when the toolbar theme
    // resolves.
    themeAccentColor = themeTextColor;
    int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (resId != 0)
    {
      themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeTextColor);
    }

    // Tints the play, pause and stop icons and colours the title and time texts.
    final ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(themeTextColor);
    }

    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(themeTextColor);
    }

    final ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null)
    {
      stopButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private boolean hasPhoneService()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service, so only a device reporting
    // PHONE_TYPE_NONE loses the ringtone option.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    // Before Android M writing settings needs no runtime grant, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private void setAsRingtone(int position, int ringtoneType)
  {
    // Refuses when external storage is not mounted, no playlist exists, the index is invalid, the
    // item is a live stream, or a ringtone is wanted on a device without phone service. Each case
    // shows its own toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;

        if (playlist.isValidIndex(position))
        {
          audioItem = playlist.getItem(position);
        }

        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          if ((!hasPhoneService()) && (ringtoneType == RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(
            this,
            SetRingtoneService.class
          );
          // The work is handed to SetRingtoneService with the item, the playlist folder and the
          // ringtone type.
          intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
      case RINGTONE:
        resId = R.string.ringtone;
        break;

      case NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        // Only RINGTONE, NOTIFICATION and ALARM are accepted; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  private void setTitleText(String title)
  {
    // statusText is updated even when the title view cannot be found.
    statusText = title;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (playlist != null)
    {
      // Both the screen's playlist and the service's playlist get the new mode, and the mode is
      // persisted by name in the shared AudioActivity preferences.
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences sharedPrefs = getSharedPreferences(
      "com.mivorio.dev550261.app509723.AudioActivity",
      0
    );
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString(
          "PLAYLIST_MODE",
          shuffleMode.name()
        );
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    // Repeat goes through the service setter, and the mode is then stored on the local playlist
    // and in the preferences.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPrefs = getSharedPreferences(
      "com.mivorio.dev550261.app509723.AudioActivity",
      0
    );
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString(
          "REPEAT_MODE",
          repeatMode.name()
        );
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
    {
      showToast(toastText);
    }
  }

  private CacheSyncTask cacheTask;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio127751_activity_title);

    // The controls layout is inflated into the stub. If inflation yields no view, the stub is
    // hidden.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      if (musicControlsStub.inflate() == null)
      {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The recycler view must exist in audio_main, because it is used here without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
    {
      accentColor = AccentColors.getDefault(this);
    }

    boolean trackInfoActive;
    if (savedInstanceState != null)
    {
      trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = trackInfoActive;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM_KEY);
      // A pending item counts as active track info, which also affects the playlist max age below.
      if (pendingTrackInfoItem != null)
      {
        trackInfoActive = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null)
      {
        setTitleText(statusText);
      }
      refreshProgressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
    else
    {
      trackInfoActive = false;
    }

    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Auto-play is wanted only on a fresh start that did not come from a notification.
    autoPlayPending = (savedInstanceState == null) && !fromNotification;

    // When the manager is not already working, an expandable playlist is loaded from its saved
    // file, and a fixed one is built from resources at once.
    if (!Radio127751_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio127751_track_types, R.array.Radio127751_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86,400,000 ms is 24 hours. While track info is shown or pending, 0 is passed instead.
        long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
        Intent loadIntent = new Intent(
          "com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.action.LOAD",
          null,
          this,
          Radio127751_PlaylistManager.class
        );
        loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio127751_playlist.json");
        loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio127751/radio_playlist_509723_550261_127751";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
          this,
          R.array.Radio127751_track_files,
          R.array.Radio127751_track_titles,
          R.array.Radio127751_track_descriptions,
          R.array.Radio127751_track_types
        );
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        // Sets up the adapter now. Auto-play waits for the service connection if the service is
        // not bound yet.
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // The manager is still loading, for example after a rotation. The flags are recomputed only
      // on a fresh start, because saved state already holds them, and the spinner is shown if
      // expansion is under way.
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio127751_track_types, R.array.Radio127751_track_files);
      }
      if (Radio127751_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      startRotation = defaultDisplay.getRotation();
    }

    applyThemeColors(-1);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Re-read on every start.
    streamMode = PodcastPreferences.getPlayerType(this);

    // Each service is bound at most once per start, and the flags are reset in onStop.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent(
        "com.mivorio.dev550261.app509723.audio.action.START",
        null,
        this,
        AudioService.class
      );
      // The same player type value is passed wherever this activity starts or plays through the
      // service.
      intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // A null receiver field means not registered, so onStop must null it again for the next start.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev550261.app509723.Radio127751.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Refreshes controls from a service that may already be connected.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Ads are refreshed only for expandable playlists.
    if (playlistExpandable)
    {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position is saved every time the activity pauses.
    saveListState();
    configChanging = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the coming destroy as a configuration change before the base class retains its state.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is still loading it.
    if (playlistExpandable && !Radio127751_PlaylistManager.isLoading(this))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      // The sync task is cancelled before the cache service is unbound, and its loops check
      // isCancelled on each item.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping cached views makes the next start look them up again, and with seekBar null
    // progressUpdater only updates the text.
    trackTitleView = null;
    seekBar = null;
    stopProgressBlink();
    hideRefreshItem();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels the pending info fetch and drops the service reference.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // A background of -1 leaves the controls' colour alone, but the text colours are applied
    // either way.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * The group id selects the action in onContextItemSelected while the item id carries the
   * position, so these values must stay distinct.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD_NO_PLAY = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY_TRACK = 14;
  private static final int MENU_GROUP_STREAM = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_MARK_NOT_PLAYED = 18;
  private static final int MENU_GROUP_DELETE_CACHED = 19;

  /**
   * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
   */
  private static final int REQUEST_MANAGE_WRITE_PERMISSION = 50;

  // Brings the cache states of the playlist items in line with the cached files and the player.
  final class CacheSyncTask extends AsyncTask
  {
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The playlist field is read once into a local, so a reload during the loop does not change
      // the list being walked.
      Playlist currentPlaylist = playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (audioCacheService != null))
      {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canDownload = NetworkState.isConnected();
        if (audioService != null)
        {
          boolean playingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
          // When another playlist plays, an empty item stands in as current, and the current-item
          // branch below also requires playingThisPlaylist.
          AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem audioItem = currentPlaylist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.url;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (audioCacheService.isLoaded(url))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                // An item marked available whose file is gone, or whose storage is unmounted, is
                // marked unavailable. A DOWNLOADED item that is not marked becomes available when
                // its file exists, otherwise it is reset to NONE.
                if (cacheItem.available)
                {
                  if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                  {
                    audioCacheService.setItemAvailable(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                  {
                    audioCacheService.setItemAvailable(url, true);
                  }
                  else
                  {
                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items are downloaded while connected. A PLAYING or STREAMING mark on any
                // item other than the one the service plays becomes STOPPED.
                if (canDownload && (state == CacheItem.CacheState.QUEUED))
                {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                    audioCacheService.downloadWithoutAutoplay(audioItem.url);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isCurrentItem))
                {
                  audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The item the service plays is marked STREAMING, PLAYING or PAUSED. A stopped
              // service leaves its mark unchanged.
              if (playingThisPlaylist && isCurrentItem)
              {
                CacheItem.CacheState playbackState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    playbackState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    playbackState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused())
                  {
                    continue;
                  }
                  playbackState = CacheItem.CacheState.PAUSED;
                }
                audioCacheService.setItemStatus(url, playbackState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only file availability is reconciled, and items whose state needs no
          // change are skipped with continue.
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem audioItem = currentPlaylist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.url;
              if (audioCacheService.isLoaded(url))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                if (cacheItem.available)
                {
                  if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                  {
                    continue;
                  }
                  audioCacheService.setItemAvailable(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                  {
                    audioCacheService.setItemAvailable(url, true);
                  }
                  else
                  {
                    audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Reports whether any cache state was written, so the list is redrawn only when something
      // changed.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task, or one that changed nothing, leaves the list alone.
      if (!isCancelled() && changed && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
