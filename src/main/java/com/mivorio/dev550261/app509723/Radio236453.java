/*
 * Runs a playlist screen that binds to a playback service (AudioService) and a cache service
 * (AudioCacheService), sends them commands as start-service intents, and redraws its controls and
 * list from the local broadcasts they send back. The playlist is either built straight from
 * resource arrays in onCreate or requested from Radio236453_PlaylistManager, which loads a saved
 * copy or expands one and reports the result to PlaylistManagerReceiver. The playlist field, the
 * audioService reference set by the bind callback, and the static current-playlist slot of the
 * manager are shared by most methods. Binding is asynchronous, so nearly every path null-checks
 * audioService and tries autoplay both on connect and on adapter refresh. onStart binds and
 * registers receivers and onStop undoes both; the track info flow sets pendingItem, shows a
 * progress dialog whose preparation starts a background info task, then fills the info fields and
 * shows the info dialog.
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

/**
 * The adapter callbacks are implemented here so that a row tap reaches onTrackClick and a long
 * press reaches onCreateTrackContextMenu, with no separate listener objects.
 */
public class Radio236453 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static final String EMPTY_ARGUMENT = "";
    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row,
     * written by savePlaylistState and read back by refreshPlaylistAdapter to restore the scroll
     * position.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the PREFERENCES_NAME file, written with the enum
     * name by setPlaylistMode and setRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * The keys from here down to PLAYLIST_IS_EXPANDABLE name values in the instance-state bundle:
     * onSaveInstanceState writes them and onCreate reads them back, so both sides must keep using
     * the same constant.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo"; 
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo"; 
    private static final String LAST_BAD_7_HTML = "LastBad7Html"; 
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle"; 
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist"; 
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum"; 
    private static final String TRACK_INFO_YEAR = "TrackInfoYear"; 
    private static final String TRACK_INFO_DESCR = "TrackInfoDescription"; 
    /**
     * Despite its name, this key carries the formatted stream status text held in infoShoutcast.
     */
    private static final String TRACK_INFO_STATE = "TrackInfoShoutcast"; 
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; 
    private static final String START_PROG_WHEN_ACTION_READY = "StartProgressWhenActionReady"; 
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction"; 
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; 
    /**
     * PLAYER_STATE and CURRENT_TRACK are written next to LIST_INDEX by savePlaylistState, holding
     * the playlist's playback state name and current index.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * AUTOPLAY and FROM_NOTIFICATION are extras read from the launching intent in onCreate;
     * AUTOPLAY gives a track index, with -1 when absent.
     */
    private static final String AUTOPLAY = "AutoPlayTrack"; 
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String STATUS_TEXT = "StatusText";
    
    // Intent message for playing a track
    static final String MESSAGE_PLAY_TRACK = "com.mivorio.dev550261.app509723.audio.action.PLAY"; 
    // Intent extra containing the track index
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev550261.app509723.extra.TRACK_INDEX";
    // Name of shared preferences
    static final String PREFERENCES_NAME = "com.mivorio.dev550261.app509723.AudioActivity"; 
    
    /**
     * PLAYLIST_ID is built from these parts; for example it comes out as
     * "Radio236453/radio_playlist_509723_550261_236453", and PLAYLIST_FILENAME as
     * "Radio236453_playlist.json".
     */
    private static final String PLAYLIST_FOLDER = "Radio236453"; 
    private static final String PLAYLIST_DIR = PLAYLIST_FOLDER + "/"; 
    private static final String PLAYLIST_NAME_CONSTANT = "radio_playlist"; 
    static final String PACKAGE_NAME = "com.mivorio.dev550261.app509723"; 
    static final String APP_KEY_AND_ACTIVITY_ID = "509723_550261_236453"; 
    private static final String PLAYLIST_ID = PLAYLIST_DIR + PLAYLIST_NAME_CONSTANT + "_" + APP_KEY_AND_ACTIVITY_ID; 
    static final String PLAYLIST_FILENAME = PLAYLIST_FOLDER + "_playlist.json"; 

    /**
     * Dialog ids for the managed showDialog/removeDialog calls; they share numbers with the
     * permission codes below, but dialog ids and permission request codes travel through separate
     * callbacks, so they do not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    /**
     * Permission request codes map one to one onto ringtone types in ensureStoragePermission and
     * onRequestPermissionsResult: 1 to RINGTONE_TYPE_RINGTONE (1), 2 to NOTIFICATION_SOUND (2), 3
     * to ALARM_SOUND (4).
     */
    private static final int PERMISSION_FOR_RINGTONE = 1;
    private static final int PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_FOR_ALARM_SOUND = 3;
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra each time this screen
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;
    
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity and is consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    private int rotation = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private AudioCacheController streamState;

    /**
     * -1 marks "not resolved yet"; onCreate replaces it with AccentColors.getDefault, and it is
     * later passed to AccentColors.getName to build the fallback share text.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * themeColor and themeTint start at a fixed value and are overwritten by applyToolbarTheme,
     * which onCreate calls at its end and onToolbarSwatchReady calls again.
     */
    private int themeColor = -536870913;
    private int themeTint = -536870913;
    
    /**
     * These views are looked up lazily with findViewById and cached; onStop drops trackTitleView
     * and seekBar so the next use fetches them again, and seekBar may stay null when the layout
     * has no seek bar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirrors the last text passed to setTrackTitle; it is saved across recreation and compared
     * with the no_track string by the service receiver before titles are cleared.
     */
    private String statusText;
    
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, then read by onPrepareDialog to fill the
     * rows and by onSaveInstanceState to take the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The info strings are what the track info dialog displays; fillTrackInfo and the tag listener
     * set them, and they survive recreation through the instance-state bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Holds the last URL whose stream info request failed with ERROR_NOT_STATUS_PAGE or
     * ERROR_BAD_URL; a new request for that same URL skips the download and shows empty stream
     * info, and volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The info task currently running; it is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    Cancelable infoTask;
    /**
     * The item whose info is being fetched; while it is non-null the progress dialog starts a
     * fetch, and it is saved as a parcelable so the fetch can be resumed after recreation.
     */
    AudioItem pendingItem;
    
    /**
     * Hold a ringtone request across the permission dialog and the settings screen; -1 means
     * nothing is pending, and every outcome (grant, denial, cancel) resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * True when the playlist comes from the playlist manager instead of fixed resources; it
     * controls the ad refresh in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu, refreshItem is that menu item
     * once built, and progressPending remembers a refresh animation asked for before the menu
     * existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean progressPending;
    
    /**
     * True only for a fresh launch not coming from a notification; the first path that reaches a
     * bound service and a playlist consumes it and sets it false.
     */
    private boolean autoPlayOnStart;
    /**
     * bindRequested is set when bindService is called and serviceBound once the connection
     * arrives; onStop unbinds if either is set, so a bind still waiting to connect is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when an item from it is handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean showShareAction = false;
    /**
     * Toggled on every blinker tick to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    
    /**
     * Set by playbackConnection when the bind completes; null before that and after onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on the UI thread where the dialogs can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Track index asked for by the AUTOPLAY extra; -1 means no request, and it is reset to -1 once
     * acted on.
     */
    private int autoPlayTrackIndex = -1;
    private Playlist playlist;
    private PlayerType streamMode = PlayerType.STREAM;
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    /**
     * One Toast is kept and reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef; its get() result is stored as-is,
            // which is why the lines below check audioService for null.
            Radio236453.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio236453.this.serviceBound = true;
            // Shows the existing playback state before the playlist is reconciled, and resumes
            // blinking if this screen's playlist is paused.
            Radio236453.this.updatePlaybackUi();
            if (Radio236453.this.audioService != null && Radio236453.this.isPlaylistPlaying() && Radio236453.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio236453.this.startBlinking();
            }
            if (Radio236453.this.playlist != null && Radio236453.this.audioService != null) {
                Playlist playlist = Radio236453.this.audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted as the shared
                // instance, so the current index and state stay in one object; a different
                // non-empty playlist is left in the service untouched, and only an empty or
                // missing one is replaced by ours.
                if (playlist != null && playlist.size() != 0) {
                    // The service already holds this playlist - use its copy
                    if (Radio236453.this.playlist.isSameAs(playlist)) {
                        Radio236453.this.playlist = playlist;
                        Radio236453.this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        Radio236453.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio236453.this.recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(playlist);
                    }
                } else {
                    // use the default playlist
                    Radio236453.this.audioService.setPlaylist(Radio236453.this.playlist);
                    Radio236453.this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    Radio236453.this.audioService.setAutoPlay(false);
                }
                // Autoplay may start only when the service is stopped, or paused on another
                // playlist; for example, a paused track from this same playlist is left paused
                // rather than restarted.
                boolean canAutoPlay = Radio236453.this.audioService.isStopped()
                        || (Radio236453.this.audioService.isPaused() && !Radio236453.this.playlist.isSameAs(Radio236453.this.audioService.getPlaylist()));
                // An explicit AUTOPLAY index takes priority over the start-of-list autoplay, and
                // both requests are cleared whether or not playback began, so neither runs twice.
                if (Radio236453.this.autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        Radio236453.this.playTrack(Radio236453.this.autoPlayTrackIndex);
                    }
                    Radio236453.this.autoPlayTrackIndex = -1;
                    Radio236453.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio236453.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio236453.this.playTrack(0);
                    }
                    Radio236453.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio236453.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio236453.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio236453.this.cacheBound = true;
            // The cache store is switched and loaded first so that CacheSyncTask, started right
            // after, reads the loaded entries.
            Radio236453.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio236453.this.audioCacheService.loadIfNotMissing("Radio236453_cache.dat");
            Radio236453.this.cacheTask = new CacheSyncTask();
            Radio236453.this.cacheTask.activity = Radio236453.this;
            Radio236453.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio236453.this.cacheBound = false;
            // The stream state is dropped together with the cache connection.
            Radio236453.this.streamState = null;
        }
    };

    /**
     * Each run flips the elapsed-time text between visible and invisible; startBlinking runs it
     * while paused and stopBlinking stops it and leaves the text visible.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {

        @Override
        public final void run() {
            if (Radio236453.this.timeCurrentView != null) {
                TextView currentTimeView;
                int visibility;
                if (Radio236453.this.timeBlinkVisible) {
                    currentTimeView = Radio236453.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    currentTimeView = Radio236453.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                Radio236453.this.timeBlinkVisible = !Radio236453.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while it plays, rescheduling itself on
     * whichever view exists; a position of -1 shows "0:00", and the chain ends as soon as
     * isPlaying is false, until updatePlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            int position;
            if (Radio236453.this.audioService != null) {
                if (Radio236453.this.seekBar != null) {
                    position = Radio236453.this.audioService.getPosition();
                    // Without a position, -1 is passed to the seek bar and the time text shows
                    // "0:00".
                    if (position != -1) {
                        Radio236453.this.seekBar.setProgress(position);
                        Radio236453.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio236453.this.seekBar.setProgress(position);
                        Radio236453.this.setTimeText("0:00");
                    }
                    if (Radio236453.this.audioService.isPlaying())
                        Radio236453.this.seekBar.postDelayed(Radio236453.this.progressRunnable, 1000L);
                    return;
                }
                position = Radio236453.this.audioService.getPosition();
                if (position != -1) {
                    Radio236453.this.setTimeText(TimeFormat.format(position));
                } else {
                    Radio236453.this.setTimeText("0:00");
                }
                if (Radio236453.this.audioService.isPlaying())
                    Radio236453.this.timeCurrentView.postDelayed(Radio236453.this.progressRunnable, 1000L);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio236453_activity_title);
    }      

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    } 

    /**
     * Starts the service that expands the playlist from its sources
     * and saves it to storage afterwards.
     */
    private void startPlaylistExpand() {
        // The playlist handed to the manager has no tracks yet; it carries the name, id and modes,
        // while the intent carries resource array ids for the sources, and the result comes back
        // as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio236453_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The playlist travels through the manager's static slot and not the intent, so it must be
        // set before startService.
        Radio236453_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Radio236453_track_files);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio236453_track_titles);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio236453_track_descriptions);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio236453_track_types);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Makes the manager write the expanded playlist to PLAYLIST_FILENAME, so the next onCreate
        // can load it.
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Without a menu yet this only sets progressPending, and onCreateOptionsMenu starts the
        // animation later.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Saves the in-memory playlist through the manager's static slot; the PLAYLIST_SAVED
        // broadcast that follows changes nothing here.
        Intent intent = new Intent("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.action.SAVE", null, this, Radio236453_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio236453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Click handling
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always gives the service this screen's playlist, replacing whatever it held,
            // and starts at the playlist's current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                // Pause and stop are dropped when the service is not bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is read from the local playlist, then from the service, then
                // from getPlaylistMode, and the button toggles between SHUFFLE and SEQUENTIAL.
                Playlist.ShuffleMode currentShuffleMode = (playlist != null) ? playlist.shuffleMode
                        : (audioService != null) ? audioService.getShuffleMode() : getPlaylistMode();
                if (currentShuffleMode != Playlist.ShuffleMode.SHUFFLE) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing mode counts as
                // OFF.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getRepeatModeDefault()) {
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

    /**
     * Receives playback events from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback started from another playlist does not change these controls.
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names an unknown state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // The pause button appears as early as Preparing, and the time resets to
                    // "0:00".
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is cleared, unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Redraws the list after each state change so the rows reflect the current track
                // and its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position fills both the seek bar and the time text, and with
                    // no seek bar only the time text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    // Streams don't have a seek bar
                    int currentTimeMillis = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(currentTimeMillis));
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a real text is still blanked when the
                // service is stopped and the title shows something else, so a stopped player does
                // not show a stale track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache events from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives events from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives events from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useOurPlaylist = false;
            if ("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because isSameAs must compare the
                // service's playlist with the playlist that was shown so far.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useOurPlaylist = true;
                }
                // The loaded copy gets the OFF and SEQUENTIAL defaults, so whatever modes it was
                // saved with are dropped.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio236453_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is given the new playlist while keeping the position it is
                    // playing; then the list is redrawn and the loaded copy is saved again.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (useOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved copy, so the playlist is expanded from its
                // sources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useOurPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio236453_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (useOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }
                // Stops the refresh animation whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh animation; valueOf throws on an
                // unknown status name.
                String statusName = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track and playback state of the playlist the service already holds.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist no longer matches this screen's playlist field but is the
        // same list as the new one, the service's current track is looked up in the new list:
        // first by the service playlist's index, then by item, then by URL. Its playback state is
        // then copied over before the new list replaces the service's copy.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist unrelated to the new one returns here without handing
                        // anything over, so another playlist playing elsewhere is left alone.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service playlist's index is 2 but its current item is a
                    // different track, the index is searched again; an index of -1 from both
                    // searches leaves the new list's own index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index was not recovered, so a paused or
                // playing state carries over to the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Converts track properties to a description
     * 
     * @param item the item to describe
     * @return the "listening to" text for the item
     */
    private String describeTrack(AudioItem item) {
        // For example, title "A", artist "B" and year "C" give "A (B, C)"; with an album first it
        // is "A (album, B, C)"; a shareable URL is added after a space, and an item without a
        // title falls back to its URL alone.
        String description = EMPTY_ARGUMENT;
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                description = title;
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }
        // The result goes through the listening_to format, or is empty when description is empty.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }
    
    /*
     * ---------------------------------------------------------------
     * Android 6.x permissions support
     * ---------------------------------------------------------------
     */
    
        /**
         * Checks for storage write permission (for setting ringtone, etc.). If not
         * granted, shows an explanation dialog, or requests permission.
         *
         * @param requestCode an integer to identify the request
         * @param position    a list position that is saved so that it can be retrieved when permission is granted.
         */
        private void ensureStoragePermission(int requestCode, int position) {
            // The pending code and position are stored before any check, so the rationale dialog
            // and the permission callback can pick them up later.
            pendingRequestCode = requestCode;
            pendingPosition = position;
            // If permission is missing and no rationale is needed, it is requested directly; if
            // already granted, the ringtone is set right away and the pending values are cleared.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code and not the parameter, because this
                                        // runs later from the dialog button.
                                        ActivityCompat.requestPermissions(Radio236453.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                }
                            }
                    );
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            } else {
                // Permission has already been granted
                switch (requestCode) {
                case PERMISSION_FOR_RINGTONE:
                    setRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_FOR_NOTIFICATION_SOUND:
                    setRingtone(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case PERMISSION_FOR_ALARM_SOUND:
                    setRingtone(position, RINGTONE_TYPE_ALARM_SOUND);
                    break;
                default:
                    break;
                }
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        /**
         * Shows an explanation dialog that leads to the system screen for
         * granting the write settings permission.
         *
         * @param requestCode an integer to identify the request
         * @param position    a list position that is saved so that it can be retrieved when permission is granted.
         */
        private void requestWriteSettings(int requestCode, int position) {
            // Opens an explanation dialog whose OK button opens the system write-settings screen
            // for this package, and the answer comes back in onActivityResult with
            // REQUEST_WRITE_SETTINGS.
            pendingRequestCode = requestCode;
            pendingPosition = position;
            showPermissionDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    }
            );
        }

        /**
         * Both buttons share one listener, which tells them apart through the which argument; a
         * back press goes to the cancel listener.
         */
        private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
        }

        /**
         * Callback for the result from requesting permissions.
         *
         * @param requestCode  the request code passed in requestPermissions(android.app.Activity, String[], int)
         * @param permissions  array of permissions which were requested
         * @param grantResults array of grant results where the index of the results
         *                     matches the index of the corresponding requested permission
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The result carries only the request code, so the list position comes from
            // pendingPosition; only the first grant result is checked because a single permission
            // is asked for, and the pending values are cleared for every code.
            switch (requestCode) {
            case PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // After the settings screen the permission is checked again; if it was granted and a
            // request is still pending, the flow continues to the storage permission, which may
            // show its own prompt.
            switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        private boolean canWriteSettings() {
            // Before Android 6.0 (M) the write-settings permission cannot be revoked, so true is
            // returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.System.canWrite(this);
            } else {
                return true;
            }
        }

    /*
     * ---------------------------------------------------------------
     * Menus
     * ---------------------------------------------------------------
     */
        
    /**
     * Called by the system to show the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share item is pinned to the action bar with its icon; otherwise it is
        // taken out of the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeps the refresh item so the refresh animation can expand and collapse it, and
            // replays an animation requested before the menu existed.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /*
     * Called by the system to update the menu when it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu item selection handling
     * 
     * @param item
     *            the item that was selected
     * @return true if handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle entries leave handled false, so after the mode change the item still goes to
        // the superclass; the repeat entries count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before the playlist is rebuilt, so
            // refreshPlaylistAdapter can restore it once the expanded list arrives.
            savePlaylistState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
        {
            String shareText = EMPTY_ARGUMENT;
            // The share text comes from the service's now-playing text when it has a track, plus
            // its URL when shareable; otherwise from the current playlist item; and as a last
            // resort from the app name.
            if (audioService != null && audioService.hasTrack()) {
                // Get descriptive text from the service
                String description = audioService.getNowPlayingText();
                if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, description);
                }
                // Get the current item's URL
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrlShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                // Use the app name
                shareText = getString(R.string.listening_to, AccentColors.getName(this, defaultColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        }
        break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        // An item not handled above returns whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position set in onCreateTrackContextMenu, and the group id
        // picks the action: 6 info, 1 to 3 ringtone types, 4 share, 11 to 19 cache and playback
        // commands.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // The progress dialog's onPrepareDialog starts the fetch for pendingItem, so
                    // it must be set before showDialog.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_PROGRESS_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1:
            // Without write-settings access the flow goes through the settings screen first; with
            // it, straight to the storage permission, which then sets the ringtone.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(PERMISSION_FOR_RINGTONE, position);
                } else {
                    requestWriteSettings(PERMISSION_FOR_RINGTONE, position);
                }
                return true;
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(PERMISSION_FOR_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettings(PERMISSION_FOR_NOTIFICATION_SOUND, position);
                }
                return true;
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    ensureStoragePermission(PERMISSION_FOR_ALARM_SOUND, position);
                } else {
                    requestWriteSettings(PERMISSION_FOR_ALARM_SOUND, position);
                }
                return true;
            }
            break;
        case 4:
            // Share
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String shareText = describeTrack(selectedItem);
                        if (shareText.length() == 0) {
                            // Use the app name
                            shareText = getString(R.string.listening_to, AccentColors.getName(this, defaultColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case 11:
            // Download, then play
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                // Only cacheable, non-live items can be downloaded; the play command is wrapped in
                // a PendingIntent that the cache service fires once the file is ready.
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator, so the play
                    // intent and the nested load intent are not matched to earlier PendingIntents
                    // and reused.
                    int intentId = IdGenerator.next();
                    Playlist playlistCopy = playlist;
                    String trackTitle = selectedItem.title;

                    Intent playIntent = new Intent(MESSAGE_PLAY_TRACK, null, this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    if (playlistCopy != null) {
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", playlistCopy.id);
                    }
                    playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio236453_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", trackTitle);
                    }
                    // Intent to load the playlist from storage, if needed
                    Intent loadPlaylistIntent = Radio236453_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    PendingIntent trackIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                    if (trackIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with the autoplay PendingIntent as an
                        // extra.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url, false, true, trackIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", trackIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // A null PendingIntent shows an error, and the selection is still reported as
                    // handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        case 12:
            // Download without playing
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                    // As group 11 but with no autoplay; the intent path sends AUTOPLAY false.
                    if (audioCacheService != null) {
                        audioCacheService.downloadWithoutAutoplay(selectedItem.url);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        case 13:
            // Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.url);
                    return true;
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:
            // Pause
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 17:
            // Stop
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        case 18:
            // Reset the track position
            if (audioService != null && playlist != null) {
                // For the current row the player seeks to 0 and its stored progress is reset; for
                // any other row only the stored progress is reset, which needs a bound cache
                // service.
                boolean resetPosition = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                    }
                    resetPosition = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                    resetPosition = true;
                }
                if (resetPosition) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 19:
            // Delete the cached file
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(selectedItem.url);
                        return true;
                    }
                    // With no bound cache service, deletion is sent as a DELETE intent.
                    Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
                    startService(intent);
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every known group that breaks out of the switch also ends here, so it reports the item
        // as handled even when nothing was done.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Applies the toolbar theme colors to the player controls
     * 
     * @param themeColor the color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int themeColor) {
        // -1 asks for the text color of the toolbar theme; if that theme attribute does not
        // resolve, themeColor keeps its previous value.
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.themeColor = themeColor;
        }
        this.themeTint = this.themeColor;
        // The tint starts as the theme color and is replaced by the theme's accent color when the
        // toolbar theme resolves.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps showing, in
        // the theme color; the title and time text get the same color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a ringtone type to the specified track.
     * 
     * @param position
     *            the position in the list of the track to use
     * @param type
     *            the ringtone type
     */
    private void setRingtone(int position, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and not a ringtone on a device without telephony; the work itself is done by
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // No live stream support
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneNetwork() && type == RINGTONE_TYPE_RINGTONE) {
                        // No ringtone on non-phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneNetwork() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means the device
        // has no telephony radio.
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RINGTONE_TYPE_NOTIFICATION_SOUND:
            return getString(R.string.notification_sound);
        case RINGTONE_TYPE_ALARM_SOUND:
            return getString(R.string.alarm_sound);
        case RINGTONE_TYPE_RINGTONE:
            return getString(R.string.ringtone);
        default:
            // Callers pass only the three RINGTONE_TYPE constants, so any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when asked for and the service holds this playlist; for example, while
        // another playlist plays, the play button stays visible.
        boolean showLiveStream = (showPause && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showLiveStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showLiveStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the title view is not cached yet, which is after
                // creation, after playTrack and after onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTimeMillis = audioService.getPosition();
                if (currentTimeMillis != -1) {
                    setTimeText(TimeFormat.format(currentTimeMillis));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Restarts the one-second position updates that stop whenever playback
                        // stops.
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Blinking is stopped only once the time view exists, and the view is left visible so a
        // stop during the hidden phase does not hide it.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows a Toast message
     * 
     * @param message message to show
     */
    private void showToast(String message) {
        // Empty or null messages are ignored, and the reused Toast has its text replaced before it
        // is shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, EMPTY_ARGUMENT, Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
        
    /**
     * Changes the shuffle mode of the playlist
     * 
     * @param mode the new playlist mode
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode goes to the local playlist and to the service's copy, which may be separate
        // objects, and is stored with commit, which writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // Repeat goes through the service's setter, while the local playlist field is written
            // directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    // The shuffle mode is fixed to sequential
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * @param index the track to play
     */
    private void playTrack(int index) {
        // The index is set on the playlist first, and the track is confirmed through the adapter;
        // without an adapter item or a bound service nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the new track's
            // title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If not yet bound, the play intent is also used to bind; the connection callback
                // then refreshes the controls, so this returns early.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }
    
    /*
     * ---------------------------------------------------------------
     * Activity lifecycle
     * ---------------------------------------------------------------
     */
        
    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for the manager-backed playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Both binds are guarded by their request flags, so repeated starts do not bind twice; the
        // playback bind says START with the playlist player type.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers are created and registered only when null, and onStop unregisters
        // them and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows whatever state is already known before the bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio236453_activity_title);

        // The control bar is inflated from radio_controls into the stub; setInflatedId(-1) is
        // View.NO_ID, so the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        /*
         * Set up button handling
         */
        
        // Play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } 
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } 
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        // Stop
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        } 
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout is expected to contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultColor == -1) {
            defaultColor = AccentColors.getDefault(this);
        }
        
        boolean trackInfoPending;
        
        if (savedInstanceState != null) {
            // A fetch counts as pending when the info dialog was up or an item was still being
            // fetched; this decides the maximum age asked for below.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            
            // Track info display
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_STATE);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCR);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean(START_PROG_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        
        // Check for an autoplay request indicating which track to play
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        } else {
            fromNotification = false;
        }
        // For example, a launch from the launcher gives true, while a launch from the notification
        // or a recreation after rotation gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        
        // When the manager is not loading, the source is decided here; when it is, the list in
        // memory is used and only the flags are restored or recomputed.
        if (!Radio236453_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio236453_track_types,
                    R.array.Radio236453_track_files);
            if (playlistExpandable) {
                // The playlist is expanded by the manager; try loading a saved copy first
                needRefreshAction = true;
                // A saved copy may be up to 86,400,000 ms (24 × 60 × 60 × 1000, one day) old, and
                // 0 is passed when track info is shown or pending.
                long maxAge = ((!showingTrackInfo) && (!trackInfoPending)) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev550261.app509723.Radio236453.PlaylistManager.action.LOAD", null, this, Radio236453_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // This is a static playlist built from the app resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio236453_track_files,
                        R.array.Radio236453_track_titles,
                        R.array.Radio236453_track_descriptions,
                        R.array.Radio236453_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist should already be loaded into memory
            if (savedInstanceState == null) {
                // After recreation the flags come from the bundle; only a fresh creation computes
                // them again.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio236453_track_types,
                        R.array.Radio236453_track_files);
            }
            if (Radio236453_PlaylistManager.isExpanding(this)) {
                // The manager is expanding the playlist - just show a refresh progress indicator
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Keeps the display rotation in the rotation field.
            rotation = display.getRotation();
        }
        
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns the parent class names
     * 
     * @return an array of the activity's parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored each time the screen leaves the
        // foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // These values go to the activity's own preferences, not to the PREFERENCES_NAME file
            // used for the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX,  firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed playlist is saved only while the manager is neither saving nor
        // expanding.
        if (playlistExpandable && !Radio236453_PlaylistManager.isSaving(this) && !Radio236453_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both services are unbound even if their connection has not arrived, and the flags are
        // reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // Receivers are unregistered here so no broadcasts reach a stopped screen; onStart
        // registers new ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and any blinking or refresh animation stopped, so the next
        // start begins from a neutral state.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callbacks do not show dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can treat the fetch as pending after recreation.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        // Track info display
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_STATE, infoShoutcast);
        outState.putString(TRACK_INFO_DESCR, infoDescription);
        
        outState.putBoolean(START_PROG_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // context menu listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio236453.this, Radio236453.this, Radio236453.this, playlist, R.layout.audio_list_row_radio236453));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the saved first visible row, or row 0 when nothing was stored.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Runs the same autoplay rule as the bind callback, so whichever of the two first has both
        // a playlist and a service starts playback, and both requests are cleared afterwards.
        if (playlist != null && audioService != null) {
            // See if we need to start autoplay
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index from the adapter is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id matches a case in
        // onContextItemSelected; the info entry is added only when the item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneNetwork()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs on each showDialog, so the info dialog is refreshed from the fields and the
        // progress dialog starts a new fetch each time.
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text when the value is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = infoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                
                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                
                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                
                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                
                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                
                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied in a posted runnable so it runs after the new
                            // text is laid out; for a new fetch the offset is 0, so the top is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_PROGRESS_TRACK_INFO:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // For live streams, stream info is downloaded from the URL unless that URL already
                // failed; for example, a URL stored in lastBadHtml goes straight to the empty info
                // path.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.url)) {
                        pendingItem = item;
                        RemoteInfoTask callbacks = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onInfoDownloaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onDownloadError(String url, int errorCode) {
                                // Only these two error codes mark the URL as bad; other failures
                                // keep it eligible for the next try.
                                if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteInfoTask.ERROR_BAD_URL) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = callbacks;
                        callbacks.execute(new String[]{item.url});
                    } else {
                        // The station is already known to be bad
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // For non-stream items the tags come from the file; the callback posts to the
                    // handler so the dialogs change on the UI thread.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoReceived(final TrackInfo info) {
                            // As showTrackInfo, with the tags read from the file in place of the
                            // blank artist, album and year.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        infoArtist = info.artist;
                                        infoAlbum = info.album;
                                        infoYear = info.year;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths get the playlist folder in front; for example, folder "music"
                    // and URL "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        // This is a request for asset file info
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String file = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !EMPTY_ARGUMENT.equals(folder)) {
                                file = folder + "/" + file;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Neither a stream nor an asset: a file URL
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed in a posted runnable, not
                // during its own preparation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                });
            }
            break;    
        default:
            break;
        }
    }

    /**
     * The task and pending item are cleared at once, while the dialog swap is posted to the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, so only that exact object counts as no data.
        // Any other instance is formatted below.
        if (info != null && info != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            // The title gains two line breaks and the current song title when the stream reports
            // one; the status text lists online or offline (non-zero streamStatus means online),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            if (info.getSongTitle().length() > 0) {
                infoTitle = item.title + property + property + info.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // Display Shoutcast data
            shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + property
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + property
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + property
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            infoTitle = item.title;
            shoutcastText = EMPTY_ARGUMENT;
        }
        infoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here; the tag listener sets them again after
        // calling this method.
        infoArtist = EMPTY_ARGUMENT;
        infoAlbum = EMPTY_ARGUMENT;
        infoYear = EMPTY_ARGUMENT;
        infoDescription = item.description;
    }

    // Returns true if the given URL differs from the last known bad HTML URL
    private boolean differsFromLastBadHtml(String url) {        
        // A null URL gives false, so a live stream without a URL takes the empty info path.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name, and checks that the file exists at the
        // path the service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            // A new view is inflated each time the dialog is created, and trackInfoView follows
            // the latest one.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);    
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        case DIALOG_PROGRESS_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog creates
            // and prepares it from scratch; nothing happens if no task is set.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Compares the cache service's entries with the files on disk in the background: available
     * entries whose file is gone become unavailable, DOWNLOADED entries become available or drop
     * to NONE, queued downloads start when online, and playing states follow the service. It
     * returns whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned right after construction and before execute; the fields are read from the
         * background thread.
         */
        Radio236453 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean availableChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, not once per item.
                boolean cacheUsable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean handleNowPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, handleNowPlaying is false, so the
                    // now-playing block below is skipped for every item.
                    AudioItem nowPlayingAudioItem = handleNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    availableChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(nowPlayingAudioItem);
                            if (activity.audioCacheService.isLoaded(itemUrl)) {
                                CacheItem cacheStatus = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheStatus.available) {
                                    if (!(cacheUsable && activity.cachedFileExists(cacheStatus.fileName))) {
                                        activity.audioCacheService.setItemAvailable(itemUrl, false);
                                        availableChanged = true;
                                    }
                                } else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.cachedFileExists(cacheStatus.fileName)) {
                                        activity.audioCacheService.setItemAvailable(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    availableChanged = true;
                                }
                                CacheItem.CacheState itemState = cacheStatus.state;
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithoutAutoplay(audioItem.url);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!handleNowPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    availableChanged = true;
                                }
                            }
                            if (handleNowPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The current item gets STREAMING or PLAYING from the service, or
                                // PAUSED; when the service is neither playing nor paused the item
                                // is skipped and its status stays as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(itemUrl, newState);
                                availableChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only availability is reconciled, and entries that
                    // already agree with the disk are skipped without counting as a change.
                    int playlistSize = playlist.size();
                    availableChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.url;
                            if (activity.audioCacheService.isLoaded(itemUrl)) {
                                CacheItem cacheStatus = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheStatus.available) {
                                    if (cacheUsable && activity.cachedFileExists(cacheStatus.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemAvailable(itemUrl, false);
                                } else {
                                    if (cacheStatus.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cacheStatus.fileName)) {
                                        activity.audioCacheService.setItemAvailable(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                availableChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(availableChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldNotify = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled, changed something, and
            // still has a recycler.
            if (!isCancelled() && shouldNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Means the service holds this playlist, not that audio is playing.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchSet, int titleColor) {
        // -1 means no swatch, so the control bar keeps its background; the title color then goes
        // through applyToolbarTheme, where -1 falls back to the toolbar theme.
        if (swatchSet != -1) {
            toolbarColor = swatchSet;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * Starts animating the "refresh" symbol in an action bar item
     */
    private void startRefreshAnimation() {
        // Without a menu item yet the request is stored in progressPending, and
        // onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops animating the "refresh" symbol in an action bar item
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears progressPending even when no menu item exists, so a later menu does not start the
        // animation.
        progressPending = false;
    }   
}
