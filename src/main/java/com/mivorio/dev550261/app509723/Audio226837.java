/*
 * An audio player screen that lists a playlist in a RecyclerView and drives a bound AudioService
 * by sending it start-service intents, mirroring its state in a control bar with seek bar, times,
 * play/pause and shuffle/repeat indicators. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by Audio226837_PlaylistManager, whose results come back as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the player and cache services
 * and registers three receivers, and onStop releases both connections and all three receivers.
 * Context menu entries set a track as ringtone, notification or alarm sound after storage and
 * system-settings permission steps, share it, drive AudioCacheService downloads, or open a track
 * info dialog that background info tasks fill. Shuffle and repeat modes persist in a named
 * preferences file, while list scroll position and playback state go to the activity's own
 * preferences.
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
import android.content.res.Resources;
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
import android.view.SubMenu;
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
 * Acts as click listener for the control bar buttons and as the playlist adapter's track-click and
 * context-menu callback, so the adapter built in refreshPlaylistAdapter reports taps and
 * long-presses back to this activity.
 */
public class Audio226837 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Text shown in the track info dialog, filled either by showTrackInfo or by the file and asset
     * info callback in onPrepareDialog; written in onSaveInstanceState and read back in onCreate
     * so an open dialog keeps its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState only while the
     * dialog shows, reapplied by a posted scroll in onPrepareDialog, and reset to 0 whenever new
     * info is displayed.
     */
    int trackInfoScrollY;
    private static boolean initialized = true;
    /**
     * -1 marks the color as not yet resolved; onCreate replaces it with AccentColors.getDefault,
     * and both share paths fall back to this color's name when no track text can be built.
     */
    int defaultColor = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shared static checker used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound and cacheBound turn true in onServiceConnected; serviceBinding and cacheBinding
     * mark a bindService call that has not connected yet. onStart binds only when both flags of a
     * pair are false, and onStop unbinds when either is true, so a bind still in flight is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    private boolean serviceBinding = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    /**
     * Gate the ringtone, notification, alarm and share context entries: onCreateTrackContextMenu
     * adds an entry and onContextItemSelected acts on it only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is promoted to an always-shown action
     * or removed.
     */
    private boolean shareMenuVisible = false;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists and
     * carried through the instance state so a recreated menu matches.
     */
    private boolean needRefreshAction = false;
    /**
     * Records that the refresh action view should be expanded but the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is found, and stopRefreshSpinner clears it.
     */
    private boolean progressWhenReady;
    /**
     * Phase of the pause blink, flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Request to start track 0 once both playlist and service are present; refreshPlaylistAdapter
     * or onServiceConnected consumes it, whichever sees both first, and it is cleared even when
     * playback is not started.
     */
    private boolean startPlaybackPending;
    private MenuItem refreshMenuItem;
    private AudioService playerService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background color of the controls bar, taken from onToolbarSwatchReady when the value is not
     * -1.
     */
    private int toolbarSwatch;
    /**
     * Both tints start as ARGB white with alpha 0xDF until applyToolbarColors resolves theme
     * colors; toolbarTint colors buttons and time labels, indicatorTint the inactive shuffle and
     * repeat indicators.
     */
    private int toolbarTint = 0xdfffffff;
    private int indicatorTint = 0xdfffffff;
    /**
     * Last text given to setTrackTitle, kept even when no title view is found so updateControls
     * and the receivers can compare it with R.string.no_track; saved in the instance state and
     * shown again in onCreate.
     */
    private String statusText;
    /**
     * Playlist behind the list; onServiceConnected may replace it with the service's own instance
     * and manager broadcasts with a freshly loaded one, so code should read the field each time
     * rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager must load or expand, as
     * opposed to a static one built directly in onCreate.
     */
    private boolean playlistIsExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 means nothing pending. They live across the rationale dialog, the system
     * permission prompt and the settings screen, and each outcome clears them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;
    private AudioCacheController pendingCacheOp;
    /**
     * Sync pass started on every cache connection; onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Lower-cases the literal, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the controls, wires every button, sets up the list, restores dialog, title and
     * refresh state from the bundle, and then obtains a playlist: when no manager load is running,
     * an expandable playlist is requested from Audio226837_PlaylistManager and a static one is
     * built from resources right away; when a load is running, its broadcast supplies the result
     * and only the refresh state is set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio226837_activity_title);

        // The controls live in a stub; setInflatedId(View.NO_ID) leaves the inflated root with the
        // id from its own layout instead of overriding it, which later lookups of the controls
        // layout rely on.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Both buttons are looked up lazily here and again in updatePlayPauseButtons, which only
        // fills them when still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }


        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes never resize the RecyclerView itself, so the frequent
        // notifyDataSetChanged calls from receivers and the sync task do not force the parent to
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the field initializer guarantees -1 on a fresh activity.
        if (defaultColor == -1) {
            defaultColor = AccentColors.getDefault(this);
        }
        // True when a track info fetch was in progress at save time; it forces a max age of 0 for
        // the playlist load below.
        boolean shouldGetTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote; trackInfoScrollY defaults to 0
            // because its key is only written while the info dialog shows.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            shouldGetTrackInfo = gettingTrackInfo != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Shows the saved title immediately, before the service reconnects and updateControls
            // or a receiver can replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // progressWhenReady keeps a spinner request alive until onCreateOptionsMenu finds the
            // refresh item in the new menu.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically, -1 for none; consumed once by refreshPlaylistAdapter or
            // onServiceConnected when both the playlist and the service are available.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // isLoading means the manager is already loading for this screen; in that branch nothing
        // is started and the playlist arrives with the PLAYLIST_LOADED broadcast.
        if (!Audio226837_PlaylistManager.isLoading(this)) {
            // No playlist is being loaded yet, so either have the dynamic playlist loaded or
            // build the static one embedded in this app.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio226837_track_types,
                    R.array.Audio226837_track_files);
            // Static and expandable playlists take different routes: only the expandable one goes
            // through the manager and therefore gets the refresh action.
            if (playlistIsExpandable) {
                // We have a dynamic list, so we'll tell the PlaylistManager to load it. After that
                // is done, we'll get the playlist via a broadcast.
                needRefreshAction = true;
                // The max age is 86,400,000 ms, which is 24 hours, unless a track info dialog is
                // shown or was loading at save time, in which case 0 is sent; the manager receives
                // it as the MAX_AGE_MILLISECS extra with the playlist file name.
                long maxAge = showingTrackInfo || shouldGetTrackInfo ? 0L : 86400000L;
                Intent playlistIntent = new Intent("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.action.LOAD", null,
                        this, Audio226837_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The call returns at once; the loaded playlist comes back later through
                // PlaylistManagerReceiver.
                startService(playlistIntent);
            } else {
                // This is a static playlist, so we create it directly from the embedded arrays and
                // assign it to our playlist variable.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name, source and id match those set in openPlaylistManager, and the id is this
                // class's name, so playlists from either route describe the same list when
                // compared with the service's playlist.
                builder.name = "Audio226837/playlist_509723_550261_226837";
                Playlist.PlaylistBuilder pb = builder.
                        fromResources(this, R.array.Audio226837_track_files,
                                R.array.Audio226837_track_titles,
                                R.array.Audio226837_track_descriptions,
                                R.array.Audio226837_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the named preferences so a rebuilt list agrees with the
                // indicators and the options menu.
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.id = getClass().getName();
                playlist = pb.build();

                // The static playlist exists now, so the adapter can be attached; any autoplay
                // waits until the service has connected.
                refreshPlaylistAdapter();
            }
        } else {
            // Only on a fresh start; after recreation both flags were already restored from the
            // bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio226837_track_types,
                        R.array.Audio226837_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion still running keeps the refresh action view expanded; with no menu yet,
            // updateRefreshItem only sets progressWhenReady.
            if (Audio226837_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // Rotation of the default display at creation time.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves list position and playback state on every pause, so the stored values are at most one
     * pause old when the list is rebuilt.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens with an expandable playlist refresh the ads on restart.
        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible
     * (NO_POSITION), and, with a playlist, its playback state name and current index.
     * refreshPlaylistAdapter scrolls back to listIndex; commit writes the file before returning.
     * Does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Keys for onSaveInstanceState and onCreate; PLAYLIST_FILENAME is the file the manager loads,
     * expands into and saves.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_FILENAME = "Audio226837_playlist.json";

    /**
     * Writes the dialog, refresh and title state that onCreate reads back. The scroll offset is
     * taken from the live dialog only while it shows; otherwise no key is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so its presence on restore tells onCreate that a
        // fetch was active.
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Named preferences file for REPEAT_MODE and PLAYLIST_MODE; separate from the per-activity
     * getPreferences file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other value throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        Resources res = getResources();
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = res.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = res.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = res.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * A missing TelephonyManager counts as telephony present; the result is false only when the
     * device reports PHONE_TYPE_NONE. It hides the ringtone entry and blocks setting a ringtone on
     * such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) Audio226837.this
                .getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services and registers the three local receivers, each guarded by its flags or a
     * null check so a second onStart without onStop neither binds nor registers twice; then
     * updateControls shows the idle state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the intent carries PLAYER_TYPE 0,
            // the same value this activity writes into playerService.playerType whenever it hands
            // over a playlist.
            Intent intent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Player broadcasts; AudioServiceReceiver drops every one of them unless the service is
        // playing this screen's playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Result broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Every outcome the playlist manager can report for load, save and expand requests.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the bind completes, so the controls first show the disabled, no-track state.
        updateControls();
    }

    /**
     * A playlist from the manager is saved unless a save or an expansion is already running. The
     * player is unbound also while its bind is still pending.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are written back; static ones are rebuilt from resources on
        // every creation, and a save or expansion already running is left to finish.
        if (playlistIsExpandable) {
            if (!Audio226837_PlaylistManager.isSaving(this) && !Audio226837_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the sync loop, which checks isCancelled before each item, stop early,
        // and makes onPostExecute skip its list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is released too, and both flags are reset so the next onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        // Receivers are nulled after unregistering because onStart registers only when the field
        // is null.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so updateControls and setTrackTitle look them up again; while
        // seekBar is null, progressUpdater returns without rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // The blink restarts from onServiceConnected when the player is bound again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The blink may have stopped in its invisible phase, so the time is made visible again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the refresh action view and clears any deferred request.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the references to it, the pending item and the
        // player service before the activity is torn down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Share becomes an always-shown action when shareMenuVisible, otherwise it is removed; refresh
     * stays only while needRefreshAction, and its reference is kept so updateRefreshItem and
     * stopRefreshSpinner can expand and collapse it. A request recorded earlier through
     * progressWhenReady is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // Without the refresh action the stored reference is cleared, so updateRefreshItem falls
        // back to progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches the stored modes each time the menu opens: SEQUENTIAL
     * maps to shuffle_mode_off and any other shuffle mode to shuffle_mode_on, while repeat OFF and
     * any unlisted value map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeMenuItem = subMenu.findItem(modeId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(modeId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * displayRotation is captured in onCreate; autoPlayTrack holds the track from the launching
     * intent until it is consumed.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then starts a SAVE
     * request for PLAYLIST_FILENAME; PlaylistManagerReceiver listens for PLAYLIST_SAVED and ERROR.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.action.SAVE", null,
                        this, Audio226837_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio226837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * With -1 the tint is the text color of the toolbar theme when that attribute resolves; with
     * no such theme toolbarTint keeps its previous value. Any other argument becomes the tint
     * directly. Indicators then get the theme's accent color derived from the tint, while play,
     * pause, prev, next and the title and time labels get the tint itself.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTint = swatch;
            }
        } else {
            toolbarTint = swatch;
        }
        indicatorTint = toolbarTint;
        // indicatorTint starts equal to toolbarTint and differs only when a toolbar theme is
        // defined.
        int preferredToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (preferredToolbarTheme != 0) {
            indicatorTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, preferredToolbarTheme), toolbarTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)  findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226837_activity_title);
    }
    /**
     * Reloads the content ad into the same layout used in onCreate once delayed ads are allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts an EXPAND run: the manager receives, through setCurrentPlaylist, a playlist carrying
     * only name, source, modes and id, plus the four resource array ids to expand from, the save
     * file name and SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING, both of which stop the refresh spinner in PlaylistManagerReceiver.
     */
    private void openPlaylistManager() {
        Intent playlistIntent =
                new Intent("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(), Audio226837_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio226837/playlist_509723_550261_226837";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio226837_PlaylistManager.setCurrentPlaylist(
                builder.build());
        playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226837_track_files);
        playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226837_track_titles);
        playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226837_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226837_track_types);
        playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Expands the refresh action view at once, or defers it through progressWhenReady when the
        // menu has not been created.
        updateRefreshItem();
    }

    /**
     * Reads the stored mode name with OFF as default; valueOf throws IllegalArgumentException for
     * a stored name that is no constant. Because valueOf never returns null, the fallbacks to the
     * playlist, the service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(valueString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks
     * likewise apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String valueString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(valueString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then scrolls to
     * the stored listIndex. Once playlist and service both exist it resolves pending playback: an
     * autoplay track, or track 0 for startPlaybackPending, starts only when the service is
     * stopped, or paused on another playlist. For example, a service paused on this same playlist
     * stays paused. Either request is consumed even when nothing is started.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio226837);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            // Scrolling happens before the playlist check, so the stored position is applied even
            // while the list is still empty.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (playlist == null) {
            // Still waiting for the playlist
            return;
        }
        if (playerService == null) {
            // Still waiting for the service; playback is started once it connects
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean ourPlaylist = playlist.isSameAs(playerService.getPlaylist());
            boolean stopped = playerService.isStopped();
            boolean paused = playerService.isPaused();
            // && binds tighter than ||, so this reads stopped || (paused && !ourPlaylist): a
            // stopped service always starts the track, a paused one only when it holds another
            // playlist.
            if (stopped || paused && !ourPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            startPlaybackPending = false;
        } else {
            if (!startPlaybackPending) {
                return;
            }
            boolean ourPlaylist = playlist.isSameAs(playerService.getPlaylist());
            boolean stopped = playerService.isStopped();
            boolean paused = playerService.isPaused();
            if (stopped || paused && !ourPlaylist) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already removed, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action in the group id and the track position in the item id, which
     * onContextItemSelected decodes. Group 6 (track info) is added only when the item exists;
     * groups 1 to 4 depend on their flags, and the ringtone also on hasTelephony. An invalid
     * position gets no entries and no header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Pause and stop only send the matching action. Prev and next go to the
     * service only while it plays this playlist; otherwise they just move the local current index
     * and redraw the list, without starting playback. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                // The playlist is installed before the play intent so the service resolves
                // TRACK_INDEX against this list; nothing happens while the service is not bound.
                playerService.setPlaylist(playlist);
                playerService.playerType = 0;

                Intent svcIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                svcIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                startService(svcIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent svcIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(svcIntent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent svcIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(svcIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingOurPlaylist is true only with a bound service, so playerService is non-null
            // in this branch.
            if (isPlayingOurPlaylist()) {
                Intent svcIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(svcIntent);
            } else {
                // Moving the index without the service still redraws the list so the highlighted
                // row follows the change.
                if (playlist != null) {
                    playlist.previous();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent svcIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(svcIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it
     * under REPEAT_MODE so getRepeatMode returns it later. The menu paths pass null, and a null or
     * empty string shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent tint; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the toolbar tint, so OFF and ALL_TRACKS differ
     * only in color. Returns early when the indicator is not in the layout.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            default:
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(color);
                imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast is created and then only has its text replaced, so several quick mode changes
     * update the shown message instead of queuing a toast each.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Value compared by isNewHtml with a live stream's URL; equal URLs skip the remote fetch and
     * show the item without stream info. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * True for any non-null value that differs from lastBadHtml; null always yields false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Running info fetch; cancelled from the progress dialog or in onDestroy, and cleared whenever
     * its result is handled.
     */
    Cancelable trackInfoTask;

    /**
     * Item whose info is being fetched; onPrepareDialog starts the fetch for it, and it is written
     * to the instance state while non-null.
     */
    AudioItem gettingTrackInfo;
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Sets the mode on the local playlist, reshuffling it when switching to SHUFFLE, then on the
     * service's playlist. The service copy is reshuffled only when it lacks the local list's
     * order, so a service list already in that order keeps it and both stay aligned. Afterwards
     * the indicator is updated and the mode persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode reset the shuffle icon with the accent tint; SHUFFLE keeps
     * the current icon and switches to the toolbar tint, so the two states differ only in color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorTint;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = toolbarTint;
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Items handled here return true; every other item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent svcIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
            // The list position is saved first, because the refreshPlaylistAdapter call after
            // PLAYLIST_EXPANDED scrolls back to the stored listIndex.
            case R.id.refresh:
                savePlaybackState();
                openPlaylistManager();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // With a service holding a track, the text is listening_to with the now-playing text,
            // followed by " " and the URL when the current item's URL is shareable; for example,
            // now-playing "Song" with shareable URL u gives listening_to("Song") + " " + u.
            // Otherwise describeTrack formats the local current item. If both give nothing, the
            // default accent color's name is shared.
            case R.id.share: {
                    String trackDescription = "";
                    if (playerService != null && playerService.hasTrack()) {
                        String nowPlayingText = playerService.getNowPlayingText();
                        // The no_track placeholder counts as no text, so it is never shared.
                        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, nowPlayingText);
                        }
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null && currentItem.isUrlShareable()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }

                    if (trackDescription.length() == 0) {
                        trackDescription = getString(R.string.listening_to, AccentColors.getName(this, defaultColor));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    startActivity(sendIntent);
                    handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. For example, title
     * "Song" with album "Live" and artist "Band" gives "Song (Live, Band)". A web link adds " "
     * and its URI, and with no title only the URI is used. The text goes through
     * R.string.listening_to, or is empty when there is no title or URI.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                text = title;
            } else {
                String description = item.url;
                if (description != null && description.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then requires WRITE_EXTERNAL_STORAGE: when missing, it either shows a
     * rationale dialog first or asks directly, using the kind (1 to 3) as request code so
     * onRequestPermissionsResult can choose the RingtoneManager type. When granted it maps 1, 2
     * and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and clears the pending values.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.
                String message = getString(R.string.file_save_permission_request);
                // The same listener serves both dialog buttons; anything but the positive button
                // drops the pending request.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio226837.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
                // Continued in onRequestPermissionsResult
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            // Continued in onRequestPermissionsResult
            return;
        }

        // Any other kind does nothing, but the pending values are still cleared.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_RESULT_ID = 50;

    /**
     * On OK, opens the system screen for this package's modify-settings permission with request
     * code 50; onActivityResult then rechecks canWrite and resumes with the stored kind and track.
     * Cancel, the negative button or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen show this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS_RESULT_ID);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the permission
     * is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only request code 50 is handled here; with the permission granted it re-enters
     * setRingtoneWithPermission, which may still ask for storage access next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS_RESULT_ID) {
            // Both pending values must be set, so a request already cleared by a dialog cancel
            // does not resume.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds chosen in setRingtoneWithPermission; an empty
     * grantResults, as for an interrupted request, counts as denied. The pending values are
     * cleared after every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Decodes the item id as track index and the group as action. A handled group returns true,
     * and a group whose condition fails breaks out and still returns true at the end, so only an
     * item id of -1 or an unlisted group reaches super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        Intent intent = null;
        AudioItem audioItem;
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Records the item and shows the progress dialog; onPrepareDialog then starts the fetch
        // for gettingTrackInfo.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // The progress dialog is shown for all items, not just streams.
                    gettingTrackInfo = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Without the settings permission its dialog comes first; storage access is
                    // checked only after onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Builds a plain-text share of describeTrack for the chosen row, falling back to the
            // accent color's name; a missing item or playlist shows an error toast instead.
            case 4: // share
                if (shareAllowed) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AccentColors.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
            // Builds a PendingIntent that plays this track through AudioService with the playlist
            // id, the manager's action prefix and a pending LOAD intent, and hands it to the cache
            // as the action to run after downloading. Each PendingIntent gets a fresh IdGenerator
            // request code, so it is not merged with an earlier one for the same service.
            // Non-cacheable items and live streams are not downloaded.
            case 11: // download, then play
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int piRequest = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playService = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", null, this, AudioService.class);
                        playService.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
                        playService.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playService.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", playlist.id);
                        }
                        playService.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio226837_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playService.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio226837_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playService.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, piRequest, playService, 0);
                        if (pi == null) {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same URI and autoplay PendingIntent starts it.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url,
                                    false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12: // download
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    // Same filter as group 11, but the download carries no autoplay action.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithoutAutoplay(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // downloads.
                if (this.playlist != null && cacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; setAutoPlay(false) is set before the intent is sent.
                if (playerService != null && playlist != null) {
                    boolean isInPlaylist = playlist.isSameAs(playerService.getPlaylist());
                    if (isInPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        playerService.playerType = 0;
                        playerService.setAutoPlay(false);
                        intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17: // stop
                if (playerService != null && playlist != null) {
                    boolean isInPlaylist = playlist.isSameAs(playerService.getPlaylist());
                    if (isInPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        playerService.playerType = 0;
                        playerService.setAutoPlay(false);
                        intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // For the playing track, seeks the player to 0 and resets the cached progress; for any
            // other track, only resets the cached progress, which needs the bound cache. Either
            // way the list is redrawn so the row shows its new progress.
            case 18: { // rewind
                if (playerService != null && playlist != null) {
                    boolean updateControls = false;
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.playerType = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        }
                        updateControls = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        updateControls = true;
                    }
                    if (updateControls) {
                        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly when the cache is bound, otherwise through a DELETE
            // intent.
            case 19: // delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Both buttons use okListener, which tells them apart by the which argument; dismissing with
     * back or outside touch calls cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * i is applied as the controls background unless it is -1; i1 is passed on to
     * applyToolbarColors, where -1 means deriving the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i1) {
        if (i != -1) {
            toolbarSwatch = i;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(i1);
    }

    /**
     * On connect, points the cache service at its files through switchToFile and loadIfNotMissing,
     * then starts a CacheSyncTask with this activity as owner to reconcile the playlist with the
     * cache. Disconnecting clears the bound flag and any pending cache operation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio226837_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio226837.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheOp = null;
        }
    };

    /**
     * If the service has no playlist or an empty one, it takes this one without autoplay. If it
     * already holds the same playlist, the activity adopts the service's instance so the list and
     * player share current index and order. Any pending autoplay then runs under the same rule as
     * in refreshPlaylistAdapter, which defers it while the service is missing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            playerService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (playerService != null && isPlayingOurPlaylist()) {
                AudioService.PlaybackState state = playerService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 0;
                    playerService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.playerType = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Evaluated after any adoption above, so it compares the service's playlist as it
                // stands after this handover.
                boolean canAutoPlay = playerService.isStopped()
                        || (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }

            // Refreshed after connecting because the mode getters can fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };


    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service plays this playlist, so another list playing still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseVisible = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when no title view is found, so it is saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu applies it later.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;

    }

    /**
     * Compares with isSameAs rather than identity; false when either the service or the playlist
     * is missing.
     */
    private boolean isPlayingOurPlaylist() {
        boolean ourPlaylist = playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
        return ourPlaylist;
    }

    /**
     * Both time setters resolve their view lazily and do nothing while it is absent from the
     * layout.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Stops the pause blink and leaves the time visible; does nothing until the time view has been
     * looked up.
     */
    private void hideTimeText() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks the seek bar up on every call, since onStop clears it. With the service playing this
     * playlist and holding a track, sets the bar's max and progress from the service, fills both
     * times with -1 shown as 0:00, and starts progressUpdater one second later while playing.
     * Otherwise it disables the bar, zeroes the times, shows no_track, stops the blink and redraws
     * the list.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (playerService != null && isPlayingOurPlaylist()) {
            seekBar.setEnabled(true);
            if (playerService.hasTrack()) {
                seekBar.setMax(playerService.getDuration());
                // The title is replaced only when none is shown or it is the no_track text, so an
                // error or stream text set by a broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(playerService.getNowPlayingText());
                }
                int currentPosition = playerService.getPosition();
                String timeString = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormat.format(currentPosition);
                } else {
                    currentPosition = 0;
                    seekBar.setProgress(currentPosition);
                }
                setCurrentTime(timeString);
                int duration = playerService.getDuration();
                timeString = "0:00";
                if (duration != -1) {
                    timeString = TimeFormat.format(duration);
                }
                setTotalTime(timeString);
                boolean playing = playerService.isPlaying();
                if (playing) {
                    // Each call can post one more updater; progressUpdater reschedules itself only
                    // while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int pos;
                pos = 0;
                seekBar.setProgress(pos);
            }
            // Only user drags seek; progress set by code arrives with fromUser false and is
            // ignored. The time label follows the drag even when the service plays another list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && playerService != null) {
                        if (isPlayingOurPlaylist()) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            hideTimeText();

            RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the playlist's current index first; then, if the adapter has the item and the service
     * is present, installs the playlist, sends a play intent with TRACK_INDEX, and either binds
     * when not bound so onServiceConnected updates the controls, or updates them directly. Without
     * a service nothing plays and only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem toPlay = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (toPlay != null && playerService != null) {
            // Set up playlist in background download/play service
            playerService.setPlaylist(playlist);
            playerService.playerType = 0;
            playerService.setAutoPlay(false);
            Intent svcIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            svcIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
            startService(svcIntent);
            // Clearing the cached view makes updateControls treat the title as unset and take the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                // updateControls() will be called by onServiceConnected()
                serviceBinding = true;
                bindService(svcIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Shows a toast and stops when external storage is not mounted, there is no playlist, the
     * index is invalid, the item is a live stream, or a ringtone is requested without telephony.
     * Otherwise sends the item, the playlist folder and the type to SetRingtoneService;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem toSet = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (toSet != null) {
            if (toSet.type.isLiveStream()) {
                Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeName(ringtoneType)), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            Intent svcIntent = new Intent(this, SetRingtoneService.class);
            svcIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", toSet);
            svcIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            svcIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(svcIntent);
        } else {
            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A missing service or seek bar ends the chain, because no further post is made.
            if (playerService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = playerService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            // Posting only while playing stops the updates once playback pauses or stops;
            // updateControls starts them again.
            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from info task callbacks
     * touch views on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * False without a bound cache or with a null or empty name; otherwise checks that the file at
     * the cache path exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Walks the playlist in the background, reconciling each loaded cache entry with storage: an
     * available entry whose file is gone becomes unavailable, and a DOWNLOADED one becomes
     * available again if its file exists, else NONE. With the player bound it also restarts QUEUED
     * downloads when connected, marks other PLAYING or STREAMING entries STOPPED, and sets the
     * current track's state. The result reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the activity's playlist and both services through it.
         */
        Audio226837 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist syncPlaylist = owner.playlist;
            boolean localChanged = false;
            if (syncPlaylist != null && owner.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isConnected();

                if (owner.playerService != null) {
                    boolean ourPlaylist = syncPlaylist.isSameAs(owner.playerService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem selectedItem = ourPlaylist ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int itemCount = syncPlaylist.size();
                    // isCancelled is checked before every item, so the cancel in onStop ends the
                    // walk early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.url;
                        boolean selected = item.isSameAs(selectedItem);
                        if (owner.cacheService.isLoaded(audioUri)) {
                            CacheItem cache = owner.cacheService.getCacheItem(audioUri);
                            if (cache.available) {
                                // Unavailable storage counts the same as a missing file.
                                if (!(storageAvailable && owner.isCacheFilePresent(cache.fileName))) {
                                    owner.cacheService.setItemAvailable(audioUri, false);
                                    localChanged = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && owner.isCacheFilePresent(cache.fileName)) {
                                    owner.cacheService.setItemAvailable(audioUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                localChanged = true;
                            }
                            CacheItem.CacheState cacheState = cache.state;
                            // Queued downloads resume only with a network connection, and only for
                            // cacheable items that are not live streams.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadWithoutAutoplay(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!ourPlaylist || !selected) {
                                    owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    localChanged = true;
                                }
                            }
                        }
                        // Runs whether or not the URL has a loaded cache entry; the current track
                        // becomes STREAMING or PLAYING while playing and PAUSED while paused.
                        if (ourPlaylist && selected) {
                            if (owner.playerService.isPlaying()) {
                                CacheItem.CacheState newState = null;
                                if (owner.playerService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                                owner.cacheService.setItemStatus(audioUri, newState);
                                localChanged = true;
                            } else if (owner.playerService.isPaused()) {
                                CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                                owner.cacheService.setItemStatus(audioUri, newState);
                                localChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the availability checks run; playing states are
                    // left untouched.
                    int itemCount = syncPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.url;
                        if (owner.cacheService.isLoaded(audioUri)) {
                            CacheItem cache = owner.cacheService.getCacheItem(audioUri);
                            if (cache.available) {
                                boolean keepDownloaded = storageAvailable && owner.isCacheFilePresent(cache.fileName);
                                if (keepDownloaded) {
                                    continue;
                                }
                                owner.cacheService.setItemAvailable(audioUri, false);
                                localChanged = true;
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean stayDownloaded = storageAvailable && owner.isCacheFilePresent(cache.fileName);
                                if (stayDownloaded) {
                                    owner.cacheService.setItemAvailable(audioUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                localChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService srvc = owner.cacheService;
            }
            return new Boolean(localChanged);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;

            if (isCancelled()) return;
            boolean refresh = result;
            if (refresh && owner.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = owner.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Blinks the current time while playback is paused.
    private RepeatingTask blinkTimer = new RepeatingTask(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // The phase is read before it is flipped, so successive ticks alternate
                        // visible and invisible.
                        int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(vis);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.isLoggingEnabled();
            // At both call sites playlist already refers to newPlaylist. When the service list
            // matches it, the index mapping is skipped; when it is a different list, the method
            // returns without handing anything over. Otherwise the service's current item is
            // looked up in the new list, first as an item and then by URL; for example, found at 5
            // makes index 5 current, and only a valid index is applied.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int newCurrentIndex = servicePlaylist.getCurrentIndex();
                if (newCurrentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex),
                                playerService.getCurrentItem())) {
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null) {
                        newCurrentIndex = newPlaylist.indexOf(currentItem);
                        if (newCurrentIndex == -1) {
                            newCurrentIndex = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        newCurrentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newCurrentIndex)) {
                    newPlaylist.setCurrentIndex(newCurrentIndex);
                }
            }
            // Playback state is copied from the service whenever it already held a playlist.
            newPlaylist.playbackState = playerService.getPlaybackState();
        }
        playerService.setPlaylist(newPlaylist);
        playerService.playerType = 0;
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
     * sync it into the service and refresh the list and indicators. LOADED also writes the list
     * back and refreshes the controls and blink; EXPANDED stops the spinner. NOT_LOADED falls back
     * to expanding from resources, and an ERROR with ERROR_EXPANDING stops the spinner; SAVED and
     * the other errors change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds one
                // isSameAs the old local list, in which case the new list is handed over once more
                // below.
                boolean wasPlaying = playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio226837_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 0;
                    }
                    updateControls();

                    if (playerService != null && isPlayingOurPlaylist()) {
                        AudioService.PlaybackState state = playerService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: builds one by expanding the resource arrays.
                openPlaylistManager();
            } else if ("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = playerService != null &&
                        (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio226837_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter(); // resets the list to the scroll position stored in the preferences
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.Audio226837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Drops every broadcast unless the service plays this playlist. STATE_CHANGED updates buttons,
     * times, title and blink for the new state and redraws the list; POSITION_CHANGED moves the
     * bar and the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            int progress = 0;
                            seekBar.setProgress(progress);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        hideTimeText();

                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        hideTimeText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        hideTimeText();
                        break;

                    // Pausing starts the time blink; Preparing and Playing stop it through
                    // hideTimeText.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is shown only
                // when the title currently reads no_track; otherwise the title is cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (playerService != null) {
                        AudioService.PlaybackState playbackState = playerService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog and
     * fills the fields. With stream info, the title gets the current song after two line
     * separators, for example "Radio" and "Tune" give "Radio", two separators, "Tune", plus a
     * status block with online or offline, listeners, peak, maximum and bitrate. With null or
     * ShoutcastInfo.empty() only title and description are set. Artist, album and year are always
     * blank here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (info != null && info != ShoutcastInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    trackInfoTitle = info.getSongTitle().length() > 0 ?
                            item.title + nl + nl + info.getSongTitle() : item.title;
                            trackInfoShoutcast =
                                    (info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                                            getString(R.string.metadata_status_offline)) + nl +
                                            getString(R.string.metadata_current_listeners,
                                                    info.currentListeners, info.uniqueListeners) + nl +
                                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                            getString(R.string.metadata_bitrate, info.bitrate);
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                }
                // Each new result starts the dialog at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.url);
            }
        });
    }

    /**
     * The info dialog wraps a freshly inflated layout kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads for its scroll; OK or cancel clears showingTrackInfo.
     * The progress dialog is indeterminate, and cancelling it cancels a running task and removes
     * the dialog so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills the title, falling back to track_has_no_title, and shows each
     * artist, album, year, stream and description section with its heading and divider only when
     * its text is non-empty. For the progress dialog, starts the fetch for gettingTrackInfo: live
     * streams use RemoteInfoTask unless the URL equals lastBadHtml, assets use AssetInfoTask and
     * other items FileInfoTask; with no pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped unless the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                View headingView;
                View lineView;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                        trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has been laid out and
                            // the text has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem gettingTrackInfoItem = gettingTrackInfo;
                if (gettingTrackInfoItem != null) {
                    if (gettingTrackInfoItem.type.isLiveStream()) {
                        boolean infoChanged = isNewHtml(gettingTrackInfoItem.url);
                        if (infoChanged) {
                            final AudioItem finalGettingTrackInfoItem = gettingTrackInfoItem;
                            gettingTrackInfo = gettingTrackInfoItem;
                            RemoteInfoTask currentTask = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
                                @Override
                                public void onInfoDownloaded(ShoutcastInfo info) {
                                    showTrackInfo(finalGettingTrackInfoItem, info);
                                }
                            });
                            trackInfoTask = currentTask;
                            currentTask.execute(gettingTrackInfoItem.url);
                        } else {
                            // A URL equal to lastBadHtml skips the network and shows the item with
                            // empty stream info.
                            showTrackInfo(gettingTrackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem finalGettingTrackInfoItem = gettingTrackInfoItem;
                        gettingTrackInfo = gettingTrackInfoItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoReceived(final TrackInfo info) {
                                // The values are copied into finals before posting so the runnable
                                // on the main thread reads them after the task has finished.
                                final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Falls back to the item's own title when the file
                                            // yields none.
                                            trackInfoTitle = title != null && title.length() > 0
                                                    ? title : finalGettingTrackInfoItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = finalGettingTrackInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        boolean gettingTrackInfoHasAssetUri = gettingTrackInfoItem.isAsset();
                        if (gettingTrackInfoHasAssetUri) {
                            AssetInfoTask currentTask = new AssetInfoTask(callback);
                            trackInfoTask = currentTask;
                            try {
                                String assetName = gettingTrackInfoItem.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and URL "a.mp3" open the asset
                                // "audio/a.mp3"; a null or empty folder opens the URL as given.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                currentTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(finalGettingTrackInfoItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask currentTask = new FileInfoTask(callback);
                            trackInfoTask = currentTask;
                            currentTask.execute(gettingTrackInfoItem.url);
                        }
                    }
                } else {
                    // No pending item: the progress dialog is removed on the next pass of the main
                    // loop.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

}
