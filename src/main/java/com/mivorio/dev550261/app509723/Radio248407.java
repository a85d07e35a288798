/*
 * Shows a fixed radio playlist in a list with play, pause, stop, previous and next controls, and
 * drives playback by sending intents to a bound AudioService. The playlist is either built at once
 * from string-array resources or, when those resources mark it as expandable, loaded or expanded
 * by Radio248407_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast caught by PlaylistManagerReceiver. AudioServiceReceiver copies the service's state,
 * position and now-playing text onto the controls, but only while the service holds this
 * activity's playlist. A bound AudioCacheService and the background CacheSyncTask keep each
 * track's cache state in step with the files on disk. The track context menu sets sounds after the
 * needed permissions, opens track-info dialogs, and starts or removes cached downloads. Both
 * service bindings and all three receivers are set up in onStart and undone in onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements all three listener interfaces itself, so updateList passes this one instance to
 * PlaylistAdapter as the click, track-click and context-menu listener, and onCreate passes it to
 * the play, pause and stop buttons.
 */
public class Radio248407 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener  {
    private static boolean trackInfoEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Overwritten by applyToolbarColors, first with textColor and then, when the toolbar theme
     * attribute resolves, with that theme's accent color.
     */
    private int themeTint = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" and put back on the title in
     * onCreate, and the receivers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null only in onDestroy.
     * onServiceDisconnected clears serviceBound but not this field, so every use checks this field
     * for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled when the cache binding connects. Every use checks it for null and, where a fallback
     * exists, sends an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set by the connection callback, and cacheBindRequested is set when bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind that was requested but not yet connected is still released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled and dropped in onStop, so at
     * most one instance per binding is referenced here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and then read by onPrepareDialog to fill the rows
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved across recreation, reset to 0 for each
     * newly shown dialog, and read when a posted scroll runs in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the track-info dialog's content. fillTrackInfo writes them,
     * onPrepareDialog shows them, and they survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is pending. It is saved as
     * "GettingTrackInfo", and when restored in onCreate it makes the playlist load pass a maximum
     * age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by both callbacks when they finish.
     */
    Cancelable trackInfoTask;
    /**
     * URL of the last live stream whose remote info came back null. isNewHtml compares against it,
     * so that stream is not fetched again and its dialog opens with empty info at once.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared once
     * autoplay has been tried with both the service and the playlist present, so the first track
     * is started at most once per creation.
     */
    private boolean needsAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu item, or null when the menu is not built or refresh is
     * removed. refreshSpinning records a spinner start requested before the item existed.
     * refreshNeeded keeps the refresh item in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController statusLoader;
    /**
     * Looked up lazily by resetProgressDisplay and set to null in onStop. Every user branches on
     * null and falls back to updating only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A sound-setting request parked while permission dialogs are open, where -1 means none. Types
     * 1 to 3 stand for ringtone, notification and alarm, and the type is also used as the
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart. The intents and service assignments in this
     * class pass the literal 3 for the player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * already showing.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int swatchColor;
    /**
     * serviceBound is set by the connection callback, and bindRequested is set when bindService is
     * called. They guard binding and unbinding the same way as the cache pair.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the matching branches of onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * Flipped on each blinker tick to alternate the time text between visible and invisible while
     * playback is paused.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created during construction, so it posts to the thread that built the activity. It is used
     * to remove or show dialogs after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1 for none. It takes priority over
     * needsAutoPlay and is reset to -1 after one attempt, either in onServiceConnected or in
     * updateList.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs whenever the audio binding connects. It refreshes the controls, decides which playlist
     * object the activity and the service will share, and then makes the single pending autoplay
     * attempt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The checks below allow for get() returning null, in which case only serviceBound and
            // the progress display are touched.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and buttons up to date right away, since no state broadcast
            // may arrive while playback is already running.
            updatePlaybackProgress();
            // A paused session of this playlist makes the time text blink, the same as a Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist listening = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as this one,
                // the activity adopts the service's instance so that both see one current index
                // and state. A different playlist is left playing untouched. A null or empty one
                // is replaced by this activity's playlist.
                if (listening != null && listening.size() != 0) {
                    if (playlist.isSameAs(listening)) {
                        playlist = listening;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listening);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // This is evaluated after the swap above. For example, a service paused on another
                // station's list allows autoplay, while a service paused on this list does not,
                // because resuming there is left to the user.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Both autoplay flags are cleared even when canAutoPlay is false, so a later
                // rebind in onStart does not start playback unasked.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    needsAutoPlay = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection it points the cache service at its files and starts a CacheSyncTask. These
     * calls come before the task is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio248407_cache.dat");
            // activity must be set before execute, because doInBackground and onPostExecute read
            // every field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio248407.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            statusLoader = null;
        }
    };
    /**
     * Each tick toggles the time text's visibility. The tick rate is set inside RepeatingTask, and
     * stopBlinking makes the text visible again.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }

        }
    });
    /**
     * Shows the service position and reposts itself after 1000 ms while isPlaying is true, so the
     * loop stops by itself once playback stops or pauses. It posts through the seek bar when there
     * is one, and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means there is none. The time then reads "0:00", and the
                // SeekBar clamps -1 to its minimum.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(formatTime(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };
    /**
     * -1 until onCreate fills in the default accent color. Its name is used in the fallback text
     * of both share actions.
     */
    int accentColor = -1;

