/*
 * Shows an RSS feed list by answering the hooks of RSSActivityBase: the feed URL and type, titles,
 * grid and decoration settings, the adapter and the detail activity class. onCreate wires
 * pull-to-refresh on the swipe container to refreshFeed, and the show and hide indicator hooks
 * drive that same container.
 */
package com.mivorio.dev550261.app509723;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss82309 extends RSSActivityBase {
  
  private SwipeRefreshLayout swipeContainer;
  private boolean refreshEnabled = true;

  int activityType = RSSActivityBase.ActivityType.CLASSIC;

  /**
   * Static and created lazily, so all instances share one object made on first request.
   */
  private static RssItemBindingUtils itemBindingUtils;
  
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

  @Override
  protected final int getActivityType() {
    return activityType;
  }
  
  /**
   * onCreate looks up swipe_container in the view set here; when it is missing, pull-to-refresh
   * and both indicator methods do nothing.
   */
  @Override
  protected void setContentView() {
    //here we actually inflate the views
	  setContentView(R.layout.rss_main);
  }
  
  @Override
  protected final String getFeedUrl() {
    return getString(R.string.Rss82309_rss_feed_url);
  }
  
  @Override 
  protected final boolean isRefreshEnabled() {
    return refreshEnabled;
  }
  
  @Override
  protected final String getFeedType() {
    return "RSS";
  }
  
  @Override
  protected final String getActivityTitle() {
    return this.getString(R.string.Rss82309_activity_title);
  }
  
  @Override 
  protected final void hideRefreshIndicator() {
    // Null until onCreate finds the container, so calls made before then are ignored.
    if (swipeContainer != null) {
      swipeContainer.setRefreshing(false);
    }
  }
  
  @Override
  protected final void showRefreshIndicator() {
    if (swipeContainer != null) {
      swipeContainer.setRefreshing(true);
    }
  }
  
  @Override
  protected final Class<?> getContentActivityClass() {
    return RSSClassicContentActivity.class;
  }
  
  @Override
  protected final Intent getHomeIntent() {
    // CLEAR_TOP reuses an existing instance of this activity and closes any activities above it
    // instead of stacking a new copy.
    Intent result = new Intent(this, Rss82309.class);
    result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    result.putExtra("HomeAsUp", true);
    return result;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public ItemBindingUtils getItemBindingUtils() {
    // Not synchronized; it relies on being called from one thread.
    if (itemBindingUtils == null) {
      itemBindingUtils = new RssItemBindingUtils();
    }
    return itemBindingUtils;
  }
  
  @Override
  protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
  }

  @Override
  protected float getLayoutMaxSpanSize() {
    return 0;
  }

  @Override
  protected int getLayoutMaxSpansLandscape() {
    return 5;
  }

  @Override
  protected int getLayoutMaxSpansPortrait() {
    return 4;
  }

  @Override
  protected float getLayoutMinSpanSize() {
    return 180;
  }

  @Override
  protected int getLayoutMinSpans() {
    return 4;
  }

  @Override
  protected int getLayoutStyle() {
    return 0;
  }

  @Override
  protected int getLayoutColumns() {
    return 4;
  }
  
  @Override
  protected int getDecorationType() {
    return 1;
  }

  @Override
  protected float getDecorationSize() {
    return 4;
  }
  
  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    final Resources resources = getResources();
    return resources.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected RecyclerView.Adapter createAdapter() {
    // refreshEnabled is passed by value, so changing the field later does not reach an adapter
    // that already exists.
    return new RssFeedAdapter(
        this, 
        this, 
        this, 
        refreshEnabled, 
        "16:9");
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Rss82309_activity_title);
    swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    if (swipeContainer != null) {
      // A swipe calls refreshFeed(true) on this activity.
      swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public final void onRefresh() {
            Rss82309.this.refreshFeed(true);
        }
      });
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.rss_list_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) { 
      super.onRestoreInstanceState(savedInstanceState);
  }
    
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) { 
      super.onSaveInstanceState(savedInstanceState);
  }    
  
}
