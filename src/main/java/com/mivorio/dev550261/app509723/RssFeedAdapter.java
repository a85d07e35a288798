/*
 * Adapts a source's feed to a RecyclerView list. Positions are worked out on each call from the
 * source: when getFeedMessage is non-null, position 0 is a message row and every item moves down
 * one place. The row type picks the layout. onBindViewHolder fills either the message text or the
 * item's image, title, date and summary through the source's binder, and forwards row taps to the
 * listener.
 */
package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a feed's items as rows of image, title, date and summary; the feed's message (a failed
 * load) comes first, in a row of its own.
 */
public class RssFeedAdapter extends RecyclerView.Adapter<RssFeedAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onFeedItemClick(RSSActivityBase.FeedItem item);
    }

    public interface ItemSource {
        List<RSSActivityBase.FeedItem> getFeedItems();

        /** A message to show before the items, or null. */
        String getFeedMessage();

        ItemBindingUtils getItemBindingUtils();
    }

    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final OnItemClickListener listener;
    private final ItemSource source;
    private final boolean refreshEnabled;
    private final String imageAspectRatio;

    /** imageAspectRatio, "width:height", is the box an image takes until it is loaded. */
    public RssFeedAdapter(Context context, OnItemClickListener listener, ItemSource source,
            boolean refreshEnabled, String imageAspectRatio) {
        this.context = context;
        this.listener = listener;
        this.source = source;
        this.refreshEnabled = refreshEnabled;
        this.imageAspectRatio = imageAspectRatio;
    }

    /**
     * Zero or one; read fresh on each call, so row counts and types follow the source's current
     * message.
     */
    private int getMessageCount() {
        return source.getFeedMessage() != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return getMessageCount() + source.getFeedItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the message row, and only while a message exists.
        return position < getMessageCount() ? TYPE_MESSAGE : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts share ViewHolder; message rows use only its title view.
        int layout = viewType == TYPE_MESSAGE ? R.layout.rss_message_row : R.layout.rss_list_row;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_MESSAGE) {
            String message = source.getFeedMessage();
            // With refreshEnabled, the retry hint is appended on a new line beneath the message.
            holder.title.setText(refreshEnabled ? message + "\n" + context.getString(R.string.rss_pull_to_retry) : message);
            return;
        }
        // Example: with a message and three items the count is 4, and position 2 maps to item
        // index 1.
        final RSSActivityBase.FeedItem item = source.getFeedItems().get(position - getMessageCount());
        ItemBindingUtils itemBindingUtils = source.getItemBindingUtils();
        itemBindingUtils.bindImage(holder.image, item, imageAspectRatio);
        itemBindingUtils.bindTitle(holder.title, item);
        itemBindingUtils.bindDate(holder.date, item);
        itemBindingUtils.bindSummary(holder.summary, item);
        // The click listener is reset on every bind, so a recycled row reports the item now bound
        // to it, not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFeedItemClick(item);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView date;
        final TextView summary;

        /**
         * Views are looked up once per inflated row and reused on each bind.
         */
        ViewHolder(View row) {
            super(row);
            image = (ImageView) row.findViewById(R.id.rss_row_image);
            title = (TextView) row.findViewById(R.id.rss_row_title);
            date = (TextView) row.findViewById(R.id.rss_row_date);
            summary = (TextView) row.findViewById(R.id.rss_row_summary);
        }
    }
}
