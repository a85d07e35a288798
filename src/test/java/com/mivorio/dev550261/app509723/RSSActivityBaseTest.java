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

    private static List<RSSActivityBase.FeedItem> parse(String items) throws Exception {
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>Feed</title>"
                + items + "</channel></rss>";
        return RSSActivityBase.parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), "RSS");
    }

    @Test
    public void itemsNeedATitleOrADescriptionAndMayLackTheRest() throws Exception {
        List<RSSActivityBase.FeedItem> items = parse("<item><title> Only a title </title></item>"
                + "<item><link>http://127.0.0.1/nothing</link></item>"
                + "<item><description>Only a description</description></item>");
        assertEquals(2, items.size());
        assertEquals("Only a title", items.get(0).title);
        assertNull(items.get(0).link);
        assertNull(items.get(0).description);
        assertEquals(0, items.get(0).date);
        assertNull(items.get(0).imageUrl);
        assertNull(items.get(1).title);
        assertEquals("Only a description", items.get(1).description);
        try {
            RSSActivityBase.parseFeed(new ByteArrayInputStream(new byte[0]), "Atom");
            fail("an unknown feed type is read");
        } catch (IOException expected) {
            // only RSS is read
        }
    }

    @Test
    public void datesAreRfc822OrIso8601AndOtherwiseUnknown() throws Exception {
        long noonUtc = 1796126400000L; // 2026-12-01 12:00:00 UTC
        assertEquals(noonUtc, RSSActivityBase.parseDate("Tue, 01 Dec 2026 12:00:00 +0000"));
        assertEquals(noonUtc, RSSActivityBase.parseDate("Tue, 1 Dec 2026 12:00:00 GMT"));
        assertEquals(noonUtc, RSSActivityBase.parseDate("01 Dec 2026 14:00:00 +0200"));
        assertEquals(noonUtc, RSSActivityBase.parseDate("2026-12-01T13:00:00+01:00"));
        assertEquals(noonUtc, RSSActivityBase.parseDate("2026-12-01T12:00:00Z"));
        assertEquals(0, RSSActivityBase.parseDate("yesterday"));
        List<RSSActivityBase.FeedItem> items = parse("<item><title>a</title><pubDate>Tue, 01 Dec 2026 12:00:00 +0000</pubDate></item>"
                + "<item><title>b</title><dc:date>2026-12-01T12:00:00Z</dc:date></item>");
        assertEquals(noonUtc, items.get(0).date);
        assertEquals(noonUtc, items.get(1).date);
    }

    @Test
    public void theImageIsAnImageEnclosureOrMediaElseTheDescriptionsFirstImg() throws Exception {
        List<RSSActivityBase.FeedItem> items = parse(
                "<item><title>a</title><enclosure url=\"http://h/a.mp3\" type=\"audio/mpeg\"/>"
                        + "<enclosure url=\"http://h/a.png\" type=\"image/png\"/><media:thumbnail url=\"http://h/t.png\"/></item>"
                        + "<item><title>b</title><media:title>not the title</media:title><media:content url=\"http://h/b.mp4\" medium=\"video\"/>"
                        + "<media:content url=\"http://h/b.jpg\" medium=\"image\"/></item>"
                        + "<item><title>c</title><description>&lt;p&gt;&lt;img alt='x' src='http://h/c.gif'&gt;&lt;img src=\"http://h/d.gif\"&gt;</description></item>"
                        + "<item><title>d</title><enclosure url=\"http://h/d.mp3\" type=\"audio/mpeg\"/><description>no image</description></item>");
        assertEquals("http://h/a.png", items.get(0).imageUrl);
        assertEquals("b", items.get(1).title);
        assertEquals("http://h/b.jpg", items.get(1).imageUrl);
        assertEquals("http://h/c.gif", items.get(2).imageUrl);
        assertNull(items.get(3).imageUrl);
    }
}
