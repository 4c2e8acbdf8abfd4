/*
 * Tests the HLS playlist parser and the stream tracker. They parse a fixture playlist with custom
 * segment-info and cue tags, then check completeness, block splitting, content duration, ad-info
 * JSON handling and a seek made during a post-roll.
 */
package com.jalvilix.androidsdk.player.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.integration.JalvilixConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * The SDK's HLS media playlist reading: its segment-info and stream-cue tags, VOD and times; and
 * the stream tracker that follows the playhead through its blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class M3u8ParserTest {

    /**
     * Three blocks split by discontinuities: a 10 s master block, a 5 s ad block whose cue has id
     * 7 and dur 5, and a 20 s master block.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#JALVILIX-SEGMENT-INFO:type=master\n#EXTINF:10.0,\nc0.ts\n#EXT-X-DISCONTINUITY\n"
            + "#JALVILIX-SEGMENT-INFO:type=ad\n#JALVILIX-STREAM-CUE-SEC:id=7,dur=5\n#EXTINF:5.0,\na0.ts\n#EXT-X-DISCONTINUITY\n"
            + "#JALVILIX-SEGMENT-INFO:type=master\n#EXTINF:20.0,\nc1.ts\n";
    private static final String END = "#EXT-X-ENDLIST\n";

    @Test
    public void vodTypeCompletesAndCueSecondaryTagGivesAttributes() {
        // Even with no end-list tag, the VOD playlist type marks the playlist complete.
        assertTrue(new M3u8Parser().parse(PLAYLIST).isComplete());
        M3u8Parser.Playlist playlist = new M3u8Parser().parse(PLAYLIST + END);
        assertEquals(M3u8Parser.SegmentType.AD, playlist.getBlock(1).getType());
        // The cue attributes are read back as strings, so id is "7".
        assertEquals("7", playlist.getBlock(1).getDisc(0).getAttributes().get("id"));
    }

    @Test
    public void blockClosedByADiscontinuityBeforeTheEndListIsKept() {
        // A discontinuity just before the end-list tag still leaves three blocks. The content
        // duration is 10 + 20 = 30 s, with the 5 s ad left out.
        M3u8Parser.Playlist playlist = new M3u8Parser().parse(PLAYLIST + "#EXT-X-DISCONTINUITY\n" + END);
        assertEquals(3, playlist.getBlockCount());
        assertEquals(30.0, playlist.getContentDuration(), 0.001);
    }

    @Test
    public void adInfoWithoutInterstitialsOrContentGivesNoPlaylist() throws Exception {
        // Empty breaks, with either no interstitials or an empty cue list, give null.
        assertNull(new M3u8Parser().parseAdInfo("{\"breaks\":[]}"));
        assertNull(new M3u8Parser().parseAdInfo("{\"interstitials\":{\"cues\":[]},\"breaks\":[]}"));
    }

    @Test
    public void seekDuringThePostRollIsRefused() {
        JalvilixConfig.createNew(RuntimeEnvironment.getApplication(), "key", "secret", new JSONObject());
        // Adds a 5 s ad block after the last master block, so the post-roll spans 35 to 40 s.
        String postRoll = "#EXT-X-DISCONTINUITY\n#JALVILIX-SEGMENT-INFO:type=ad\n#EXTINF:5.0,\na1.ts\n";
        // The proxy listener returns null from every call, so its callbacks do nothing.
        StreamTracker tracker = new StreamTracker(new M3u8Parser().parse(PLAYLIST + postRoll + END),
                (TrackerListener) Proxy.newProxyInstance(TrackerListener.class.getClassLoader(),
                        new Class<?>[]{TrackerListener.class}, (proxy, method, args) -> null));
        // At 37 s the playhead is inside the post-roll, so seeking to 5 s is refused.
        tracker.updatePlayhead(37);
        assertFalse(tracker.seekTo(5));
    }
}
