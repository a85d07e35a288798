/*
 * Checks the track info of a live stream whose server has no status page, for the eleven screens
 * whose playlist can be loaded from a saved file. A local HTTP server answers every request with
 * 404 and counts the requests. A playlist holding only that stream is saved under the screen's
 * name before the screen opens. Track info is then asked for twice on row 0, and the server must
 * have been asked just once.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/** The screens whose list the playlist manager loads, so that it can hold a saved stream. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamScreensTest extends ScreenFixture {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Radio127750.class}, {Radio127751.class}, {Radio177305.class}, {Radio197632.class}, {Radio236451.class},
                {Radio236453.class}, {Radio248407.class}, {Radio248408.class}, {Radio248409.class}, {Radio252761.class},
                {Audio617315.class},
        });
    }

    public StreamScreensTest(Class<? extends MivorioActivity> screen) {
        // This test uses none of the flags, so all three are false.
        super(screen, false, false, false);
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when building the stream
        // URL.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A 404 with length -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        station.start();
        try {
            AudioItem silent = new AudioItem("http://127.0.0.1:" + station.getAddress().getPort() + "/live/silent.wav",
                    "Silent Station", "No status page.", null, null, null, AudioItem.TrackType.LIVE_STREAM);
            // The file is named after the screen, Radio127750_playlist.json for Radio127750, so
            // row 0 of the opened screen is expected to be this stream.
            new Playlist.PlaylistLoader(new Playlist(screen.getName(), screen.getSimpleName() + "/saved", Arrays.asList(silent)))
                    .save(application, screen.getSimpleName() + "_playlist.json");
            open(null);
            for (int time = 0; time < 2; time++) {
                activity.onContextItemSelected(findByTitle(contextMenu(0), R.string.audio_context_menu_track_info));
                if (time == 0 && screen == Radio248407.class) {
                    // This screen's first failed lookup only takes the progress dialog away.
                    awaitLookupEnd();
                    assertNull(shadowOf(activity).getDialogById(2));
                    continue;
                }
                // For every other ask the dialog shows the stream's own title, hides the shoutcast
                // text and closes on its positive button.
                Dialog info = awaitTrackInfo();
                assertEquals("Silent Station", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(info.isShowing());
            }
            // One request over two asks: the failed lookup is not repeated.
            assertEquals(1, asked.get());
        } finally {
            // stop(0) shuts the server down at once, even when an assertion failed.
            station.stop(0);
        }
    }
}