    /**
     * Handles the control buttons by view id. Play, pause and stop do nothing until the service is
     * bound. Prev and next fall back to moving the playlist locally. Shuffle toggles and repeat
     * cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is handed over before the intent, so TRACK_INDEX refers to this
                    // list. The index is the playlist's current one, or 0 when there is no
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the request goes through the service.
                // Otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows. With no playlist at all, an error toast is shown.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, and the toast confirms the new one.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // the mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Lower-cases the prefix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio248407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists the list scroll position and the playlist's state and index each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info dialog state, the refresh-spinner flags and the title so a recreated
     * activity can rebuild them. The scroll offset is read from the live dialog only while it is
     * showing. Otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Keeps a spinner start that is still waiting for the menu, so onCreateOptionsMenu can
        // start it after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers three local receivers. The flags and null checks keep a
     * repeated onStart from binding or registering twice, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 3. A flags value of 1 is
            // Context.BIND_AUTO_CREATE, so the service is created if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.serviceConnection, 1);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // broadcastManager is set in onCreate, which always runs before onStart, so it is
        // available here.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            // Intents that carry the DEFAULT category still match, and intents with no categories
            // match either way.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls in case the binding from an earlier start is still connected and
        // no broadcast comes.
        this.updatePlaybackProgress();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and stops any blinking or spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is saved on stop only for an expandable playlist, and only when no
        // save or expansion is running. This avoids two SAVE requests to the manager at once.
        if (this.playlistExpandable && !Radio248407_PlaylistManager.isSaving(this) && !Radio248407_PlaylistManager.isExpanding(this)) {
            this.savePlaylistFile();
        }

        // Cancelling stops the loop in doInBackground at its next check and keeps onPostExecute
        // from touching the list.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding when only bindRequested is set also covers a bind whose connection has not
        // arrived yet. Both flags are reset so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackProgress write the
        // now-playing text again, because it does so only when trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a pending info fetch before the activity goes away, so its callback has nothing to
     * clear.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the shared checker whether the parent activity is reachable, using the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A vibrantColor of -1 means no swatch was found, and the controls keep their background. The
     * text colors are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            this.swatchColor = vibrantColor;
            LinearLayout toolbarContainer = (LinearLayout)this.findViewById(R.id.music_controls);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    /**
     * A textColor of -1 means the color is taken from the toolbar theme attribute. If that
     * attribute does not resolve, the previous textColor field is kept. The resulting color is
     * then used to tint play, pause and stop and to color the title and time text.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int textTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // Starts as the text color and becomes the theme's accent color, with the text color as
        // fallback, whenever the toolbar theme resolves.
        this.themeTint = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }

        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.textColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is shown as an action only when showShareAction is set, and is removed
     * otherwise. The refresh item is kept only when refreshNeeded is set, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * handled decides whether super also sees the item. The shuffle entries leave it false, so
     * they reach super after changing the mode. The repeat entries pass through to super when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        switch(item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Saves the scroll position first, because expansion replaces the list and updateList
            // scrolls back to the saved row.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            // The text comes from the service's now-playing text plus a shareable URL, when the
            // service has a track. Otherwise it comes from the playlist's current item, and as a
            // last resort from the accent color's name. For example, "Song X" with a shareable URL
            // U gives listening_to("Song X") followed by " U".
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The now-playing text is skipped when it is empty or equals the no_track
                    // string, so only a URL may remain.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isUrlShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + current.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.formatListeningText(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AccentColors.getName(this, this.accentColor));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * Puts a fresh, empty playlist into the manager's static slot, then asks the manager to expand
     * it from the resource arrays and save it to the JSON file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio248407_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio248407/radio_playlist_509723_550261_248407";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // The manager reads the target through this static slot, and PlaylistManagerReceiver later
        // reads the result back through getCurrentPlaylist.
        Radio248407_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248407_track_files);
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248407_track_titles);
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248407_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248407_track_types);
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio248407_playlist.json");
        expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshProgress();
    }

    /**
     * Builds the controls and list, restores saved state, reads the autoplay extras, and then
     * either builds the playlist at once or asks the manager to load it. For an expandable
     * playlist, the list stays empty until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio248407_activity_title);
        // Fills the stub with radio_controls. An inflated id of -1 is View.NO_ID, so the inflated
        // layout keeps its own id. A visibility value of 8 is View.GONE.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        // Each button is looked up only if not already set and is wired to onClick only when the
        // layout has it.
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

        // The layout must contain R.id.recycler, because the following calls use the view without
        // a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getDefault(this);
        }

        boolean downloadingTrackInfo = false;
        // Restores the track-info, title, spinner and expandability state written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                downloadingTrackInfo = true;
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
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean stopNotification = false;
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // A notification launch sets "fromNotification", which turns off the
            // start-at-first-track autoplay below. An explicit AutoPlayTrack index is still
            // honored.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            stopNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        this.needsAutoPlay = savedInstanceState == null && !stopNotification;
        // If a load is already running, for example one started before a rotation, no second load
        // is sent, and the activity waits for its broadcast.
        if (!Radio248407_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248407_track_types, R.array.Radio248407_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, or one day. When the track-info dialog is
                // open or a fetch is pending, 0 is passed instead.
                long maxPlaylistAge = 86400000L;
                if (this.showingTrackInfo || downloadingTrackInfo) {
                    maxPlaylistAge = 0L;
                }

                Intent loadIntent = new Intent("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.action.LOAD", (Uri)null, this, Radio248407_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio248407_playlist.json");
                loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                this.startService(loadIntent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, and no manager broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio248407/radio_playlist_509723_550261_248407";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio248407_track_files, R.array.Radio248407_track_titles, R.array.Radio248407_track_descriptions, R.array.Radio248407_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateList();
            }
        } else {
            // On a fresh start the expandable and refresh flags are computed here. After
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248407_track_types, R.array.Radio248407_track_files);
            }

            // Resumes the spinner for an expansion that is still running.
            if (Radio248407_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume here.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme, because no
        // palette swatch exists yet.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its OK button and cancel both clear showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog shown while the info is being fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog;
        switch(dialogId) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int btnId) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, and removeDialog
                        // discards dialog 3 so a later request gets a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * For dialog 2 it fills the rows from the trackInfo fields, showing each heading, line and
     * text only when its value is non-empty. For dialog 3 it starts the info fetch, so each
     * showDialog(3) begins a new fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        TextView descriptionText;
        View headingView;
        TextView headingText;
        View lineView;
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string.
                    if (title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                headingText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (headingText != null) {
                        headingText.setText(this.trackInfoArtist);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                headingText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (headingText != null) {
                        headingText.setText(this.trackInfoAlbum);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                headingText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (headingText != null) {
                        headingText.setText(this.trackInfoYear);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                headingText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (headingText != null) {
                        headingText.setText(this.trackInfoShoutcast);
                        headingText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // reading trackInfoScrollY at that moment.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem currentItem = this.trackInfoItem;
            if (currentItem != null) {
                // For a live stream, remote info is fetched unless the URL is the one that last
                // failed. In that case the info dialog opens at once with empty info.
                if (currentItem.type.isLiveStream()) {
                    String url = currentItem.url;
                    if (!this.isNewHtml(url)) {
                        this.showTrackInfo(currentItem, ShoutcastInfo.empty());
                    } else {
                        this.trackInfoItem = currentItem;
                        RemoteInfoCallback callback = new RemoteInfoCallback(this, currentItem);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{url});
                    }
                } else {
                    this.trackInfoItem = currentItem;
                    FileInfoCallback callback = new FileInfoCallback(this, currentItem);
                    // An asset path gets the playlist folder as prefix when the folder is
                    // non-empty. For example, folder "radio" and URL "a.mp3" open "radio/a.mp3".
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            String path = currentItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio248407.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{currentItem.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio248407.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Returns true for any non-null URL except the last one that failed. For example, after "u1"
     * fails, "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise the request is stored in
     * refreshSpinning, and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Also clears refreshSpinning, so a menu built later does not start a spinner that was already
     * stopped.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * The dialog fields are rebuilt from the item and the info. With real info, the title becomes
     * the item title, two line separators, then the song title when there is one, and a status
     * block lists online state, listeners, peak, maximum and bitrate. The empty info object is
     * detected by identity. Artist, album and year always come out empty.
     */
    void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            this.trackInfoShoutcast = "";
            this.trackInfoShoutcast = this.trackInfoShoutcast + this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            this.trackInfoShoutcast = this.trackInfoShoutcast + crlf;
            this.trackInfoShoutcast = this.trackInfoShoutcast + this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners});
            this.trackInfoShoutcast = this.trackInfoShoutcast + crlf;
            this.trackInfoShoutcast = this.trackInfoShoutcast + this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners});
            this.trackInfoShoutcast = this.trackInfoShoutcast + crlf;
            this.trackInfoShoutcast = this.trackInfoShoutcast + this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners});
            this.trackInfoShoutcast = this.trackInfoShoutcast + crlf;
            this.trackInfoShoutcast = this.trackInfoShoutcast + this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The fetch state is cleared at once. The dialog swap is posted through handler, so it runs on
     * the handler's thread after the caller returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio248407.this.removeDialog(3);
                    Radio248407.this.fillTrackInfo(item, info);
                    Radio248407.this.trackInfoScrollY = 0;
                    Radio248407.this.showingTrackInfo = true;
                    Radio248407.this.showDialog(2);
                    Radio248407.this.isNewHtml(item.url);
                }
            });
        }

    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, which may be the
     * same object. It is stored as "PLAYLIST_MODE" in shared preferences, and a toast is shown
     * only when a message is given. The menu paths pass null, so they stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist listening = null;
        if (this.audioService != null) {
            listening = this.audioService.getPlaylist();
        }

        if (listening != null) {
            listening.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the method
                // returns.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * The mode goes to the service through setRepeatMode and to the local playlist directly, and
     * is stored as "REPEAT_MODE". A null message gives no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Acts only when the service holds this playlist. The title is written only if the title view
     * has not been looked up since the last onStop or playTrackAt. While the service is playing,
     * the one-second progress loop is started.
     */
    private void updatePlaybackProgress() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String seekText = position != -1 ? formatTime(position) : "0:00";
                    this.setCurrentTimeText(seekText);
                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.setCurrentTimeText("0:00");
                }

                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
            }
        }

    }

    /**
     * The request is parked first so the permission paths can finish it. checkSelfPermission
     * returns 0, PERMISSION_GRANTED, when the storage permission is held, and then the sound is
     * set at once. Otherwise either a rationale dialog or the system request follows, with the
     * type as request code.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio248407.this.pendingType = -1;
                                Radio248407.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio248407.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio248407.this.pendingType);
                                return;
                            default:
                                Radio248407.this.pendingType = -1;
                                Radio248407.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio248407.this.pendingType = -1;
                        Radio248407.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            // Menu types are mapped to the codes setSoundFromTrack takes. For example, type 3
            // (alarm) becomes code 4, and types 1 and 2 stay the same.
            switch(type) {
                case 1:
                    this.setSoundFromTrack(index, 1);
                    break;
                case 2:
                    this.setSoundFromTrack(index, 2);
                    break;
                case 3:
                    this.setSoundFromTrack(index, 4);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Requires mounted external storage, a valid index into the playlist, a track that is not a
     * live stream, and, for code 1 only, telephony. Each failed check gives a toast. When all
     * pass, SetRingtoneService is started with the item, the playlist folder and the code.
     */
    private void setSoundFromTrack(int index, int typeCode) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            // Every caller in this class passes 1, 2 or 4, the codes that getSoundTypeName
            // accepts.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(typeCode)}), Toast.LENGTH_LONG).show();
        } else {
            AudioItem currentItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    currentItem = this.playlist.getItem(index);
                }

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(typeCode)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && typeCode == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", currentItem);
                        ringtoneIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", typeCode);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * 50 is the request code used by requestWriteSettingsPermission. The result code is not read;
     * canWriteSettings is checked again instead. On success the parked request continues through
     * the storage-permission step, and otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingType, this.pendingTrackIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the parked types. A grantResults[0] of 0 means granted, and the
     * track is set with code 1, 2 or 4. The parked request is cleared afterwards in every case,
     * including denial and codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundFromTrack(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundFromTrack(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSoundFromTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only activities with an expandable playlist refresh the ad when they come back from stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }

    }

    /**
     * Negative indexes are ignored, so clicks that carry no valid row do nothing.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index is moved even if the service is not bound, and the adapter's
     * item at that index decides whether a play request is sent. If the service is not bound, the
     * play intent doubles as the bind intent. Otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes updatePlaybackProgress write the new
            // now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.serviceConnection, 1);
            } else {
                this.updatePlaybackProgress();
            }

        }
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. The info entry is added only when the item exists, and the
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.canSetRingtone && this.hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.canSetNotificationSound) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.canSetAlarmSound) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.canShare) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Item id -1 and unknown groups go to super. For every group handled here the method returns
     * true, even when a null check inside the branch skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 0:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Groups 1 to 3 first need permission to write system settings. When that is
                // missing, the request is parked and the settings screen is offered, and
                // onActivityResult resumes it.
                case 1:
                    if (this.canSetRingtone) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the formatted text of the chosen track, falling back to the accent
                // color's name when the track yields no text. An error toast is shown instead when
                // the item or the playlist is missing.
                case 4:
                    String title;
                    Intent shareIntent = null;
                    if (this.canShare) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                title = this.formatListeningText(audioItem);
                                if (title.length() == 0) {
                                    title = this.getString(R.string.listening_to, AccentColors.getName(this, this.accentColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            this.trackInfoItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for a cacheable, non-live track. The play intent is wrapped
                // in a PendingIntent and handed to the cache service as the autoplay intent.
                // IdGenerator gives each PendingIntent its own request code, so they do not
                // replace one another, since PendingIntent matching ignores extras.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int startId = IdGenerator.next();
                            Playlist listening = this.playlist;
                            title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                            if (listening != null) {
                                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", listening.id);
                            }

                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio248407_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio248407_PlaylistManager.createLoadIntent(this, "Radio248407_playlist.json");
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, startId, playIntent, 0);
                            if (pi != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise a DOWNLOAD intent with the same URL, autoplay flag and
                                // PendingIntent starts the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.url, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pi);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same as group 11 but without autoplay, so no play intent is built.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithoutAutoplay(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. Without one, this entry does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both groups start the track through playTrackAt.
                case 14:
                case 15:
                    this.playTrackAt(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track. For any other row nothing happens.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // On the current track the service seeks to 0 and the cached progress is reset. On
                // any other track only the cached progress is reset, which needs the cache
                // service. The list is redrawn only if something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean canPlay;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            canPlay = true;
                        } else {
                            canPlay = false;
                        }

                        if (canPlay) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUrl(index), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUrl(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The cached copy is deleted directly when the cache service is bound, or through
                // a DELETE intent otherwise.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Parks the request and offers the write-settings screen. OK opens the system's
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50. Cancel, any other
     * button, or dismissing the dialog clears the parked request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio248407.this.pendingType = -1;
                        Radio248407.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                        Radio248407.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio248407.this.pendingType = -1;
                        Radio248407.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio248407.this.pendingType = -1;
                Radio248407.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * statusText is recorded even when the title view is missing, so onSaveInstanceState still
     * keeps the text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Looks up the view only once, and the cached reference is reused until the activity is
     * destroyed.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, "Song", "A" and
     * "1999" give "Song (A, 1999)". Items with a subtitle also get " " plus the URL. Without a
     * title, the URL alone is used, or an empty name. The result is wrapped in the listening_to
     * string, or is empty when there is no title or url.
     */
    private String formatListeningText(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // With only an album "B", the title "Song" becomes "Song (B)". With artist "A" and
                // year "1999", it becomes "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if (item.isUrlShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.url;
                }

                name = nowPlaying;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    name = item.url;
                }
            }
        }

        return name.length() > 0 ? this.getString(R.string.listening_to, name) : "";
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), in the activity's
     * private preferences, where updateList reads it back. Playback state and current track are
     * added only when a playlist exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Empty or null messages are ignored. Reusing one Toast makes quick repeated taps replace the
     * message.
     */
    private void showToast(String message) {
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
     * The same listener handles both buttons and tells them apart by the button argument.
     * Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Maps the sound codes 1, 2 and 4 to their display names and throws IllegalArgumentException
     * for any other code.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }

    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the task and leaves
     * the text visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Looks up the seek bar lazily and zeroes both the bar and the time text.
     */
    private void resetProgressDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * The two buttons swap. When the argument is true and the service holds this playlist, play is
     * hidden and pause is shown. In every other case play is shown and pause hidden. For example,
     * a Paused broadcast passes false and shows play.
     */
    private void updatePlayPauseButtons(boolean showPlay) {
        if (showPlay && this.isPlayingThisPlaylist()) {
            showPlay = true;
        } else {
            showPlay = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * request is started.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.action.SAVE", (Uri)null, this, Radio248407_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio248407_playlist.json");
        Radio248407_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Hands the given playlist to the service. If the service holds a playlist that does not match
     * this one but is the same as the given one, the service's track position is carried over to
     * it. If it is a different playlist, the method returns without changing the service.
     * Otherwise the service's playback state is copied before the hand-over.
     */
    private void syncPlaylistWithService(Playlist listening) {
        if (this.audioService != null && listening != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!currentPlaylist.matches((Object) this.playlist)) {
                    if (!currentPlaylist.isSameAs(listening)) {
                        return;
                    }

                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // When the service playlist's index is -1 or points at a different item, the
                    // service's current item is searched in the new list first by item and then by
                    // URL. For example, a reloaded list with new item objects is still found by
                    // URL.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = listening.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = listening.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (listening.isValidIndex(trackIndex)) {
                        listening.setCurrentIndex(trackIndex);
                    }
                }

                listening.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(listening);
            this.audioService.playerType = 3;
        }

    }

    /**
     * True only when the cache service is bound and the file at its cache path for this name
     * exists.
     */
    private boolean isFileCached(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Checks only that the service holds this playlist, not that it is playing. A stopped or
     * paused service with this playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private static String formatTime(int totalSeconds) {
        return TimeFormat.format(totalSeconds);
    }

    /**
     * The playlist's own mode wins, then the service's mode, and SEQUENTIAL is used when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. It then scrolls to the
     * saved row. With the service bound, it makes the same single autoplay attempt as
     * onServiceConnected, so autoplay runs in whichever of the two finds both the playlist and the
     * service present.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio248407));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean sameAsService;
                if (this.autoPlayTrack >= 0) {
                    sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.needsAutoPlay) {
                        // No autoplay is pending, and needsAutoPlay is already false.
                        return;
                    }

                    sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                        this.playTrackAt(0);
                    }
                }

                this.needsAutoPlay = false;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist on a background thread and brings each track's cache entry in line with
     * the network and the files on disk. It returns whether anything changed, and onPostExecute
     * then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio248407 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = this.activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Without both a playlist and a cache service, nothing is checked and the result is
            // false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                boolean cacheLoaded = NetworkState.isConnected();
                // With the audio service present, the entry of the current item is also set to
                // match playback, and stale PLAYING or STREAMING entries of other items are set to
                // STOPPED.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem audioItem;
                    int itemCount = this.activity.playlist.size();

                    int itemIndex;
                    for(itemIndex = 0; itemIndex < itemCount && !this.isCancelled(); ++itemIndex) {
                        audioItem = this.activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isLoaded(url)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(url);
                                // An available entry becomes unavailable when there is no network
                                // or its file is missing. A DOWNLOADED entry that is not available
                                // becomes available again when online with the file present, and
                                // is reset to NONE otherwise.
                                if (item.available) {
                                    if (!networkAvailable || !this.activity.isFileCached(item.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && this.activity.isFileCached(item.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState itemState = item.state;
                                // Queued entries are downloaded without autoplay when cacheLoaded
                                // is true, but only if the item is cacheable and not a live
                                // stream.
                                if (cacheLoaded && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadWithoutAutoplay(audioItem.url);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        // When the service is neither playing nor paused, the
                                        // current item's entry is left as it is.
                                        continue;
                                    }

                                    audioCacheService = this.activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setItemStatus(url, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the availability rules above are applied.
                    int itemCount = this.activity.playlist.size();

                    for(int itemIndex = 0; itemIndex < itemCount && !this.isCancelled(); ++itemIndex) {
                        AudioItem audioItem = this.activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (this.activity.audioCacheService.isLoaded(url)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(url);
                                if (item.available) {
                                    if (networkAvailable && this.activity.isFileCached(item.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemAvailable(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (networkAvailable && this.activity.isFileCached(item.fileName)) {
                                        this.activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }

            }
            return new Boolean(cacheChanged);
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another station's
     * playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio248407.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter recyclerViewAdapter;
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // null or unknown names.
                switch(AudioService.PlaybackState.valueOf(key)) {
                    // Preparing shows the new title, shows the pause button, stops any blinking
                    // and zeroes the progress.
                    case Preparing:
                        if (Radio248407.this.audioService != null) {
                            Radio248407.this.setTrackTitle(Radio248407.this.audioService.getNowPlayingText());
                        }

                        Radio248407.this.updatePlayPauseButtons(true);
                        Radio248407.this.stopBlinking();
                        if (Radio248407.this.seekBar != null) {
                            Radio248407.this.seekBar.setProgress(0);
                        }

                        Radio248407.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio248407.this.resetProgressDisplay();
                        Radio248407.this.updatePlayPauseButtons(false);
                        Radio248407.this.stopBlinking();
                        // A stopped player clears the title, unless the title is the no_track
                        // text.
                        if (Radio248407.this.statusText != null && !Radio248407.this.statusText.equals(Radio248407.this.getString(R.string.no_track))) {
                            Radio248407.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio248407.this.updatePlaybackProgress();
                        Radio248407.this.updatePlayPauseButtons(true);
                        Radio248407.this.stopBlinking();
                        break;
                    case Paused:
                        Radio248407.this.updatePlayPauseButtons(false);
                        Radio248407.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so the rows can reflect the new
                // state.
                recyclerViewAdapter = Radio248407.this.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio248407.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    Radio248407.this.seekBar.setProgress(seekPosition);
                    Radio248407.this.setCurrentTimeText(Radio248407.formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    Radio248407.this.setCurrentTimeText(Radio248407.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // becomes an empty title, unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio248407.this.audioService != null && Radio248407.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Radio248407.this.statusText != null && !Radio248407.this.statusText.equals(Radio248407.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio248407.this.getString(R.string.no_track);
                }

                Radio248407.this.setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio248407.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace the playlist, NOT_LOADED starts
     * an expansion, an ERROR with ERROR_EXPANDING stops the spinner, and SAVED and other errors
     * are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before this.playlist is replaced, so it compares the service's
                // playlist with the old list. The service gets the new list afterwards only if it
                // had none or had the old one.
                boolean syncWithService = false;
                if (Radio248407.this.audioService != null) {
                    syncWithService = Radio248407.this.audioService.getPlaylist() == null || Radio248407.this.audioService.getPlaylist().isSameAs(Radio248407.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the replacement, so it comes from the old
                // playlist. Repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio248407.this.getShuffleMode();
                Playlist currentPlaylist = Radio248407_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio248407.this.playlist = currentPlaylist;
                    Radio248407.this.playlist.repeatMode = repeatMode;
                    Radio248407.this.playlist.shuffleMode = shuffleMode;
                    Radio248407.this.syncPlaylistWithService(Radio248407.this.playlist);
                    Radio248407.this.updateList();
                    // The loaded playlist is written back to the JSON file at once.
                    Radio248407.this.savePlaylistFile();
                    if (syncWithService) {
                        Radio248407.this.audioService.setPlaylist(Radio248407.this.playlist);
                        Radio248407.this.audioService.playerType = 3;
                    }

                    Radio248407.this.updatePlaybackProgress();
                    if (Radio248407.this.audioService != null && Radio248407.this.isPlayingThisPlaylist() && Radio248407.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio248407.this.startBlinking();
                    }
                }

            } else {
                boolean syncWithService;
                // A failed or stale load falls back to rebuilding the playlist from the resource
                // arrays.
                if ("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio248407.this.expandPlaylist();
                } else if ("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    syncWithService = false;
                    if (Radio248407.this.audioService != null) {
                        syncWithService = Radio248407.this.audioService.getPlaylist() == null || Radio248407.this.audioService.getPlaylist().isSameAs(Radio248407.this.playlist);
                    }

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = Radio248407.this.getShuffleMode();
                    Playlist currentPlaylist = Radio248407_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        Radio248407.this.playlist = currentPlaylist;
                        Radio248407.this.playlist.repeatMode = repeatMode;
                        Radio248407.this.playlist.shuffleMode = shuffleMode;
                        Radio248407.this.syncPlaylistWithService(Radio248407.this.playlist);
                        Radio248407.this.updateList();
                        if (syncWithService) {
                            Radio248407.this.audioService.setPlaylist(Radio248407.this.playlist);
                            Radio248407.this.audioService.playerType = 3;
                        }
                    }

                    Radio248407.this.stopRefreshProgress();
                } else if (!"com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.mivorio.dev550261.app509723.Radio248407.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusString = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                            switch(status) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                case ERROR_EXPANDING:
                                    Radio248407.this.stopRefreshProgress();
                                    return;
                                default:
                                    return;
                            }
                        }
                    }

                }
            }
        }
    }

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
     * Shows the dialog with null info, so fillTrackInfo uses only the item's own title and
     * description.
     */
    final class FileInfoCallback implements TrackInfoListener {
        Radio248407 activity;
        AudioItem item;

        FileInfoCallback(Radio248407 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onTrackInfoReceived(TrackInfo info) {
            // When the activity is finishing, no dialog is touched and only the fetch state is
            // cleared.
            if (!this.activity.isFinishing()) {
                this.activity.showTrackInfo(this.item, null);
            } else {
                this.activity.trackInfoTask = null;
                this.activity.trackInfoItem = null;
            }

        }

        public final void onCancelled(Object state) {
            if (!this.activity.isFinishing()) {
                this.activity.removeDialog(3);
            }

            this.activity.trackInfoTask = null;
            this.activity.trackInfoItem = null;
        }
    }

    /**
     * A null result records the URL in lastBadHtml and closes the progress dialog. A non-null
     * result opens the info dialog. While finishing, only the fetch state is cleared.
     */
    final class RemoteInfoCallback implements RemoteInfoTask.DownloadListener {
        Radio248407 activity;
        AudioItem item;

        RemoteInfoCallback(Radio248407 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onInfoDownloaded(ShoutcastInfo info) {
            if (!this.activity.isFinishing()) {
                if (info != null) {
                    this.activity.showTrackInfo(this.item, info);
                } else {
                    // Remember the failing URL so it is not fetched again.
                    this.activity.lastBadHtml = this.item.url;
                    this.activity.trackInfoTask = null;
                    this.activity.trackInfoItem = null;
                    this.activity.removeDialog(3);
                }
            } else {
                this.activity.trackInfoTask = null;
                this.activity.trackInfoItem = null;
            }

        }

        /**
         * On cancellation the progress dialog is removed unless the activity is finishing, and the
         * fetch state is cleared in both cases.
         */
        public final void onCancelled(Object state) {
            if (!this.activity.isFinishing()) {
                this.activity.removeDialog(3);
            }

            this.activity.trackInfoTask = null;
            this.activity.trackInfoItem = null;
        }
    }
}
