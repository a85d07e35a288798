/*
 * Sets up, for one player screen class, everything the screen tests drive. StandInServer is
 * started, its live streams and the screen's asset tracks are registered with ShadowMediaPlayer,
 * and AudioService and AudioCacheService are created so that binding to them returns their own
 * binders. Subclasses pass the screen and its flags, call open to build the activity, and then use
 * runServices to hand each started service intent to its service, because Robolectric only records
 * those intents. The row, menu and dialog helpers all read the activity field, so open must come
 * first and the field must be reassigned after a recreation. Resource, asset and cache names are
 * all built from the screen's simple class name.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;

import standin.StandInServer;

/** What the player screen tests share: the screen built by Robolectric, its services and the stand-in server. */
public abstract class ScreenFixture {

    /**
     * The activity class under test; its simple name prefixes every per-screen resource, asset
     * folder and cache file name used here.
     */
    final Class<? extends MivorioActivity> screen;
    /**
     * The three flags come from each parameter row; the fixture only stores them for tests to
     * compare against.
     */
    final boolean shares;
    final boolean setsSounds;
    final boolean showsTags;
    Application application;
    AudioService audioService;
    ServiceController<AudioService> audioServiceController;
    ServiceController<AudioCacheService> cacheServiceController;
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity activity;
    /**
     * Last start id given to AudioService; runServices increments it before each start, so ids run
     * 1, 2, 3 and on within a test.
     */
    int startId;

    ScreenFixture(Class<? extends MivorioActivity> screen, boolean shares, boolean setsSounds, boolean showsTags) {
        this.screen = screen;
        this.shares = shares;
        this.setsSounds = setsSounds;
        this.showsTags = showsTags;
    }

    @Before
    public void setUp() throws Exception {
        StandInServer server = StandInServer.start();
        application = RuntimeEnvironment.getApplication();
        // Each file under the server's live folder is registered at the URL the server serves it
        // from, with a duration of 3,600,000 ms (one hour) and no preparation delay, so those
        // streams can prepare and play.
        for (File stream : new File(server.getRoot(), "live").listFiles()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + StandInServer.PORT + "/live/" + stream.getName()),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        // An asset track is known to the media shadows by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : array("track_files")) {
            // Entries with a colon are taken as URLs, not asset names, so only plain file names
            // are looked up in the screen's asset folder.
            if (!file.contains(":")) {
                ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(3600000, 0));
            }
        }
        audioServiceController = Robolectric.buildService(AudioService.class).create();
        audioService = audioServiceController.get();
        // bindService for AudioService now returns the binder of this one created instance, so the
        // activity and runServices act on the same audioService.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AudioService.class),
                audioService.onBind(new Intent()));
        cacheServiceController = Robolectric.buildService(AudioCacheService.class).create();
        // The cache service is matched by its intent and also returns the binder of the instance
        // created here.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, AudioCacheService.class),
                new ComponentName(application, AudioCacheService.class), cacheServiceController.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller stays null when a test never calls open, as when it builds its own
            // activity.
            controller.pause().stop().destroy();
        }
        audioServiceController.destroy();
        cacheServiceController.destroy();
        // Registrations on AudioCacheService are static and outlive this test instance;
        // registering null under the shared name keeps one test's cache from being read by the
        // next.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    void open(Intent intent) {
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        // Services the activity started while being created and resumed only run once runServices
        // hands them their intents.
        runServices();
    }

    /** Hands every intent the app started to its service, until none is left. */
    void runServices() {
        // Each round idles the main looper first, so work a service posted there can start further
        // services; 50 rounds without an empty queue fails the test instead of looping forever.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (service == AudioService.class) {
                    // The AudioService intent goes to the shared instance, not a new one, so the
                    // bound and the started service are the same object.
                    audioService.onStartCommand(intent, 0, ++startId);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    // Each IntentService intent gets a fresh instance; onHandleIntent is
                    // protected, so it is called by reflection on the test thread and the instance
                    // is destroyed afterwards. Intents for any other service class are taken off
                    // the queue without being run.
                    @SuppressWarnings("unchecked")
                    IntentServiceController<? extends IntentService> worker = Robolectric.buildIntentService(
                            (Class<? extends IntentService>) service, intent).create();
                    Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(worker.get(), intent);
                    worker.destroy();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("services never settle");
    }

    void awaitLookupEnd() throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, while the activity still has
        // a dialog under id 3, letting main-looper work run after each sleep.
        for (int i = 0; i < 200 && shadowOf(activity).getDialogById(3) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("the lookup never ends", shadowOf(activity).getDialogById(3));
    }

    Dialog awaitTrackInfo() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts only when it is showing and holds a title_text view, so other
            // dialogs shown on the way are passed over.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info dialog");
    }

    View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at 1080 by 1920 pixels binds view holders for the rows that
        // fit; a position beyond them has no holder and the call fails.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu, as its long press builds it. */
    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    Menu optionsMenu() {
        // Idling after invalidation lets the menu be rebuilt before it is read from the toolbar.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    MenuItem findByTitle(Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared as strings against the resolved resource text; null means the
            // menu has no such item, which tests read as the screen not offering it.
            if (activity.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    int titleId() {
        // For Radio127750 this resolves the string Radio127750_activity_title; getIdentifier gives
        // 0 when no such resource exists.
        return application.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", application.getPackageName());
    }

    String[] array(String name) {
        return application.getResources().getStringArray(id(name));
    }

    int id(String array) {
        // For example, id("track_files") on Radio127750 resolves the array resource
        // Radio127750_track_files.
        return application.getResources().getIdentifier(screen.getSimpleName() + "_" + array, "array", application.getPackageName());
    }

    /** An asset track of the screen, as the media shadows know it. */
    DataSource asset(String file) throws IOException {
        // The descriptor is closed at once because only its start offset is needed, which yields
        // the same "asset@" key the transform in setUp builds for that asset.
        AssetFileDescriptor descriptor = application.getAssets().openFd(screen.getSimpleName() + "/" + file);
        descriptor.close();
        return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
    }

    /** The stand-in's stream status fields, as the screen's lookup reads them. */
    static String[] statusPage() throws Exception {
        URL url = new URL("http://127.0.0.1:" + StandInServer.PORT + "/7.html");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
            // Only the first line is read; tags are stripped and the text is split into at most
            // seven fields, so any further commas stay inside the seventh.
            return in.readLine().replaceAll("<[^>]*>", "").split(",", 7);
        }
    }
}
