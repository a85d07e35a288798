/*
 * Drives a radio-style audio screen: it lists a fixed playlist in a RecyclerView and hands
 * playback to a bound AudioService and cached files to a bound AudioCacheService, mostly by
 * starting those services with action intents. The playlist is either built at once from four
 * parallel resource arrays or loaded, expanded and saved by Radio127750_PlaylistManager, whose
 * results come back as local broadcasts handled by PlaylistManagerReceiver. Service state flows
 * back through AudioServiceReceiver broadcasts and a one-second progress runnable into the title,
 * the time text and the play/pause buttons, but only while this activity's playlist is the one the
 * service holds. onCreate builds the views and starts loading, onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Context menu entries
 * also fetch track info for a dialog in background tasks and set a track as ringtone, notification
 * or alarm sound after storage and write-settings permission steps.
 */
package com.mivorio.dev550261.app509723;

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

public class Radio127750 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean active;
    /**
     * Static, so every instance shares the one checker created in the static initializer;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentResolver;
    /**
     * Accent color used only to name the app in fallback share text; -1 means unset, and onCreate
     * replaces it with AccentColors.getDefault before the menu or context menu exist.
     */
    int themeColor = -1;

    static {
        // Runs once when the class is loaded, so the flag and the checker exist before any
        // instance is constructed.
        Radio127750.active = true;
        Radio127750.parentResolver = new MivorioActivity.ParentChecker();
    }

    /**
     * Obtained in onCreate. Every receiver registered in onStart and unregistered in onStop goes
     * through this local manager, so only broadcasts sent through LocalBroadcastManager in this
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection used for every AudioService bind and unbind; its callback reconciles this
     * activity's playlist with the service's and performs any pending auto-play.
     */
    private ServiceConnection playbackConnection;

    /**
     * Service reference taken from the binder. It is kept after onServiceDisconnected and after
     * onStop unbinds, and only dropped in onDestroy, so null checks on it tell whether a
     * connection ever happened, not whether one is live now.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBound is set once the connection callback fires, serviceBinding as soon as
     * bindService is requested; onStart binds only when both are false and onStop unbinds when
     * either is true, which prevents a second bind while the first is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * A set-as-sound request parked while the confirm dialog, the system permission prompt or the
     * write-settings screen is in front; -1 in both means nothing is pending, and every accept,
     * refuse or cancel path resets both to -1.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType audioMode;

    /**
     * Same bound and binding pairing as the playback service, used for the cache service.
     */
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController expandTask;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast;

    /**
     * Last real toolbar color reported to onToolbarSwatchReady, which also paints it on the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Tint for the playback icons, the title and the time text; applyThemeColors recomputes both
     * values, with altTintColor taking the toolbar theme's accent color when that theme attribute
     * resolves.
     */
    private int tintColor;
    private int altTintColor;

    /**
     * Feature flags checked when the track context menu is built and checked again in
     * onContextItemSelected before the matching action runs.
     */
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;

    /**
     * True while the track info dialog is meant to be showing; it is saved with the instance state
     * and, when restored as true, makes onCreate request a playlist load with a maximum age of
     * zero.
     */
    boolean showingTrackInfo;

    /**
     * Inflated view of dialog 2. The trackInfo strings below are filled by showTrackInfo, copied
     * into this view by onPrepareDialog, and saved and restored with the instance state so the
     * dialog content survives recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 shows; it is saved under
     * GettingTrackInfo, and showTrackInfo clears it once results arrive.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info fetch; cancelled with interruption when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose remote info came back null; a later request for the same
     * URL skips the network and shows the item's own details. Being volatile, a write from the
     * callback's thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Set only for a fresh launch that did not come from a notification; whichever of the service
     * callback and refreshPlaylistList first finds both playlist and service ready may play track
     * 0, and clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * While paused, its ticks toggle the time text's visibility to make it blink; it is stopped on
     * every other playback state and in onStop.
     */
    private RepeatingTask blinkTimer;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible;

    /**
     * Whether the track arrays describe a playlist that the playlist manager must load or expand,
     * rather than one built directly; saved across recreation and checked before saving in onStop
     * and refreshing ads in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set up in onCreate; the adapter it holds is created once by refreshPlaylistList and then
     * only has its playlist swapped.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Control buttons looked up lazily and cached; onCreate wires play, pause and stop to onClick.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * This activity's playlist; after binding it may be swapped for the service's own instance
     * when the two are the same list, so both then share one object and its current index.
     */
    private Playlist playlist;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the dialog 3 error paths use it to run dialog changes on that thread after the current
     * call returns.
     */
    private final Handler mainHandler;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu; refreshSpinning records a spin
     * requested before the item existed, and needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * shareEnabled gates the per-track share entry; shareMenuShown keeps or removes the toolbar
     * share action.
     */
    private boolean shareEnabled;
    private boolean shareMenuShown;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, attempted once; -1 means none, and
     * it takes precedence over shouldAutoPlay.
     */
    private int autoPlayTrack;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation;

    /**
     * Registered in onStart and released in onStop, like the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last text given to setTrackTitle, saved as StatusText so the title survives recreation, and
     * compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Sets field defaults and builds the two service connections, the blink timer and the progress
     * runnable, all anonymous inner objects that read and write this activity's fields.
     */
    public Radio127750() {
        super();
        // -1 in the request, rotation and auto-play fields means none.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.audioMode = PlayerType.STREAM;
        this.toast = null;
        this.tintColor = -536870913;
        this.altTintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuShown = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // ServiceConnection callbacks arrive on the main thread, so this one can touch views
        // directly.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is a ServiceBinder whose serviceRef yields the service; if that
                // reference has been cleared the cast gives null and the checks below skip all
                // playlist work.
                Radio127750.this.audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
                Radio127750.this.serviceBound = true;
                // Refreshes title, time and buttons, which only has an effect when this activity's
                // playlist is already the service's.
                Radio127750.this.updatePlaybackState();
                // The blink timer is stopped in onStop, so a service still paused on this playlist
                // resumes blinking here after a restart.
                if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Three outcomes: an absent or empty service playlist is replaced by this one; a
                // same playlist makes this activity adopt the service's instance and point the
                // adapter at it; a different non-empty playlist is left as the service has it.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service has no playlist, or it's empty - set this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {
                        // Playlists are the same
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Radio127750.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play is allowed only when the service is stopped, or paused on a
                    // different list. For example, stopped gives true, paused on another station
                    // gives true, and paused on this list or playing anything gives false.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit track from the intent wins over the default of track 0; both
                    // requests are cleared after one attempt even when auto-play was not allowed,
                    // so a later reconnect never replays them.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    }
                    else if (shouldAutoPlay) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                Radio127750.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // Points the cache service at its shared data file, loads this screen's cache file
                // if it exists, and only then starts the sync task that reconciles cache entries
                // with files and playback state.
                Radio127750.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio127750.this.cacheBound = true;
                Radio127750.this.audioCacheService.switchToFile("audio_cache.dat");
                Radio127750.this.audioCacheService.loadIfNotMissing("Radio127750_cache.dat");
                Radio127750.this.cacheSyncTask = new CacheSyncTask();
                Radio127750.this.cacheSyncTask.activity = Radio127750.this;
                Radio127750.this.cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // Clears the bound flag but keeps the audioCacheService reference, so later null
                // checks still find the old service object.
                Radio127750.this.cacheBound = false;
                Radio127750.this.expandTask = null;
            }
        };
        this.blinkTimer = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                // Each tick applies the pending visibility and flips it, so consecutive ticks
                // alternate visible and invisible. The view is never looked up here, so nothing
                // blinks until setTimeCurrentText has found and cached it.
                if (Radio127750.this.timeCurrentView != null) {
                    Radio127750.this.timeCurrentView.setVisibility((Radio127750.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    Radio127750.this.blinkVisible = !Radio127750.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Reads the service position each run, with -1 meaning no position and shown as
                // 0:00. It reschedules itself one second later only while the service is playing,
                // so the chain ends by itself after pause or stop. The seek bar branch is taken
                // only after the Stopped broadcast has looked the bar up, because onStop clears
                // it.
                if (audioService != null) {
                    if (seekBar != null) {
                        final int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setTimeCurrentText(TimeFormat.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setTimeCurrentText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Posting through a view runs the next update on the UI thread.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int currentPosition = Radio127750.this.audioService.getPosition();
                        if (currentPosition != -1) {
                            setTimeCurrentText(TimeFormat.format(currentPosition));
                        }
                        else {
                            setTimeCurrentText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text. Example: title "Song", artist "Ann", year "1999" and no album give "Song
     * (Ann, 1999)". A shareable URL is appended after a space. With no title, only the URL is
     * used. The result is wrapped in listening_to, or is empty when there is no title or URL.
     */
    private String describeItem(AudioItem item) {
        String descriptionString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Examples with title "Song": artist empty, album "Live" and year "2001" give
                // "Song (Live, 2001)"; only year "2001" gives "Song (2001)"; no artist, album or
                // year gives just "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    descriptionString = title + " (";
                    if (haveArtist) {
                        descriptionString += artist;
                        if (haveAlbum) {
                            descriptionString += ", " + album;
                        }
                        if (haveYear) {
                            descriptionString = descriptionString + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        descriptionString += album;
                        if (haveYear) {
                            descriptionString = descriptionString + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        descriptionString = descriptionString + year;
                    }
                    descriptionString += ")";
                }
                else {
                    descriptionString = title;
                }
                // With a title, only a shareable URL is appended; the title-less branch below uses
                // the URL whatever isUrlShareable says.
                if (item.isUrlShareable()) {
                    if (descriptionString.length() > 0) descriptionString = descriptionString + " ";
                    descriptionString += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    descriptionString = item.url;
                }
            }
        }
        // The description is the format argument of listening_to, so the string resource decides
        // where it appears in the final text.
        return descriptionString.length() > 0 ? getString(R.string.listening_to, descriptionString) : "";
    }

    /**
     * Parks the request first, because the dialog listeners and the permission prompt finish later
     * and read the parked values. The request type doubles as the permission request code, so
     * types 1, 2 and 3 come back to the same cases in onRequestPermissionsResult.
     */
    private void setAsSoundWithPermission(final int requestType, final int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = itemIndex;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // A rationale is wanted after the user has refused before; the confirm dialog then
                // either requests the permission with the parked type as request code, or drops
                // the parked request on any other button.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Yes, request the permission
                                ActivityCompat.requestPermissions(Radio127750.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio127750.this.pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // No, don't request the permission
                                Radio127750.this.pendingRequestType = -1;
                                Radio127750.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio127750.this.pendingRequestType = -1;
                                Radio127750.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog without a button also drops the parked request.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio127750.this.pendingRequestType = -1;
                        Radio127750.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        }
        else {
            // Permission is already granted, so the request runs at once. Request types map to
            // sound types 1 to 1, 2 to 2 and 3 to 4, the codes getSoundTypeName names as ringtone,
            // notification and alarm; for example, an alarm request for track 5 becomes
            // setAsSound(5, 4).
            switch (requestType) {
                case 1: {
                    setAsSound(itemIndex, 1);
                    break;
                }
                case 2: {
                    setAsSound(itemIndex, 2);
                    break;
                }
                case 3: {
                    setAsSound(itemIndex, 4);
                    break;
                }
            }
            // Cleared after running, so a later return from the settings screen finds nothing
            // parked and does not repeat it.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Clears the pending item and task right away, so a save during the wait no longer records a
     * fetch in progress, then posts the dialog work to the main handler so it runs on that
     * handler's thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingAudioItem = null;
        this.trackInfoTask = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the managed progress dialog, so the next showDialog(3) creates and
                    // prepares a fresh one and starts a new fetch.
                    Radio127750.this.removeDialog(3);
                    // No metadata, or the very instance returned by ShoutcastInfo.empty()
                    // (compared by identity), keeps the item title alone and an empty metadata
                    // text, which hides that section in onPrepareDialog.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Radio127750.this.trackInfoTitle = item.title;
                        Radio127750.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        String metadata = "";
                        // A non-empty song title goes two line breaks under the item title: a
                        // station "Jazz One" playing "Blue" shows "Jazz One", a blank line, then
                        // "Blue".
                        if (info.getSongTitle().length() > 0) {
                            Radio127750.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            Radio127750.this.trackInfoTitle = item.title;
                        }
                        // Any non-zero stream status counts as online.
                        if (info.streamStatus != 0) {
                            metadata = metadata + Radio127750.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            metadata = metadata + Radio127750.this.getString(R.string.metadata_status_offline);
                        }
                        // Metadata lines in order: status, current with unique listeners, peak,
                        // maximum and bitrate, each filled into its format string and joined by
                        // the system line separator.
                        metadata = metadata + lineSeparator + Radio127750.this.getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator + Radio127750.this.getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator + Radio127750.this.getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator + Radio127750.this.getString(R.string.metadata_bitrate,
                                info.bitrate);
                        Radio127750.this.trackInfoShoutcast = metadata;
                    }
                    // Artist, album and year are always blank on this path, so those sections stay
                    // hidden; the description comes from the item itself.
                    Radio127750.this.trackInfoArtist = "";
                    Radio127750.this.trackInfoAlbum = "";
                    Radio127750.this.trackInfoYear = "";
                    Radio127750.this.trackInfoDescription = item.description;
                    // New info starts at the top; onSaveInstanceState captures the real offset if
                    // the activity is recreated while the dialog shows.
                    Radio127750.this.trackInfoScrollY = 0;
                    Radio127750.this.showingTrackInfo = true;
                    Radio127750.this.showDialog(2);
                    Radio127750.this.isNotLastBad(item.url);
                }
            });
        }
    }

    /**
     * Writes the mode to this playlist and to the service's playlist (one object after adoption),
     * persists its enum name under PLAYLIST_MODE in a named private preferences file with a
     * synchronous commit, and shows the message only when non-empty; the options menu passes null
     * to stay silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode newMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
        }
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, except the service is told through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the service is playing and
     * this playlist is the one it holds, so while another list plays this screen still offers
     * play. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URL that differs from the last failed one; a null URL gives false,
     * and with no failure recorded any non-null URL gives true.
     */
    private boolean isNotLastBad(final String infoUrl) {
        return infoUrl != null && !infoUrl.equals(this.lastBadHtml);
    }

    /**
     * Parks the request, then asks for confirmation before opening the system screen that grants
     * this app write-settings access. That screen is opened for result with request code 50, and
     * onActivityResult resumes the parked request only if access was granted.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = itemIndex;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface d, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Yes, request the permission
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI tells the settings screen which app to show.
                        intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                        Radio127750.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // No, don't request the permission
                        Radio127750.this.pendingRequestType = -1;
                        Radio127750.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Radio127750.this.pendingRequestType = -1;
                        Radio127750.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Radio127750.this.pendingRequestType = -1;
                Radio127750.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast is created on first use with
     * empty text and then given each new message.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves the tint and applies it. -1 means derive it from the toolbar theme's text color,
     * keeping the previous tint if the theme attribute does not resolve; any other value is used
     * as is. altTintColor starts equal to the tint and becomes the theme's accent with the tint as
     * default. The tint then colors the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColors(final int accentColor) {
        if (accentColor == -1) {
            final int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            this.tintColor = accentColor;
        }
        this.altTintColor = this.tintColor;
        final int themeAttr2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr2 != 0) {
            this.altTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr2), this.tintColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.tintColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
     * item, and telephony for ringtones only; each failure shows its own long toast. The work
     * itself goes to SetRingtoneService with the item, the playlist folder and the sound type. For
     * example, on a device without a phone radio, type 2 proceeds but type 1 shows the
     * unable_to_set_ringtone_on_wifi message.
     */
    private void setAsSound(final int itemIndex, final int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((hasPhoneService() || (type != 1))) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Looks the time view up on first use and caches it; calls before the view exists change
     * nothing.
     */
    private void setTimeCurrentText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor first, even when nothing else can happen. Playing needs both
     * the adapter's item and the service: the playlist is handed over, the service is started with
     * its play action and the track index, and the cached title view is dropped so
     * updatePlaybackState, which sets the title only when no view is cached, reads the new
     * now-playing text. If the service is not bound the same intent binds it.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem trackItem = (AudioItem)((adapter != null) ? adapter.getItem(trackIndex) : null);
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackState();
            }
        }
    }

    /**
     * Records the text for saving and for the stopped-state comparisons before showing it; the
     * view is looked up on first use.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound type codes 1, 2 and 4 to display names and throws for any other code, so callers
     * must turn request type 3 into 4 first.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist descriptor with this screen's fixed name and id, automatic source,
     * the current shuffle mode and repeat off, and stores it in the manager's static slot before
     * starting the EXPAND action. The intent carries the four parallel track arrays and the JSON
     * file name and asks for a save after expanding. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio127750_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio127750/radio_playlist_509723_550261_127750";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio127750_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127750_track_files);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127750_track_titles);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127750_track_descriptions);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127750_track_types);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio127750_playlist.json");
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the current playlist, then scrolls to
     * the index saveListState stored (0 if none). Pending auto-play follows the same rules as the
     * service callback: with neither request it returns early, and with the playlist or service
     * missing both requests stay set for the service callback to use.
     */
    private void refreshPlaylistList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio127750));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            final int startIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isEqual = playlist.isSameAs(servicePlaylist);
                // Plays only if the service is stopped or paused on another list; paused on this
                // same list leaves the request unserved but still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isEqual = playlist.isSameAs(servicePlaylist);
                if ((audioService.isStopped() || (audioService.isPaused() && !isEqual))) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Precedence: this playlist's mode, then the service's, then SEQUENTIAL when neither object
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (this.playlist != null) {
                sm = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                sm = this.audioService.getShuffleMode();
            }
            else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences, the store refreshPlaylistList reads back; the playlist's playback state
     * name and current index are written with it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences savedState = this.getPreferences(0);
            if (savedState != null) {
                final SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for reflecting service state on this screen: the service reference exists and holds
     * a playlist that isSameAs this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a runtime grant only from API 23; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, its action view is expanded now and no spin is left pending;
     * otherwise the request is remembered so onCreateOptionsMenu starts it once the item exists.
     * The pending flag is also saved as StartProgressWhenActionReady.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears any pending spin.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Does nothing unless this playlist is the service's. With a track loaded it sets the title
     * only when no title view is cached (a fresh start or after playTrack), shows the position or
     * 0:00 for -1, and starts the one-second progress chain while playing; without a track the
     * time reads 0:00. The buttons are updated in both cases.
     */
    private void updatePlaybackState() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.setTimeCurrentText(TimeFormat.format(currentPosition));
                }
                else {
                    this.setTimeCurrentText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeCurrentText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * action with the JSON file name; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.action.SAVE", null, this, Radio127750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio127750_playlist.json");
        Radio127750_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the audio service, carrying over the service's current track when the lists match.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's list does not match the current playlist, it must at least be
                // the same list as the new one, or nothing is handed over. The current track then
                // carries across: the service's index is reused if the item there is the service's
                // current item, otherwise that item is searched in the new list, first by item,
                // then by URL. For example, if the service's list says 3 but it plays item X, X is
                // found at, say, 4 in the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(curItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUrl(curItem.url);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The service's playback state is copied to the new list for every service
                // playlist that gets this far.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list is handed over even when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onTrackClick(final int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        final String eventName = getAnalyticsEventName();
        final String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        // Group ids encode the action and the item id carries the track index;
        // onContextItemSelected decodes both. Group 6 is track info, 1 to 3 the sound types and 4
        // share. An invalid index leaves the menu empty, a null item gets the generic header and
        // no info entry, and the ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio127750_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver with the material key.
        return Radio127750.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // With access granted and a request parked, the flow continues to the storage permission
        // step, which may prompt again; without access the request is dropped. Every result also
        // reaches the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play hands this playlist to the service and plays its current index, or 0 with no
        // playlist; without a service reference the tap does nothing.
        if (viewId == R.id.play) {
            if (audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 3;
                final Intent audioServicePlayIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                audioServicePlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
                audioServicePlayIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                this.startService(audioServicePlayIntent);
                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop go straight to the service's actions without checking whose playlist
            // it holds.
            if (audioService != null) {
                final Intent audioServicePauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(audioServicePauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent audioServiceStopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(audioServiceStopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise only
            // this playlist's cursor moves and the list is redrawn, with nothing played.
            if (isPlaylistActive()) {
                final Intent audioServicePrevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(audioServicePrevIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                final Intent audioServiceNextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(audioServiceNextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL turns to SHUFFLE and any other mode back to SEQUENTIAL,
            // with a toast either way.
            final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set when the menu was built, and -1 goes to the
        // superclass. Every group handled in the outer switch returns true even when its flag is
        // off or its lookup fails, so those taps are consumed without effect.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Sound entries need write-settings access first and storage permission
                    // second; both steps park the same request type and index.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, trackIndex);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, trackIndex);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, trackIndex);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        // Share sends describeItem's text as a plain ACTION_SEND text intent,
                        // falling back to the listening_to text with the accent color name when
                        // that text is empty.
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            final AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String textToSend = describeItem(trackItem);
                                if (textToSend.length() == 0) {
                                    textToSend = getString(R.string.listening_to, AccentColors.getName(this, this.themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info parks the item and shows progress dialog 3, whose onPrepareDialog
                    // starts the matching fetch.
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            this.pendingAudioItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        // Download then play applies only to cacheable, non-live items. A play
                        // intent for AudioService is built with the track index, player type 3,
                        // the playlist id, the manager's action prefix, the title when non-empty,
                        // and a PendingIntent that reloads the playlist file; each PendingIntent
                        // gets a fresh IdGenerator request code.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            final int autoplayPendingIntentId = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio127750_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio127750_PlaylistManager.createLoadIntent(this, "Radio127750_playlist.json");
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playIntentPendingIntent = PendingIntent.getService(this, autoplayPendingIntentId, playIntent, 0);
                            // A null PendingIntent ends with an error toast and no download.
                            if (playIntentPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with the DOWNLOAD action and the
                            // autoplay extras, which reaches it even when unbound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.url, false, true, playIntentPendingIntent);
                            }
                            else {
                                final Intent startServiceIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
                                startServiceIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                                startServiceIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", playIntentPendingIntent);
                                this.startService(startServiceIntent);
                            }
                            final String eventName = getAnalyticsEventName();
                            final String activityName = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    return true;
                }
                default: {
                    Intent audioServiceDownloadCacheIntent = null;
                    switch (item.getGroupId()) {
                        case 12: {
                            // Download only, with the same eligibility as above, through the bound
                            // service or a DOWNLOAD intent with autoplay off.
                            if (this.playlist != null) {
                                final AudioItem selectedItem = this.playlist.getItem(trackIndex);
                                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadWithoutAutoplay(selectedItem.url);
                                        return true;
                                    }
                                    audioServiceDownloadCacheIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    audioServiceDownloadCacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
                                    audioServiceDownloadCacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                                    this.startService(audioServiceDownloadCacheIntent);
                                    return true;
                                }
                            }
                            break;
                        }
                        case 13: {
                            // Cancelling needs the bound cache service; without it the tap is
                            // consumed with no effect.
                            if (this.playlist != null && this.audioCacheService != null) {
                                final AudioItem selectedItem = this.playlist.getItem(trackIndex);
                                if (selectedItem != null) {
                                    this.audioCacheService.cancelDownload(selectedItem.url);
                                    return true;
                                }
                            }
                            break;
                        }
                        case 14:
                        case 15: {
                            // Both codes simply play the chosen track.
                            this.playTrack(trackIndex);
                            final String eventName = getAnalyticsEventName();
                            final String activityName = getActivityTitleForAnalytics();
                            break;
                        }
                        case 16: {
                            // Pause and stop act only on the track that is current in the
                            // service's copy of this playlist; for any other track the tap falls
                            // through and is consumed with no effect.
                            if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                final Intent audioServicePauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(audioServicePauseIntent);
                                return true;
                            }
                            break;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                final Intent audioServiceStopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(audioServiceStopIntent);
                                return true;
                            }
                            break;
                        }
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean positionResetApplied = false;
                                // Restart: the current track is sought to 0 and its cached
                                // progress cleared; any other track only has its cached progress
                                // cleared, which needs the bound cache service. The list is
                                // redrawn only when one of these applied.
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                                    }
                                    positionResetApplied = true;
                                }
                                else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemUrl(trackIndex), 0);
                                    positionResetApplied = true;
                                }
                                if (positionResetApplied) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    return true;
                                }
                            }
                            break;
                        }
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem selectedItem = this.playlist.getItem(trackIndex);
                                if (selectedItem != null) {
                                    // Delete goes to the bound cache service, or to a DELETE
                                    // intent when unbound.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCached(selectedItem.url);
                                        return true;
                                    }
                                    final Intent audioServiceDeleteCacheIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    audioServiceDeleteCacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
                                    this.startService(audioServiceDeleteCacheIntent);
                                    return true;
                                }
                            }
                            return true;
                        }
                        default: {
                            // Unknown groups fall through to the superclass.
                            return super.onContextItemSelected(item);
                        }
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio127750_activity_title);
        // Inflates radio_controls into the controls stub; with NO_ID the inflated root keeps the
        // id from its own layout instead of taking one from the stub, and the stub is hidden if
        // inflation yields nothing.
        final ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            final View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as their click listener here.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view must be in the layout; fixed size lets it skip relayout of itself when
        // adapter contents change.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AccentColors.getDefault(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the fields onSaveInstanceState writes, so the keys must match exactly; a parked
        // info item marks a fetch that was interrupted.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent playerIntent = this.getIntent();
        boolean fromNotification = false;
        // AutoPlayTrack asks for a specific track; fromNotification suppresses the default
        // auto-play.
        if (playerIntent != null) {
            this.autoPlayTrack = playerIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = playerIntent.getBooleanExtra("fromNotification", false);
        }
        // Default auto-play only on a fresh launch that did not come from a notification, so
        // recreation and notification taps never restart playback.
        this.shouldAutoPlay = (savedInstanceState == null && !fromNotification);
        // When the manager is not already loading, an expandable playlist is requested with LOAD
        // and arrives by broadcast, while a plain one is built at once from the four resource
        // arrays and shown.
        if (!Radio127750_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio127750_track_types,
                    R.array.Radio127750_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum cache age is 86,400,000 ms, which is 24 hours, or 0 when the info
                // dialog was showing or an info fetch was interrupted.
                long ageMaxMs = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    ageMaxMs = 0L;
                }
                final Intent loadIntent = new Intent("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.action.LOAD", null, this, Radio127750_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio127750_playlist.json");
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMaxMs);
                this.startService(loadIntent);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio127750/radio_playlist_509723_550261_127750";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio127750_track_files,
                        R.array.Radio127750_track_titles, R.array.Radio127750_track_descriptions,
                        R.array.Radio127750_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistList();
            }
        }
        else {
            // A load already running delivers its playlist to the receiver registered in onStart;
            // here only the refresh flags are set on a fresh launch, and the spinner is restarted
            // if an expansion is under way.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio127750_track_types,
                        R.array.Radio127750_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio127750_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation is read once here.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks for a theme-derived tint until the toolbar swatch arrives.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: showDialog creates each id once through here and calls onPrepareDialog
        // before every show, until removeDialog discards it.
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it; OK and cancel both clear
                // showingTrackInfo, so later saves record the dialog as closed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int which) {
                        Radio127750.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface d) {
                        Radio127750.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and discards the dialog only when a fetch task
                // exists.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Radio127750.this.trackInfoTask != null) {
                            Radio127750.this.trackInfoTask.cancel(true);
                            Radio127750.this.trackInfoTask = null;
                            Radio127750.this.pendingAudioItem = null;
                            Radio127750.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar with SHOW_AS_ACTION_ALWAYS (2) and a share
        // icon, or removed when disabled.
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed, and a spin requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used, after the superclass's own
        // delayed handling.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference that
        // onServiceDisconnected and onStop keep.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat options need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                // Shuffle options apply the mode silently and still report the item as unhandled,
                // so the superclass also receives it.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            }
            case R.id.share: {
                String textToSend = "";
                // Share prefers the service's now-playing text, skipping the no_track text, plus
                // the current item's URL when shareable; "Song" with shareable URL u gives the
                // listening_to text for "Song", a space, then u. Without a loaded track it
                // describes this playlist's current item, and an empty result falls back to the
                // accent color name.
                if (audioService != null && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !(title.equals(getString(R.string.no_track)))) {
                        textToSend = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (textToSend.length() > 0) {
                            textToSend += " ";
                        }
                        textToSend += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    textToSend = describeItem(currentItem);
                }
                if (textToSend.length() == 0) {
                    textToSend = getString(R.string.listening_to, AccentColors.getName(this, this.themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent audioServiceStopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioServiceStopIntent);
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshPlaylistList can scroll
                // back to it when the expanded list arrives.
                this.saveListState();
                this.expandPlaylist();
                final String eventName = getAnalyticsEventName();
                final String activityName = getActivityTitleForAnalytics();
                break;
            }
            default: {
                itemHandled = false;
                break;
            }
        }
        if (itemHandled) return true;
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position on every pause; refreshPlaylistList restores it.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 copies the stored strings into the view, and is skipped unless the dialog is
        // meant to be showing and its view exists. Each section shows its heading, line and text
        // only when its text is non-empty, and the title falls back to track_has_no_title.
        if (dialogId == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the view has been laid out with the
                    // new text, restoring the saved offset.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,
                                        Radio127750.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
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
        else if (dialogId == 3) {
            // Dialog 3 starts the fetch for the parked item. Live streams use RemoteInfoTask
            // unless the URL failed before, in which case empty info is shown at once; a null
            // result records the URL as failed and still opens the info dialog.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNotLastBad(audioItem.url)) {
                        this.pendingAudioItem = audioItem;
                        final RemoteInfoTask.DownloadListener callback = new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onInfoDownloaded(final ShoutcastInfo info) {
                                if (info == null) {
                                    Radio127750.this.lastBadHtml = audioItem.url;
                                }
                                Radio127750.this.showTrackInfo(audioItem, info);
                            }
                        };
                        this.trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask) this.trackInfoTask).execute(new String[] { audioItem.url });
                    }
                    else {
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingAudioItem = audioItem;
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoReceived(final TrackInfo info) {
                            Radio127750.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    // Assets and files go through an info task whose TrackInfo result is not read:
                    // the dialog shows the item's own title and description.
                    if (audioItem.isAsset()) {
                        this.trackInfoTask = new AssetInfoTask(callback);
                        try {
                            final String audioUrl = audioItem.url;
                            // Asset paths get the playlist folder as a prefix: folder "radio" and
                            // URL "a.mp3" give "radio/a.mp3"; an empty or missing folder keeps the
                            // URL as is.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String filePath;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + audioUrl;
                            } else {
                                filePath = audioUrl;
                            }
                            final AssetFileDescriptor assetFd = this.getAssets().openFd(filePath);
                            ((AssetInfoTask) this.trackInfoTask).execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog swap is posted, so it runs after this prepare call has
                            // returned.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingAudioItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio127750.this.removeDialog(3);
                                        Radio127750.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        this.trackInfoTask = new FileInfoTask(callback);
                        ((FileInfoTask) this.trackInfoTask).execute(new String[] { audioItem.url });
                    }
                }
            }
            else if (this.mainHandler != null) {
                // With no parked item there is nothing to fetch, and the progress dialog is
                // discarded on the handler's next turn.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio127750.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the request types from setAsSoundWithPermission and map to sound types
        // 1, 2 and 4 as there. A refusal, or the empty results array of an interrupted request,
        // does nothing. The parked request is cleared for every code, including those passed to
        // the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on return only for the expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The parked info item is written only while a fetch is in progress, which is how onCreate
        // learns one was interrupted.
        if (this.pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog shows;
        // otherwise no offset is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the player type preference on each start.
        this.audioMode = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if
        // needed, and the connection callback finishes the setup.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent audioServiceStartIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this, AudioService.class);
            audioServiceStartIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
            this.bindService(audioServiceStartIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            // The cache service binds the same way, and its callback starts the sync task.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only after onStop has released it, so repeated
        // starts never register twice; the DEFAULT category in each filter lets intents carrying
        // that category match as well as those with none.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // A service still referenced from before updates the screen right away; a fresh binding
        // updates it from the connection callback instead.
        this.updatePlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are written back to the JSON file.
        if (playlistExpandable) {
            // The playlist is saved unless a save or an expansion is already running.
            if (!Radio127750_PlaylistManager.isSaving(this) && !Radio127750_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancels the cache sync so it stops working through this activity's playlist after stop.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds whether the bind completed or is still pending, then clears both flags so
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next updates look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Blinking stops and the time text is forced visible, so it is never left hidden in the
        // middle of a blink.
        this.blinkTimer.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Collapses the refresh spinner and clears any pending spin.
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int statusbarColor) {
        // -1 means no toolbar color. The status bar color goes on to applyThemeColors, where -1
        // again means a theme-derived tint.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout audioToolbar = (LinearLayout)this.findViewById(R.id.music_controls);
            if (audioToolbar != null) {
                audioToolbar.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(statusbarColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the music_controls stub and the recycler view that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Assigned in the constructor; updatePlaybackState starts its one-second chain and it
     * reschedules itself while playing.
     */
    private Runnable progressUpdater;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background reconciliation of each playlist item's cache entry with the files on disk and
     * with what the service is playing; it returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection right before execute; doInBackground reads the playlist and
         * both services through it.
         */
        Radio127750 activity;

        @Override
        protected final Object doInBackground(final Object[] arg0) {
            // Without a playlist or a cache service nothing is checked and false is returned.
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Without the storage flag no file is trusted, so every available entry becomes
                // unavailable and downloaded entries reset to NONE; queued downloads start only
                // with the connectivity flag.
                final boolean cacheAvailableFilesOnly = NetworkState.isStorageAvailable();
                final boolean startParsing = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When this playlist is not the service's, itemCurrent is compared against
                    // AudioItem.empty(), but it is only ever used together with active, so its
                    // value then has no effect.
                    final boolean active = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem curItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = currentPlaylist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        final AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String audioUrl = item.url;
                        final boolean itemCurrent = item.isSameAs(curItem);
                        // Only entries the cache service has loaded are checked. An available
                        // entry whose file is gone becomes unavailable; a DOWNLOADED entry that is
                        // not available becomes available if its file exists, or resets to NONE.
                        // For example, a downloaded track whose file was deleted goes back to
                        // NONE.
                        if (activity.audioCacheService.isLoaded(audioUrl)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                            if (cacheItem.available) {
                                boolean available = false;
                                if (cacheAvailableFilesOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    available = true;
                                }
                                if (!available) {
                                    activity.audioCacheService.setItemAvailable(audioUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = false;
                                if (cacheAvailableFilesOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    available = true;
                                }
                                if (available) {
                                    activity.audioCacheService.setItemAvailable(audioUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading without autoplay when connected,
                            // provided the item is cacheable and not live.
                            if (startParsing && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithoutAutoplay(item.url);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!active || !itemCurrent)) {
                                activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item of the active playlist mirrors the service: STREAMING
                        // or PLAYING while playing, PAUSED when paused; any other state leaves the
                        // entry as it is and skips the change mark.
                        if (active && itemCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a playback service only the file rules above run, and each entry
                    // they modify marks a change.
                    final int itemCount = currentPlaylist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        final AudioItem item = currentPlaylist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String audioUrl = item.url;
                        if (!activity.audioCacheService.isLoaded(audioUrl)) {
                            continue;
                        }
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                        if (cacheItem.available) {
                            boolean available = false;
                            if (cacheAvailableFilesOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                available = true;
                            }
                            if (available) {
                                continue;
                            }
                            activity.audioCacheService.setItemAvailable(audioUrl, false);
                        }
                        else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean available = false;
                            if (cacheAvailableFilesOnly && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                available = true;
                            }
                            if (available) {
                                activity.audioCacheService.setItemAvailable(audioUrl, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object retval) {
            // A cancelled task leaves the list alone; otherwise it is redrawn only when an entry
            // changed.
            final Boolean changed = (Boolean)retval;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playback broadcasts registered in onStart; as an inner class it reads and
     * updates the activity's fields and views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless this playlist is the service's, so playback of
            // another list never moves this screen's controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                final String stateValueString = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                final int audioPlayerTypeValue = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws on any other value, null included.
                switch (AudioService.PlaybackState.valueOf(stateValueString)) {
                    case Preparing: {
                        // Preparing shows the new title and the pause button at once, stops
                        // blinking and resets progress to 0:00 before any position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing refreshes state, which restarts the one-second progress chain,
                        // and stops blinking.
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts the blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        // Stopped looks the seek bar up if needed, resets it and the time, stops
                        // blinking, and clears the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so the rows reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions go to the bar when it has been found and always to the time text;
                // a missing extra counts as 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormat.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text is
                // blanked unless no_track is already shown; for example, stopped with title "Song
                // A" and new text "Song B" gives an empty title.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatus = "";
                    }
                }
                setTrackTitle(newStatus);
            } else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message is ignored.
                final String error = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives playlist manager results; the manager passes playlists through its static
     * current-playlist slot, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reattach is decided against the old playlist before it is replaced: true when
                // the service has no playlist or holds the same list. The shuffle mode is likewise
                // read before replacement, so it carries over from the old list, while repeat is
                // reset to OFF.
                boolean reattach = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    reattach = true;
                }
                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode sm = getShuffleMode();
                final Playlist loadedPlaylist = Radio127750_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list is synced to the service, shown, saved back and reattached
                    // if needed; then the screen is updated and blinking resumes if the service is
                    // paused on it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the track arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the result is not saved here and the spinner always
                // stops, even when no playlist came back.
                boolean reattach = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    reattach = true;
                }
                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode sm = getShuffleMode();
                final Playlist expandedPlaylist = Radio127750_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev550261.app509723.Radio127750.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatusString = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                    }
                }
            }
        }
    }
}
