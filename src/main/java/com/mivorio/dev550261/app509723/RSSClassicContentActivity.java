/*
 * Displays one feed item passed in the launching intent, with the feed's title as the screen
 * title. onCreate reads the item from EXTRA_ITEM and hands each view to a shared
 * RssItemBindingUtils, so the description shows as HTML with tappable links. Up navigation depends
 * on EXTRA_HOME_INTENT: isParentReachable reports whether it is present, and getHomeIntent returns
 * it.
 */
package com.mivorio.dev550261.app509723;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one feed item: its image, title, date, text and link. Up leads back to the list the item
 * came from.
 */
public class RSSClassicContentActivity extends MivorioActivity {

    /**
     * One instance, shared by every instance of this screen.
     */
    private static final ItemBindingUtils itemBindingUtils = new RssItemBindingUtils();

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_content);
    }

    @Override
    protected boolean isParentReachable() {
        // getHomeIntent returns null when this extra is missing, so Up is offered only when the
        // launcher supplied it.
        return getIntent().hasExtra(RSSActivityBase.EXTRA_HOME_INTENT);
    }

    @Override
    protected Intent getHomeIntent() {
        return (Intent) getIntent().getParcelableExtra(RSSActivityBase.EXTRA_HOME_INTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(RSSActivityBase.EXTRA_FEED_TITLE));
        // EXTRA_ITEM is required, because item.link below dereferences the item.
        RSSActivityBase.FeedItem item = (RSSActivityBase.FeedItem) getIntent().getSerializableExtra(RSSActivityBase.EXTRA_ITEM);
        itemBindingUtils.bindImage((ImageView) findViewById(R.id.rss_content_image), item, null);
        itemBindingUtils.bindTitle((TextView) findViewById(R.id.rss_content_title), item);
        itemBindingUtils.bindDate((TextView) findViewById(R.id.rss_content_date), item);
        itemBindingUtils.bindContent((TextView) findViewById(R.id.rss_content_body), item);
        ItemBindingUtils.setTextOrHide((TextView) findViewById(R.id.rss_content_link), item.link);
    }
}
