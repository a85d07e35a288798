/*
 * Feeds small RSS 2.0 documents to RSSActivityBase.parseFeed and checks which items are kept and
 * how their fields come out. An item needs a title or a description, and missing fields come out
 * null or 0. pubDate is read in RFC 822 form, and the image is the enclosure with an image type.
 */
package com.mivorio.dev550261.app509723;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The feed parser's rules. */
@RunWith(RobolectricTestRunner.class)
public class RSSActivityBaseTest {

    /**
     * Wraps the given item elements in an XML declaration, an rss element and a channel with its
     * own title, encoded in UTF-8 as declared.
     */
    private static List<RSSActivityBase.FeedItem> parse(String items) throws Exception {
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + items + "</channel></rss>";
        return RSSActivityBase.parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), "RSS");
    }

    @Test
    public void itemsNeedATitleOrADescriptionAndMayLackTheRest() throws Exception {
        // Three items in, two out: the one with only a link is dropped, and the kept title is
        // trimmed of its spaces.
        List<RSSActivityBase.FeedItem> items = parse("<item><title> Only a title </title></item>"
                + "<item><link>http://127.0.0.1/nothing</link></item>"
                + "<item><description>Only a description</description></item>");
        assertEquals(2, items.size());
        assertEquals("Only a title", items.get(0).title);
        assertNull(items.get(0).link);
        assertNull(items.get(0).description);
        // A missing pubDate leaves date at 0.
        assertEquals(0, items.get(0).date);
        assertNull(items.get(0).imageUrl);
        assertNull(items.get(1).title);
        assertEquals("Only a description", items.get(1).description);
        try {
            // A feed type other than "RSS" makes parseFeed throw IOException.
            RSSActivityBase.parseFeed(new ByteArrayInputStream(new byte[0]), "Atom");
            fail("an unknown feed type is read");
        } catch (IOException expected) {
            // only RSS is read
        }
    }

    @Test
    public void theDateIsAnRfc822PubDateAndOtherwiseUnknown() throws Exception {
        // The second item's unreadable pubDate gives date 0 rather than dropping the item.
        List<RSSActivityBase.FeedItem> items = parse("<item><title>a</title><pubDate>Tue, 01 Dec 2026 12:00:00 +0000</pubDate></item>"
                + "<item><title>b</title><pubDate>yesterday</pubDate></item>");
        assertEquals(1796126400000L, items.get(0).date); // 2026-12-01 12:00:00 UTC
        assertEquals(0, items.get(1).date);
    }

    @Test
    public void theImageIsAnImageEnclosure() throws Exception {
        // The audio enclosure comes first and the image second, yet imageUrl is the image, so
        // enclosures are chosen by type, not position.
        List<RSSActivityBase.FeedItem> items = parse("<item><title>a</title><enclosure url=\"http://h/a.mp3\" type=\"audio/mpeg\"/>"
                + "<enclosure url=\"http://h/a.png\" type=\"image/png\"/></item>");
        assertEquals("http://h/a.png", items.get(0).imageUrl);
    }
}
