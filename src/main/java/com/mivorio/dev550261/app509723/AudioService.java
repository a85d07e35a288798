/*
 * Plays a Playlist's tracks through one MediaPlayer at a time, driven by start commands and by
 * calls from the screens bound to it. startTrack releases the old player, picks the source (an
 * asset descriptor, an available copy from the audio_cache.dat map, or the URL) and prepares it
 * asynchronously. The prepared listener then calls resume, and completion either advances the
 * playlist or stops. Every state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it and moves the service into or out of the foreground. A PLAY for a
 * playlist the service does not hold records a pending id and fires a load intent;
 * onPlaylistLoaded later adopts the playlist and plays the pending index.
 */
package com.mivorio.dev550261.app509723;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist for the player screens: assets, local files, cached copies and
 * web streams.
 * The screens bind it (START) and send it commands (PLAY, PAUSE, STOP, PREVIOUS, NEXT); it tells
 * them about its state with local broadcasts and shows a notification while a track is loaded.
 */
public class AudioService extends Service {

    /**
     * Preparing covers the span from prepareAsync to onPrepared. The constant's name is what goes
     * out in EXTRA_STATE.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev550261.app509723.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * onCreate creates this channel on API 26 and up, and buildNotification posts on it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, set and read on the main thread. */
    private static AudioService instance;

