/*
 * Renders an item's HTML description two ways: a flattened one-line summary for lists, and a
 * formatted body whose links respond to taps.
 */
package com.mivorio.dev550261.app509723;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Binds the items of RSS feeds, whose descriptions are HTML.
 */
public class RssItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bindSummary(TextView view, RSSActivityBase.FeedItem item) {
        // Object replacement characters (U+FFFC), which fromHtml leaves for images, become spaces,
        // then whitespace runs collapse, so A\n\n B becomes A B.
        String text = item.description == null ? null : Html.fromHtml(item.description).toString()
                .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
        setTextOrHide(view, text);
    }

    @Override
    public void bindContent(TextView view, RSSActivityBase.FeedItem item) {
        setTextOrHide(view, item.description == null ? null : Html.fromHtml(item.description));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
