/*
 * Shows a playlist of audio tracks and live streams in a RecyclerView and controls playback by
 * sending action intents to a bound AudioService. It listens to that service's local broadcasts to
 * keep the title, elapsed time and play/pause buttons current. Loading, expanding and saving the
 * playlist go through Radio252761_PlaylistManager, and the results come back as broadcasts handled
 * by PlaylistManagerReceiver. A second bound AudioCacheService tracks downloaded copies, and each
 * time that service connects, CacheSyncTask reconciles its entries with files on disk. Services
 * and receivers are bound and registered in onStart and released in onStop. A per-track context
 * menu offers track info, sharing, downloads and setting a track as ringtone, notification or
 * alarm sound once the needed permissions are granted.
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
 * The activity is its own listener in three roles: View.OnClickListener for the control buttons,
 * and the two PlaylistAdapter callbacks for row taps (onTrackClick) and for building each row's
 * context menu (onCreateTrackContextMenu).
 */
public class Radio252761 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from AccentColors.getDefault, and both share
     * paths use it to build their fallback text.
     */
    int defaultAccent = -1;
    private String statusText;
    private int toolbarColor;
    /**
     * Parks a set-as-sound request while a permission or settings screen is up. permRequestCode
     * holds the menu action (1 ringtone, 2 notification, 3 alarm) and also serves as the
     * permission request code. permRequestType, despite its name, holds the track index. -1 in
     * either means nothing is pending.
     */
    private int permRequestCode = -1;
    private int permRequestType = -1;
    /**
     * Replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so repeated mode messages update one toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindStarted;
    private AudioCacheController cacheRequest;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Started each time the cache service connects; onStop cancels it and drops the reference.
     */
    private Radio252761.CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * serviceBound is true only between onServiceConnected and disconnection or onStop.
     * bindStarted, on the next field, records that bindService was already called, so onStart and
     * playTrack don't bind twice and onStop knows to unbind even before a connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindStarted = false;
    private TextView timeCurrentView;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     * With the values set here, only the share entry is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareMenuShown = true;
    /**
     * Phase of the blink. Each run of blinkHelper shows the time when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with the activity, so its Runnables run on the main thread. Info callbacks use
     * it to reach showDialog, removeDialog and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (Radio252761.this.timeCurrentView != null) {
                if (Radio252761.this.blinkVisible) {
                    Radio252761.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio252761.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio252761.this.blinkVisible = !Radio252761.this.blinkVisible;
            }
        }
    });
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resource arrays need the playlist manager to expand them. It selects
     * LOAD or a direct build in onCreate, enables the save in onStop and the ad refresh in
     * onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch (no saved state) that did not come from the notification. It
     * asks for track 0 to be played when no AutoPlayTrack index was given.
     */
    private boolean needsAutoPlay;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers a refresh-animation request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it. Stored in the saved state under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh menu item in the options menu; it is set for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * showingTrackInfo and the track* strings are the content of the track info dialog (id 2).
     * onPrepareDialog fills the dialog from them, and they go through the saved state so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description. onSaveInstanceState reads it from the view, and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable under GettingTrackInfo and cleared once the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * URL of the last stream whose info download failed; isNewUrl compares against it so the same
     * stream is not queried again. It is volatile so a write from the download callback is seen by
     * reads on other threads.
     */
    volatile String lastFailedUrl;
    /**
     * The running info fetch. Callbacks act only while it is non-null, so results that arrive
     * after a cancel, or after showTrackInfoDialog cleared it, are dropped.
     */
    Cancelable infoTask;
    /**
     * Set in onCreate. The layout manager also saves and restores the first visible row through
     * saveListState and refreshList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the running AudioService.
            // serviceBound is set before updateControls, which only changes anything when the
            // service is playing this activity's playlist.
            Radio252761.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio252761.this.serviceBound = true;
            Radio252761.this.updateControls();
            // Reconnecting to a paused playback of this playlist resumes the blinking elapsed
            // time.
            if (Radio252761.this.audioService != null && Radio252761.this.isPlayingThisPlaylist()
                    && Radio252761.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio252761.this.blinkHelper != null) {
                    Radio252761.this.blinkHelper.start();
                }
            }
            if (Radio252761.this.playlist != null && Radio252761.this.audioService != null) {
                Playlist current = Radio252761.this.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one is adopted: the activity
                // switches to the service's instance, so both share one current index and state,
                // and the adapter shows it. A non-empty but different service playlist is left
                // alone. A missing or empty one is replaced with the activity's playlist.
                if (current != null && current.size() != 0) {
                    if (Radio252761.this.playlist.isSameAs(current)) {
                        Radio252761.this.playlist = current;
                        // Every hand-over of a playlist in this class sets playerType 3 and turns
                        // auto-play off in the same way.
                        Radio252761.this.audioService.playerType = 3;
                        Radio252761.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio252761.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    Radio252761.this.audioService.setPlaylist(Radio252761.this.playlist);
                    Radio252761.this.audioService.playerType = 3;
                    Radio252761.this.audioService.setAutoPlay(false);
                }
                // Starting playback is allowed when the service is stopped, or paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so a paused track is not restarted, and a playing service also gives
                // false.
                boolean canAutoPlay = Radio252761.this.audioService.isStopped()
                        || (Radio252761.this.audioService.isPaused() && !Radio252761.this.playlist.isSameAs(Radio252761.this.audioService.getPlaylist()));
                // An explicit autoPlayTrack takes precedence over needsAutoPlay. Both are cleared
                // even when playback was not allowed, so a later reconnect or refreshList does not
                // try again.
                if (Radio252761.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio252761.this.playTrack(Radio252761.this.autoPlayTrack);
                    }
                    Radio252761.this.autoPlayTrack = -1;
                    Radio252761.this.needsAutoPlay = false;
                    return;
                }
                if (Radio252761.this.needsAutoPlay) {
                    if (canAutoPlay) {
                        Radio252761.this.playTrack(0);
                    }
                    Radio252761.this.needsAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindStarted stays true here, so onStart does not bind again and onStop still unbinds
            // the connection.
            Radio252761.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is switched to audio_cache.dat and then asked to load
            // Radio252761_cache.dat. Only after both calls does a new CacheSyncTask start.
            Radio252761.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio252761.this.cacheServiceBound = true;
            Radio252761.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio252761.this.audioCacheService.loadIfNotMissing("Radio252761_cache.dat");
            // The task reads the playlist and both services through its activity field, so that
            // field is set before execute.
            Radio252761.this.cacheTask = new CacheSyncTask();
            Radio252761.this.cacheTask.activity = Radio252761.this;
            Radio252761.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio252761.this.cacheServiceBound = false;
            // Losing the cache service also drops any cacheRequest held for it.
            Radio252761.this.cacheRequest = null;
        }
    };
    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressRepeating = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; that case shows 0:00 and
                    // still passes -1 to the seek bar.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The loop reschedules only while isPlaying is true, so it stops by itself
                    // after a pause or stop. updateControls posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRepeating, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRepeating, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". With showsUrl the url is appended after a space. With no title the url alone is
     * used. The result is wrapped in the listening_to string, or is empty when there is no title or
     * url.
     */
    private String trackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withArtist = title + " (";
                    if (hasArtist) {
                        withArtist = withArtist + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }

                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withArtist = withArtist + album;
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                    } else if (hasYear) {
                        withArtist = withArtist + year;
                    }

                    title = withArtist + ")";
                }

                // A shareable URL follows the text after one space, so the example above with URL
                // u becomes "Song (B, 2001) u".
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.url;
                }

                label = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
            }
        }

        // An empty label returns "" instead of an empty listening_to sentence; callers check for
        // that and substitute their own fallback text.
        return label.length() > 0 ? this.getString(R.string.listening_to, new Object[]{label}) : "";
    }

    /**
     * Sets a track as ringtone (code 1), notification (2) or alarm (3) sound once
     * WRITE_EXTERNAL_STORAGE is granted. Code 3 maps to sound type 4, matching getSoundTypeName.
     * The code and index are parked first so the rationale dialog or onRequestPermissionsResult
     * can resume the request after the asynchronous answer.
     */
    private void setAsSoundWithPermission(int originalCode, int trackIndex) {
        this.permRequestCode = originalCode;
        this.permRequestType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED. With the permission already held the sound is
        // set at once and the parked request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (originalCode) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            this.permRequestCode = -1;
            this.permRequestType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // which is -1 for OK and -2 for cancel. OK asks the system with the parked
                    // code as the request code; cancel, any other button and back-press dismissal
                    // all clear the parked request.
                    switch (which) {
                        case -2:
                            permRequestCode = -1;
                            permRequestType = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Radio252761.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permRequestCode);
                            break;
                        default:
                            permRequestCode = -1;
                            permRequestType = -1;
                    }

                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permRequestCode = -1;
                    permRequestType = -1;
                }
            });
        } else {
            // With no rationale to show, the system permission dialog opens directly. originalCode
            // is the request code that onRequestPermissionsResult maps back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, originalCode);
        }

    }

    /**
     * Shows the info dialog for a live stream after its metadata fetch. trackInfoItem and infoTask
     * are cleared first, so the progress dialog's cancel listener and any later callback no longer
     * see a running fetch. The dialog calls are posted to the main-thread handler because the
     * result may arrive from the fetch task.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoItem = null;
        this.infoTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog (3) before the info dialog (2) is opened.
                    Radio252761.this.removeDialog(3);

                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by identity and marks a fetch with no
                    // data. Example: item title "Station" with stream song "Tune" gives "Station",
                    // an empty line, then "Tune"; with no song title only "Station" shows.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio252761.this.trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio252761.this.trackTitle = item.title;
                        }

                        // Five lines: the status (online when streamStatus is non-zero, otherwise
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast = Radio252761.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio252761.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + Radio252761.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + Radio252761.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + Radio252761.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Radio252761.this.trackTitle = item.title;
                        shoutcast = "";
                    }

                    Radio252761.this.trackShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier file-track
                    // dialog do not appear for a stream; onPrepareDialog hides empty sections.
                    Radio252761.this.trackArtist = "";
                    Radio252761.this.trackAlbum = "";
                    Radio252761.this.trackYear = "";
                    Radio252761.this.trackDescription = item.description;
                    Radio252761.this.trackInfoScrollY = 0;
                    Radio252761.this.showingTrackInfo = true;
                    Radio252761.this.showDialog(2);
                    // The result of isNewUrl is not used here.
                    Radio252761.this.isNewUrl(item.url);
                }
            });
        }

    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, which can be
     * different objects. The mode is stored under PLAYLIST_MODE in the preferences file that
     * getPlaylistMode reads first, so playlists built or loaded later pick it up. A null or empty
     * text shows no toast, which is how the menu callers stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist list = null;
        if (this.audioService != null) {
            list = this.audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }

    }

    /**
     * Like setPlaylistMode but for repeat: the service is updated through setRepeatMode, the
     * playlist field directly, and the mode name is committed under REPEAT_MODE. A null or empty
     * text skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }

    }

    /**
     * Both buttons report to the same listener, which tells them apart by which. The cancel
     * listener covers dismissal by back press.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * playing this playlist, so playback of another playlist shows play here. Each button is
     * looked up lazily and cached, since it lives in the inflated controls layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null URL never counts as new; any other URL is new unless it equals lastFailedUrl. After a
     * failure on URL u, isNewUrl(u) is false, and onPrepareDialog shows the dialog with empty
     * stream data instead of fetching again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    // Cached files only count when the cache service reports an existing file for the path
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Parks the request and, after the user confirms, opens the system screen where this package
     * can be granted write-settings access. The answer returns to onActivityResult with request
     * code 50, which re-checks canWriteSettings and continues into the storage permission step.
     */
    private void requestWriteSettingsPermission(int originalCode, int trackIndex) {
        this.permRequestCode = originalCode;
        this.permRequestType = trackIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        permRequestCode = -1;
                        permRequestType = -1;
                        return;
                    case -1:
                        Intent manageWriteIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageWriteIntent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                        Radio252761.this.startActivityForResult(manageWriteIntent, 50);
                        return;
                    default:
                        permRequestCode = -1;
                        permRequestType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                permRequestType = -1;
            }
        });
    }

    /**
     * Empty or null text is ignored. The one toast is created lazily and then only gets new text
     * before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 asks for the text color of the theme that the toolbar_theme attribute refers to; when
     * that attribute does not resolve, the previous textColor stays. Any other value is stored
     * directly. tintColor starts as textColor and becomes ThemeUtils.getAccentColor of the themed
     * context when the attribute resolves.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int definedWith = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (definedWith != 0) {
                Context value = ThemeUtils.getThemedContext(this, definedWith);
                textColor = ThemeUtils.getTextColor(value);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        this.tintColor = this.textColor;
        int definedWith = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (definedWith != 0) {
            Context value = ThemeUtils.getThemedContext(this, definedWith);
            this.tintColor = ThemeUtils.getAccentColor(value, this.textColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps the icon's shape and fills it with textColor. The same color goes to
            // the play, pause and stop icons and to the title and time texts.
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tView = (TextView) this.findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(this.textColor);
        }

        tView = (TextView) this.findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(this.textColor);
        }

        view = (ImageView) this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order, each failing with its own toast. External storage must be mounted
     * ("mounted" is Environment.MEDIA_MOUNTED), a playlist must exist, the index must be valid and
     * hold an item, the item must not be a live stream, and a ringtone (type 1) needs a phone
     * radio. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only types 1, 2 and 4 and throws for any other
                        // type.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || type != 1) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The time view is found on first use and cached; onStop leaves the cache in place.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Marks index as current, then takes the item from the adapter. With no adapter item or no
     * service yet nothing plays, though the current index has already moved. The playlist is
     * handed to the service before the PLAY intent carrying TRACK_INDEX. trackTitleView is then
     * cleared so updateControls sets the title again. Without a bound service it binds with the
     * same intent, and the controls update when the connection arrives.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // Assumes onCreate has already set recyclerView.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindStarted = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * statusText keeps the shown text for the saved state and for the no_track comparisons in
     * AudioServiceReceiver. The view is looked up again whenever the cached reference has been
     * cleared.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * The sound types are 1, 2 and 4, the values setAsSound receives. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the four track resource arrays and
     * save the result to Radio252761_playlist.json. A new playlist with the same name, id and
     * modes as the one onCreate builds is registered with the manager before the EXPAND intent is
     * sent. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent load = new Intent("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252761_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio252761/radio_playlist_509723_550261_252761";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio252761_PlaylistManager.setCurrentPlaylist(builder.build());
        load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252761_track_files);
        load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252761_track_titles);
        load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252761_track_descriptions);
        load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252761_track_types);
        load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio252761_playlist.json");
        load.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(load);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row index saved by saveListState. The rest repeats the auto-play decision
     * from onServiceConnected, so whichever runs once both a playlist and the service exist starts
     * the pending track. Example: a fresh launch with no AutoPlayTrack extra, with the service
     * already connected and stopped, plays track 0 here when the playlist arrives.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252761));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean playing;
                if (this.autoPlayTrack >= 0) {
                    playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Same rule as canAutoPlay: start only when the service is stopped, or paused
                    // on another playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With neither an explicit track nor a fresh-launch request there is nothing
                    // to start, so the method returns early.
                    if (!this.needsAutoPlay) {
                        return;
                    }

                    playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                        this.playTrack(0);
                    }
                }

                this.needsAutoPlay = false;
            }

        }
    }

    /**
     * Precedence: the saved PLAYLIST_MODE preference, then the activity playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is
     * not a ShuffleMode constant. Example: no saved value, no playlist and a bound service in
     * SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", 0);
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row in the activity's private preferences for refreshList;
     * NO_POSITION, such as for an empty list, is saved as 0. The playlist's playback state name
     * and current index are stored with it. It runs in onPause and before a manual refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }

        }
    }

    /**
     * Gate used by most UI updates: true only when a bound service holds a playlist that isSameAs
     * this activity's, and false when either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so the answer
     * there is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking phone service. If no
     * TelephonyManager is returned the answer stays true.
     */
    private boolean hasPhoneService() {
        boolean okay = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            okay = false;
        }

        return okay;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before onCreateOptionsMenu has
     * run there is no item, so the request waits in progressPending.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Clearing progressPending as well keeps a later onCreateOptionsMenu from restarting an
     * animation that has already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is set only when
     * trackTitleView is null, which playTrack and onStop arrange, so titles set from broadcasts
     * are not overwritten on every call. While playing it posts progressRepeating one second
     * ahead; with no track loaded the time shows 0:00.
     */
    private void updateControls() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRepeating, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Registers the activity's playlist as the manager's current one before sending SAVE with the
     * JSON file name. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED or
     * ERROR_SAVING replies.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.action.SAVE", null, this, Radio252761_PlaylistManager.class);
        save.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio252761_playlist.json");
        Radio252761_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(save);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where it can
    private void syncServicePlaylist(Playlist incoming) {
        if (this.audioService != null && incoming != null) {
            Playlist pl = this.audioService.getPlaylist();
            if (pl != null) {
                Playlist.isLoggingEnabled();
                // matches compares against this activity's playlist. When the service holds some
                // other playlist, the index is remapped only if that playlist isSameAs incoming;
                // an unrelated service playlist ends the sync without handing anything over.
                if (!pl.matches((Object) this.playlist)) {
                    if (!pl.isSameAs(incoming)) {
                        return;
                    }

                    int currentIndex = pl.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is searched in incoming, by item and
                    // then by URL. Example: service index 2, playing item found at 5 in incoming,
                    // so incoming's index becomes 5. With no match, or no current item, incoming
                    // keeps its own index.
                    if (currentIndex == -1 || !AudioItem.areSame(pl.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = incoming.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = incoming.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (incoming.isValidIndex(currentIndex)) {
                        incoming.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service had a playlist, incoming takes over the service's playback
                // state before it is handed over.
                incoming.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(incoming);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Each entry's item id is the row index and its group id names the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), which is the pairing onContextItemSelected decodes. An
     * invalid index gets no entries. The ringtone entry also needs a phone radio, and a missing
     * item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252761_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; only canWriteSettings decides whether the parked request continues
     * into the storage-permission step or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permRequestCode != -1 && this.permRequestType != -1) {
                    this.setAsSoundWithPermission(this.permRequestCode, this.permRequestType);
                }
            } else {
                this.permRequestCode = -1;
                this.permRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist).
     * Pause and stop only send the service's actions. Previous and next go to the service only
     * when it is playing this playlist; otherwise they move the playlist's own index and redraw
     * the rows without starting playback. The shuffle and repeat indicators cycle the mode and
     * toast the new one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackNo = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackNo);
                    intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else {
                String text;
                if (viewId == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // getPlaylistMode prefers the stored preference, so the toggle flips whatever
                    // mode was last saved.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        text = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, text);
                    } else {
                        text = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
                    // missing playlist or a null mode counts as OFF, so the first tap then picks
                    // ONE_TRACK.
                    switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            text = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                            break;
                        case ONE_TRACK:
                            text = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                            break;
                        case ALL_TRACKS:
                            text = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, text);
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index set in onCreateTrackContextMenu, and -1 marks items without a
     * row, which go to the superclass. Groups 1 to 3 need write-settings access first (requested
     * on API 23+) and then storage access before setAsSound runs. Cases that break out of the
     * switch (11, 14, 15) reach the shared tail and return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }

                        return true;
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }

                        return true;
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }

                        return true;
                    }
                    return true;
                // Shares trackLabel of the selected row through an ACTION_SEND chooser. An item
                // with neither title nor URL falls back to listening_to filled with
                // AccentColors.getName for defaultAccent.
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                String name = this.trackLabel(selectedItem);
                                if (name.length() == 0) {
                                    name = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.defaultAccent)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Stores the item and shows the progress dialog (3). onPrepareDialog for that id
                // then starts the matching info fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem selItem = this.playlist.getItem(position);
                        if (selItem != null) {
                            selItem.type.isLiveStream();
                            this.trackInfoItem = selItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Download then play, for cacheable items that are not streams. A PendingIntent
                // for AudioService's PLAY action carries the row index, player type 3, playlist
                // id, the manager's action prefix and the title, plus a nested PendingIntent that
                // loads Radio252761_playlist.json. Each PendingIntent gets its own IdGenerator
                // request code, because PendingIntents whose intents differ only in extras would
                // otherwise be treated as the same one.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selItem1 = this.playlist.getItem(position);
                        if (selItem1 != null && selItem1.isCacheable() && !selItem1.type.isLiveStream()) {
                            int pendReqCode = IdGenerator.next();
                            Playlist saved = this.playlist;
                            String title = selItem1.title;
                            Intent playIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                            if (saved != null) {
                                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", saved.id);
                            }

                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio252761_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio252761_PlaylistManager.createLoadIntent(this, "Radio252761_playlist.json");
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendReqCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
                                // AudioCacheService.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selItem1.url, false, true, pendingIntent);
                                    break;
                                }

                                Intent downloadIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selItem1.url);
                                downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                                break;
                            }

                            // getService returned null, so nothing was requested and an error
                            // toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Same checks as the previous case, but the download is not followed by playback,
                // directly or through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selItem2 = this.playlist.getItem(position);
                        if (selItem2 != null && selItem2.isCacheable() && !selItem2.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithoutAutoplay(selItem2.url);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selItem2.url);
                            downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; without one the selection has no effect.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selItem2 = this.playlist.getItem(position);
                        if (selItem2 != null) {
                            this.audioCacheService.cancelDownload(selItem2.url);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    this.playTrack(position);
                    break;
                // Pause, and stop in the next case, act only when the row is the current track of
                // this playlist in the service.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean found = playingThis && this.playlist.isCurrentIndex(position);
                        if (found) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean found = playingThis && this.playlist.isCurrentIndex(position);
                        if (found) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                // Restart: the current track of this playlist seeks to 0, and any row's stored
                // progress resets to 0 when the cache service is bound. The list is redrawn only
                // when one of these happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean found = playingThis && this.playlist.isCurrentIndex(position);
                        if (found) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUrl(position), 0);
                            }

                            found = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUrl(position), 0);
                            found = true;
                        }

                        if (found) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy directly through a bound cache service, or otherwise by
                // starting AudioCacheService with a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem selItem2 = this.playlist.getItem(position);
                        if (selItem2 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(selItem2.url);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selItem2.url);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
            }

            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean startIfPlaying = false;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252761_activity_title);
        // The playback controls come from a ViewStub. NO_ID keeps the ids from radio_controls on
        // the inflated views, so play, pause and stop can be found just below.
        ViewStub sView = (ViewStub) this.findViewById(R.id.music_controls);
        if (sView != null) {
            sView.setLayoutResource(R.layout.radio_controls);
            sView.setInflatedId(View.NO_ID);
            View view = sView.inflate();
            if (view == null) {
                sView.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not resize the list view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultAccent == -1) {
            this.defaultAccent = AccentColors.getDefault(this);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An info dialog that was showing, or a fetch that was running, sets startIfPlaying,
            // which makes the playlist request below use a maximum age of 0.
            startIfPlaying = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                startIfPlaying = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification asks for auto-play.
        this.needsAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested from the
        // JSON file with a maximum age of 86,400,000 ms (24 hours), or 0 as described above. The
        // reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A playlist that is not
        // expandable is built straight from the resource arrays and shown at once.
        if (!Radio252761_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252761_track_types,
                    R.array.Radio252761_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                long maxAgeMillis = !this.showingTrackInfo && !startIfPlaying ? 86400000L : 0L;
                Intent pmIntent = new Intent("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.action.LOAD",
                        null, this, Radio252761_PlaylistManager.class);
                pmIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
                        "Radio252761_playlist.json");
                pmIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                this.startService(pmIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String keyMakerStr = "Radio252761/radio_playlist_509723_550261_252761";
                builder.name = keyMakerStr;
                builder = builder.fromResources(this, R.array.Radio252761_track_files,
                        R.array.Radio252761_track_titles, R.array.Radio252761_track_descriptions,
                        R.array.Radio252761_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                String idStr = this.getClass().getName();
                builder.id = idStr;
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // A load is already running, so no new request is sent. Without saved state the flags
            // are recomputed here, and a running expansion shows the refresh animation.
            if (savedInstanceState == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252761_track_types, R.array.Radio252761_track_files);
            }

            if (Radio252761_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info from trackInfoView, which is kept for onPrepareDialog and
     * onSaveInstanceState; closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it cancels the running fetch and forgets the item,
     * so a late callback finds infoTask null and does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(Radio252761.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share action as an always-shown icon, or removes it. The refresh item is kept only
     * when needsRefresh is set, and a pending animation request is replayed now that the item
     * exists. Otherwise refreshMenuItem is nulled, so later animation requests wait in
     * progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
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

        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also sees the item; the method returns true when
     * either side handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        String message;
        Playlist.RepeatMode repeatMode;
        switch (id) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.share:
                handled = true;
                message = "";
                // Uses the service's now-playing text, skipping the no_track placeholder, followed
                // by a shareable URL. Example: text "T" and URL u give listening_to("T"), a space,
                // then u. Without a track in the service, the playlist's current item goes through
                // trackLabel. An empty result falls back to the default accent's name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    message = this.trackLabel(currentItem);
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.defaultAccent)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(mode, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved every time the activity leaves the
        // foreground.
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the track* fields. Dialog 3 starts the fetch that will replace it,
     * choosing a stream, asset or file task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        String text = null;
        String link;
        if (id == 2) {
            // Nothing is filled while the dialog is not meant to show or its view has not been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            View heading;
            View line;
            TextView textView;
            TextView tView;
            TextView tView1 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tView1 != null) {
                link = this.trackTitle;
                if (link != null && link.length() > 0) {
                    text = this.trackTitle;
                } else {
                    text = this.getString(R.string.track_has_no_title);
                }

                tView1.setText(text);
            }

            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            line = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream info and description each show their heading, divider
            // and text only when the value is non-empty; otherwise all three are hidden.
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            tView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (tView != null) {
                    tView.setText(this.trackDescription);
                    tView.setVisibility(View.VISIBLE);
                    // The scroll offset is restored in a posted Runnable, so it happens after the
                    // new description has been laid out.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (tView != null) {
                    tView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A live stream with a new URL starts RemoteInfoTask. A URL that failed before skips
            // the network and shows the dialog with empty stream data.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.url)) {
                        this.trackInfoItem = item;
                        RemoteInfoTask.DownloadListener callback = new RemoteInfoTask.DownloadListener() {
                            @Override
                            public final void onInfoDownloaded(ShoutcastInfo info) {
                                if (infoTask != null) {
                                    Radio252761.this.showTrackInfoDialog(item, info);
                                }

                            }

                            @Override
                            public final void onDownloadError(String url, int errorCode) {
                                // The failing url is recorded, so the next dialog does not
                                // retry the same stream url.
                                lastFailedUrl = item.url;
                            }
                        };
                        link = item.url;
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{link});
                    } else {
                        this.showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // File and asset results replace the progress dialog with dialog 2, or with an
                    // error toast when the result is missing or TrackInfo.empty(). Stream metadata
                    // is blanked here.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfoReceived(TrackInfo info) {
                            if (infoTask != null) {
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                if (info != null && info != TrackInfo.empty()) {
                                    trackTitle = item.title;
                                    trackArtist = info.artist;
                                    trackAlbum = info.album;
                                    trackYear = info.year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                } else {
                                    Toast.makeText(Radio252761.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    };
                    String url;
                    // Assets are opened under the playlist folder when one is set: folder "a" and
                    // URL "b.mp3" open "a/b.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task1 = new AssetInfoTask(callback);
                        this.infoTask = task1;

                        try {
                            url = item.url;
                            link = this.playlist != null ? this.playlist.folder : null;
                            if (link != null && !"".equals(link)) {
                                url = link + "/" + url;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(url);
                            task1.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (!isFinishing()) {
                                            removeDialog(3);
                                            Toast.makeText(Radio252761.this, R.string.error_could_not_get_asset_file, Toast.LENGTH_LONG).show();
                                        }

                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        this.infoTask = task;
                        url = item.url;
                        task.execute(new String[]{url});
                    }

                    return;
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (!isFinishing()) {
                            removeDialog(3);
                            Toast.makeText(Radio252761.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request codes setAsSoundWithPermission used. A grant resumes setAsSound
     * with the parked track index and type 1, 2 or 4. The parked request is cleared on every
     * outcome, including unrelated codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.permRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permRequestCode = -1;
        this.permRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens with an expandable playlist refresh the ads when the activity restarts.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the view only while the dialog is showing. All other
     * dialog fields and flags are stored as they are, and onCreate reads them back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind flags block a second bind while the first connection is still pending. The
        // START intent carries player type 3, like every other request in this class.
        if (!this.serviceBound && !this.bindStarted) {
            this.bindStarted = true;
            Intent intent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheBindStarted) {
            this.cacheBindStarted = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a repeated start does not
        // register it twice; onStop unregisters it and nulls the field.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service that may already be connected from an earlier
        // start.
        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when expandable and no save or expansion is already running.
        if (this.playlistExpandable && !Radio252761_PlaylistManager.isSaving(this) && !Radio252761_PlaylistManager.isExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            // Cancelling stops the sync loop, which checks isCancelled on each item, and keeps
            // onPostExecute from redrawing.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also happens when the bind was only requested, since bindService registers the
        // connection right away. Clearing both flags lets the next onStart bind again.
        if (this.serviceBound || this.bindStarted) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindStarted = false;
        }
        if (this.cacheServiceBound || this.cacheBindStarted) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindStarted = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing the cached views makes the next updateControls look the title up again and
        // reset it.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping the blink can leave the time hidden mid-cycle, so it is made visible again.
        this.blinkHelper.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        this.stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background unchanged. The title color is always passed to
     * applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Runs off the main thread against the activity's playlist and cache service, and returns
     * whether any cache entry changed. onPostExecute redraws the list only when something changed
     * and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio252761 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = this.activity.playlist;
            boolean changesMade = false;
            if (list != null && this.activity.audioCacheService != null) {
                // Wi-Fi and connectivity are sampled once per run, so every item in this pass is
                // judged by the same two values.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    // Item states mirror the service only when it is playing this playlist;
                    // otherwise current is AudioItem.empty(), so no item counts as current.
                    boolean streamable = list.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current = streamable ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = list.size();
                    changesMade = false;

                    for (int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.isLoaded(url)) {
                                CacheItem cItem = this.activity.audioCacheService.getCacheItem(url);
                                // An entry marked available stays available only on Wi-Fi with its
                                // file present; otherwise it is marked unavailable. A DOWNLOADED
                                // entry that is not available becomes available under the same
                                // condition or drops back to NONE. Example: DOWNLOADED, Wi-Fi on,
                                // file missing, so the state becomes NONE.
                                if (cItem.available) {
                                    if (!(wifi && this.activity.isCachedFileAvailable(cItem.fileName))) {
                                        this.activity.audioCacheService.setItemAvailable(url, false);
                                        changesMade = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && this.activity.isCachedFileAvailable(cItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changesMade = true;
                                }

                                CacheItem.CacheState state = cItem.state;
                                // QUEUED entries are requested again when online, if the item is
                                // cacheable and not a stream. A PLAYING or STREAMING mark on
                                // anything other than the service's current item of this playlist
                                // becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadWithoutAutoplay(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!streamable || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (streamable && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(url, newState);
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the availability pass runs, with the same
                    // rules as above.
                    int len = list.size();
                    changesMade = false;

                    for (int i = 0; i < len && !this.isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.isLoaded(url)) {
                                CacheItem cItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cItem.available) {
                                    if (wifi && this.activity.isCachedFileAvailable(cItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemAvailable(url, false);
                                } else {
                                    if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifi && this.activity.isCachedFileAvailable(cItem.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changesMade;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed flag from doInBackground.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the title, time, buttons and blink, and then redraw the rows. Position changes update the
     * seek bar and time. Now-playing and error texts go to the title. TRACK_CHANGED causes no
     * update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                    // valueOf turns the STATE extra into the service's PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title as playing and resets the progress to 0:00
                        // with the time visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // A stop clears the title, except when it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int value = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setTimeText(TimeFormat.format(value));
                    } else {
                        int value = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(value));
                    }
                } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. While the service is
                    // stopped, any other text is blanked unless the title already shows the
                    // placeholder. Example: a stopped service reports "T" while the title shows
                    // "X", so the title becomes empty.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }

                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loads and expansions replace the activity's playlist and
     * share it with the service, a failed load starts an expansion, and only an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThis = false;
                // playingThis is computed against the old playlist before it is replaced; a
                // service with no playlist counts as playing this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThis = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist always starts with repeat OFF and takes the shuffle mode
                // from getPlaylistMode. It is then synced to the service, shown and saved back.
                Playlist loaded = Radio252761_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();
                    // After a reload while the service is paused on this playlist, the elapsed
                    // time starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThis = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio252761_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Same hand-over as after a load, without saving; the save is requested with
                    // the EXPAND intent.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev550261.app509723.Radio252761.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // ERROR_SAVING and ERROR_LOADING return without a UI change; only
                    // ERROR_EXPANDING ends the refresh animation.
                    switch (PlaylistStatus.valueOf(state)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }

                }
            }
        }
    }

    /**
     * Registered for the set-ringtone results; both RINGTONE_SET and ERROR return without any
     * change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
}