    /** Kind of player that owns playback (0 audio screens, 3 radio screens); echoed in STATE_CHANGED. */
    public int playerType;
    /**
     * The service holds this playlist, possibly null, and moves its current index and
     * playbackState as tracks change.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * getRepeatMode returns this value while no playlist is held. setRepeatMode writes the same
     * value into the held playlist as well.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * This is null whenever no track is loaded, and a new player is made for every track.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * This is true only for a non-asset source that starts with http: or https:. A cached copy
     * played from disk does not count as streaming.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /** A track to start by itself once its playlist arrives; cleared by setAutoPlay(false). */
    private boolean autoPlay;
    /**
     * While this is non-null, onStartCommand does not stop the service, because a PLAY is still
     * waiting for the loaded playlist.
     */
    private String pendingPlaylistId;
    /**
     * This is -1 when the PLAY had no TRACK_INDEX. play replaces any index the playlist rejects
     * with 0.
     */
    private int pendingTrackIndex;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Callbacks from a player already released and replaced are ignored.
            if (mediaPlayer == player) {
                resume();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer != player) {
                return;
            }
            if (playlist != null) {
                // AUTOMATIC marks this as a track ending, as opposed to a NEXT command, which
                // passes MANUAL. If the index is one the playlist rejects after advancing,
                // playback ends.
                playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            }
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail(currentItem);
            // Returning true marks the error as handled, so the MediaPlayer does not go on to call
            // the completion listener as well.
            return true;
        }
    };

    /**
     * A playlist manager loaded a fresh playlist (on its worker thread): a play request waiting
     * for that playlist adopts it and starts its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The callback comes from a worker thread, but instance and the pending fields are only
        // touched on the main thread, so the work is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    // If a screen cleared autoPlay in the meantime, the pending id is still
                    // dropped but nothing starts.
                    if (service.autoPlay) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            }
        });
    }

    /**
     * A playlist manager is about to replace this playlist by its expanded form. Playback goes on;
     * a stopped service lets go of the old list, and the screen hands over the new one.
     */
    public static void onPlaylistExpanded(final Playlist replaced) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service holding the same playlist lets it go. A playing or paused
                // service keeps the old object until a screen hands over the new one.
                if (service != null && service.state == PlaybackState.Stopped
                        && service.playlist != null && service.playlist.isSameAs(replaced)) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setting instance here lets the static playlist callbacks reach the running service.
        instance = this;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // instance is cleared only if it still refers to this service, so a newer service that was
        // already created is not cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a START bind changes the player type; any other bind keeps the current value. Each
        // bind returns a new binder.
        if (ACTION_START.equals(intent.getAction())) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
        // stopSelf(startId) has no effect if a newer start has arrived. The service stays up while
        // a track is loaded or a playlist is pending.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY starts TRACK_INDEX of the held playlist, or without it resumes a pause or starts the
     * current track. A request for another playlist (download, then play) has that playlist
     * loaded and waits for it.
     */
    private void onPlayCommand(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A PLAY without a PLAYLIST_ID, or with the held playlist's id, falls through and uses the
        // held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                nowPlayingText = title;
                sendNowPlayingText();
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                // A cancelled load intent drops the pending id and reports the title, or an empty
                // string when there is no title.
                sendError(getString(R.string.audio_service_error_playing, title != null ? title : ""));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // A PLAY without TRACK_INDEX while paused continues from the paused position. A PLAY with
        // TRACK_INDEX always goes through play.
        if (!intent.hasExtra(EXTRA_TRACK_INDEX) && state == PlaybackState.Paused) {
            resume();
            return;
        }
        play(intent.hasExtra(EXTRA_TRACK_INDEX) ? trackIndex : playlist.getCurrentIndex());
    }

    /** Starts a track of the held playlist; its own track goes on, or resumes when paused. */
    private void play(int index) {
        // An index the playlist rejects, such as -1, falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The same item at the current index is not restarted while it is loaded. Preparing and
        // Playing are left as they are, and Paused resumes.
        if (currentItem != null && currentItem.isSameAs(playlist.getItem(index)) && playlist.isCurrentIndex(index)
                && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released first so that only one player exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A downloaded copy in the shared audio cache is played instead of the network file.
        String source = item.url;
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cached copy is used only when its entry is marked available and the file it resolves
        // to exists on disk.
        if (cache != null && cache.getItem(item.url).available && new File(cache.getPath(item.url)).exists()) {
            source = cache.getPath(item.url);
        }
        streaming = !item.isAsset() && (source.startsWith("http:") || source.startsWith("https:"));
        nowPlayingText = item.title != null ? item.title : "";
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and url "a.mp3" open "music/a.mp3", while an empty
                // or null folder opens "a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The descriptor may be closed as soon as setDataSource returns.
                    descriptor.close();
                }
            } else {
                player.setDataSource(source);
            }
            // Playback begins later, in preparedListener, which calls resume.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // On failure the service stops and reports the error, and no TRACK_CHANGED is sent.
            fail(item);
            return;
        }
        // Broadcasts go out in this order: the track index, then the title, then the Preparing
        // state.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        sendNowPlayingText();
        setState(PlaybackState.Preparing);
    }

    /** Starts a prepared or paused track. */
    private void resume() {
        // This guard stops a second start while the track is already playing. onPrepared reaches
        // here while the state is Preparing.
        if (player == null || state == PlaybackState.Playing) {
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only a playing track is paused. A PAUSE while preparing does nothing, and the track
        // starts once it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        // STATE_CHANGED is skipped when the service is already stopped. stopSelf() below stops the
        // service no matter what start requests are pending, but the playlist is kept.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /** The track could not be played: playback stops, then the screens get the reason. */
    private void fail(AudioItem item) {
        // Stopping first means the screens get Stopped before the error message.
        stop();
        sendError(getString(R.string.audio_service_error_playing, item != null && item.title != null ? item.title : ""));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so that whoever holds the playlist can read
            // it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        if (newState == PlaybackState.Stopped) {
            // Leaving the foreground removes the notification. Every other state calls
            // startForeground again, which refreshes the title and icon.
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.id != null) {
            // The playlist's id is the class name of the screen that plays it.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist; playback starts only on a PLAY command. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // Preparing and Stopped both count as having no track and give -1.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // A live stream reports -1 instead of a duration.
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (hasTrack()) {
            // A seek happens only while a track is playing or paused, and it broadcasts the
            // requested position.
            player.seekTo(milliseconds);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
            send(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is returned when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /** Applied when a track ends, through the held playlist. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * These getters give screens the action strings for the start intents they send to this
     * service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
