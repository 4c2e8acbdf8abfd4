package com.jalvilix.androidsdk.util.vmap;

import android.util.Xml;

import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.vast.VastHelpers;
import com.jalvilix.androidsdk.util.vast.VastParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads VMAP 1.0: each AdBreak's timeOffset and its VAST, given inline (VASTAdData) or by URL
 * (AdTagURI).
 */
public class VmapParser {
    private static final String TAG = "VmapParser";
    private static final int MAX_WRAPPER_DEPTH = 10;

    /** Returns null when the document cannot be read. */
    public static VmapModels.Vmap getVmap(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            VmapModels.Vmap vmap = new VmapModels.Vmap();
            VmapModels.AdBreak adBreak = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = localName(parser.getName());
                if ("AdBreak".equals(name)) {
                    adBreak = new VmapModels.AdBreak();
                    adBreak.timeOffset = parser.getAttributeValue(null, "timeOffset");
                    vmap.breaks.add(adBreak);
                } else if (adBreak != null && "VASTAdData".equals(name)) {
                    String xml = VastHelpers.readInnerXmlAsText(parser);
                    adBreak.vast = VastParser.getVast(new ByteArrayInputStream(xml.getBytes("UTF-8")), MAX_WRAPPER_DEPTH, true);
                } else if (adBreak != null && "AdTagURI".equals(name)) {
                    String xml = JalvilixNetwork.wgetText(VastHelpers.readText(parser), 3);
                    if (xml != null) {
                        adBreak.vast = VastParser.getVast(new ByteArrayInputStream(xml.getBytes("UTF-8")), MAX_WRAPPER_DEPTH, true);
                    }
                }
            }
            return vmap;
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to parse VMAP: " + e.getMessage());
            return null;
        }
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
