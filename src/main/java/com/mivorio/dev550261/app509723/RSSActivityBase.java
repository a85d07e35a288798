package com.mivorio.dev550261.app509723;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the feed screens: downloads the feed that getFeedUrl() names in the background, shows its
 * items in a grid laid out as the subclass's span and decoration values say, and opens a chosen
 * item in getContentActivityClass().
 */
public abstract class RSSActivityBase extends MivorioActivity
        implements RssFeedAdapter.OnItemClickListener, RssFeedAdapter.ItemSource {

    /** How a screen shows a chosen item: CLASSIC opens it in the app's own content screen. */
    public static final class ActivityType {
        public static final int CLASSIC = 0;

        private ActivityType() {
        }
    }

    /** One item of a feed; a date of 0 means none was given or it could not be read. */
    public static class FeedItem implements Serializable {
        String title;
        String link;
        String description;
        long date;
        String imageUrl;
    }

    static final String EXTRA_ITEM = "Item";
    static final String EXTRA_FEED_TITLE = "FeedTitle";
    static final String EXTRA_HOME_INTENT = "HomeIntent";

    private static final String TAG = "RSSActivityBase";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int LAYOUT_STYLE_GRID = 0;
    private static final int DECORATION_SPACING = 1;
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

    private final List<FeedItem> feedItems = new ArrayList<FeedItem>();
    private String feedMessage;
    private RecyclerView.Adapter adapter;
    private FeedLoadTask feedLoadTask;

    protected abstract int getActivityType();

    protected abstract String getFeedUrl();

    /** The feed's format; "RSS" is the one this base reads. */
    protected abstract String getFeedType();

    protected abstract boolean isRefreshEnabled();

    protected abstract String getActivityTitle();

    protected abstract void showRefreshIndicator();

    protected abstract void hideRefreshIndicator();

    protected abstract Class<?> getContentActivityClass();

    /** True: an item takes as many spans as come nearest to getLayoutMinSpanSize(); false: one. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** The widest an item may be, in dp; 0 is no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /** The narrowest an item should be, in dp: the screen width over it gives the spans. */
    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    /** 0 lays the items out in a grid; any other style, one a row. */
    protected abstract int getLayoutStyle();

    /** The spans when the screen width is not known. */
    protected abstract int getLayoutColumns();

    /** 1 spaces the items evenly by getDecorationSize() dp; 0 adds no decoration. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.rss_list);
        recycler.setLayoutManager(createLayoutManager());
        if (getDecorationType() == DECORATION_SPACING) {
            final int half = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass finds its refresh indicator in its onCreate, so the first load starts here.
        refreshFeed(false);
    }

    @Override
    protected void onDestroy() {
        if (feedLoadTask != null) {
            feedLoadTask.cancel(true);
        }
        super.onDestroy();
    }

    private GridLayoutManager createLayoutManager() {
        Configuration configuration = getResources().getConfiguration();
        int widthDp = configuration.screenWidthDp;
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans = widthDp > 0 ? (int) (widthDp / getLayoutMinSpanSize()) : getLayoutColumns();
        spans = getLayoutStyle() == LAYOUT_STYLE_GRID ? Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans)) : 1;
        float spanWidthDp = widthDp > 0 ? (float) widthDp / spans : getLayoutMinSpanSize();
        int itemSpans = Math.round(getLayoutMinSpanSize() / spanWidthDp);
        if (getLayoutMaxSpanSize() > 0) {
            itemSpans = Math.min(itemSpans, (int) (getLayoutMaxSpanSize() / spanWidthDp));
        }
        final int fullSpans = spans;
        final int spansOfItem = getLayoutMatchNaturalSpanSize() ? Math.max(1, Math.min(spans, itemSpans)) : 1;
        GridLayoutManager manager = new GridLayoutManager(this, spans);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 && feedMessage != null ? fullSpans : spansOfItem;
            }
        });
        return manager;
    }

    /** Loads the feed again; force skips any cached copy. */
    protected void refreshFeed(boolean force) {
        if (feedLoadTask != null) {
            feedLoadTask.cancel(true);
        }
        showRefreshIndicator();
        feedLoadTask = new FeedLoadTask(this, force);
        feedLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getFeedUrl(), getFeedType());
    }

    /** Shows the loaded items, or, when items is null, an error above the items already shown. */
    private void onFeedLoaded(List<FeedItem> items) {
        feedLoadTask = null;
        hideRefreshIndicator();
        if (items != null) {
            feedItems.clear();
            feedItems.addAll(items);
            feedMessage = null;
        } else {
            feedMessage = getString(R.string.rss_load_error);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    @Override
    public String getFeedMessage() {
        return feedMessage;
    }

    @Override
    public void onFeedItemClick(FeedItem item) {
        if (getActivityType() == ActivityType.CLASSIC) {
            Intent intent = new Intent(this, getContentActivityClass());
            intent.putExtra(EXTRA_ITEM, item);
            intent.putExtra(EXTRA_FEED_TITLE, getActivityTitle());
            intent.putExtra(EXTRA_HOME_INTENT, getHomeIntent());
            startActivity(intent);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getFeedType();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isRefreshEnabled()) {
            menu.add(Menu.NONE, R.id.rss_refresh, Menu.NONE, R.string.rss_refresh)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.rss_refresh) {
            refreshFeed(true);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // getHomeIntent() leads back to this list from its content screens; the list itself
            // goes Up to the app's home.
            if (isParentReachable()) {
                startActivity(super.getHomeIntent());
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static List<FeedItem> downloadFeed(String address, String feedType, boolean force)
            throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(!force);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
            }
            InputStream in = connection.getInputStream();
            try {
                return parseFeed(in, feedType);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the items of an RSS feed, in the encoding its prolog names. An item with neither title
     * nor description is left out. The image is an image enclosure.
     */
    static List<FeedItem> parseFeed(InputStream in, String feedType) throws IOException, XmlPullParserException {
        if (!"RSS".equals(feedType)) {
            throw new IOException("Unknown feed type " + feedType);
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<FeedItem> items = new ArrayList<FeedItem>();
        FeedItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG && name.equals("item")) {
                item = new FeedItem();
            } else if (event == XmlPullParser.START_TAG && item != null) {
                readField(parser, name, item);
            } else if (event == XmlPullParser.END_TAG && name.equals("item") && item != null) {
                if (item.title != null || item.description != null) {
                    items.add(item);
                }
                item = null;
            }
        }
        return items;
    }

    private static void readField(XmlPullParser parser, String name, FeedItem item)
            throws IOException, XmlPullParserException {
        boolean rss = parser.getNamespace().length() == 0;
        String type = parser.getAttributeValue(null, "type");
        if (rss && name.equals("title")) {
            item.title = parser.nextText().trim();
        } else if (rss && name.equals("link")) {
            item.link = parser.nextText().trim();
        } else if (rss && name.equals("description")) {
            item.description = parser.nextText();
        } else if (rss && name.equals("pubDate")) {
            item.date = parseDate(parser.nextText().trim());
        } else if (item.imageUrl == null && rss && name.equals("enclosure") && type != null && type.startsWith("image/")) {
            item.imageUrl = parser.getAttributeValue(null, "url");
        }
    }

    /** An RFC 822 date (pubDate); else 0. */
    static long parseDate(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static final class FeedLoadTask extends AsyncTask<String, Void, List<FeedItem>> {
        private final WeakReference<RSSActivityBase> activity;
        private final boolean force;

        FeedLoadTask(RSSActivityBase activity, boolean force) {
            this.activity = new WeakReference<RSSActivityBase>(activity);
            this.force = force;
        }

        @Override
        protected List<FeedItem> doInBackground(String... params) {
            try {
                return downloadFeed(params[0], params[1], force);
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Feed not loaded: " + params[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FeedItem> items) {
            RSSActivityBase activity = this.activity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onFeedLoaded(items);
            }
        }
    }
}
