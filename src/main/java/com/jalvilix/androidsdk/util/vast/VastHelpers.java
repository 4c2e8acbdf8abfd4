/*
 * Static helpers for VAST handling. FireTracking sends a tracking url on a new background thread
 * after swapping its cache-busting token for a random number. Several XmlPullParser helpers read
 * text, copy an element's inner markup or skip a subtree. Converters turn attribute strings into
 * numbers, booleans, millisecond times and percentages. When required is true, the numeric
 * converters let parse errors and null escape as exceptions. Otherwise they log the problem and
 * return the caller's default. Smaller helpers decode HTML entities, reject null strings, format
 * name/value pairs for logging, and build the type/url tracking objects that VastAd reads.
 */
package com.jalvilix.androidsdk.util.vast;

import android.text.Html;

import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastHelpers {

    private static final String TAG = "Helpers";

    private static final String CACHE_BUSTING_TOKEN = "[CACHEBUSTING]";
    /**
     * One generator is shared by all FireTracking calls; java.util.Random tolerates use from
     * several threads.
     */
    private static Random random = new Random();

    /**
     * Fires a tracking url asynchronously.
     * The {@link #CACHE_BUSTING_TOKEN} in the URL is replaced with a new random value
     * each time it is fired.
     *
     * @param trackers the tracking url, may be null
     */
    public static void FireTracking(String trackers) {
        // A null url is ignored, so no thread is started.
        if (trackers != null) {
            // String.replace swaps every occurrence of the token, and all of them get the same
            // value within one call.
            String trackerUrl = applyCacheBuster(trackers);
            // Fire the URL asynchronously so it won't block the caller.
            new Thread(new FireTrackingRunnable(trackerUrl)).start();
        }
    }

    private static String applyCacheBuster(String base) {
        return base.replace(CACHE_BUSTING_TOKEN, cacheBusterValue());
    }

    private static String cacheBusterValue() {
        // A random long can be negative, so the value may begin with "-".
        return "" + random.nextLong();
    }

    private static class FireTrackingRunnable implements Runnable {
        private String url;

        public FireTrackingRunnable(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Only the request matters here; the returned stream is not read.
            JalvilixNetwork.getInputStream(url);
        }
    }

    /**
     * Attempts to read text from the current position in the parser.
     * <p>
     * Returns an empty string if no text was found.
     *
     * @param parser
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Calls next() first, so the parser is expected to sit on the element's START_TAG.
        String result = "";
        int eventType = parser.next();

        if (eventType == XmlPullParser.TEXT) {

            // pick up the text
            result = parser.getText();

            // advance the position
            // this assumes that text is always followed by an end element
            // e.g. <Tag><![CDATA[This is text]]></Tag>
            parser.nextTag();

        } else {
            // Reached for an element with no text, such as <Tag></Tag>, where next() returns
            // END_TAG; the caller then gets an empty string.
            AnvtLog.w(TAG, "No text: " + parser.getName());
        }

        return result.trim();
    }

    public static String readInnerXmlAsText(XmlPullParser parser)
            throws IOException, XmlPullParserException {

        // Both tree walkers must start on a START_TAG; otherwise they throw IllegalStateException.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        StringBuilder builder = new StringBuilder();
        // Depth 1 stands for the element the parser started on. The loop stops at that element's
        // own END_TAG, which is not copied, so only inner content is returned.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;

                    StringBuilder attrs = new StringBuilder();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attrs.append(parser.getAttributeName(i) + "=\"" + parser.getAttributeValue(i)
                                + "\" ");
                    }
                    // Example: <B x="1">t</B> inside the start element is copied as <B x="1"
                    // >t</B>; a tag without attributes becomes <B >.
                    builder.append("<" + parser.getName() + " " + attrs.toString() + ">");
                    break;

                case XmlPullParser.END_TAG:
                    depth--;
                    if (depth > 0) {
                        builder.append("</" + parser.getName() + ">");
                    }
                    break;

                default:
                    // Text events are appended as the parser reports them.
                    builder.append(parser.getText());
            }
        }

        return builder.toString();
    }

    public static void skipElement(XmlPullParser parser)
            throws IOException, XmlPullParserException {

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Counts nested opens and closes so the parser ends on the matching END_TAG of the start
        // element.
        int depth = 1;

        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * Integer.MIN_VALUE serves as the default, so callers can tell an absent value from a real
     * one.
     */
    public static int stringToInt(String value, boolean required) {
        return stringToInt(value, required, Integer.MIN_VALUE);
    }

    /**
     * Example: ("12a", false, 0) logs and returns 0, and (null, false, 0) returns 0 silently. With
     * required set to true, both inputs throw NumberFormatException.
     */
    public static int stringToInt(String value, boolean required, int defaultValue) {
        if (required) {
            return Integer.parseInt(value);
        } else if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                AnvtLog.e(TAG, "Unable to parse string to int: " + value);
            }
        }

        return defaultValue;
    }

    public static long stringToLong(String value, boolean required) {
        return stringToLong(value, required, Long.MIN_VALUE);
    }

    public static long stringToLong(String value, boolean required, long defaultValue) {
        if (required) {
            return Long.parseLong(value);
        } else if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                AnvtLog.e(TAG, "Unable to parse string to long: " + value);
            }
        }

        return defaultValue;
    }

    /**
     * NaN is the default, so callers test for it with Double.isNaN rather than ==.
     */
    public static double stringToDouble(String value, boolean required) {
        return stringToDouble(value, required, Double.NaN);
    }

    public static double stringToDouble(String value, boolean required, double defaultValue) {
        if (required) {
            return Double.parseDouble(value);
        } else if (value != null) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                AnvtLog.e(TAG, "Unable to parse string to double: " + value);
            }
        }

        return defaultValue;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case. With required set to
     * true, a null value therefore gives false.
     */
    public static boolean stringToBoolean(String value, boolean required, boolean defaultValue) {
        if (required) {
            return Boolean.parseBoolean(value);
        } else if (value != null) {
            try {
                return Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                AnvtLog.e(TAG, "Unable to parse string to boolean: " + value);
            }
        }

        return defaultValue;
    }

    public static long timeStringToLong(String time, boolean required) {
        return timeStringToLong(time, required, Long.MIN_VALUE);
    }

    /**
     * Expects "H:M:S" with optional fractional seconds. Example: "01:02:03.5" gives 3600000 +
     * 120000 + 3500 = 3723500 ms.
     */
    public static long timeStringToLongHelper(String time, boolean required, long defaultValue) {
        String[] parts = time.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        double seconds = Double.parseDouble(parts[2]);

        return hours * 60 * 60 * 1000 + minutes * 60 * 1000 + (long)(seconds * 1000);
    }

    /**
     * The optional path catches any Exception. That covers bad numbers and strings with fewer than
     * three colon-separated parts, which fail with an index error.
     */
    public static long timeStringToLong(String time, boolean required, long defaultValue) {
        if (required) {
            return timeStringToLongHelper(time, required, defaultValue);
        } else if (time != null) {
            try {
                return  timeStringToLongHelper(time, required, defaultValue);
            } catch (Exception e) {
                AnvtLog.e(TAG, "Unable to parse time string to long: " + time);
            }
        }

        return defaultValue;
    }

    public static double percentStringToDouble(String value, boolean required) {
        return percentStringToDouble(value, required, Double.NaN);
    }

    /**
     * The last character is dropped without checking that it is "%". Example: "25%" gives 25.0,
     * and "abc%" with required false logs and returns the default.
     */
    public static double percentStringToDouble(String value, boolean required, double defaultValue) {
        if (required) {
            return stringToDouble(value.substring(0, value.length() - 1), required, defaultValue);
        } else if (value != null) {
            return stringToDouble(value.substring(0, value.length() - 1), required, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Html.fromHtml decodes entities, for example turning "&amp;" into "&", and drops any markup
     * in the value.
     */
    public static String xmlDecode(String value) {
        return Html.fromHtml(value).toString();
    }

    public static String requireString(String value) throws VastModels.VastException {
        if (value == null) {
            throw new VastModels.VastException("Required string is null");
        }

        return value;
    }

    /**
     * Arguments alternate name and value. Example: ("Ad", "id", 5, "x", null) gives "Ad:{ id:5,
     * x:null }". An odd count logs an error and returns null.
     */
    public static String namesAndValuesToString(String tag, Object... namesAndValues) {
        if (namesAndValues.length % 2 != 0) {
            AnvtLog.e(TAG, "namesAndValuesToString was passed an odd number of arguments");
            return null;
        }

        StringBuilder builder = new StringBuilder();

        builder.append(tag);
        builder.append(":{ ");
        for (int i = 0, len = namesAndValues.length - 1; i < len; i += 2) {
            builder.append(namesAndValues[i]);
            builder.append(":");
            builder.append(namesAndValues[i + 1] != null ? namesAndValues[i + 1] : "null");
            builder.append(", ");
        }

        // Remove last ", "
        builder.delete(builder.length() - 2, builder.length());
        builder.append(" }");

        return builder.toString();
    }

    /**
     * Produces the {"type", "url"} pair that VastAd's constructor reads from each entry of its
     * tracking array.
     */
    public static JSONObject createTrackingEventJson(String eventType, String url) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", eventType);
        json.put("url", url);

        return json;
    }
}
