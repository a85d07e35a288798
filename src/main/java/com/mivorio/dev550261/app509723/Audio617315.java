/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, controls playback through a bound AudioService, and lets a bound AudioCacheService
 * track per-track downloads. onCreate either builds the playlist straight from resource arrays or
 * asks Audio617315_PlaylistManager to load or expand it, and the manager's answers arrive as local
 * broadcasts on PlaylistManagerReceiver. onStart binds both services and registers the receivers;
 * playerConnection then reconciles the activity's playlist with the service's and may auto-play;
 * onStop saves the playlist, unbinds and unregisters. Most methods share the playlist field, the
 * audioService reference and the shuffle and repeat modes kept in shared preferences, and playback
 * broadcasts change the UI only while the service holds a playlist that isSameAs the activity's
 * one.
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
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistAdapter passes this instance for both
 * adapter roles when it creates the adapter.
 */
public class Audio617315 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One static checker is shared by every instance of the activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker  = new MivorioActivity.ParentChecker();

    /**
     * A value of -1 means no theme color has been chosen yet. onCreate replaces it with
     * AccentColors.getDefault, and its name becomes the share text when no track text can be
     * built.
     */
    int themeColor = -1;

    /**
     * Set only when onToolbarSwatchReady receives a primary color other than -1; it then becomes
     * the background of the music controls row.
     */
    private int toolbarColor;

    /**
     * These two fields carry a sound request across permission dialogs and the system settings
     * screen. The first holds the sound kind (1 ringtone, 2 notification, 3 alarm) and the second
     * the track index. -1 in both means nothing is pending, and every path that finishes or
     * abandons a request resets both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is kept and reused, so quick repeated taps on the shuffle or repeat
     * indicators replace the visible text instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing. The toast is created lazily with an empty message, and the
     * real text is set just before each show.
     */
    private void showToast(String text){
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both colors keep their initial value until applyToolbarTheme runs. accentColor paints the
     * transport controls, the time labels and active indicators; tintColor paints inactive shuffle
     * and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Derives the two control colors and repaints the controls. A swatch of -1 means no palette
     * color: the accent then comes from the text color of the toolbar theme, if that attribute
     * resolves to a nonzero resource. Any other value is used as the accent directly.
     */
    private void applyToolbarTheme(int swatchColor){
        if(swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        // tintColor starts equal to the accent, so without a toolbar theme attribute the inactive
        // indicators look the same as active ones.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // With a toolbar theme, the tint becomes that theme's accent color, and accentColor is
        // passed as the fallback value.
        if(toolbarTheme != 0){
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Every control is looked up and null-checked, because the controls come from a ViewStub
        // that may not have inflated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null){
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null){
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null){
            title.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null){
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null){
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null){
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the tint here. updateShuffleIndicator and updateRepeatIndicator later
        // switch an active mode to accentColor.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null){
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null){
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null){
            timeTotal.setTextColor(accentColor);
        }

    }

    /**
     * bindRequested is set before bindService so that a second onStart before the connection
     * arrives does not bind twice. serviceBound becomes true only in onServiceConnected. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * The cache service follows the same bound/requested flag pair as the player service. It is
     * set in cacheConnection and read by the cache menu actions and by CacheSyncTask.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheController cacheCallback;
    /**
     * These three flags gate both the context menu entries that onCreateTrackContextMenu adds and
     * the matching branches in onContextItemSelected. They start false, so those sound entries are
     * not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the per-track share entry. shareMenuEnabled decides whether the share
     * item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by the blink task on every run, so the current-time label alternates between visible
     * and invisible while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * A Handler created with the activity instance. Track-info callbacks use it to post their
     * dialog changes.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * The activity's own Playlist. It is compared with the service's playlist through isSameAs,
     * and it may be replaced by the service's object or by one from the playlist manager.
     */
    private Playlist playlist;

    /**
     * True when the playlist is managed by Audio617315_PlaylistManager (loaded from or expanded
     * into a JSON file) rather than built directly from resources. It also decides whether onStop
     * saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null, so
     * showRefreshProgress can only remember the request.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, and -1 means none. autoPlayPending
     * asks for track 0 instead. Whichever runs first, refreshPlaylistAdapter or
     * onServiceConnected, consumes both.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean inConfigChange;

    @Override
    protected String getActivityTypeForAnalytics(){return "Audio";}

    @Override
    protected String getActivityTitleForAnalytics(){return getString(R.string.Audio617315_activity_title);}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null){
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryColorDark);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617315_activity_title);

        // -1 is View.NO_ID, so the inflated root keeps the id from its own layout. When inflation
        // yields no view, the stub is hidden instead.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View musicControlsContainer = musicControls.inflate();
            if(musicControlsContainer == null){
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are only looked up when the fields are still null, and each listener is attached
        // only when the view exists.
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null){
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null){
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null){
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null){
            repeatIndicator.setOnClickListener(this);
        }

        // True when the restored state was showing track info or fetching it. It forces the
        // playlist load below to pass a max age of 0.
        boolean hasSavedInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeColor == -1){
            themeColor = AccentColors.getDefault(this);
        }

        // These keys mirror the ones written in onSaveInstanceState, so renaming a key requires
        // changing both places.
        if(savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasSavedInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null){
                hasSavedInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, so the title area keeps its text until the service
            // reports again.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null){
                setTrackTitle(statusText);
            }
            // refreshInProgress is restored so that onCreateOptionsMenu can expand the refresh
            // action view once the menu item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent input = getIntent();
        if(input != null){
            autoPlayTrack = input.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = input.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager service, and any other playlist is built synchronously from resources.
        if(!Audio617315_PlaylistManager.isLoading(this)) {
            // The assignment inside the condition stores whether the track types and files make
            // the playlist expandable.
            if(playlistExpandable = Playlist.isExpandable(this, R.array.Audio617315_track_types, R.array.Audio617315_track_files)) {
                needRefreshAction = true;
                // Example: on a fresh launch with no track info showing, the max age is 86400000
                // milliseconds, which is one day. When restored state shows or fetches track info,
                // 0 is passed.
                long maxAge = !showingTrackInfo && !hasSavedInfo ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver handles once onStart has registered it.
                Intent load = new Intent("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.action.LOAD", null, this, Audio617315_PlaylistManager.class);
                load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio617315_playlist.json");
                load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load);
            } else {
                // The resource-built playlist gets the same name and id scheme that expandPlaylist
                // uses, with the class name as id, together with the shuffle and repeat modes
                // saved in preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio617315/playlist_509723_550261_617315";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio617315_track_files,
                        R.array.Audio617315_track_titles,
                        R.array.Audio617315_track_descriptions,
                        R.array.Audio617315_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the list adapter. Auto-play waits until the service is connected.
                refreshPlaylistAdapter();
            }
        }else {
            // When a load is already in flight, the expandable flags are recomputed only on a
            // fresh launch, because restored state already carries them. The refresh progress
            // shows only while the manager is expanding.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio617315_track_types, R.array.Audio617315_track_files);
            }
            if(Audio617315_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if(disp != null) {
            displayRotation = disp.getRotation();
        }
        // Paints the controls from the toolbar theme before any palette swatch arrives.
        applyToolbarTheme(-1);
    }

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reacts to the playback service's local broadcasts. Every broadcast is dropped unless the
     * service's playlist isSameAs the activity's, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)){
                String stateName = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                switch(AudioService.PlaybackState.valueOf(stateName)){
                    // Preparing shows the pause button, stops any blinking and resets the position
                    // to zero while the new track loads.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkHandler != null){
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again before the
                        // Stopped state resets it.
                        if(seekBar == null){
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // After every state change the whole list is rebound, so rows that depend on the
                // playback state are redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until seekBar has been found; updatePlayerState and
                // the Stopped branch assign it.
                if(seekBar != null){
                    int seekPos = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no-track string. When the service is stopped
                // and the title shows anything else, the new text is replaced by an empty title.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                // Error messages take the title's place; a broadcast without a message changes
                // nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if(errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of the playlist manager's load, expand, save and error broadcasts to
     * this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is false when there is no
                // service or when the service holds a playlist that is not the same as the current
                // one. Example: a bound service with no playlist gives true, so the loaded list is
                // handed to it below.
                boolean matchesPlaying = true;
                if(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    matchesPlaying = false;
                }
                // The modes saved in preferences override whatever the loaded file contains, so
                // the user's latest choice wins.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio617315_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service is synced first, then the adapter and indicators are updated,
                    // and the loaded list is written back through savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if(matchesPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The service may already be paused on this playlist, so the UI is refreshed
                    // and the blink restarted as onServiceConnected does.
                    updatePlayerState();
                    if(audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No saved playlist could be loaded, so it is rebuilt from resources through the
                // manager's expand action.
                expandPlaylist();
            } else if("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED without calling savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // progress is hidden whether or not a playlist came back.
                boolean matchesPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    matchesPlaying = false;
                }

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio617315_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if(matchesPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
            } else if("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only an expanding error ends
                // the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each run toggles the current-time label. start is called on pause; stopTimeBlink and onStop
     * stop it and leave the label visible.
     */
    private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null){
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label. The runnable reposts itself
     * every 1000 milliseconds only while the service reports playing, so the chain ends on pause
     * or stop. It is started from updatePlayerState.
     */
    private Runnable progressUpdater = new Runnable(){
        public void run(){
            if(audioService == null){
            }else if(seekBar != null){
                int seekPos = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if(seekPos != -1){
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormat.format(seekPos));
                }else{
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText("0:00");
                }
                if(!audioService.isPlaying()){
                }else {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress){
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()){
            // The stop request goes to the service as a started-service intent carrying the
            // service's own stop action.
            case R.id.stop:
                if(audioService != null){
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio617315.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text is built in order of preference. With a service track it is the
                // listening_to text for the now-playing title, followed by a space and the URL
                // when the item allows sharing it. Without one it is buildNowPlayingText of the
                // playlist's current item. If both are empty, the theme color name is used.
                String shareText = "";
                if(audioService != null && audioService.hasTrack()){
                    String nowPlayingText = audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))){
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null){
                        if(item1.isUrlShareable()){
                            if(shareText.length() > 0){
                                shareText += " ";
                            }
                            shareText += item1.url;
                        }
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1){
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries count as handled only when there is a playlist; setRepeatMode
            // itself also copes with a null playlist.
            case R.id.repeat_mode_off:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio617315.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and playback state are stored first, then the playlist is
                // rebuilt through the manager. The result arrives later as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound){
            if(!bindRequested){
                bindRequested = true;
                // Binding with the START action and BIND_AUTO_CREATE creates the player service if
                // it is not running; its answer comes in playerConnection.
                Intent startAudioService = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, Audio617315.this, AudioService.class);
                startAudioService.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                bindService(startAudioService, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop nulls the fields, so
        // every start registers a fresh set once.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is not saved while the manager is already saving or expanding.
        if(playlistExpandable && !Audio617315_PlaylistManager.isSaving(this) && !Audio617315_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        // Cancelling asks the running CacheSyncTask to stop between tracks. The field is cleared
        // so that a later connection creates a new task.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(blinkHandler != null) {
            blinkHandler.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The flags are cleared after unbinding so the next onStart binds again. audioService
        // keeps its reference until onDestroy.
        if(serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again the next time they are used.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    /**
     * Saves the first fully visible row, or row 0 when none is fully visible, into this activity's
     * private preferences together with the playlist's playback state name and current index.
     * commit writes synchronously, before onPause or the refresh goes on.
     */
    private void savePlaybackState(){
        if(layoutManager != null){
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION){
                index = 0;
            }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if(savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; it is separate
     * from the per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs(){
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /**
     * Reads the stored shuffle mode, with SEQUENTIAL as the default. Enum.valueOf either returns a
     * constant or throws, so the fallback chain (playlist, then service, then SEQUENTIAL) is
     * reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(result == null){
            if(playlist != null){
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads the stored repeat mode the same way, with OFF as the default, and falls back to the
     * playlist, then the service, then OFF only without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(result == null){
            if(playlist != null){
                result = playlist.repeatMode;
            } else if(audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Shows the current playlist, restores the saved scroll position and, when the service is
     * already bound, performs any pending auto-play. Example: AutoPlayTrack 3 with a stopped
     * service plays track 3 and resets autoPlayTrack to -1. If the service is paused on this same
     * playlist, nothing plays but the request is still consumed.
     */
    private void refreshPlaylistAdapter(){
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null){
            // The first call creates the adapter with this activity as both listeners. Later calls
            // only swap its playlist, so scroll and listeners survive reloads.
            recyclerView.setAdapter(new PlaylistAdapter(Audio617315.this, Audio617315.this, this, playlist, R.layout.audio_list_row_audio617315));
        }else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if(savedValues != null){
                // listIndex is the row saved by savePlaybackState, with 0 when nothing has been
                // saved.
                int listIndex = savedValues.getInt("listIndex", 0);
                if(layoutManager != null){
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matchesPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the track resource arrays and save it to the
     * JSON file afterwards. The manager starts from an empty playlist that carries the name, id
     * and saved modes, and that playlist is set statically before the intent is sent. The refresh
     * progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617315_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio617315.this);
        builder.name = "Audio617315/playlist_509723_550261_617315";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio617315_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617315_track_files);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617315_track_titles);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617315_track_descriptions);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617315_track_types);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio617315_playlist.json");
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // Carries the service's current track over to the given playlist and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service without a playlist simply
        // receives the new one.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Reconciliation is needed only when the service's playlist does not match the
                // activity's current one. A service playlist that is not even the same as the new
                // one is left untouched and the method returns.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its entry is the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URL. Example: service index -1 and the playing item found at
                    // position 4 of the new list gives 4. An index that is not valid is never set.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if(playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(playingItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so PLAYING or PAUSED
                // stays accurate after the playlist is swapped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True only when the service is known and holds a playlist that isSameAs the activity's. Most
     * UI updates and broadcast handling depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the activity playlist to the index and, when the adapter has an item there and the
     * service is known, hands the playlist to the service and sends a PLAY intent with that index.
     * titleView is cleared so the title view is found again. An unbound service is rebound with
     * the same intent; a bound one has its UI refreshed at once.
     */
    private void playTrack(int trackIndex){
        if(playlist != null){
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio617315.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
                startService(intent);
            titleView = null;
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerState();
                }
            }
        }
    }

    /**
     * Decides whether a track may be set as a ringtone. Devices whose TelephonyManager reports
     * PHONE_TYPE_NONE count as having no phone radio, and a missing TelephonyManager counts as
     * having one.
     */
    private boolean hasPhoneRadio(){
        boolean result = false;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(telMgr == null){
            result = true;
        } else {
            result = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Below API 23 no runtime check exists, so writing settings counts as allowed. From API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of setting a sound when system settings may not be written. The request is
     * remembered and a dialog is shown; OK opens the system write-settings screen for this package
     * with request code 50, and any other outcome clears the pending request. onActivityResult
     * picks the request up again.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int i) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = i;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of setting a sound: storage permission. If it is missing, a rationale dialog or
     * a direct request follows, with the sound kind (1 to 3) as request code, and
     * onRequestPermissionsResult finishes the job. If it is already granted, setAsSound runs at
     * once and the pending request is cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, int i) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = i;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio617315.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio617315.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionResult = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
            };
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio617315.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the sound kind to the RingtoneManager type; the same mapping appears in
            // onRequestPermissionsResult.
            switch (ringtoneType) {
                case 1:
                    setAsSound(i, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(i, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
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
     * True for a non-null URL that differs from lastFailedUrl. onPrepareDialog uses it to skip a
     * remote fetch for a URL already recorded there.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Checks the file at the cache service's path for the given entry. It is false when the cache
     * service is not connected or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if(i == -1){
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()){
            // Sound kinds 1 to 3 first make sure system settings can be written, then request
            // storage permission.
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(1, i);
                    }else {
                        requestWriteSettingsPermission(1, i);
                    }
                    return true;
                }
                break;
            case 2:
                if(notificationSoundEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(2, i);
                    }else {
                        requestWriteSettingsPermission(2, i);
                    }
                    return true;
                }
                break;
            case 3:
                if(alarmSoundEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(3, i);
                    }else {
                        requestWriteSettingsPermission(3, i);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares one track's text as plain text. Without a playlist or item a toast
                // explains why, and the group then breaks out to the final return true.
                if(shareEnabled) {
                    Intent sendIntent = null;
                    if(playlist != null) {
                        AudioItem item1 = playlist.getItem(i);
                        if (item1 != null) {
                            String title = "";
                            String nowPlayingText = buildNowPlayingText(item1);
                            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                                title = nowPlayingText;
                            }
                            // Example: an item without a title or URL yields an empty text, so the
                            // theme color name is shared instead.
                            if(title == null || title.length() == 0) {
                                title = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            sendIntent.setType("text/plain");
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null){
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // fetch that ends in the track info dialog.
                AudioItem item1 = playlist != null ? playlist.getItem(i) : null;
                if(item1 != null){
                    boolean stream = item1.type.isLiveStream();
                    pendingTrackItem = item1;
                    showDialog(DIALOG_GETTING_INFO);
                }
                return true;
            case 11:
                // Downloads a cacheable, non-live track and plays it when the download completes.
                // The PLAY intent for AudioService carries the index, the playlist id, the
                // manager's action prefix, the title and a PendingIntent that reloads the playlist
                // file, so playback can rebuild the playlist even without this screen.
                if(playlist != null) {
                    item1 = playlist.getItem(i);
                    if(item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // request does not match, and thereby reuse, an earlier PendingIntent with
                        // the same action.
                        int intentId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        Intent doItIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", null, this, AudioService.class);
                        doItIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", i);
                        doItIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null){
                            doItIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        doItIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Audio617315_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            doItIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                        Intent loadIntent = Audio617315_PlaylistManager.createLoadIntent(this, "Audio617315_playlist.json");
                        doItIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, doItIntent, 0);

                        if(pendingIntent != null) {
                            // A connected cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the cache service with the same
                            // play PendingIntent.
                            if(audioCacheService != null) {
                                audioCacheService.download(item1.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 19:
                // Removes the cached copy of the track, directly through the bound service or
                // through a DELETE intent when it is not connected.
                if(playlist != null) {
                    item1 = playlist.getItem(i);
                    if(item1 != null) {
                        if(audioCacheService != null){
                            audioCacheService.deleteCached(item1.url);
                        }else{
                            Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item1.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 18:
                // Resets a track's stored progress to 0. When it is the service's current item of
                // this playlist, playback also seeks to the start. Without a cache service only
                // the seek happens, and the list is redrawn either way.
                if(audioService != null && playlist != null) {
                    boolean itemIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                    boolean itemProgressChanged = false;
                    if(itemIsPlaying){
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null){
                            audioCacheService.setItemProgress(playlist.getItemUrl(i), 0);
                        }
                        itemProgressChanged = true;
                    }else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(i), 0);
                        itemProgressChanged = true;
                    }
                    if(itemProgressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 16:
                // Pause and stop act only on the item that is current in the service's copy of
                // this same playlist; for any other row the group breaks out.
                if(audioService != null && playlist != null) {
                    boolean itemIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                    if(itemIsPlaying){
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if(audioService != null && playlist != null) {
                    boolean itemIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                    if(itemIsPlaying){
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 12:
                // Queues a download without auto-play, under the same cacheable and non-live rules
                // as group 11.
                if(playlist != null) {
                    item1 = playlist.getItem(i);
                    if(item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadWithoutAutoplay(item1.url);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item1.url);
                            downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling requires a connected cache service; no intent fallback is sent.
                if(playlist != null) {
                    if(audioCacheService != null) {
                        item1 = playlist.getItem(i);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                            return true;
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(i);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative indexes from the adapter are ignored; any other index goes to playTrack.
     */
    @Override
    public void onTrackClick(int index) {
        if(index < 0)
            return;
        playTrack(index);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Final step of setting a sound. External storage must be mounted, the index valid and the
     * item not a live stream, and a ringtone also needs a phone radio. The item, the playlist
     * folder and the RingtoneManager type then go to SetRingtoneService, which reports through the
     * RINGTONE_SET or ERROR broadcasts. Each failed check shows a toast instead.
     */
    private void setAsSound(int i, int type) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null){
            AudioItem item = playlist.isValidIndex(i) ? (AudioItem) playlist.getItem(i) : null;
            if(item != null) {
                if(item.type.isLiveStream()){
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if(hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE){
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }else{
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity are accepted; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
    }

    @Override
    public void onClick(View view) {
        String eventName = "";
        String activityTitle = "";
        if(view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio617315.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName = getAnalyticsEventName();
                    activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio617315.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio617315.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev){
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio617315.this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio617315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next){
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio617315.this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio617315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle){
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, not on the playlist's field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat){
                // Example: the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
                // OFF again, with a toast naming each new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch(mode){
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
     * The last text shown as the title. It survives view lookups and instance state, and it is
     * compared with the no-track string to decide whether the service's title may replace it.
     */
    private String statusText;
    /**
     * Records the text even when no title view exists yet; the view is looked up lazily and may be
     * null after onStop.
     */
    private void setTrackTitle(String text){
        statusText = text;
        if(titleView == null){
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null){
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text){
        if(currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text){
        if(totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null){
            totalTimeView.setText(text);
        }
    }

    /**
     * Connects to the player service. The connection refreshes the UI, resumes the pause blink,
     * reconciles playlists, runs any pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; serviceBound is set as soon as it arrives.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService =  (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerState();
            if(audioService != null && isPlayingThisPlaylist()) {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist currentService = audioService.getPlaylist();
                // A service that already holds a non-empty copy of this playlist wins, and its
                // object is adopted by the activity and the adapter so both share one instance. An
                // empty or missing service playlist is replaced by the activity's.
                if(currentService != null && currentService.size() != 0) {
                    if(playlist.isSameAs(currentService)){
                        playlist = currentService;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.setPlaylist(currentService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped or paused on a different
                // playlist, which is the same rule refreshPlaylistAdapter uses. Example: paused on
                // this playlist, so a pending AutoPlayTrack is dropped without playing.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, which switches to the shared cache file and then loads this
     * screen's own cache file if it is present. A new CacheSyncTask then reconciles cache entries
     * with the playlist; the order matters because the task reads the loaded entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService =  (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio617315_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio617315.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the connection also clears cacheCallback.
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Set from the display's rotation in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Redraws all playback controls from the service. seekBar is looked up on every call. Without
     * a service playing this playlist, the controls reset to a disabled bar, 0:00 times, the
     * no-track title and no blinking. Otherwise the bar's maximum becomes the track duration, the
     * position and total come from the service, and the polling runnable starts if the service is
     * playing.
     */
    private void updatePlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached or
                    // the current title is empty or the no-track string, so an error message
                    // already showing is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if(seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 is shown as 0:00, just like an unknown position.
                    seekPos = audioService.getDuration();
                    if(seekPos != -1) {
                        setTotalTimeText(TimeFormat.format(seekPos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (!audioService.isPlaying()) {
                    } else {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek the service, and
                // only while it plays this playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if (audioService == null) {
                            } else {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Track-info dialog state. These fields are written to the saved instance state and restored
     * in onCreate, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO){
            if(showingTrackInfo && trackInfoView != null){
                TextView view = null;
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(view != null){
                    if(trackInfoTitle == null || trackInfoTitle.length() == 0){
                        view.setText(getString(R.string.track_has_no_title));
                    } else {
                        view.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if(artistHeading != null){
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null){
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null){
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if(albumHeading != null){
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null){
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null){
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null){
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0){
                    if(yearHeading != null){
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null){
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null){
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null){
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                    if(shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null){
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null){
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null){
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                    if(descriptionHeading != null){
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null){
                            // Posting defers the scroll until the text has been laid out, so the
                            // saved offset from trackInfoScrollY can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null){
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null){
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_INFO){
            // A live stream with a URL not recorded in lastFailedUrl is queried by RemoteInfoTask.
            // Any other live stream shows the dialog straight away with ShoutcastInfo.empty().
            AudioItem item1 = pendingTrackItem;
            if(item1 != null){
                if(item1.type.isLiveStream()){
                    if(isNewTrackInfoUrl(item1.url)) {
                        pendingTrackItem = item1;
                        Audio617315$16 callback = new Audio617315$16(this, item1);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item1.url});
                        return;
                    }
                    onTrackInfoLoaded(item1, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item1;
                // Non-stream items use the Audio617315$17 callback with either AssetInfoTask, fed
                // an asset file descriptor, or FileInfoTask, fed the item URL.
                Audio617315$17 callback = new Audio617315$17(this, item1);
                if(item1.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String url = item1.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(handler != null){
                            handler.post(new Audio617315$18(this, item1));
                        }
                    }
                    return;
                }
                FileInfoTask task = new FileInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item1.url});
            } else {
                // Without a pending item, Audio617315$19 is posted on the handler.
                if(handler != null){
                    handler.post(new Audio617315$19(this));
                }
            }
        }
    }

    /**
     * Receives a finished fetch. The task and pending item are cleared at once, and the dialog
     * work is posted through the handler: the progress dialog is removed, the info fields are
     * rebuilt and the info dialog is shown. Album, artist and year are reset to empty here, so
     * those sections stay hidden.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastText = "";
                    // A null info, or the very ShoutcastInfo.empty() object, means no stream
                    // metadata: the title is the item title alone and the metadata section is
                    // empty.
                    if(info == null || info == ShoutcastInfo.empty()){
                        trackInfoTitle = item.title;
                    }else{
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline + info.getSongTitle()) : item.title;
                        // The metadata block lists online or offline status (nonzero streamStatus
                        // means online), then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, one per line.
                        shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    boolean newInfoUrl = isNewTrackInfoUrl(item.url);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad(){
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * The running info fetch, cancelable from the progress dialog, from onDestroy, or cleared by
     * onTrackInfoLoaded.
     */
    Cancelable trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * volatile makes a write from another thread visible to the UI thread that reads it in
     * isNewTrackInfoUrl.
     */
    volatile String lastFailedUrl;

    @Override
    protected void onDestroy() {
        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch(requestCode){
            case 50:
                if(canWriteSettings()){
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionResult);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onRestart(){
        // Managed playlists trigger an ad refresh when the activity restarts.
        super.onRestart();
        if(playlistExpandable){
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Vertical scroll offset of the info dialog's scroll view, saved with the instance state and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null){
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null){
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null){
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        // The list row and playback state are saved on every pause, so a refresh or restart can
        // scroll back to them.
        super.onPause();
        savePlaybackState();
        inConfigChange = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Shows the refresh action's progress, or remembers to show it once the menu item exists.
    private void showRefreshProgress(){
        // Example: a refresh started in onCreate, before the menu exists, only sets
        // refreshInProgress. onCreateOptionsMenu then calls this again with refreshMenuItem set,
        // which expands the action view and clears the flag.
        boolean startRefresh = true;
        if(refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        }
        refreshInProgress = startRefresh;
    }

    /**
     * Collapses the action view if the item exists and always clears the remembered request, so a
     * stopped refresh is not shown again when the menu is rebuilt.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private boolean refreshInProgress;

    /**
     * The manager takes the playlist from its static current-playlist slot, so the slot must be
     * set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev550261.app509723.Audio617315.PlaylistManager.action.SAVE", null, this, Audio617315_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio617315_playlist.json");
        Audio617315_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int i){
        if(playlist != null && playlist.isValidIndex(i)){
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, Menu.NONE, R.string.audio_context_menu_track_info);
            }else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundEnabled) {
                menu.add(2, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled) {
                menu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Song", artist "Artist", album "Album" gives "Song (Artist, Album)". A stream
     * adds a space and its URL. With no title, the URL alone is used. The result is wrapped in the
     * listening_to format, or is empty when there is no title or URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if(item != null){
            String title = item.title;
            if(title != null && title.length() > 0){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Title (Artist, Album, Year)
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With only an album and a year the part reads "(Album, Year)"; with only a year
                // it reads "(Year)"; with none of the three, no parentheses are added.
                if(hasArtist || hasAlbum || hasYear){
                    title += " (";
                    if(hasArtist){
                        title += artist;
                        if(hasAlbum){
                            title += ", " + album;
                        }
                        if(hasYear){
                            title += ", " + year;
                        }
                    }else if (hasAlbum){
                        title += album;
                        if(hasYear){
                            title += ", " + year;
                        }
                    }else if(hasYear){
                        title += year;
                    }
                    title += ")";
                }
                if(item.isUrlShareable()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
                result = title;
            } else {
                // A title-less item with an empty or null URL leaves the result empty, so the
                // method returns an empty string rather than the listening_to text.
                if(item.url != null && item.url.length() > 0){
                    result = item.url;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and preferences, then shows the
     * optional toast. The activity playlist is reshuffled when SHUFFLE is chosen. The service's
     * copy is reshuffled only when its order differs from the activity's, so a shared or already
     * matching order is not shuffled twice. Choosing SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText){
        if(playlist != null){
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist != null){
                    if(!servicePlaylist.hasSameOrder(playlist)){
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                // commit writes synchronously, so getSavedShuffleMode called right after already
                // sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity playlist, the indicator and the
     * REPEAT_MODE preference, then shows the optional toast. A missing service or playlist is
     * skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText){
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }
        if(playlist != null){
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise the play button shows. Example: the service plays another screen's playlist, so
     * play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            if(playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and makes the time visible again, but only once currentTimeView has been
     * looked up; before that the call does nothing.
     */
    private void stopTimeBlink() {
        if(blinkHandler != null && currentTimeView != null){
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes use the shuffle icon with the inactive tint. SHUFFLE only
     * recolors the current drawable with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS ends with the plain repeat icon in the
     * accent color. OFF and unknown modes use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Created by cacheConnection on each connection, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache service's per-track states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio617315 activity;

        @Override
        protected Object doInBackground(Object[] args){

            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if(currentPlaylist != null && activity.audioCacheService != null){
                // Storage availability decides whether cached files may count as present;
                // connectivity decides whether queued downloads start now.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isConnected();
                if(activity.audioService != null){
                    boolean playingThisPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, so the sameItem checks below compare against it.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // The loop checks isCancelled before each track, so cancelling in onStop stops
                    // it between tracks.
                    for(int i=0;i<trackCount && !isCancelled();i++){
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null){
                            String url = item.url;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Only tracks the cache service has loaded entries for are reconciled.
                            if(activity.audioCacheService.isLoaded(url)){
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An entry marked available loses that mark if storage is
                                // unavailable or its file is gone. A DOWNLOADED entry not yet
                                // available becomes available when its file exists, and otherwise
                                // drops back to NONE.
                                if(cacheItem.available){
                                    if(!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        updated = true;
                                    }
                                }else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)){
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the cacheItem fetched above, before this
                                // loop changed any status.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading without auto-play while
                                // connected, if the item is cacheable and not a live stream.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED){
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithoutAutoplay(item.url);
                                    }
                                }else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING){
                                    if(!playingThisPlaylist || !sameItem){
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item of this playlist is marked STREAMING or PLAYING
                            // while the service plays, depending on isStreaming, and PAUSED while
                            // it is paused.
                            if(playingThisPlaylist && sameItem){
                                if(activity.audioService.isPlaying()){
                                    if(activity.audioService.isStreaming()){
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }else{
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if(activity.audioService.isPaused()){
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }else{
                    // Without a player service, only availability is reconciled, by the same rules
                    // as above; playing states are left unchanged.
                    int trackCount = currentPlaylist.size();
                    for(int i=0;i<trackCount && !isCancelled();i++){
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null){
                            String url = item.url;
                            if(activity.audioCacheService.isLoaded(url)){
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.available){
                                    if(!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        updated = true;
                                    }
                                }else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemAvailable(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null){
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is returned as the task's result for onPostExecute.
            Boolean updatedResult = new Boolean(updated);
            return updatedResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone. Otherwise the list is redrawn only when an
            // entry changed and the list view still exists.
            final Boolean updatedResult = (Boolean) result;
            if(!isCancelled()) {
                if (updatedResult && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled(){
        }
    }
}
