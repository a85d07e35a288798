package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Audio226837" }, { "Audio229661" }, { "Audio617207" }, { "Audio617315" } });
    }

    private final String screen;
    private Application application;
    private AudioService service;
    private ActivityController<MivorioActivity> controller;
    private MivorioActivity activity;

    public AudioScreensTest(String screen) {
        this.screen = screen;
    }

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent start = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, application, AudioService.class);
        service = Robolectric.buildService(AudioService.class, start).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), service.onBind(start));
        Class<MivorioActivity> type = (Class<MivorioActivity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to the services, as the system would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapARowToPlay() {
        RecyclerView list = list();
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(1).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
        assertEquals(titles[1], text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
    }
}
