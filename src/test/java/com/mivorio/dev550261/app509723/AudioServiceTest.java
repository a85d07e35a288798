/*
 * Drives AudioService directly: setUp binds one instance, gives it a three track playlist and
 * records each local broadcast as a short string. command() starts an intent the way the screens
 * do, hands it straight to onStartCommand, idles the main looper and returns then clears what was
 * sent, so each assertion sees only that command's sequence. Every file lasts 1000 ms, so idling
 * for 1100 ms lets one track reach its end.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev550261.app509723.";
    /**
     * Each url is given 1000 ms media info in setUp; tests may override one with an error.
     */
    private static final String[] FILES = {
            "http://127.0.0.1:8765/files/one.wav", "http://127.0.0.1:8765/files/two.wav", "http://127.0.0.1:8765/files/three.wav" };

    private final List<String> broadcasts = new ArrayList<>();
    private Application application;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        for (String file : FILES) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so a STATE_CHANGED intent is recorded as its state, for
                // example "Playing".
                String action = intent.getAction().substring((P + "broadcast.").length());
                if (action.equals("STATE_CHANGED")) {
                    broadcasts.add(intent.getStringExtra(P + "extra.STATE"));
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    broadcasts.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                } else if (action.equals("TRACK_CHANGED")) {
                    // -1 stands out if the index extra is missing.
                    broadcasts.add("track " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
                } else {
                    broadcasts.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);

        // Bound as the screens bind it in onStart.
        Intent start = new Intent(P + "audio.action.START", null, application, AudioService.class);
        // Player type 3 is what playsPausesResumesSkipsAndStops expects the service to keep.
        start.putExtra(P + "extra.PLAYER_TYPE", 3);
        android.os.IBinder binder = Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        // The binder's serviceRef gives the service instance the tests call.
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        // The playlist id is a screen class name; the notification's intent is expected to open
        // that class.
        playlist = new Playlist.PlaylistBuilder("com.mivorio.dev550261.app509723.Radio248408", "Radio248408/playlist")
                .addTracks(FILES, new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
                        new String[] { "file", "file", "file" })
                .build();
        // The playlist must be set before any command, or play has nothing to play.
        service.setPlaylist(playlist);
    }

    /** Starts a command the way the screens do and lets the service and its player run. */
    private List<String> command(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, application, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex.intValue());
        }
        // startService only queues the intent here; it is taken back from the queue and delivered
        // by hand.
        application.startService(intent);
        service.onStartCommand(shadowOf(application).getNextStartedService(), 0, ++startId);
        // Idling runs the player's prepare callbacks and the broadcasts they cause.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before clearing so the returned list is unaffected by later broadcasts.
        List<String> sent = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    @Test
    public void playsPausesResumesSkipsAndStops() throws Exception {
        assertEquals(3, service.playerType);
        // Playing a track sends its index, then its title text, then Preparing and Playing, in
        // that order.
        assertEquals(Arrays.asList("track 0", "text One", "Preparing", "Playing"), command(service.getPlayAction(), 0));
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        // An http url plays as a stream; the cached case below expects the opposite.
        assertTrue(service.isStreaming());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.id, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        assertEquals(Arrays.asList("Paused"), command(service.getPauseAction(), null));
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        assertEquals(Arrays.asList("Playing"), command(service.getPlayAction(), null));
        assertEquals(Arrays.asList("track 1", "text Two", "Preparing", "Playing"), command(service.getNextAction(), null));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("track 0", "text One", "Preparing", "Playing"), command(service.getPreviousAction(), null));

        assertEquals(Arrays.asList("Stopped"), command(service.getStopAction(), null));
        // After stop the position reads -1 and there is no current item or foreground
        // notification.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheLastTrack() {
        command(service.getPlayAction(), 2);
        // Set while track 2 plays; its end after 1000 ms starts track 2 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("track 2", "text Three", "Preparing", "Playing"), broadcasts);

        broadcasts.clear();
        // With repeat all, the end of the last track wraps to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("track 0", "text One", "Preparing", "Playing"), broadcasts);

        command(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With repeat off, the end of the last track sends only Stopped.
        assertEquals(Arrays.asList("Stopped"), broadcasts);
        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatFailsGivesTheErrorBroadcast() {
        // Preparing track Two throws, so next sends Stopped and then the error naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[1]), new IOException("unreachable"));
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Stopped", "error Unable to play Two"),
                command(service.getNextAction(), null));
        assertTrue(service.isStopped());

        // A stream that breaks while playing.
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error comes at 500 ms, inside the 600 ms idled below and before the track's 1000 ms
        // end.
        breaking.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES[2]), breaking);
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("Stopped", "error Unable to play Three"), broadcasts);
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsLoad() throws Exception {
        // With no playlist set, a play request for this playlist must wait for it to load.
        service.setPlaylist(null);
        Intent load = new Intent(P + "Radio248408.PlaylistManager.action.LOAD").setClassName(application, P + "Radio248408_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, application, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.TITLE", "Two");
        // The load intent travels as a PendingIntent; the service is expected to start it and
        // meanwhile broadcast only the title.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(application, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(application).getNextStartedService().getAction());
        assertEquals(Arrays.asList("text Two"), broadcasts);

        broadcasts.clear();
        // Handing over the loaded playlist lets the waiting request play track 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(Arrays.asList("track 1", "text Two", "Preparing", "Playing"), broadcasts);
    }

    @Test
    public void anExpandedPlaylistIsLetGoOnlyWhileStopped() {
        command(service.getPlayAction(), 0);
        // While playing, an expanded playlist is kept; after stop the same call releases it.
        AudioService.onPlaylistExpanded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        command(service.getStopAction(), null);
        AudioService.onPlaylistExpanded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }

    @Test
    public void aCachedCopyIsPlayedInsteadOfTheNetworkFile() throws Exception {
        // An empty file is enough, because the media info registered for its path supplies the
        // duration.
        File copy = new File(application.getFilesDir(), "two.wav");
        assertTrue(copy.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The registered cache maps FILES[1] to the local copy and marks it available, so play
        // uses the file, and isStreaming reads false.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(FILES[1], copy.getPath());
        cache.setAvailable(FILES[1], true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            command(service.getPlayAction(), 1);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            // Clears the static registration even when an assertion fails, so other tests see no
            // cache.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }
}
