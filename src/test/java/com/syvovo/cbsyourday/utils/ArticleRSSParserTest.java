/*
 * Feeds RSS text to ArticleRSSParser.parse as UTF-8 bytes and checks the Article list it returns.
 * The tests cover the fields read from each item, including date, categories, image and HTML
 * content, and how an image address is rewritten when a width is asked for. They also check that
 * input that is not a complete RSS feed makes parse throw XmlPullParserException.
 */
package com.syvovo.cbsyourday.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvovo.cbsyourday.models.flow.Article;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ArticleRSSParserTest {

    private static ArrayList<Article> parse(String xml) throws Exception {
        // The string is encoded as UTF-8 bytes, because parse reads a stream.
        return ArticleRSSParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsEachItemsFieldsDateCategoriesAndImage() throws Exception {
        // The channel's own title and link come before any item; the second item has an unreadable
        // date and no content or categories.
        ArrayList<Article> articles = parse("<?xml version=\"1.0\"?>\n<rss version=\"2.0\">\n<channel>"
                + "<title>Site</title><link>http://www.syvovo.com/</link>"
                + "<item><title>Council votes</title><link>http://www.syvovo.com/news/council/</link>"
                + "<guid isPermaLink=\"false\">1</guid><pubDate>Tue, 3 Jun 2014 10:15:00 -0400</pubDate>"
                + "<category><![CDATA[News]]></category><category>Local</category>"
                + "<media:content url=\"http://localhost/images/council.png\" medium=\"image\"/>"
                + "<content:encoded><![CDATA[<p>The <b>vote</b> passed.</p>]]></content:encoded></item>"
                + "<item><title>Second</title><pubDate>yesterday</pubDate></item>"
                + "</channel></rss>");

        // There are two articles, one per item, so the channel's title and link do not become an
        // article.
        assertEquals(2, articles.size());
        Article first = articles.get(0);
        assertEquals("Council votes", first.getTitle());
        assertEquals("http://www.syvovo.com/news/council/", first.getItemUrl());
        // The expected value is the pubDate in epoch milliseconds, with its −0400 offset applied.
        assertEquals(1401804900000L, first.getTimestamp());
        // Categories are joined with ':' in document order, and the CDATA one is unwrapped like
        // the plain one.
        assertEquals("News:Local", first.getCategories());
        // Asking for width 0 returns the image address unchanged.
        assertEquals("http://localhost/images/council.png", first.getImgSource(0));
        // The CDATA body of content:encoded comes back as raw HTML, tags kept.
        assertEquals("<p>The <b>vote</b> passed.</p>", first.getContent());
        // An unreadable date leaves the timestamp unset; absent fields stay null or empty.
        assertEquals(-1, articles.get(1).getTimestamp());
        assertEquals(null, articles.get(1).getContent());
        assertEquals("", articles.get(1).getCategories());
    }

    @Test
    public void aChannelRightAfterTheRssTagIsRead() throws Exception {
        // Here there is no whitespace between the rss and channel tags.
        assertEquals("Only", parse("<rss version=\"2.0\"><channel><item><title>Only</title></item></channel></rss>").get(0).getTitle());
    }

    @Test
    public void anImageAskedForAtAWidthKeepsItsAddressUnlessPlainHttp() throws Exception {
        ArrayList<Article> articles = parse("<rss>\n<channel>"
                + "<item><media:content url=\"//localhost/images/a.png\"/></item>"
                + "<item><media:content url=\"http://localhost/images/b.png\"/></item></channel></rss>");
        // A protocol-relative address keeps its form, and only ?w=320 is added.
        assertEquals("//localhost/images/a.png?w=320", articles.get(0).getImgSource(320));
        // Here a plain http address is turned into https before ?w=320 is added.
        assertEquals("https://localhost/images/b.png?w=320", articles.get(1).getImgSource(320));
    }

    @Test
    public void aPageThatIsNotAnRssFeedIsRefused() throws Exception {
        // An HTML page and a feed cut off mid-item must both throw.
        for (String page : new String[]{
                "<html><body><h1>Not found</h1></body></html>",
                "<rss>\n<channel><item><title>cut off"}) {
            try {
                parse(page);
                // If parse returns, the test fails with the page as its message.
                fail(page);
            } catch (XmlPullParserException expected) {
            }
        }
    }
}
