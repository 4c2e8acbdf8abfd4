/*
 * Parses fixed VAST and VMAP strings through VastParser and VmapParser and checks the JSON they
 * produce. vast() turns the XML into UTF-8 bytes, passes a wrapper depth to getVast, and returns
 * null when the parser gives no result. INLINE is used alone, extended, and embedded inside a VMAP
 * ad break.
 */
package com.jalvilix.androidsdk.util.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalvilix.androidsdk.util.VastAd;
import com.jalvilix.androidsdk.util.vmap.VmapParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/**
 * VAST and VMAP documents read into the ad JSON the SDK plays from.
 */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    /**
     * One inline ad with a 15.5 s duration, one impression, one firstQuartile tracker and one
     * sized mp4 file.
     */
    private static final String INLINE = "<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdTitle>T</AdTitle>"
            + "<Impression>https://t/imp</Impression><Creatives><Creative><Linear><Duration>00:00:15.5</Duration>"
            + "<TrackingEvents><Tracking event=\"firstQuartile\">https://t/q1</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">https://m/a.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    /**
     * An ad that only points on to another tag, so reading it depends on how deep wrappers may be
     * followed.
     */
    private static final String WRAPPER = "<VAST><Ad id=\"w\"><Wrapper><VASTAdTagURI>https://t/next.xml</VASTAdTagURI>"
            + "</Wrapper></Ad></VAST>";

    private static JSONArray vast(String xml, int depth) throws Exception {
        VastModels.Vast v = VastParser.getVast(new ByteArrayInputStream(xml.getBytes("UTF-8")), depth, true);
        return v == null ? null : v.toJson();
    }

    @Test
    public void inlineAdGivesIdSecondsTrackersAndMedia() throws Exception {
        JSONObject ad = vast(INLINE, 10).getJSONObject(0);
        assertEquals("a1", ad.getString("ad_id"));
        // getInt truncates a stored 15.5 to 15, so this holds whether the parser stores whole or
        // fractional seconds.
        assertEquals(15, ad.getInt("duration"));
        JSONArray tracking = ad.getJSONArray("tracking");
        // The impression comes first among the trackers, and event names come out in lower case.
        assertEquals("impression", tracking.getJSONObject(0).getString("type"));
        assertEquals("firstquartile", tracking.getJSONObject(1).getString("type"));
        assertEquals("https://m/a.mp4", ad.getJSONArray("media").getJSONObject(0).getString("url"));
    }

    @Test
    public void aLaterMediaEntryWithoutSizeLeavesTheAdAPlayUrl() throws Exception {
        JSONObject ad = vast(INLINE, 10).getJSONObject(0);
        // The appended entry has no width or height; a play URL must still be found.
        ad.getJSONArray("media").put(new JSONObject().put("type", "video/mp4").put("url", "https://m/b.mp4"));
        assertNotNull(new VastAd(ad).getPlayURL());
    }

    @Test
    public void wrapperPastTheDepthAndBrokenDocumentsGiveNoAds() throws Exception {
        // At depth 0 the wrapper is not followed, which gives an empty array rather than null.
        assertEquals(0, vast(WRAPPER, 0).length());
        // A cut-off document gives null instead of an array.
        assertNull(vast("<VAST><Ad id=\"x\"><InLine>", 10));
    }

    @Test
    public void vmapBreaksKeepTheirOffsetsAndInlineAds() throws Exception {
        String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\"><vmap:AdSource><vmap:VASTAdData>" + INLINE
                + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"00:10:00\"/></vmap:VMAP>";
        JSONArray breaks = VmapParser.getVmap(new ByteArrayInputStream(vmap.getBytes("UTF-8"))).toJson();
        // Break offsets are kept as the strings written in the VMAP, whether "start" or a clock
        // time.
        assertEquals("start", breaks.getJSONObject(0).getString("timeOffset"));
        assertEquals("a1", breaks.getJSONObject(0).getJSONArray("ads").getJSONObject(0).getString("ad_id"));
        assertEquals("00:10:00", breaks.getJSONObject(1).getString("timeOffset"));
        // A break without an ad source gives an empty ads array, not a missing key.
        assertEquals(0, breaks.getJSONObject(1).getJSONArray("ads").length());
    }
}
