/*
 * Shows a fixed radio playlist, drives playback through a bound AudioService and keeps per-track
 * download state in a bound AudioCacheService. onCreate either builds the playlist directly from
 * array resources or asks Radio236451_PlaylistManager to load or expand it, and the result arrives
 * as a local broadcast that installs the playlist into the adapter and the service. Service
 * connections, playback broadcasts and a once-a-second progress runnable keep the controls, title
 * and elapsed time in step with the service. The context menu and option items send play, pause,
 * stop, cache, ringtone, share and track-info requests, choosing by menu group or item id. onStart
 * binds both services and registers three receivers, and onStop undoes each of these, so every
 * binding and registration lives only between those two callbacks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as the click listener for the transport and indicator views and as both adapter callbacks,
 * which is why refreshPlaylistAdapter passes this activity twice to the PlaylistAdapter
 * constructor.
 */
public class Radio236451 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

//-------------------------------
//      Ringtone settings
//-------------------------------
    private static final int REQUEST_RINGTONE = 1;
    /**
     * REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM serve both as runtime-permission
     * request codes and as values of pendingRequestCode, and setRingtoneWithPermission and
     * onRequestPermissionsResult each map them back to a RingtoneManager sound type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen; it must
     * differ from 1, 2 and 3 so onActivityResult cannot confuse it with a permission code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs; showing DIALOG_PROGRESS is what starts a metadata fetch, because
     * onPrepareDialog launches the task for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

//-------------------------------
//      State
//-------------------------------
    int accentColor = -1;
    /**
     * pendingRequestCode and pendingTrackIndex remember which sound to set and for which row while
     * a permission dialog or settings screen is open; -1 in either means nothing is pending, and
     * every completion or cancellation path resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Swatch color from onToolbarSwatchReady, painted behind the playback controls.
     */
    private int toolbarColor;
    // 0xDFFFFFFF until the theme colors are resolved
    private int accentColorValue = -536870913;
    /**
     * Starts equal to the accentColorValue default and is recomputed by applyThemeColors from the
     * toolbar theme's accent color.
     */
    private int secondaryColor = -536870913;

    /**
     * All three receivers are registered on this local manager in onStart and removed in onStop,
     * so only broadcasts sent inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;

//-------------------------------
//      Service and players
//-------------------------------
    private AudioService audioService;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set when
     * bindService is called; onStart checks both to avoid binding twice, and onStop unbinds
     * whenever either is set, even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The cache service reference and the two cache flags follow the same bound and requested
     * pattern as the audio service fields above.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    private AudioCacheController cacheController;

//-------------------------------
//      Playlist
//-------------------------------
    private boolean autoPlayPending;

//-------------------------------
//      Policies
//-------------------------------
    private boolean ringtoneEnabled = false;
    /**
     * Each policy flag gates both adding its context-menu entry and acting on that entry when it
     * is selected; shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

//-------------------------------
//      UI elements
//-------------------------------
    protected RecyclerView recyclerView;
    /**
     * Used to restore the list scroll position saved under "listIndex" and to read the first fully
     * visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * View references are looked up lazily with findViewById; onStop and playTrack drop some of
     * them so the next access looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * playTrack and onStop set this to null so updatePlaybackUi, which only writes the title when
     * the view is not cached, sets the title again.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, saved under "StatusText"; the receivers compare it with
     * the no_track string to decide whether to clear the title on stop.
     */
    private String statusText;
    /**
     * Held only while needRefreshAction keeps the refresh item in the menu; the spinner methods
     * expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

//-------------------------------
//      Flags
//-------------------------------
    private boolean needRefreshAction;
    /**
     * True when a spinner was requested before the menu item existed; onCreateOptionsMenu then
     * starts it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Flipped by the blinker on each tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared on every pause.
     */
    private boolean retainingInstance;

