package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    private static final String STREAM = "http://127.0.0.1:" + StandInServer.PORT + "/live/tone.wav";

    /**
     * Errors are stored as the URL, a space and the code, so one equality check covers both
     * values.
     */
    private final List<Object> heard = new ArrayList<>();

    private final RemoteInfoTask.DownloadListener streamListener = new RemoteInfoTask.DownloadListener() {
        @Override
        public void onInfoDownloaded(ShoutcastInfo info) {
            heard.add(info);
        }

        @Override
        public void onDownloadError(String url, int errorCode) {
            heard.add(url + " " + errorCode);
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfoReceived(TrackInfo info) {
            heard.add(info);
        }
    };

    @Test
    public void failedLookupsGiveTheirErrorCodeThenNull() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a local port that should refuse
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/live/tone.wav";
        run(new RemoteInfoTask(streamListener), unreachable);
        assertEquals(unreachable + " -2", heard.get(0));
        // Each failed lookup adds two entries, the error and then a null info, so the next failure
        // lands at index 2, the one after at 4, and six entries are expected in all.
        assertEquals(null, heard.get(1));

        HttpServer webSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webSite.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        webSite.start();
        String notStatus = "http://127.0.0.1:" + webSite.getAddress().getPort() + "/";
        try {
            run(new RemoteInfoTask(streamListener), notStatus);
        } finally {
            webSite.stop(0);
        }
        // A 200 page that holds no status line gives -1, unlike the -2 for the refused connection.
        assertEquals(notStatus + " -1", heard.get(2));

        run(new RemoteInfoTask(streamListener), "rtsp://127.0.0.1/live");
        // A scheme other than http is reported as -3.
        assertEquals("rtsp://127.0.0.1/live -3", heard.get(4));
        assertEquals(6, heard.size());
    }

    @Test
    public void assetTagsAreReadFromItsDescriptor() throws Exception {
        File track = File.createTempFile("track", ".wav");
        // The file stays empty because the shadow supplies the tags; they are keyed on the
        // descriptor's file descriptor, offset 0 and length.
        new FileOutputStream(track).close();
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, track.length());
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, track.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetInfoTask(tagListener), descriptor);

        TrackInfo info = (TrackInfo) heard.get(0);
        // The album was not seeded, so it comes back as an empty string, which leaves two spaces
        // between Band and 1999.
        assertEquals("Tune Band  1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void fileTagsFromPathOrUrlAndEmptyOnFailure() throws Exception {
        // The shadow matches sources by equality, so each is registered in the form the lookup
        // opens it: a plain path, or a URL with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        String remote = "http://127.0.0.1:" + StandInServer.PORT + "/b.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.wav"),
                new IllegalArgumentException("no such file"));

        run(new FileInfoTask(tagListener), "/sdcard/a.wav");
        run(new FileInfoTask(tagListener), remote);
        run(new FileInfoTask(tagListener), "/sdcard/gone.wav");

        TrackInfo file = (TrackInfo) heard.get(0);
        assertEquals("Album", file.album);
        assertEquals("", file.title);
        assertEquals("Remote", ((TrackInfo) heard.get(1)).title);
        // A failed read yields the shared empty instance itself, not just an equal copy.
        assertSame(TrackInfo.empty(), heard.get(2));
    }

    @Test
    public void cancelledLookupSaysNothing() throws Exception {
        StandInServer.start();
        RemoteInfoTask task = new RemoteInfoTask(streamListener);
        task.execute(STREAM);
        // Cancelling straight after execute must stop both callbacks, so the list stays empty.
        task.cancel(true);
        waitFor(task);
        assertTrue(heard.isEmpty());
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws InterruptedException {
        task.execute(params);
        waitFor(task);
    }

    private static void waitFor(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polling stops after 15 seconds even if the task never finishes; the test's assertions
        // then fail.
        long end = System.currentTimeMillis() + 15000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper delivers the task's posted completion, and the status becomes
            // FINISHED only after that delivery.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
