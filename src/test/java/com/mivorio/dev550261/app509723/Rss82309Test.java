/*
 * Opens the Rss82309 feed screen in Robolectric with the local server running. It checks the grid
 * of items, pull to refresh, opening an item in RSSClassicContentActivity, and the row shown after
 * a failed load. An executor set in startServer queues every AsyncTask the screen starts in loads.
 * load() checks that the refresh indicator spins, runs the one waiting load, delivers its result
 * on the main looper and checks that the indicator stops. Two tests rewrite or move the served
 * feed file and restore it in a finally block.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Rss82309Test {

    /**
     * The file served as this screen's feed; the refresh and failure tests change it.
     */
    private static final File FEED = new File("stubs/www/feeds/rss82309.xml");

    /** The feed loads, held here until a test runs them. */
    private final List<Runnable> loads = new ArrayList<Runnable>();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        // Background work is queued instead of run, so each test decides when a feed load happens.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable load) {
                loads.add(load);
            }
        });
    }

    private Rss82309 openAndLoad() {
        Rss82309 activity = Robolectric.buildActivity(Rss82309.class).setup().get();
        load(activity);
        return activity;
    }

    private static SwipeRefreshLayout swipe(Rss82309 activity) {
        return (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
    }

    /** Runs the waiting feed load, which the refresh indicator shows until it is done. */
    private void load(Rss82309 activity) {
        assertTrue(swipe(activity).isRefreshing());
        // Exactly one load must be waiting; a second would mean the screen started two fetches.
        assertEquals(1, loads.size());
        loads.remove(0).run();
        // run() does the background fetch, and idling the main looper then delivers its result to
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe(activity).isRefreshing());
    }

    private static RecyclerView list(Rss82309 activity) {
        return (RecyclerView) activity.findViewById(R.id.rss_list);
    }

    /** The texts of the title views of the rows on screen. */
    private static List<String> shownTitles(Rss82309 activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<String>();
        // Only rows attached to the RecyclerView are read, so titles come in screen order and rows
        // off screen are absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.rss_row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void showsTheFeedsItemsInTheGrid() {
        Rss82309 activity = openAndLoad();
        assertEquals("News", activity.getSupportActionBar().getTitle());
        // The feed holds four items, shown in feed order.
        assertEquals(4, list(activity).getAdapter().getItemCount());
        List<String> titles = shownTitles(activity);
        assertEquals("Harbour opens its new quay", titles.get(0));
        assertEquals("Winter market on the square", titles.get(1));
        // 320 dp wide: four spans of 80 dp, an item two of them (nearest to 180 dp).
        GridLayoutManager grid = (GridLayoutManager) list(activity).getLayoutManager();
        assertEquals(4, grid.getSpanCount());
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(0));
        View row = list(activity).getChildAt(0);
        assertEquals("The new quay takes ferries and sailing boats from Monday.",
                ((TextView) row.findViewById(R.id.rss_row_summary)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rss_row_image).getVisibility());
    }

    @Test
    public void pullToRefreshShowsTheChangedFeed() throws Exception {
        // The original bytes are kept so the finally block can restore the feed even if an
        // assertion fails.
        byte[] original = Files.readAllBytes(FEED.toPath());
        try {
            Rss82309 activity = openAndLoad();
            String changed = new String(original, StandardCharsets.UTF_8)
                    .replace("Harbour opens its new quay", "Quay opening put off");
            Files.write(FEED.toPath(), changed.getBytes(StandardCharsets.UTF_8));
            // The pull starts a new load, which load() runs, so the grid then shows the rewritten
            // first title.
            pull(swipe(activity));
            load(activity);
            assertEquals("Quay opening put off", shownTitles(activity).get(0));
        } finally {
            Files.write(FEED.toPath(), original);
        }
    }

    /** Calls the listener that a pull on the list calls once the spinner is let go. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is a private field of SwipeRefreshLayout; if it is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void opensAChosenItemInTheContentScreen() {
        Rss82309 activity = openAndLoad();
        // The click fires an intent, and building the content screen from that same intent shows
        // the chosen item.
        list(activity).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());

        RSSClassicContentActivity content = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        assertEquals("News", content.getSupportActionBar().getTitle());
        assertEquals("Harbour opens its new quay", text(content, R.id.rss_content_title));
        assertTrue(text(content, R.id.rss_content_body).contains("ferries and sailing boats"));
        assertEquals("http://127.0.0.1:8765/news/harbour.html", text(content, R.id.rss_content_link));
        assertEquals(View.VISIBLE, content.findViewById(R.id.rss_content_date).getVisibility());
    }

    private static String text(RSSClassicContentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aFailedLoadShowsTheErrorAndNoItems() throws Exception {
        // With the file moved, the feed request fails; renameTo reports failure by returning
        // false, hence the assertTrue.
        File away = new File(FEED.getPath() + ".away");
        assertTrue(FEED.renameTo(away));
        try {
            Rss82309 activity = openAndLoad();
            // A failed load shows a single row whose title joins the error text and the retry hint
            // with a newline.
            assertEquals(1, list(activity).getAdapter().getItemCount());
            assertEquals(activity.getString(R.string.rss_load_error) + "\n" + activity.getString(R.string.rss_pull_to_retry),
                    shownTitles(activity).get(0));
        } finally {
            // Moves the feed back for later tests and fails if the rename does not happen.
            assertTrue(away.renameTo(FEED));
        }
    }
}