//-------------------------------
//      Playlist and track info
//-------------------------------
    private Playlist playlist;
    /**
     * Decides whether the playlist is loaded or expanded through the playlist manager instead of
     * built straight from resources, whether onStop saves it, and whether onRestart refreshes the
     * ad.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once used so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The showingTrackInfo flag and the trackInfo strings feed onPrepareDialog for the track-info
     * dialog and are stored in and read back from the saved-instance bundle so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; it is parcelled under "GettingTrackInfo", and its
     * presence in onCreate counts as an info fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results are delivered.
     */
    Cancelable metadataTask;

    /**
     * Each receiver field is non-null exactly while it is registered, which is how onStart and
     * onStop avoid double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Radio236451.CacheSyncTask cacheSyncTask;

    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Created with the looper of the thread building the activity, so runnables that background
     * metadata callbacks post here run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    /**
     * URL whose status-page fetch last failed with a not-a-status-page or bad-URL error;
     * hasNewHtml skips fetching it again, and it survives recreation under "LastBad7Html". It is
     * volatile so a write from the metadata callback is seen by later reads.
     */
    volatile String lastBadHtml;


    /**
     * Reconciles the activity's playlist with the one the service holds once the binding
     * completes, then handles any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance is obtained through the binder's serviceRef; the code that
            // follows still checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons before the playlists are reconciled;
            // updatePlaybackUi only acts when the service already holds this playlist.
            updatePlaybackUi();
            // After reconnecting to a service that is paused on this playlist, the elapsed time
            // starts blinking again to show the paused state.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs ours, its
                // instance replaces ours so its current index and state are kept; if it holds
                // nothing, ours is pushed in; a different non-empty playlist is left untouched.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSameAs(loadedPlaylist)) {
                        // Use playlist already loaded in AudioService
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play never interrupts playback: it is allowed only when the service is
                // stopped, or paused on another playlist. Example: paused on this same playlist
                // gives false, so a pending auto-play is dropped without playing.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the generic first-track
                // auto-play; both flags are cleared here so neither fires again, and the early
                // return skips the generic branch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService reference itself is kept until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the cache file, loads the stored cache records and starts a
     * CacheSyncTask; the task depends on the records being loaded first, which is why it is
     * started last.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio236451_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the controller and flag lets onStart bind again after the next stop.
            cacheBound = false;
            cacheController = null;
        }
    };


//=============================================
//      Metadata
//=============================================
    private static boolean isCachedFile(Radio236451 activity, String fileSpec) {
        // True only when the cache service is bound, the file name is non-empty and a file exists
        // at the service's cache path for it; it is static and takes the activity because
        // CacheSyncTask calls it through its radio reference.
        return activity.cacheService != null && fileSpec != null && fileSpec.length() > 0
                && new File(activity.cacheService.getCachePath(fileSpec)).exists();
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }



    /**
     * Updates the transport controls, seek bar, time and title from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service holds a playlist that isSameAs
            // this activity's, so another list playing in the service cannot disturb this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(value);
                switch (newState) {
                    case Stopped:
                        // seekBar may have been set to null by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder, which stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // While preparing, the title comes from the service and the pause button is
                    // shown at once, with time and seek bar reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing :
                        // updatePlaybackUi also schedules progressUpdater, which keeps advancing
                        // the time once a second while the service plays.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking elapsed time; the
                        // Stopped, Preparing and Playing branches stop it and leave the view
                        // visible.
                        updateControlButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so per-track indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar follows it when present, and the
                // time text is always set from it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. When the service is
                // stopped and the title currently shows real text, the new text is replaced by an
                // empty string, so a stopped player does not revive an old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }



    /**
     * Handles results from Radio236451_PlaylistManager: a loaded or expanded playlist, a missing
     * stored playlist, and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous one; it is true when the service has none or holds
                // the same list.
                boolean autoPlay = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Each load resets repeat to OFF while shuffle comes from getPlaylistShuffleMode,
                // which prefers the saved preference.
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistShuffleMode();

                // The manager passes the loaded playlist through its static current-playlist slot
                // rather than through the broadcast.
                Playlist loadedPlaylist = Radio236451_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // Order matters: the list goes to the service first, then the adapter is
                    // rebound (which may auto-play), and only then is the playlist written back to
                    // file.
                    loadPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistToFile();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                 // No usable stored playlist was found, so the playlist is rebuilt from resources
                 // by an expand request, which also starts the refresh spinner.
                 startPlaylistLoad();
            } else if ("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the loaded branch: true when the service has no playlist or
                // holds one that isSameAs the old field value.
                boolean playingThisPlaylist = (audioService != null
                                    && (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio236451_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle mode after expansion
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    loadPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only a failed expansion
                // changes the UI, by stopping the spinner started for it.
                String status = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }




    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer activity through which the task reads the playlist, both services and the list
         * view.
         */
        Radio236451 radio = Radio236451.this;


        CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] paramsMaybe) {
            // Collects whether any cache record changed; the result decides whether onPostExecute
            // redraws the list.
            boolean changed = false;

            // With no playlist or no bound cache service nothing is synchronized, and false is
            // returned.
            if (radio.playlist == null || radio.cacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService cacheService = radio.cacheService;
                }
            } else {
                // Network state is read once per run, so every row in this pass is judged against
                // the same Wi-Fi and connectivity values.
                boolean onWifi = NetworkState.isWifi();
                boolean hasNetwork = NetworkState.isConnected();

                // With the audio service bound, the pass also writes the play state of the current
                // track; without it, only the file-availability rules in the else branch run.
                if (radio.audioService != null) {
                    boolean livePlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service is playing another playlist an empty item is used, which
                    // matches no row, so no row is treated as current.
                    AudioItem currentAudioItem = livePlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = radio.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) { break; }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);

                            // A record counts as available only on Wi-Fi with its cached file
                            // present. Example: an available record seen over mobile data is
                            // marked unavailable; a DOWNLOADED but unavailable record becomes
                            // available on Wi-Fi if its file exists, otherwise it is reset to
                            // NONE.
                            if (radio.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheRecord = radio.cacheService.getCacheItem(fromUri);
                                if (cacheRecord.available) {
                                    if (!(onWifi && isCachedFile(radio, cacheRecord.fileName))) {
                                        radio.cacheService.setItemAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheRecord.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && isCachedFile(radio, cacheRecord.fileName)) {
                                        radio.cacheService.setItemAvailable(fromUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state checked below is read from the record fetched at the
                                // top of this iteration.
                                CacheItem.CacheState cacheState = cacheRecord.state;

                                // Queued rows start downloading whenever any network is connected,
                                // Wi-Fi or not, but only for cacheable items that are not live
                                // streams.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.downloadWithoutAutoplay(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!livePlaylistPlaying || !isCurrentTrack)) {
                                    radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record gets STREAMING, PLAYING or PAUSED from
                            // the live service state even when no cache record was loaded for it;
                            // a stopped service writes nothing.
                            if (livePlaylistPlaying && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is synchronized; queued
                    // downloads and play states are left alone.
                    int listSize = radio.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (radio.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheRecord = radio.cacheService.getCacheItem(fromUri);
                                if (cacheRecord.available) {
                                    if (!(onWifi && isCachedFile(radio, cacheRecord.fileName))) {
                                        radio.cacheService.setItemAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheRecord.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && isCachedFile(radio, cacheRecord.fileName)) {
                                        radio.cacheService.setItemAvailable(fromUri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox the generic result.
            return new Boolean(changed);
        }

        /**
         * Redraws the list only when the task was not cancelled and at least one record changed,
         * and only if the list view and its adapter exist.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean mustNotifyDataSetChanged = (Boolean) result;
            if (!isCancelled() && mustNotifyDataSetChanged) {
                RecyclerView recyclerView = radio.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


//=============================================
//      Metadata
//=============================================
    private String describeTrack(AudioItem item) {
        // Builds share text from an item. Example: title "Song" with artist "A" and year "1999"
        // but no album gives "Song (A, 1999)". A shareable URL is appended after a space; with no
        // title the URL is used alone; with neither, the result is empty.
        String text = "";
        if (item != null) {
            String trackName = item.title;

            if (trackName == null || trackName.length() == 0) {
                String streamUrl = item.url;
                if (streamUrl != null && streamUrl.length() > 0) {
                    text = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackName + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    trackName = details + ")";
                }

                if (item.isUrlShareable()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.url;
                }
                text = trackName;
            }
        }

        // Non-empty text is wrapped in the listening_to format string; an empty result tells
        // callers to use their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }



    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index holding an
     * item, not a live stream, and for ringtones a device with telephony. Each failure shows a
     * toast and stops; otherwise SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist currentList = playlist;
        if (currentList == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (currentList.isValidIndex(trackIndex)) {
            item = currentList.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }



    /**
     * Stores the pending request and asks the user to grant write-settings access. OK opens the
     * system screen and onActivityResult later resumes the request with the stored values; Cancel,
     * back or any other button clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }



    /**
     * The pending values are stored first because the rationale dialog and
     * onRequestPermissionsResult both read them later. Without storage permission, the method asks
     * for it and returns, leaving the request pending; with permission, it sets the sound at once
     * and clears the pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio236451.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // pendingRequestCode equals the requestCode just stored, so codes 1 to 3 select ringtone,
        // notification or alarm and any other value does nothing.
        switch (pendingRequestCode) {
            case REQUEST_RINGTONE:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }



    /**
     * The mode is written to both the activity's playlist and the service's playlist because they
     * may be different objects, then stored under PLAYLIST_MODE, which getPlaylistShuffleMode
     * reads first. commit writes synchronously, so the next read sees the value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }



    /**
     * Repeat mode goes to the service through its setter, to the local playlist, and to the same
     * preferences file under REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }



    /**
     * Analytics title and type for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio236451_activity_title);
    }



    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }



    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A contrast color of -1 means none was supplied, so the accent comes from the toolbar theme's
     * text color; if the theme attribute does not resolve, the previous accent value stays. SRC_IN
     * tinting recolors only the opaque parts of each icon.
     */
    private void applyThemeColors(int toolbarContrastColor) {
        if (toolbarContrastColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.accentColorValue = toolbarContrastColor;
        }

        this.secondaryColor = this.accentColorValue;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The secondary color is the toolbar theme's accent, falling back to the current
            // accent value when the theme gives none.
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColorValue);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColorValue);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.accentColorValue);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up lazily because onStop and the receivers may run before it has
     * been cached.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }



    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * no_track comparisons still reflect the last title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }



    /**
     * Maps a RingtoneManager type to its display name; every caller passes one of the three types
     * handled here, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int typeIndex) {
        int resId;

        switch (typeIndex) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeIndex);
        }
        return getString(resId);
    }

    /**
     * Builds the event name from the lower-cased type name, giving "radio_event".
     */
    private static String analyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }



//=============================================
//      Playback
//=============================================
    private void playTrack(int position) {
        // Moves the playlist cursor first so the service sees the chosen track as current once the
        // list is handed over.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter; with no adapter, or no bound service, nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            // The whole playlist is installed into the service on every tap, so choosing a track
            // switches the service to this list even if it held another one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String audioAction = audioService.getPlayAction();

            // The play action and class come from the service itself; TRACK_INDEX tells it which
            // row to start.
            Intent intent = new Intent(audioAction, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updatePlaybackUi to read the new now-playing title instead of keeping the
            // cached view's text.
            trackTitleView = null;

            // If not yet bound, the service is bound now and the connection callback refreshes the
            // UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }



    /**
     * Null or empty messages are ignored; otherwise the shared Toast is created on first use and
     * its text replaced.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }



    @Override
    protected boolean isToolbarEnabled() {
        // This screen always shows the toolbar.
        return true;
    }



//----------------ShoutcastMetadata----------------
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the task and pending item at once, since this may be called from a background
        // callback, then does all dialog work in a runnable posted to the UI handler.
        metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed rather than dismissed so the next
                            // info request creates a fresh one and onPrepareDialog starts a new
                            // fetch.
                            removeDialog(DIALOG_PROGRESS);
                            setShoutcastTrackInfo(item, info);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            hasNewHtml(item.url);
                        }
                    });
        }
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Uses a reference comparison with ShoutcastInfo.empty(). With real info, a non-empty song
        // title is appended to the item title after a blank line, and the status, listeners, peak,
        // maximum and bitrate lines form the Shoutcast section.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero streamStatus is shown as online, zero as offline.
            shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for stream
        // info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null URL other than the one that last failed as a status page, so a
        // known bad URL skips the network fetch.
        return html != null && !html.equals(lastBadHtml);
    }

//-------------------------------
//      Utilities
//-------------------------------
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(onCancelListener)
                    .create()
                    .show();
    }



    private boolean isPlaylistPlaying() {
        // Uses isSameAs rather than identity, so an equal playlist held by the service counts;
        // false when unbound or when there is no playlist.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }



    private void updateControlButtons(boolean isPlayingOrPreparing) {
        // Pause is shown only when the caller reports playing or preparing and the service holds
        // this playlist; play and pause visibility are always opposite.
        boolean showPause = isPlayingOrPreparing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }



    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Precedence is the saved PLAYLIST_MODE, then the current playlist's mode, then the
        // service's mode, then SEQUENTIAL. A saved name must match a ShuffleMode constant, since
        // valueOf throws otherwise.
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        String savedMode = sharedPref != null ? sharedPref.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }



    private void savePlaylistToFile() {
        // Hands the playlist to the manager through its static slot before starting the SAVE
        // service, because the manager reads the list from that slot; the file name matches the
        // one used for loading.
        Intent intent = new Intent("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.action.SAVE",
                null, this, Radio236451_PlaylistManager.class);

        String playlistFilename = "Radio236451_playlist.json";
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio236451_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    private void loadPlaylistToService(Playlist playlist) {
        // When the service already holds a playlist that neither matches this activity's playlist
        // nor isSameAs the given one, it returns without installing anything, so another list
        // keeps playing undisturbed.
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!currentPlaylist.matches((Object) this.playlist)) {
                    if (!currentPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // If the old cursor is unset or no longer points at the service's current
                    // item, the item is searched in the new list, first by item and then by URL.
                    // Example: the service plays the item at row 4 and the new list has it at row
                    // 2, so the cursor becomes 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found or is out of range leaves the new list's cursor
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Ensure playback state from AudioService is adopted
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the lists correspond; the service then
            // holds this instance.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }



    private void startPlaylistLoad() {
        // Builds an empty placeholder playlist with this screen's name, id and modes, puts it in
        // the manager's slot, then sends an EXPAND request naming the four resource arrays; the
        // manager answers with PLAYLIST_EXPANDED or an ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio236451_PlaylistManager.class);

        String path = "Radio236451" + "/radio_playlist_509723_550261_236451";
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = path;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        // The class name is the id used for the resource-built playlist in onCreate too.
        playlistBuilder.id = getClass().getName();


        Playlist loaded = playlistBuilder.build();
        Radio236451_PlaylistManager.setCurrentPlaylist(loaded);


        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio236451_track_files
        );
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio236451_track_titles
        );
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio236451_track_descriptions
        );
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio236451_track_types
        );

        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio236451_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that the LOAD request
        // reads.
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshSpinner();

    }



    private void refreshPlaylistAdapter() {
        // Creates the adapter the first time a playlist is shown, and later only swaps its
        // playlist, so scroll state and listeners are kept.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio236451));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePlaybackPosition stored, defaulting to the top
        // row.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same auto-play rule as the service connection: play only when the service is stopped or
        // paused on another list. If the service is not bound yet, both flags stay set and the
        // connection callback handles them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending the method returns before the final reset.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }



    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is written only if the title
        // view is not cached, a position of -1 shows "0:00", and while playing the progress
        // runnable is scheduled one second ahead.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }



    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the separate write-settings grant; earlier
        // versions treat it as always allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }



    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE means
        // no telephony, which disables the ringtone option.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }



//-------------------------------
//      Progress spinner
//-------------------------------
    private void startRefreshSpinner() {
        // Without the menu item the request is remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Started once the menu item exists
            refreshAnimating = true;
        }
    }



    private void stopRefreshSpinner() {
        // Collapses the action view if there is one and always clears the deferred request, so a
        // stopped spinner does not restart with the next menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }



//-------------------------------
//      Activity overrides
//-------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio236451_activity_title);
        // Inflates the radio controls into the stub; an inflated id of -1 (View.NO_ID) keeps the
        // root's own id from the layout, and a failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default accent supplies the color name used in share text fallbacks.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean gettingTrackInfo;
        // Restores the info dialog, spinner and expandability state; a restored pendingItem means
        // an info fetch was under way, which affects the playlist maximum age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play of a chosen track comes from the launch intent; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Generic auto-play happens only on a fresh launch that did not come from a notification.
        // Example: a recreated activity or one opened from a notification never starts track 0 by
        // itself.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is not already working, an expandable playlist is loaded from its stored
        // JSON file with a maximum age, and otherwise the list is built directly from the array
        // resources.
        if (!Radio236451_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio236451_track_types,
                    R.array.Radio236451_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh menu item so the user can expand again.
                needRefreshAction = true;
                // A stored playlist is reused for a day unless track info is being shown
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.action.LOAD",
                        null, this, Radio236451_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
                        "Radio236451_playlist.json");
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Non-expandable lists are built synchronously and bound at once; playback may
                // still wait for the service connection.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio236451/radio_playlist_509723_550261_236451";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio236451_track_files,
                        R.array.Radio236451_track_titles,
                        R.array.Radio236451_track_descriptions,
                        R.array.Radio236451_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While a load is already running, expandability is only recomputed on a fresh start,
            // the spinner resumes if the manager is expanding, and the result reaches the receiver
            // registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio236451_track_types,
                        R.array.Radio236451_track_files);
            }
            if (Radio236451_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Applies theme colors now; onToolbarSwatchReady may apply them again with a contrast
        // color.
        applyThemeColors(-1);
    }



    /**
     * Binds both services and registers the three local receivers once per start; BIND_AUTO_CREATE
     * creates a service that is not yet running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this,
                    AudioService.class);
            // The START intent carries the same player type that this class assigns to the service
            // elsewhere.
            intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null after onStop, so registration happens once per start with a
        // filter listing every action its onReceive handles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Picks up any playback change that happened while the activity was stopped.
        updatePlaybackUi();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * Releases everything onStart set up and saves state that must outlive the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is still writing an
        // earlier save or is expanding the playlist.
        if (playlistExpandable && !Radio236451_PlaylistManager.isSaving(this) && !Radio236451_PlaylistManager.isExpanding(this)) {
            savePlaylistToFile();
        }
        // Cancelling also stops onPostExecute from redrawing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService pairs with the earlier bindService call, so it runs even when the
        // connection never arrived, and both flags are reset for the next onStart.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, and the time view is made visible so a stop during a blink
        // does not leave it hidden.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshSpinner();
    }



    /**
     * Cancels any metadata fetch so its callbacks do not show dialogs on a destroyed activity,
     * then drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored request only if the grant is
        // now present and both pending values are set; a denial discards them.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm; the sound is set only when
        // the first result is a grant. Other codes go to the base class, and the pending values
        // are cleared in every case.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }



    /**
     * Stores the first fully visible row, or 0 if none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences;
     * refreshPlaylistAdapter reads the row back.
     */
    void savePlaybackPosition() {

        if (layoutManager != null) {

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }



//------------PlaylistAdapter listeners--------------
    @Override
    public void onTrackClick(int position) {
        // Negative positions, which the adapter may report for a detached row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Encodes the action in the group id and the row in the item id; onContextItemSelected
        // decodes both. Example: "Set as alarm" on row 5 is group 3, item 5. Ringtone also
        // requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

//------------View.OnClickListener--------------
    @Override
    public void onClick(View view) {
        // Play installs this playlist into the service and starts the current index; previous and
        // next go to the service when it holds this list, otherwise they only move the local
        // cursor and redraw the rows.
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is asked for row 0.
                intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the effective mode, so a saved or inherited SEQUENTIAL turns shuffle on
            // and anything else turns it off.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, treating a missing playlist or
            // mode as OFF.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeat) {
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
//-------------------------------
//      Context menu
//-------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index from onCreateTrackContextMenu; an id of -1 is passed to the
        // base class, as are unknown groups.
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        boolean handled = false;

        AudioItem item;
        Intent intent;

        switch (group) {
            //--------------play---------------------------------
            case 15:
            // Groups 14 and 15 play the row directly.
            case 14: {
                playTrack(index);
                analyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            // Groups 1 to 3 set a system sound and first need write-settings access; without it
            // the request waits behind the permission dialog. A disabled policy makes the
            // selection a consumed no-op.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                return true;
            }
            // Shares describeTrack's text, falling back to the accent color's name when the item
            // yields no text.
            case 4: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            String shareMessage = describeTrack(item);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AccentColors.getName(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog then starts
            // the right metadata task for it.
            case 6: {
                if (playlist == null) {
                    return true;
                }

                item = playlist.getItem(index);
                if (item == null) {
                    return true;
                }

                item.type.isLiveStream();
                pendingItem = item;
                showDialog(DIALOG_PROGRESS);
                return true;
            }
            //--------------download and play------------
            case 11: {
                // Builds a PLAY intent wrapped in a PendingIntent that the cache service fires
                // after the download, plus a nested PendingIntent that reloads the saved playlist
                // so the service can restore the list. Separate IdGenerator request codes keep the
                // two PendingIntents distinct.
                if (playlist != null) {
                    item = playlist.getItem(index);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int intentCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = item.title;
                        Intent startPlayIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", null, this, AudioService.class);
                        startPlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
                        startPlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            startPlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", currentList.id);
                        }
                        startPlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio236451_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startPlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Radio236451_PlaylistManager.createLoadIntent(this, "Radio236451_playlist.json");
                        startPlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, IdGenerator.next(),
                                        playlistLoadIntent,
                                        0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, intentCode, startPlayIntent, 0);
                        // When no PendingIntent can be made, the user is told and no download
                        // starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with the autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(item.url, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            return true;
            case 16: {
                // Pause from the menu acts only when the service holds this playlist and the row
                // is its current index.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            case 17: {
                // Stop follows the same rule as pause: this playlist in the service and this row
                // current.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            return true;

            //--------------clear progress------------
            case 18: {
                // Clearing progress seeks the service to 0 when the row is current and resets the
                // stored progress to 0; rows are redrawn only when something was reset.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            return true;
            case 13: {
                // Cancels a running download for the row's URL when the cache service is bound.
                if (playlist != null) {
                    if (cacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                }
            }
            return true;
            case 12: {
                // Downloads without auto-play, only for cacheable items that are not live streams,
                // using the bound service or an intent.
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithoutAutoplay(item.url);
                        } else {
                            intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            case 19: {
                // Deletes the row's cached file, through the bound service or a DELETE intent.
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        String from = item.url;

                        if (cacheService != null) {
                            cacheService.deleteCached(from);
                        } else {
                            intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", from);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and playback state on every pause, before stop or destroy can
        // happen.
        super.onPause();

        savePlaybackPosition();

        retainingInstance =  false;
    }

    /**
     * Redraws the seek bar and time from the service position and reposts itself one second later
     * while the service keeps playing, so the loop ends on its own at pause or stop. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinker = new RepeatingTask(
            new Runnable() {
                // Each tick flips the time view between visible and invisible, so two ticks make
                // one blink.
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Records that an instance is being retained across a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate; pendingItem is written only when a fetch
        // is in progress.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only when it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad once the base class signals a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // A swatch of -1 leaves the controls background unchanged, while the contrast color is
        // always reapplied through applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the list, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }



//-------------------------------
//      Options menu
//-------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes share unless shareMenuEnabled and refresh unless needRefreshAction; a spinner
        // requested earlier starts here, once the refresh item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Repeat items need a playlist. Shuffle items are applied and then also passed to the base
     * class. Refresh saves the scroll position and expands again. Share describes what the service
     * is playing, or else the local current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // handled stays false after applying the shuffle mode, so the base class also
                // receives the item and its answer becomes the return value.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.refresh:
                savePlaybackPosition();
                startPlaylistLoad();
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                String shareMessage = "";
                // With a track in the service, the text is the now-playing title in listening_to
                // form unless it is the no_track placeholder, followed by the item's URL when
                // shareable.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null) {
                        if (currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrlShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class, and false is returned only when it does not handle
        // them either.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }



//-------------------------------
//      Dialogs
//-------------------------------
    private View trackInfoView;

    /**
     * Cancelling the progress dialog cancels and clears the fetch and removes the dialog, so a
     * later request builds a fresh one; either way of closing the info dialog clears
     * showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                };
                dialog.setOnCancelListener(listener);
                return dialog;

            case DIALOG_TRACK_INFO:
                // The inflated info view is kept so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }



    /**
     * Runs before every show of a managed dialog. For track info, each section and its heading and
     * line appear only when its text is non-empty, and a missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position the dialog had before
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams fetch the Shoutcast status page unless their URL last failed, which
            // shows the item with empty info instead. Asset items read tags from the asset file,
            // and other items through FileInfoTask. Without a pending item the dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        RemoteInfoTask.DownloadListener shoutcastListener = new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onInfoDownloaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onDownloadError(String url, int errorCode) {
                                // Only not-a-status-page and bad-URL errors mark the URL as bad;
                                // any other error leaves it eligible for another try.
                                if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteInfoTask.ERROR_BAD_URL) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.url });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener trackInfoCallbacks = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReceived(final TrackInfo info) {
                        // An empty tag title falls back to the item title; the description always
                        // comes from the playlist item.
                        final String title = info.title.length() > 0 ? info.title : item.title, artist = info.artist, album = info.album, year = info.year, description = item.description;
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallbacks);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the file name. Example:
                        // folder "music" and URL "a.mp3" give "music/a.mp3", while an empty or
                        // missing folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(trackInfoCallbacks);
                metadataTask = fileTask;
                fileTask.execute(new String[]{ item.url });
                return;
            }
            // Removal is posted because this runs inside showDialog, so the dialog is removed
            // after that call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }
}
