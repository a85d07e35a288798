/*
 * Runs the playlist manager services through onHandleIntent and checks, by local broadcasts, what
 * they load, expand, save and cancel. RadioManager answers resource ids 1 to 4 from trackArrays,
 * so the ids in the EXPAND intent resolve to those arrays. received() turns the collected
 * broadcasts into "NAME:STATUS" strings in delivery order for each test to compare. The tests
 * share each manager class's static current playlist and the playlist files in the application's
 * files directory.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key the managers read or write is this prefix followed by a name such as
     * FILENAME, STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.mivorio.dev550261.app509723.PlaylistManager.extra.";
    private static final String SERVER = "http://127.0.0.1:8765/";
    /**
     * Fake resource ids: withTrackArrays maps id n to arrays[n - 1], so FILES gives the URLs and
     * TYPES the track types.
     */
    static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;

    /** The track arrays of a radio screen, handed to the manager in place of the screen's resources. */
    static String[][] trackArrays = {
            {SERVER + "playlists/radio248408.pls", SERVER + "live/radio248407_b.wav", SERVER + "playlists/radio248407.m3u"},
            {"Lakeside", "Hilltop Country direct", "Hilltop"},
            {"One station", "One station", "A third station"},
            {"playlist", "live_stream", "playlist"}};

    /** Resources holding the arrays FILES, TITLES, DESCRIPTIONS and TYPES (ids 1 to 4). */
    static Resources withTrackArrays(Resources resources, final String[][] arrays) {
        // The new Resources shares the real assets, metrics and configuration, so other lookups
        // behave as before. The arrays are read at each call, so a later change to trackArrays
        // shows through.
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Example: id 2 returns arrays[1], the titles, while id 0 or 5 falls through to
                // the real resources.
                return id >= FILES && id <= TYPES ? arrays[id - 1] : super.getStringArray(id);
            }
        };
    }

    /**
     * Differs from Radio248407_PlaylistManager only in getResources, so the expand and cancel
     * tests can feed their own track arrays.
     */
    public static class RadioManager extends Radio248407_PlaylistManager {
        @Override
        public Resources getResources() {
            return withTrackArrays(super.getResources(), trackArrays);
        }
    }

    /**
     * Holds every matching broadcast in the order it arrived; received() reads it and the expand
     * test also reads extras from it directly.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The server must answer before any EXPAND fetches the .pls and .m3u URLs in trackArrays.
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // Listens to five result names under both managers' prefixes, ten actions in all; the
        // second prefix is written out for Audio229661's manager.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[] {Radio248407_PlaylistManager.getActionPrefix(), "com.mivorio.dev550261.app509723.Audio229661.PlaylistManager."}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // LocalBroadcastManager hands broadcasts to the main looper, so nothing reaches this
        // receiver until received() idles it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds an explicit intent for Radio248407_PlaylistManager whose action is its prefix,
     * "action." and the given verb; a null filename is stored as a null extra.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(Radio248407_PlaylistManager.getActionPrefix() + "action." + action, null, context, Radio248407_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Sets the static current playlist to one built from only a name and id. It then asks for the
     * tracks under ids FILES to TYPES to be expanded and saved to Radio248407_playlist.json.
     */
    private Intent expandIntent() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio248407/radio_playlist_509723_550261_248407";
        builder.id = "com.mivorio.dev550261.app509723.Radio248407";
        Radio248407_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = intent("EXPAND", "Radio248407_playlist.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
        intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is the oldest saved file accepted, in milliseconds. The stale-file test shows 0
     * accepting a file a day old, so 0 turns the age check off.
     */
    private Intent loadIntent(long maxAge) {
        Intent intent = intent("LOAD", "Radio248407_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Idles the main looper first so queued broadcasts are delivered. The greedy ".*\\." keeps
     * only the text after the last dot, so ".broadcast.ERROR" becomes "ERROR", and a missing
     * STATUS extra shows as "null".
     */
    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            names.add(broadcast.getAction().replaceFirst(".*\\.", "") + ":" + broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        return names;
    }

    /**
     * PlaylistLoader writes the playlist under filename in the files directory, where the managers
     * load it from.
     */
    private static void save(Context context, Playlist playlist, String filename) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(context, filename);
    }

    /**
     * Two live-stream tracks with empty descriptions, used as saved files for the load tests.
     */
    private static Playlist stations(String id, String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, name);
        return builder.addTracks(new String[] {SERVER + "live/radio248407_a.wav", SERVER + "live/radio248407_b.wav"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"live_stream", "live_stream"}).build();
    }

    @Test
    public void loadsTheSavedPlaylist() throws Exception {
        Playlist saved = stations("com.mivorio.dev550261.app509723.Audio229661", "Audio229661/playlist_509723_550261_229661");
        saved.setCurrentIndex(1);
        save(context, saved, "Audio229661_playlist.json");
        Intent load = Audio229661_PlaylistManager.createLoadIntent(context, "Audio229661_playlist.json");

        // onHandleIntent is called on the test thread rather than queued by onStartCommand, so its
        // broadcasts are sent before received() runs.
        Robolectric.buildService(Audio229661_PlaylistManager.class, load).create().get().onHandleIntent(load);

        assertEquals(Collections.singletonList("PLAYLIST_LOADED:null"), received());
        Playlist loaded = Audio229661_PlaylistManager.getCurrentPlaylist();
        // The current index 1 and the folder, the part of the name before the slash, both survive
        // the save and load.
        assertTrue(loaded.isSameAs(saved) && loaded.matches(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Audio229661", loaded.folder);
        // The loading flag is clear once onHandleIntent has returned.
        assertFalse(Audio229661_PlaylistManager.isLoading(new android.content.ContextWrapper(context)));
    }

    @Test
    public void expandsPlsAndM3uEntriesAndSavesTheResult() throws Exception {
        Intent expand = expandIntent();
        Robolectric.buildService(RadioManager.class, expand).create().get().onHandleIntent(expand);

        // The expansion is reported first, then the save that SAVE_AFTER_EXPANDING asked for.
        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), received());
        Playlist expanded = Radio248407_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.mivorio.dev550261.app509723.Radio248407", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Three entries in, three tracks out: the .pls and the .m3u entry each yield one served
        // track, and the live entry keeps its URL. The expected titles differ from the array
        // titles, so expanded tracks take theirs from the served files.
        assertEquals(3, expanded.size());
        assertEquals(SERVER + "live/radio248408_c.wav", expanded.getItemUrl(0));
        assertEquals("Lakeside Chill", expanded.getItem(0).title);
        assertEquals(SERVER + "live/radio248407_b.wav", expanded.getItemUrl(1));
        assertEquals("Hilltop Late", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());

        // A fresh loader reads the file back to prove the save wrote the expanded tracks, stamped
        // within a minute of now.
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, "Radio248407_playlist.json");
        assertTrue(reader.getPlaylist(context).matches(expanded));
        assertTrue(Math.abs(System.currentTimeMillis() - reader.timestamp) < 60000);
    }

    @Test
    public void refusesAStaleFileAndReportsAMissingOne() throws Exception {
        Playlist old = stations("com.mivorio.dev550261.app509723.Radio248407", "Radio248407/radio_playlist_509723_550261_248407");
        // 25 hours back is 90,000,000 ms, one hour past the 86,400,000 ms limit of the first load
        // below.
        old.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        save(context, old, "Radio248407_playlist.json");
        // One service instance handles four requests in turn on the test thread.
        Radio248407_PlaylistManager manager = Robolectric.buildService(RadioManager.class).create().get();

        manager.onHandleIntent(loadIntent(86400000L));
        manager.onHandleIntent(loadIntent(0L));
        new File(context.getFilesDir(), "Radio248407_playlist.json").delete();
        manager.onHandleIntent(loadIntent(86400000L));
        // Same id and name but no tracks; even with no age limit this load reports ERROR_LOADING.
        save(context, new Playlist.PlaylistBuilder(old.id, old.name).build(), "Radio248407_playlist.json");
        manager.onHandleIntent(loadIntent(0L));

        // One broadcast per call in order: too old for one day, accepted with no limit, file
        // deleted, playlist empty.
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED:null", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING"), received());
        assertFalse(Radio248407_PlaylistManager.isLoading(manager));
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnce() {
        Intent expand = expandIntent();
        Radio248407_PlaylistManager manager = Robolectric.buildService(RadioManager.class, expand).create().get();

        // The CANCEL request arrives through onStartCommand before the expansion runs, and the
        // expansion then reports CANCELLED_EXPANDING exactly once.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(expand);

        assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"), received());
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnItsServer() throws Exception {
        // A server that accepts the playlist request and never answers.
        final ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // Counted down once the silent server has accepted, so CANCEL is sent only while the
        // expansion waits for a reply.
        final CountDownLatch asked = new CountDownLatch(1);
        // The server holds the connection for 20 seconds, longer than the 15-second join below.
        // The worker can only finish in time if the cancel ends its wait.
        new Thread(() -> {
            try (Socket socket = silent.accept()) {
                asked.countDown();
                Thread.sleep(20000);
            } catch (Exception closed) {
                // The client went away.
            }
        }).start();
        // Points the first entry at the silent server; trackArrays is static, so the finally block
        // puts the old row back for the other tests.
        trackArrays[0] = new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/slow.pls", SERVER + "live/radio248407_b.wav", SERVER + "playlists/radio248407.m3u"};
        try {
            final Intent expand = expandIntent();
            final Radio248407_PlaylistManager manager = Robolectric.buildService(RadioManager.class, expand).create().get();
            // onHandleIntent blocks on its own thread, leaving the test thread free to send
            // CANCEL.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            // Fails if the request never reached the server within 10 seconds.
            assertTrue(asked.await(10, TimeUnit.SECONDS));

            manager.onStartCommand(intent("CANCEL", null), 0, 2);
            worker.join(15000);

            assertFalse(worker.isAlive());
            assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"), received());
            // The cancelled expansion leaves no current item and no saved file.
            assertNull(Radio248407_PlaylistManager.getCurrentPlaylist().getCurrentItem());
            assertFalse(new File(context.getFilesDir(), "Radio248407_playlist.json").exists());
        } finally {
            trackArrays[0] = new String[] {SERVER + "playlists/radio248408.pls", SERVER + "live/radio248407_b.wav", SERVER + "playlists/radio248407.m3u"};
            // Closing the listening socket makes an accept still waiting throw, which the server
            // thread swallows.
            silent.close();
        }
    }
}
