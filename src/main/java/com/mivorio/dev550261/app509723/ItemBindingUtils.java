package com.mivorio.dev550261.app509723;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Puts a feed item's fields into views. Screens keep one in a static field, so it holds no view or
 * activity.
 */
public abstract class ItemBindingUtils {

    private static final String TAG = "ItemBindingUtils";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int PLACEHOLDER_COLOR = 0xFFCFD8DC;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Shows a short plain-text summary of the item, as in a list row. */
    public abstract void bindSummary(TextView view, RSSActivityBase.FeedItem item);

    /** Shows the item's whole text, its links clickable. */
    public abstract void bindContent(TextView view, RSSActivityBase.FeedItem item);

    public void bindTitle(TextView view, RSSActivityBase.FeedItem item) {
        setTextOrHide(view, item.title);
    }

    public void bindDate(TextView view, RSSActivityBase.FeedItem item) {
        setTextOrHide(view, item.date == 0 ? null : DateUtils.formatDateTime(view.getContext(), item.date,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
    }

    /**
     * Shows the item's image, downloaded in the background, or hides the view when there is none.
     * Until the image is there the view shows a plain box of placeholderRatio ("width:height"), or
     * nothing when that is null.
     */
    public void bindImage(final ImageView view, RSSActivityBase.FeedItem item, String placeholderRatio) {
        final String url = item.imageUrl;
        view.setTag(url);
        if (url == null) {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        ShapeDrawable placeholder = null;
        if (placeholderRatio != null) {
            String[] sides = placeholderRatio.split(":");
            placeholder = new ShapeDrawable();
            placeholder.setIntrinsicWidth(Integer.parseInt(sides[0]));
            placeholder.setIntrinsicHeight(Integer.parseInt(sides[1]));
            placeholder.getPaint().setColor(PLACEHOLDER_COLOR);
        }
        view.setImageDrawable(placeholder);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = downloadImage(url);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may show another item by now.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap downloadImage(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                InputStream in = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "Image not loaded: " + url, e);
            return null;
        }
    }

    protected static void setTextOrHide(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
