/*
 * Reads Ad elements from a VAST stream one at a time. readAd consumes an Ad up to its end tag,
 * collecting title, duration, parameters, trackers, media files and companions into a LinearAd. An
 * inline ad is added directly. For a wrapper, the nested document is fetched and parsed by a
 * recursive getVast call with one less level, and each ad it yields also gets the wrapper's
 * trackers. Any exception in the top-level parse makes the whole result null. A wrapper that is
 * not followed, or whose nested parse gives null, only drops that ad.
 */
package com.jalvilix.androidsdk.util.vast;

import android.util.Xml;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads VAST 2/3 linear ads. A Wrapper ad is replaced by the ads of the VAST it points to (up to
 * maxWrapperDepth levels), which also get the wrapper's trackers.
 */
public class VastParser {
    private static final String TAG = "VastParser";

    /**
     * Returns null when the document cannot be read.
     */
    public static VastModels.Vast getVast(InputStream in, int maxWrapperDepth, boolean followWrappers) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, tag names are matched as written, including any prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            VastModels.Vast vast = new VastModels.Vast();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only Ad start tags are handled here; other elements outside an Ad are skipped.
                if (parser.getEventType() == XmlPullParser.START_TAG && "Ad".equals(parser.getName())) {
                    readAd(parser, vast, maxWrapperDepth, followWrappers);
                }
            }
            return vast;
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse VAST: " + e.getMessage());
            return null;
        }
    }

    /**
     * Called with the parser on an Ad start tag. depth is how many more nested wrappers may be
     * followed.
     */
    private static void readAd(XmlPullParser parser, VastModels.Vast vast, int depth, boolean followWrappers)
            throws Exception {
        VastModels.LinearAd ad = new VastModels.LinearAd();
        ad.adId = parser.getAttributeValue(null, "id");
        String wrappedUrl = null;
        // level starts at 1 for the Ad. Each unhandled start tag adds one, each end tag seen
        // removes one, and the loop ends at 0.
        int level = 1;
        while (level > 0) {
            int type = parser.next();
            // A document that ends before the Ad closes is an error, which getVast turns into a
            // null result.
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new VastModels.VastException("Unexpected end of VAST");
            } else if (type == XmlPullParser.END_TAG) {
                level--;
                continue;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("AdTitle".equals(name)) {
                ad.adTitle = VastHelpers.readText(parser);
            } else if ("VASTAdTagURI".equals(name)) {
                wrappedUrl = VastHelpers.readText(parser);
            } else if ("Impression".equals(name)) {
                track(ad.tracking, "impression", VastHelpers.readText(parser));
            } else if ("Duration".equals(name)) {
                // The parsed value is divided by 1000 and truncated, so 30500 becomes 30, matching
                // the seconds field.
                ad.duration = (int) (VastHelpers.timeStringToLong(VastHelpers.readText(parser), false, 0) / 1000);
            } else if ("AdParameters".equals(name)) {
                ad.adParameters = VastHelpers.readText(parser);
            } else if ("Tracking".equals(name)) {
                // The event attribute is the tracker type; track drops a Tracking element without
                // one.
                track(ad.tracking, parser.getAttributeValue(null, "event"), VastHelpers.readText(parser));
            } else if ("ClickThrough".equals(name) || "ClickTracking".equals(name)) {
                // Click elements use their tag name as the type, which track lowercases to
                // clickthrough or clicktracking.
                track(ad.tracking, name, VastHelpers.readText(parser));
            } else if ("MediaFile".equals(name)) {
                JSONObject media = new JSONObject();
                // Attributes are read before readText, while the parser is still on the start tag.
                media.put("type", parser.getAttributeValue(null, "type"));
                media.put("width", VastHelpers.stringToInt(parser.getAttributeValue(null, "width"), false, 0));
                media.put("height", VastHelpers.stringToInt(parser.getAttributeValue(null, "height"), false, 0));
                media.put("apiFramework", parser.getAttributeValue(null, "apiFramework"));
                media.put("url", VastHelpers.readText(parser));
                ad.media.put(media);
            } else if ("Companion".equals(name)) {
                JSONObject companion = new JSONObject();
                // Every attribute of the Companion is copied under its own name before its inner
                // content is read.
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    companion.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                companion.put("content", VastHelpers.readInnerXmlAsText(parser));
                ad.companions.put(companion);
            } else {
                // Elements with no handler, such as InLine, Wrapper or Creatives, are entered so
                // their children are still read.
                level++;
            }
        }

        // An Ad without a VASTAdTagURI is an inline ad.
        if (wrappedUrl == null) {
            vast.ads.add(ad);
            return;
        }
        // When following is off or the depth is used up, the wrapper ad is dropped. For example,
        // getVast(in, 2, true) follows at most two nested wrappers; a third is dropped.
        if (!followWrappers || depth <= 0) {
            AnvtLog.e(TAG, "VAST wrapper not followed: " + wrappedUrl);
            return;
        }
        String xml = JalvilixNetwork.wgetText(wrappedUrl, 3);
        // A null response drops the ad the same way an unreadable nested document does.
        VastModels.Vast wrapped = xml == null ? null
                : getVast(new ByteArrayInputStream(xml.getBytes("UTF-8")), depth - 1, true);
        if (wrapped == null) {
            return;
        }
        // Each inner ad gets the wrapper's trackers after its own, so one ad carries both. The
        // same tracker objects are shared by all inner ads.
        for (VastModels.LinearAd inner : wrapped.ads) {
            for (int i = 0; i < ad.tracking.length(); i++) {
                inner.tracking.put(ad.tracking.get(i));
            }
            vast.ads.add(inner);
        }
    }

    private static void track(JSONArray tracking, String type, String url) throws JSONException {
        // Drops a tracker with no type or an empty URL. The type is lowercased with a fixed
        // locale, so "Start" becomes "start" on any device.
        if (type != null && url != null && !url.isEmpty()) {
            tracking.put(VastHelpers.createTrackingEventJson(type.toLowerCase(Locale.US), url));
        }
    }
}
