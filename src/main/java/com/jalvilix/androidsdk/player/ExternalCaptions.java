/*
 * Downloads a timed-text caption file and turns each p element into a cue Bundle, published as an
 * SDK internal event. load starts a thread that fetches the text with JalvilixNetwork.wgetText and
 * hands it to publish. publish walks the XML with a pull parser, converts the begin and end
 * attributes with parseTime, strips markup from the text and skips any cue it cannot use. The
 * class keeps no state between calls, and publish runs on the loader's thread, not the UI thread.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.util.Xml;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.vast.VastHelpers;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Locale;

/**
 * Captions of a VOD item from a separate SMPTE-TT (TTML) file.
 */
class ExternalCaptions {
    private static final String TAG = "ExternalCaptions";

    static class Loader {
        /**
         * Fetches the file in the background and publishes each cue as EVENT_NEW_METADATA_TTML
         * {beginTime, endTime (ms), text}. A null url loads nothing.
         */
        static void load(final String url) {
            if (url == null) {
                return;
            }
            // Each non-null url gets its own thread, so cues from several loads can be published
            // interleaved.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String ttml = JalvilixNetwork.wgetText(url, 3);
                    // A failed fetch is only logged and the thread ends without publishing
                    // anything.
                    if (ttml == null) {
                        AnvtLog.e(TAG, "Unable to load captions: " + url);
                        return;
                    }
                    publish(ttml);
                }
            }, "ExternalCaptions").start();
        }

        static void publish(String ttml) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(ttml));
                // Every parser event is visited until END_DOCUMENT, but only start tags named p
                // produce cues.
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type != XmlPullParser.START_TAG || !"p".equals(parser.getName())) {
                        continue;
                    }
                    long begin = parseTime(parser.getAttributeValue(null, "begin"));
                    long end = parseTime(parser.getAttributeValue(null, "end"));
                    // Line breaks in the inner markup become newlines and every other tag is
                    // removed, so "Hi<br/>there" yields "Hi\nthere".
                    String text = VastHelpers.readInnerXmlAsText(parser).replaceAll("<br\\s*/?>", "\n")
                            .replaceAll("<[^>]*>", "").trim();
                    // A cue is dropped when begin is missing or unreadable (-1), when end comes
                    // before begin, or when no text is left. A missing end gives -1, which is
                    // below any valid begin, so that cue is dropped as well.
                    if (begin < 0 || end < begin || text.isEmpty()) {
                        continue;
                    }
                    Bundle cue = new Bundle();
                    cue.putLong("beginTime", begin);
                    cue.putLong("endTime", end);
                    cue.putString("text", text);
                    JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_NEW_METADATA_TTML, cue);
                }
            } catch (Exception e) {
                AnvtLog.e(TAG, "Unable to parse captions: " + e.getMessage());
            }
        }

        /**
         * "hh:mm:ss(.fff)" or "12.5s" / "1500ms" to ms; -1 when unreadable.
         */
        static long parseTime(String time) {
            if (time == null) {
                return -1;
            }
            time = time.trim().toLowerCase(Locale.US);
            try {
                // "ms" is tested before "s" because "1500ms" also ends with "s". So "1500ms" gives
                // 1500, and "12.5s" gives 12500.
                if (time.endsWith("ms")) {
                    return (long) Double.parseDouble(time.substring(0, time.length() - 2));
                }
                if (time.endsWith("s")) {
                    return (long) (Double.parseDouble(time.substring(0, time.length() - 1)) * 1000);
                }
                // Each colon part is folded into seconds in base 60. For "01:02:03.5" that is
                // (1*60+2)*60+3.5 = 3723.5 s, which returns 3723500. A plain number with no colon
                // counts as seconds.
                String[] parts = time.split(":");
                double seconds = 0;
                for (String part : parts) {
                    seconds = seconds * 60 + Double.parseDouble(part);
                }
                return (long) (seconds * 1000);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
