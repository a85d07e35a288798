/*
 * Exercises AudioCacheService the way the screens reach it: through started DOWNLOAD and DELETE
 * intents, or through its binder. Every local cache broadcast is collected in arrival order, and
 * await() repeatedly runs the started services and the main looper until the expected broadcast or
 * condition appears. The services map holds one controller per service class and is shared by
 * runServicesBriefly, bindCacheService and runningCacheService; tearDown destroys those
 * controllers and clears the static cache registrations, so no state carries into the next test.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The audio cache as the screens use it: DOWNLOAD and DELETE intents sent to AudioCacheService, or
 * its binder with switchToFile and loadIfNotMissing; the services it starts are run here as the
 * system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the cache service uses.
     */
    private static final String P = "com.mivorio.dev550261.app509723.";
    /**
     * Local address served by the server started in setUp; served() reads the same file names from
     * stubs/www/files to compare bytes.
     */
    private static final String SERVER = "http://127.0.0.1:8765/files/";
    private static final String TRACK_1 = SERVER + "cache_track_1.wav";
    private static final String TRACK_2 = SERVER + "cache_track_2.wav";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so a second start of the same class reuses its instance as the
     * system would. Insertion order fixes the order in which tearDown destroys them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Appends every matching broadcast in arrival order; findBroadcast returns the first match, so
     * an earlier intent wins over a later one for the same event.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Incremented for each startCommand, so every start the test delivers has its own id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Must run before any download is started, since the tracks are fetched from SERVER.
        standin.StandInServer.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // An IntentFilter rejects an intent carrying a category the filter lacks, so adding the
        // default category lets intents sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide instance that outlives this test object, so the
        // receiver must be removed here.
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Registering null for both index names used by these tests clears what a test registered,
        // so the next test starts with nothing registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    @Test
    public void downloadIntentsFetchTracksIntoTheCacheAndAutoplayTheFirst() throws Exception {
        // The autoplay intent fires a test.PLAY broadcast, which countPlayBroadcasts counts.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, IdGenerator.next(), new Intent("test.PLAY"), 0);
        // putExtra replaces the false AUTOPLAY value set by downloadIntent, so only TRACK_1 asks
        // for autoplay.
        application.startService(downloadIntent(TRACK_1).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        application.startService(downloadIntent(TRACK_2));
        // Both downloads are awaited; the order in which they finish is not asserted.
        awaitBroadcast("DOWNLOADED", TRACK_1);
        awaitBroadcast("DOWNLOADED", TRACK_2);

        AudioCacheService cacheService = runningCacheService();
        for (String url : new String[] {TRACK_1, TRACK_2}) {
            assertNotNull(findBroadcast("DOWNLOADING", url));
            assertTrue(cacheService.isInCache(url));
            CacheItem item = cacheService.getCacheItem(url);
            assertTrue(item.available);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            // The cached file must match the served file byte for byte.
            assertArrayEquals(served(url), Files.readAllBytes(new File(cacheService.getCachePath(item.fileName)).toPath()));
        }
        // Exactly one PLAY broadcast is expected, because only the first download carried
        // autoplay.
        assertEquals(1, countPlayBroadcasts());
        assertEquals(R.id.audio_download_notification, shadowOf(cacheService).getLastForegroundNotificationId());
        // Once both downloads are done the service is expected to have left the foreground.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesOneCachedFileAndKeepsTheOther() throws Exception {
        application.startService(downloadIntent(TRACK_1));
        application.startService(downloadIntent(TRACK_2));
        awaitBroadcast("DOWNLOADED", TRACK_1);
        awaitBroadcast("DOWNLOADED", TRACK_2);
        AudioCacheService cacheService = runningCacheService();
        File first = new File(cacheService.getCachePath(TRACK_1));
        File second = new File(cacheService.getCachePath(TRACK_2));

        // DELETE uses the same FROM_URI extra as DOWNLOAD to name the track.
        application.startService(new Intent(P + "AudioCache.action.DELETE", null, application, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", TRACK_1));
        Intent deleted = awaitBroadcast("DELETED", TRACK_1);

        // The DELETED broadcast reports the path the removed file had.
        assertEquals(first.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(first.exists());
        // The record is kept after the delete, but marked unavailable and back in the READY state.
        assertFalse(cacheService.getCacheItem(TRACK_1).available);
        assertEquals(CacheItem.CacheState.READY, cacheService.getCacheItem(TRACK_1).state);
        assertTrue(second.exists());
        assertTrue(cacheService.getCacheItem(TRACK_2).available);
    }

    @Test
    public void theIndexIsSavedAndLoadedByAnotherInstanceWithTheScreensFileMergedIn() throws Exception {
        // Bound and created but never started, as the screens use it; switchToFile picks the index
        // file before anything is downloaded.
        AudioCacheService first = bindCacheService();
        first.switchToFile("audio_cache.dat");
        first.loadIfNotMissing("Radio236451_cache.dat");
        first.downloadWithoutAutoplay(TRACK_1);
        awaitBroadcast("DOWNLOADED", TRACK_1);
        // A null url matches a SAVED broadcast for any track; the index file must exist
        // afterwards.
        awaitBroadcast("SAVED", null);
        assertTrue(application.getFileStreamPath("audio_cache.dat").exists());
        // Removed from the map so tearDown does not destroy it twice, and so the next bind stores
        // its own controller.
        services.remove(AudioCacheService.class.getName()).destroy();
        // A new process: nothing registered, the index comes from its file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        broadcasts.clear();
        // The screen's own index claims TRACK_2 is downloaded at a path outside the cache; the
        // second instance is expected to merge it.
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setPath(TRACK_2, "/music/track_2.wav");
        screenCache.setStatus(TRACK_2, CacheItem.CacheState.DOWNLOADED);
        screenCache.save(application.getFileStreamPath("Radio248407_cache.dat"));

        AudioCacheService second = bindCacheService();
        second.switchToFile("audio_cache.dat");
        second.loadIfNotMissing("Radio248407_cache.dat");
        awaitBroadcast("LOADED", null);
        CacheItem item = second.getCacheItem(TRACK_1);
        assertTrue(item.available);
        assertTrue(new File(second.getCachePath(item.fileName)).exists());
        // Waits both for the merge and for the screen's file to be deleted once it has been
        // merged.
        await(() -> second.isLoaded(TRACK_2) && !application.getFileStreamPath("Radio248407_cache.dat").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(TRACK_2).state);
        // For a merged entry, getCachePath returns the path recorded in the screen's file.
        assertEquals("/music/track_2.wav", second.getCachePath(TRACK_2));
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService cacheService = bindCacheService();
        cacheService.switchToFile("audio_cache.dat");
        cacheService.downloadWithoutAutoplay(TRACK_1);
        // Switching before the download ends makes the finished download land in audio_cache.dat,
        // not in the file now active.
        cacheService.switchToFile("other_cache.dat");
        awaitBroadcast("DOWNLOADED", TRACK_1);

        CacheItem item = AudioCacheMap.load(application.getFileStreamPath("audio_cache.dat")).getItem(TRACK_1);
        assertTrue(item.available);
        assertTrue(new File(cacheService.getCachePath(item.fileName)).exists());
        // The active index, other_cache.dat, is expected not to know TRACK_1.
        assertFalse(cacheService.isLoaded(TRACK_1));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void aTrackAlreadyInTheCacheLeavesTheForegroundAtOnce() throws Exception {
        AudioCacheService cacheService = bindCacheService();
        cacheService.switchToFile("audio_cache.dat");
        cacheService.downloadWithoutAutoplay(TRACK_1);
        awaitBroadcast("DOWNLOADED", TRACK_1);

        // A second request for a cached track returns true right away, and the service leaves the
        // foreground without waiting for any download.
        assertTrue(cacheService.downloadWithoutAutoplay(TRACK_1));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void aMissingUrlGivesTheErrorBroadcastAndLeavesNoFile() throws Exception {
        // The server has no such file, so the request gets a 404.
        String missing = SERVER + "no_such_track.wav";
        application.startService(downloadIntent(missing));
        Intent error = awaitBroadcast("ERROR", null);

        assertTrue(error.getStringExtra(P + "extra.FILE").contains("404"));
        AudioCacheService cacheService = runningCacheService();
        assertEquals(CacheItem.CacheState.ERROR, cacheService.getCacheItem(missing).state);
        // Expects the cache directory to exist and hold no partial file after the failure.
        String[] cached = new File(cacheService.getCachePath(missing)).getParentFile().list();
        assertEquals(0, cached.length);
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    private Intent downloadIntent(String url) {
        // An explicit intent for AudioCacheService with autoplay off; callers may override the
        // extra.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, application, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", false);
    }

    private AudioCacheService bindCacheService() {
        // Created without onStartCommand; the controller is stored so runningCacheService and
        // tearDown can find it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(application, AudioCacheService.class));
        // The service's binder is a ServiceBinder whose serviceRef yields the service instance
        // itself.
        return (AudioCacheService) binder.serviceRef.get();
    }

    private AudioCacheService runningCacheService() {
        // Only valid once runServicesBriefly or bindCacheService has created the service;
        // otherwise the map lookup gives null.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    private int countPlayBroadcasts() {
        int count = 0;
        // Counts global broadcasts with the test action, which is what the autoplay intent sends.
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private byte[] served(String url) throws Exception {
        // Strips SERVER from the url, for example TRACK_1 gives cache_track_1.wav read from
        // stubs/www/files.
        return Files.readAllBytes(new File("stubs/www/files", url.substring(SERVER.length())).toPath());
    }

    private Intent awaitBroadcast(String event, String url) throws Exception {
        // The condition can only answer true or false, so the matching intent is looked up again
        // afterwards.
        await(() -> findBroadcast(event, url) != null);
        return findBroadcast(event, url);
    }

    /** Runs the started services and the main looper until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // A ten second wall-clock limit; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            runServicesBriefly();
        }
    }

    private Intent findBroadcast(String event, String url) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + event).equals(intent.getAction())
                    && (url == null || url.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    /** Starts each service the app asked for, one instance a class as the system keeps them. */
    @SuppressWarnings("unchecked")
    private void runServicesBriefly() throws Exception {
        Intent intent;
        // Drains the queue of started services; services started while handling a command are
        // picked up in the same loop.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(className);
            if (controller == null) {
                // The first intent for a class creates the service; later intents only reach
                // startCommand.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
                services.put(className, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling the main looper runs posted work, including local broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives work running off the main thread time to progress between rounds.
        Thread.sleep(10);
    }
}
