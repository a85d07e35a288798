/*
 * Runs the same user-level checks against each of fourteen player screens, with the fixture
 * building the screen and running its services. Each test opens the screen, acts through rows,
 * context menus, the options menu or the controls, then runs the started services so AudioService,
 * AudioCacheService and the intent services react before the assertions. The three flags of each
 * parameter row decide whether sharing, setting sounds and showing tags are expected. Other
 * per-screen differences are picked by whether the first track file is an asset or a URL, by a
 * fixed list of Wi-Fi-only screens, or by whether the playlist is expandable.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import standin.StandInServer;

/**
 * The player screens as a user works them from the launcher: each built by Robolectric, its
 * services run through the intents it sends, against the stand-in server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest extends ScreenFixture {

    /**
     * The screen, whether it offers sharing, setting a track as a sound, and showing an asset's tags
     * (per-screen flags in its code).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Rows follow the constructor's order of screen, shares, setsSounds and showsTags; only
        // Audio229661 sets sounds and five screens share.
        return Arrays.asList(new Object[][] {
                {Radio127750.class, true, false, true},
                {Radio127751.class, true, false, true},
                {Radio177305.class, false, false, true},
                {Radio197632.class, false, false, true},
                {Radio236451.class, false, false, true},
                {Radio236453.class, false, false, true},
                {Radio248407.class, false, false, true},
                {Radio248408.class, false, false, true},
                {Radio248409.class, false, false, true},
                {Radio252761.class, true, false, true},
                {Audio226837.class, false, false, true},
                {Audio229661.class, false, true, true},
                {Audio617207.class, true, false, true},
                {Audio617315.class, true, false, true},
        });
    }

    public ScreensTest(Class<? extends MivorioActivity> screen, boolean shares, boolean setsSounds, boolean showsTags) {
        super(screen, shares, setsSounds, showsTags);
    }

    @Test
    public void bindsTheCacheWhichMergesTheScreensOwnCacheFile() throws Exception {
        // A cache file named after the screen, such as Radio127750_cache.dat, is written before
        // the screen opens, holding one downloaded entry for this URL.
        String url = "http://127.0.0.1:" + StandInServer.PORT + "/files/cache_track_1.wav";
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        File file = application.getFileStreamPath(screen.getSimpleName() + "_cache.dat");
        screenCache.save(file);
        open(null);
        // The merge is awaited by polling, up to 100 rounds of 20 ms with services run each round,
        // until the screen's file is gone; its entry must then be in the shared audio_cache.dat
        // map.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
            runServices();
        }
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache("audio_cache.dat").getStatus(url));
    }

    @Test
    public void aDownloadedCopyCountsOnMobileDataUnlessTheScreenKeepsCopiesOnlyOnWifi() throws Exception {
        // Robolectric's active network is mobile data, which is metered. The second track is not
        // the one that plays.
        String url = array("track_files")[1];
        // An empty file is enough for the downloaded copy; only its path goes into the cache
        // entry.
        File copy = new File(application.getFilesDir(), "copy.wav");
        copy.createNewFile();
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        screenCache.setPath(url, copy.getAbsolutePath());
        screenCache.save(application.getFileStreamPath(screen.getSimpleName() + "_cache.dat"));
        open(null);
        // Coming back to the screen syncs the cache against the list it holds.
        controller.pause().stop().restart().start().resume();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Polls while the entry still reads downloaded but not available, that is until the sync
        // has either reset it or marked it available.
        for (int i = 0; i < 100 && cache.getStatus(url) == CacheItem.CacheState.DOWNLOADED && !cache.getItem(url).available; i++) {
            Thread.sleep(20);
            runServices();
        }
        // These four screens must drop the copy on metered data, leaving status NONE and not
        // available; every other screen keeps it DOWNLOADED and available.
        boolean wifiOnly = Arrays.asList(Radio177305.class, Radio197632.class, Radio236451.class, Radio252761.class).contains(screen);
        assertEquals(wifiOnly ? CacheItem.CacheState.NONE : CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertEquals(!wifiOnly, cache.getItem(url).available);
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent opened = null;
        android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The launcher lists entries by screen title; clicking the matching one records the
            // intent it starts, which then opens the screen as the launcher would.
            if (list.getItemAtPosition(i).equals(home.getString(titleId()))) {
                list.performItemClick(list.getChildAt(i), i, i);
                opened = shadowOf(home).getNextStartedActivity();
            }
        }
        assertNotNull(opened);
        open(opened);
        // The action bar title, the row count and each row's title text must match the screen's
        // own title string and track_titles array, in order.
        assertEquals(activity.getString(titleId()), activity.getSupportActionBar().getTitle());
        String[] titles = array("track_titles");
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertTrue(new MivorioActivity.ParentChecker().isReachable(activity, "material"));
    }

    @Test
    public void playsPausesResumesAndStopsFromTheControls() {
        open(null);
        // Row 1 is the second track, so the checks below expect playlist index 1 and that title in
        // the now playing text.
        row(1).performClick();
        runServices();
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        TextView time = (TextView) activity.findViewById(R.id.time_current);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(audioService.getNowPlayingText(), title.getText().toString());
        assertTrue(title.getText().toString().contains(array("track_titles")[1]));
        // Advancing the main looper clock by 2,500 ms must show 0:02, whole seconds only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", time.getText().toString());

        pause.performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        play.performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());

        // Screens differ in where stop lives: a stop view in the layout or a stop item in the
        // options menu.
        if (activity.findViewById(R.id.stop) != null) {
            activity.findViewById(R.id.stop).performClick();
        } else {
            optionsMenu().performIdentifierAction(R.id.stop, 0);
        }
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        // After stop the play control is back and the elapsed time reads 0:00.
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void showsTheTrackInfoFromTheContextMenuAndKeepsItAcrossRecreation() throws Exception {
        String file = array("track_files")[0];
        // A first track file with a colon is a URL served by StandInServer and gets no tags; an
        // asset name gets artist, album and year metadata keyed by its asset data source.
        DataSource tags = file.contains(":") ? null : asset(file);
        if (tags != null) {
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
            ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        open(null);
        ContextMenu menu = contextMenu(0);
        // The share item in row 0's context menu is checked against the shares flag before the
        // track info item is chosen.
        assertEquals(shares, findByTitle(menu, R.string.audio_context_menu_share) != null);
        activity.onContextItemSelected(findByTitle(menu, R.string.audio_context_menu_track_info));
        Dialog info = awaitTrackInfo();
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        String shoutcast = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        TextView artist = (TextView) info.findViewById(R.id.artist_text);
        if (tags == null) {
            // For a stream, the dialog title starts with the track title and ends with field 6 of
            // the status page, and the shoutcast text holds the online status and a listeners line
            // formatted from fields 0 and 4.
            String[] status = statusPage();
            assertTrue(title, title.startsWith(array("track_titles")[0]) && title.endsWith(status[6]));
            assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_status_online)));
            assertTrue(shoutcast, shoutcast.contains(activity.getString(R.string.metadata_current_listeners,
                    Integer.parseInt(status[0]), Integer.parseInt(status[4]))));
        } else if (showsTags) {
            assertEquals("Tagged Artist", artist.getText().toString());
            assertEquals("Tagged Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        } else {
            // When a screen shows no tags, its artist view must be hidden.
            assertEquals(View.GONE, artist.getVisibility());
        }
        // The description comes from track_descriptions whatever the kind of track.
        assertEquals(array("track_descriptions")[0], ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // recreate replaces the activity instance, so the field is reassigned before services run
        // and before any helper reads it.
        controller.recreate();
        activity = controller.get();
        runServices();
        // Robolectric's activity keeps shown dialogs apart from the framework's managed ones, so
        // it does not show them again after recreation by itself: ask for it as the framework does.
        activity.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog must be a new, showing instance with the same title and shoutcast
        // texts as before.
        assertTrue(restored != info && restored.isShowing());
        assertEquals(title, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals(shoutcast, ((TextView) restored.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void setsATrackAsEachSoundWhereTheScreenOffersIt() {
        open(null);
        ContextMenu menu = contextMenu(0);
        int[] items = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Storage is mounted and write permission granted before any item is chosen, so each sound
        // is set with both in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < items.length; i++) {
            MenuItem item = findByTitle(menu, items[i]);
            // Each of the three items must be present exactly when setsSounds is true; a chosen
            // item must be handled and, once runServices has run the started service, a default
            // URI must exist for the matching type, for example TYPE_ALARM for the alarm item.
            assertEquals(setsSounds, item != null);
            if (item != null) {
                assertTrue(activity.onContextItemSelected(item));
                runServices();
                assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(application, types[i]));
            }
        }
    }

    @Test
    public void stoppingBeforeTheServicesConnectReleasesBothBindings() {
        // The activity is only created, started and stopped, with no idling or runServices in
        // between.
        Robolectric.buildActivity(screen).create().start().stop();

        // The bound list is copied so removeAll leaves the shadow's own list alone; any connection
        // left over was bound and never unbound.
        java.util.List<android.content.ServiceConnection> bound = new java.util.ArrayList<>(shadowOf(application).getBoundServiceConnections());
        bound.removeAll(shadowOf(application).getUnboundServiceConnections());
        assertTrue(bound.toString(), bound.isEmpty());
    }

    @Test
    public void sharesWhatIsPlayingWhereTheScreenOffersIt() {
        open(null);
        Menu options = optionsMenu();
        // A screen without sharing must not have a share item in its options menu.
        if (!shares) {
            assertNull(options.findItem(R.id.share));
            return;
        }
        // Playing row 0 first gives a now playing text, which the shared text must start with
        // through the listening_to string.
        row(0).performClick();
        runServices();
        assertTrue(options.performIdentifierAction(R.id.share, 0));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.listening_to, audioService.getNowPlayingText())));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open(null);
        Menu options = optionsMenu();
        MenuItem refresh = options.findItem(R.id.refresh);
        // Whether a refresh item is expected follows Playlist.isExpandable over the screen's
        // track_types and track_files arrays.
        if (!Playlist.isExpandable(activity, id("track_types"), id("track_files"))) {
            // A list with nothing to expand is built from the resources and offers no refresh.
            assertNull(refresh);
            return;
        }
        assertTrue(options.performIdentifierAction(R.id.refresh, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh item's action view is expanded while the expand request is pending and must
        // collapse once runServices has handled it.
        assertTrue(refresh.isActionViewExpanded());
        // peekNextStartedService leaves the intent queued, so runServices still hands it to its
        // service below.
        Intent expand = shadowOf(application).peekNextStartedService();
        assertTrue(expand.getAction(), expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(array("track_titles").length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
