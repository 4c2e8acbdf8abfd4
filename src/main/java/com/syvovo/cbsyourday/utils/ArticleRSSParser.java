/*
 * Turns an RSS document into a list of Article models using an XmlPullParser with namespace
 * processing off, so prefixed names such as content:encoded and media:content match as plain
 * strings. parse positions on the root tag and always closes the stream. readFeed requires rss
 * then channel and hands each item to readArticle, while skip consumes any other element with its
 * children. readText leaves the parser on the element's end tag, which every loop relies on to
 * stay in step.
 */
package com.syvovo.cbsyourday.utils;

import android.text.TextUtils;
import android.util.Xml;

import com.syvovo.cbsyourday.models.flow.Article;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse the Article nodes within a given RSS xml feed
 */
public class ArticleRSSParser
{
    /**
     * A null namespace makes require skip the namespace check.
     */
    private static final String ns = null;

    //TODO: maybe separate the RSS reader from the article reader.
    private static final String RSS = "rss";
    private static final String CHANNEL = "channel";

    private static final String ITEM= "item";
	private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String CONTENT = "content:encoded";
    private static final String PUBDATE = "pubDate";
    private static final String CATEGORY = "category";
	private static final String MEDIA_CONTENT = "media:content";

    public static ArrayList<Article> parse(InputStream in)
            throws XmlPullParserException, IOException
    {
        try
        {
            // Find rss node
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it. nextTag then moves to the root start tag
            // and throws if it meets non-whitespace text first.
            parser.setInput(in, null);
            parser.nextTag();

            return readFeed(parser);

        }
        finally
        {
            in.close();
        }
    }


    private static ArrayList<Article> readFeed(XmlPullParser parser)
            throws XmlPullParserException, IOException
    {
        ArrayList<Article> articles = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, RSS);

        // This steps over any whitespace text between rss and channel.
        parser.nextTag();

        parser.require(XmlPullParser.START_TAG, ns, CHANNEL);

        // Ends at channel's END_TAG, because readArticle and skip consume each child through its
        // own end tag; anything after channel is not read.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(ITEM)) {
                articles.add(readArticle(parser));
            }
            else
            {
                skip(parser);
            }
        }
        return articles;
    }

    // Parses Article node into an Article model
    private static Article readArticle(XmlPullParser parser)
            throws XmlPullParserException, IOException
    {
        long timestamp = -1;
        String title = null;
        String itemUrl = null;
        String content = null;
        String imgSource = null;

		Article article = new Article();
        ArrayList<String> categories = new ArrayList<>();


        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();

            if (name.equals(TITLE))
            {
                title = readText(parser,TITLE);
				continue;
            }
            else if(name.equals(MEDIA_CONTENT))
            {
                // Only the url attribute is kept; nextTag expects the element to be empty and
                // lands on its end tag.
                imgSource = parser.getAttributeValue(ns, "url");
                parser.nextTag();
                continue;
            }
            else if (name.equals(LINK))
            {
                itemUrl = readText(parser,LINK);
				continue;
            }
            else if (name.equals(CONTENT))
            {
                content = readText(parser,content);
				continue;
            }
            else if (name.equals(PUBDATE))
            {
                String dateString = readText(parser, PUBDATE);
                // Parses weekday, day, month, year, time and a numeric zone with US English names.
                // An unparsable or empty date leaves timestamp at -1.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                try
                {
                    timestamp = dateFormat.parse(dateString).getTime();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
				continue;
            }
            else if (name.equals(CATEGORY))
            {
                // Every category element is collected and later joined with ":", so "News" and
                // "Sports" give "News:Sports", and no categories give an empty string.
                categories.add(readText(parser, CATEGORY));
                continue;
            }
			
			skip(parser);
        }
        // Fields whose elements were absent stay null, and timestamp stays -1.
        article.setContent(content);
        article.setTitle(title);
        article.setImgSource(imgSource);
        article.setTimestamp(timestamp);
        article.setItemUrl(itemUrl);
        article.setCategories(TextUtils.join(":", categories));

        return article;
    }

    // retrieves text from a given field
    private static String readText(XmlPullParser parser, String desiredTag)
            throws IOException, XmlPullParserException
    {
        String result = "";

		parser.require(XmlPullParser.START_TAG, ns, desiredTag);

        // next() reports CDATA sections as TEXT too. An element whose first child is not text,
        // such as an empty one, yields an empty string.
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();

            parser.nextTag();
        }

        parser.require(XmlPullParser.END_TAG, ns, desiredTag);

        return result;
    }

    // skips the current node together with all of its children
    private static void skip(XmlPullParser parser)
            throws XmlPullParserException, IOException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        // Counts nesting until the matching end tag: for <a><b/></a> started on a, b's start makes
        // 2, its end 1 and a's end 0. The parser is left on that end tag for the caller's next().
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
