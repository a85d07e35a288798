package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The four audio screens, opened as the launcher opens them, playing their asset tracks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    private static final int TRACK_MILLIS = 3000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // screen, its context menu's sound items, share offered, tags shown in the track info
        return Arrays.asList(new Object[][] {
                { "Audio226837", false, false, true },
                { "Audio229661", true, false, false },
                { "Audio617207", false, true, true },
                { "Audio617315", false, true, true } });
    }

    private final String screen;
    private final boolean setsSounds;
    private final boolean shares;
    private final boolean showsTags;
    private Application application;
    private AudioService service;
    private ActivityController<MivorioActivity> controller;
    private MivorioActivity activity;
    private String[] titles;

    public AudioScreensTest(String screen, boolean setsSounds, boolean shares, boolean showsTags) {
        this.screen = screen;
        this.setsSounds = setsSounds;
        this.shares = shares;
        this.showsTags = showsTags;
    }

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // An asset is known to the media shadows by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Intent start = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, application, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), service.onBind(start));
        titles = application.getResources().getStringArray(
                application.getResources().getIdentifier(screen + "_track_titles", "array", application.getPackageName()));
        Class<MivorioActivity> type = (Class<MivorioActivity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Hands the intents the screen started to the playback service, as the system would. */
    private void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(application).peekNextStartedService()) != null
                && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(application).getNextStartedService();
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private boolean choose(int menuItemId) {
        boolean handled = shadowOf(activity).clickMenuItem(menuItemId);
        deliver();
        return handled;
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The row's context menu, as a long press builds it. */
    private Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private MenuItem contextItem(Menu menu, int titleId) {
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                activity.getPackageName())), activity.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[2], ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(new MivorioActivity.ParentChecker().isReachable(activity, "material"));
    }

    @Test
    public void aTappedRowPlaysPausesResumesAndStops() {
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        play(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);

        assertTrue(choose(R.id.stop));
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void theNextTrackFollowsAtTheEndOfOne() {
        row(0).performClick();
        deliver();
        play(Duration.ofMillis(TRACK_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        play(Duration.ofMillis(2 * TRACK_MILLIS + 200));
        assertTrue(service.isStopped());
    }

    @Test
    public void playbackFollowsTheRepeatAndShuffleChosenInTheMenu() {
        choose(R.id.repeat_mode_single);
        row(2).performClick();
        deliver();
        play(Duration.ofMillis(TRACK_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals(titles[2], service.getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        choose(R.id.repeat_mode_all);
        play(Duration.ofMillis(TRACK_MILLIS + 100));
        assertEquals(titles[0], service.getCurrentItem().title);

        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // In any order, each track comes once before the first comes again.
        Set<String> heard = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            play(Duration.ofMillis(TRACK_MILLIS + 100));
            heard.add(service.getCurrentItem().title);
        }
        assertEquals(new HashSet<>(Arrays.asList(titles)), heard);
    }

    @Test
    public void theMenuGoesToTheCurrentTrackAndStops() {
        assertTrue(choose(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        deliver();
        assertTrue(choose(R.id.stop));
        assertTrue(service.isStopped());
        // Asset lists are built from the resources: there is nothing to refresh.
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aRowsContextMenuShowsTheTrackInfoWithTheAssetsTags() throws Exception {
        AssetFileDescriptor asset = application.getAssets().openFd(screen + "/" + application.getResources().getStringArray(
                application.getResources().getIdentifier(screen + "_track_files", "array", application.getPackageName()))[1]);
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        assertTrue(activity.onContextItemSelected(contextItem(contextMenu(1), R.string.audio_context_menu_track_info)));
        Dialog info = waitForTrackInfo();
        TextView artist = (TextView) info.findViewById(R.id.artist_text);
        if (showsTags) {
            assertEquals("Tagged Artist", artist.getText().toString());
            assertEquals("Tagged Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        } else {
            assertEquals(View.GONE, artist.getVisibility());
        }
        String description = application.getResources().getStringArray(application.getResources().getIdentifier(
                screen + "_track_descriptions", "array", application.getPackageName()))[1];
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Leaving and coming back keeps the dialog and what it shows.
        controller.recreate();
        activity = controller.get();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(((TextView) info.findViewById(R.id.title_text)).getText().toString(),
                ((TextView) again.findViewById(R.id.title_text)).getText().toString());
    }

    private Dialog waitForTrackInfo() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info");
    }

    @Test
    public void aTrackIsSetAsRingtoneNotificationAndAlarmSound() {
        Menu menu = contextMenu(0);
        int[] items = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        if (!setsSounds) {
            for (int item : items) {
                assertNull(contextItem(menu, item));
            }
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < items.length; i++) {
            assertTrue(activity.onContextItemSelected(contextItem(menu, items[i])));
            idle();
            Intent request;
            do {
                request = shadowOf(application).getNextStartedService();
            } while (!SetRingtoneService.class.getName().equals(request.getComponent().getClassName()));
            Robolectric.buildIntentService(SetRingtoneService.class, request).create().handleIntent();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(application, types[i]));
        }
    }

    @Test
    public void sharesWhatIsPlaying() {
        MenuItem share = optionsMenu().findItem(R.id.share);
        if (!shares) {
            assertNull(share);
            return;
        }
        row(2).performClick();
        deliver();
        assertTrue(choose(R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[2]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void comingBackShowsWhatIsPlaying() {
        row(1).performClick();
        deliver();
        controller.pause().stop();
        controller.restart().start().resume();
        deliver();
        assertEquals(titles[1], text(R.id.track_title));
        controller.recreate();
        activity = controller.get();
        deliver();
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }
}
