/*
 * Drives each audio screen, one run per class in screens(), against a real AudioService and
 * AudioCacheService whose binders setUp hands to bindService. deliver() stands in for the system
 * by passing each intent the screen started either to the playback service or to a
 * _PlaylistManager IntentService run on the test thread. Tests tap rows and choose menu items,
 * call deliver() after each, then move the main looper clock forward with play() so tracks end.
 * Each source reports TRACK_MILLIS, so one play() of TRACK_MILLIS + 100 lets exactly one track
 * finish.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/**
 * What only the audio screens do (ScreensTest has the jobs all player screens share): the next
 * track at the end of one, the repeat and shuffle the menu sets, and coming back to a playing screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Length every source reports; the extra 100 ms in each play() lets the end of a track pass.
     */
    private static final int TRACK_MILLIS = 3000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each class gives one run, named after it in the report.
        return Arrays.asList(new Object[][] {
                { Audio226837.class }, { Audio229661.class }, { Audio617207.class }, { Audio617315.class } });
    }

    private final Class<? extends MivorioActivity> screen;
    private Application application;
    private AudioService service;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;
    private String[] titles;

    public AudioScreensTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        application = RuntimeEnvironment.getApplication();
        // One provider answers for every source, so no url has to be registered in advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The service is created from a START intent, and its binder is what binding to
        // AudioService returns, so the screen and the test share one instance.
        Intent start = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, application, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), service.onBind(start));
        // Binding to AudioCacheService gets the binder of a freshly created cache service.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, AudioCacheService.class),
                new ComponentName(application, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(start));
        // Titles are looked up by name, for example Audio226837_track_titles for the first class;
        // each screen must define such an array.
        titles = application.getResources().getStringArray(application.getResources().getIdentifier(
                screen.getSimpleName() + "_track_titles", "array", application.getPackageName()));
        // setup runs create, start and resume; deliver then hands over whatever those started.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        deliver();
    }

    private void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Hands the intents the screen started to the playback service and the playlist manager. */
    private void deliver() {
        // Idles first so that posted work has queued its startService calls.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Called directly with startId 1 for every intent.
                service.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                // The IntentService is built with the intent and its onHandleIntent runs
                // synchronously on this thread instead of on a worker.
                try {
                    Class<?> manager = Class.forName(intent.getComponent().getClassName());
                    @SuppressWarnings("unchecked")
                    IntentService worker = Robolectric.buildIntentService((Class<? extends IntentService>) manager, intent).create().get();
                    // getDeclaredMethod finds only a method declared on the manager class itself,
                    // not an inherited one.
                    Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(worker, intent);
                } catch (ReflectiveOperationException e) {
                    // Any reflection failure fails the test instead of being skipped.
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets follow-up intents be queued and drained by the same
            // loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView binds no rows; only rows laid out within the
        // 800 px get a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        deliver();
    }

    private void choose(int menuItemId) {
        // Goes through the activity's options item handling, as a real menu tap would.
        shadowOf(activity).clickMenuItem(menuItemId);
        deliver();
    }

    private Menu optionsMenu() {
        // A fresh menu each call, so checked states come from the screen's current
        // onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void theNextTrackFollowsAtTheEndOfOne() {
        tapRow(0);
        // Row 0 ends after 3000 ms and the list moves on to row 1, both in the service and in the
        // screen's title.
        play(Duration.ofMillis(TRACK_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], nowPlaying());
        // Repeat is off: the list ends after its last track.
        tapRow(titles.length - 1);
        play(Duration.ofMillis(TRACK_MILLIS + 100));
        assertTrue(service.isStopped());
    }

    @Test
    public void playbackFollowsTheRepeatAndShuffleChosenInTheMenu() {
        int last = titles.length - 1;
        // Single repeat is set before the tap, so the last track starts over instead of stopping.
        choose(R.id.repeat_mode_single);
        tapRow(last);
        play(Duration.ofMillis(TRACK_MILLIS + 100));
        assertTrue(service.isPlaying());
        assertEquals(titles[last], service.getCurrentItem().title);

        // Switching to repeat all while the last track plays wraps to the first at its end.
        choose(R.id.repeat_mode_all);
        play(Duration.ofMillis(TRACK_MILLIS + 100));
        assertEquals(titles[0], service.getCurrentItem().title);

        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // In some order, each track comes once before the first comes again.
        Set<String> heard = new HashSet<>();
        // titles.length track ends with shuffle on; the set equals all titles only if each was
        // heard, so with distinct titles none repeated.
        for (int i = 0; i < titles.length; i++) {
            play(Duration.ofMillis(TRACK_MILLIS + 100));
            heard.add(service.getCurrentItem().title);
        }
        assertEquals(new HashSet<>(Arrays.asList(titles)), heard);

        // In the shuffled state the screen is expected to show the no_current_track toast.
        choose(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comingBackShowsWhatIsPlaying() {
        tapRow(1);
        // Stopping and restarting the same activity acts as leaving the screen and coming back;
        // deliver passes on what the restart started.
        controller.pause().stop();
        controller.restart().start().resume();
        deliver();
        assertEquals(titles[1], nowPlaying());
        // recreate builds a new activity instance, so the field must point at it before any
        // lookup.
        controller.recreate();
        activity = controller.get();
        deliver();
        assertEquals(titles[1], nowPlaying());
        // A visible pause button shows the screen knows the track is still playing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
