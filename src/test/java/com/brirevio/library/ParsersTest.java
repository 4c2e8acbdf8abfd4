/*
 * JUnit tests, run under Robolectric, that pin down the library's parsers by feeding them
 * hand-built input and checking the objects they return. They cover mount provisioning XML through
 * MountInfoSAXHandler, AMF0 cue points built byte by byte and side-band JSON through Metadata,
 * VAST and ad-info XML, relay and login replies through SAX handlers, and CircularBuffer's
 * blocking between a writer thread and take. Helpers at the bottom wrap a fragment in the XML
 * envelope or build the AMF bytes, so each test spells out only the parts under test.
 */
package com.brirevio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirevio.library.containers.Advertisement;
import com.brirevio.library.containers.InteractiveTrack;
import com.brirevio.library.containers.Metadata;
import com.brirevio.library.containers.MountInfo;
import com.brirevio.library.utils.Bytes;
import com.brirevio.library.utils.CircularBuffer;
import com.brirevio.library.xml.AndoDomParser;
import com.brirevio.library.xml.InteractiveHandler;
import com.brirevio.library.xml.ListenerIDSAXHandler;
import com.brirevio.library.xml.MountInfoSAXHandler;
import com.brirevio.library.xml.VastDomParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/** The library's parsing rules: provisioning, AMF0 and side-band cues, VAST, and the PCM ring. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void provisioningGivesServersByPortThenHlsOnlyWithSideBand() throws Exception {
        // Server a offers ports 443 and 80, b offers 80 and c offers none. The expected order
        // below is a:80, b:80, a:443 and then null, so addresses come grouped by port, all port-80
        // ones first, and a server with no ports adds nothing.
        MountInfo info = mountInfo("<status><status-code>200</status-code></status>"
                + "<transports><transport mountSuffix=\".flv\">http</transport></transports>"
                + "<servers><server><ip>a.test</ip><ports><port>443</port><port>80</port></ports></server>"
                + "<server><ip>b.test</ip><ports><port>80</port></ports></server>"
                + "<server><ip>c.test</ip><ports/></server></servers><mount>TESTFM</mount>");
        assertFalse(info.isMountPointHLS());
        // The first call, with a uuid, extra query text and the flag true, gets the uuid, the
        // extra text and a ttag parameter appended. A null uuid, empty extra text and a false flag
        // leave all three off.
        assertEquals("http://a.test:80/TESTFM.flv?streamtheworld_user=1&SRC=CBS&DIST=d&TGT=t&uuid=u&x=1&ttag=platform:androidauto",
                info.nextMountPoint("d", "t", "u", "&x=1", true));
        assertEquals("http://b.test:80/TESTFM.flv?streamtheworld_user=1&SRC=CBS&DIST=d&TGT=t", info.nextMountPoint("d", "t", null, "", false));
        assertTrue(info.nextMountPoint("d", "t", null, "", false).startsWith("http://a.test:443/"));
        // Once every server and port has been handed out, nextMountPoint gives null.
        assertNull(info.nextMountPoint("d", "t", null, "", false));

        // A mount that offers both flv and HLS transports; the side-band metadata element decides
        // which one is used.
        String transports = "<transports><transport mountSuffix=\".flv\">http</transport><transport mountSuffix=\"_HLS/p.m3u8\">hls</transport></transports>";
        String server = "<servers><server><ip>a.test</ip><ports><port>80</port></ports></server></servers><mount>TESTFM</mount>";
        MountInfo hls = mountInfo(transports + "<metadata><sse-sideband enabled=\"true\" metadataSuffix=\"_SBM\"/></metadata>" + server);
        assertTrue(hls.isMountPointHLS());
        String url = hls.nextMountPoint("d", "t", null, "", false);
        // The sbmid value is not fixed by the input, so it is read back from the HLS url and must
        // match the one in the side-band path.
        String sbmid = url.substring(url.indexOf("&sbmid=") + 7);
        assertTrue(url.startsWith("http://a.test:80/TESTFM_HLS/p.m3u8?"));
        assertEquals("http://a.test:80/TESTFM_SBM?sbmid=" + sbmid, hls.getSideBandResourcePath());
        MountInfo noSideBand = mountInfo(transports + "<metadata><sse-sideband enabled=\"false\" metadataSuffix=\"_SBM\"/></metadata>" + server);
        // With side-band disabled, the same transports fall back to flv.
        assertFalse(noSideBand.isMountPointHLS());
        assertTrue(noSideBand.nextMountPoint("d", "t", null, "", false).startsWith("http://a.test:80/TESTFM.flv?"));

        Locale locale = Locale.getDefault();
        // The url is checked under an ar-EG default locale, so its port must not depend on
        // locale-sensitive formatting. The finally block restores the default for the other tests.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertTrue(mountInfo(transports + server).nextMountPoint("d", "t", null, "", false).startsWith("http://a.test:80/TESTFM.flv?"));
        } finally {
            Locale.setDefault(locale);
        }

        // A non-200 status code gives no MountInfo at all.
        assertNull(mountInfo("<status><status-code>404</status-code></status>"));
    }

    @Test
    public void amfCuePointsInObjectOrEcmaArrayFormBecomeTracksAndAds() throws IOException {
        // amf(3, ...) puts the cue fields in an AMF0 object. Metadata's second argument is carried
        // into timeStamp.
        Metadata track = new Metadata(amf(3, "track", "cue_title", "Song", "track_artist_name", "A", "track_id", "7"), 1234);
        assertEquals(Metadata.MetadataType.TRACK, track.type);
        assertEquals("Song", track.title);
        assertEquals("A", track.artist);
        assertEquals("7", track.trackID);
        assertEquals(1234, track.timeStamp);

        // The same kind of cue in ECMA-array form (8). An ad with a VAST url is typed VAST, the
        // url is exposed as imageURL, and the duration string "30" gives 30f.
        Metadata ad = new Metadata(amf(8, "ad", "ad_id", "x-1", "ad_vast_url", "http://ads.test/vast", "cue_time_duration", "30"), 0);
        assertEquals(Metadata.MetadataType.COMMERCIAL, ad.type);
        assertEquals(Metadata.CommercialType.VAST, ad.commercialType);
        assertEquals("http://ads.test/vast", ad.imageURL);
        assertEquals(30f, ad.duration, 0);

        byte[] other = amf(3, "track", "cue_title", "Song");
        // Overwriting one letter of the onCuePoint name means the cue is no longer recognised, so
        // it is typed IGNORE.
        other[4] = 'X'; // "onXuePoint"
        assertEquals(Metadata.MetadataType.IGNORE, new Metadata(other, 0).type);
    }

    @Test
    public void aCueWithANestedEcmaArrayAndAStrictArrayKeepsTheFieldsAfterThem() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeUTF("onCuePoint");
        out.writeByte(3);
        out.writeUTF("parameters");
        // The outer object (3) holds parameters as an ECMA array (8) of one entry, closed by its
        // own end marker, followed by a strict array and then the name field. The cue must still
        // read as a track titled Song, so the parser has to step over both containers to reach
        // name.
        out.writeByte(8);
        out.writeInt(1);
        out.writeUTF("cue_title");
        out.writeByte(2);
        out.writeUTF("Song");
        // Object-end marker: an empty 2-byte key followed by type 9, here closing the ECMA array.
        out.write(new byte[] {0, 0, 9});
        out.writeUTF("times");
        // Strict array: type 10, a 4-byte count of 2, then two AMF0 numbers, each a 0 type byte
        // and an 8-byte double. A strict array carries no end marker.
        out.writeByte(10);
        out.writeInt(2);
        out.writeByte(0);
        out.writeDouble(1);
        out.writeByte(0);
        out.writeDouble(2);
        out.writeUTF("name");
        out.writeByte(2);
        out.writeUTF("track");
        // Closes the outer object.
        out.write(new byte[] {0, 0, 9});
        Metadata track = new Metadata(bytes.toByteArray(), 0);
        assertEquals(Metadata.MetadataType.TRACK, track.type);
        assertEquals("Song", track.title);
    }

    @Test
    public void sideBandCuesFollowTheirNameTypeAndAdFields() throws Exception {
        // In a side-band cue, name selects the type, timestamp is taken from the top level, and
        // the cue_time_duration string is read as a number, 215000 giving 215000f.
        Metadata track = new Metadata(new JSONObject("{\"name\":\"track\",\"timestamp\":99,\"parameters\":{\"cue_title\":\"S\",\"track_album_name\":\"B\",\"cue_time_duration\":\"215000\"}}"));
        assertEquals(Metadata.MetadataType.TRACK, track.type);
        assertEquals("B", track.album);
        assertEquals(99, track.timeStamp);
        assertEquals(215000f, track.duration, 0);

        // An ad's commercial type follows the field it carries. Inline VAST text gives
        // VAST_INLINE, an ad_url gives ANDO with the url trimmed, and a blank ad_url gives
        // UNKNOWN.
        assertEquals(Metadata.CommercialType.VAST_INLINE, sideBand("ad", "\"ad_vast\":\"<VAST/>\"").commercialType);
        Metadata ando = sideBand("ad", "\"ad_url\":\"  http://ads.test/a.xml \"");
        assertEquals(Metadata.CommercialType.ANDO, ando.commercialType);
        assertEquals("http://ads.test/a.xml", ando.imageURL);
        assertEquals(Metadata.CommercialType.UNKNOWN, sideBand("ad", "\"ad_url\":\" \"").commercialType);

        // The NowPlaying form uses capitalised fields. Type MUS makes a track and Time 12.5
        // becomes the duration, while Type ADV under the name ads makes a commercial.
        Metadata song = sideBand("NowPlaying", "\"Type\":\"MUS\",\"Title\":\"T\",\"Artist\":\"R\",\"Time\":\"12.5\"");
        assertEquals(Metadata.MetadataType.TRACK, song.type);
        assertEquals("R", song.artist);
        assertEquals(12.5f, song.duration, 0);
        assertEquals(Metadata.MetadataType.COMMERCIAL, sideBand("ads", "\"Type\":\"ADV\"").type);

        // TARGETSPOT_CONDITIONALS is static and shared, so the finally block resets it to null to
        // keep the other tests from seeing it. An ad whose ad_type matches a key/value pair
        // becomes TARGETSPOT, and any other ad stays COMMERCIAL.
        Metadata.TARGETSPOT_CONDITIONALS = new JSONArray("[{\"key\":\"ad_type\",\"value\":\"ts\"}]");
        try {
            assertEquals(Metadata.MetadataType.TARGETSPOT, sideBand("ad", "\"ad_type\":\"ts\"").type);
            assertEquals(Metadata.MetadataType.COMMERCIAL, sideBand("ad", "\"ad_type\":\"other\"").type);
        } finally {
            Metadata.TARGETSPOT_CONDITIONALS = null;
        }
        // An unknown name such as hls is ignored, and so is a known name with no parameters
        // object.
        assertEquals(Metadata.MetadataType.IGNORE, sideBand("hls", "").type);
        assertEquals(Metadata.MetadataType.IGNORE, new Metadata(new JSONObject("{\"name\":\"track\"}")).type);
    }

    @Test
    public void vastGivesTheMediaDurationAndTheFirst300x250Companion() throws IOException {
        // The linear part gives a media url padded with spaces and a 00:01:05.500 duration. The
        // companions are 728x90 first and 300x250 second.
        String vast = "<VAST><Ad><InLine><Creatives><Creative><Linear><Duration>00:01:05.500</Duration>"
                + "<MediaFiles><MediaFile> http://ads.test/ad.aac </MediaFile></MediaFiles></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"728\" height=\"90\"><StaticResource>wide</StaticResource></Companion>"
                + "<Companion width=\"300\" height=\"250\"><StaticResource>http://ads.test/i.png</StaticResource>"
                + "<CompanionClickThrough>http://ads.test/click</CompanionClickThrough>"
                + "<TrackingEvents><Tracking event=\"creativeView\">http://ads.test/t1</Tracking></TrackingEvents></Companion>"
                + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
        Advertisement ad = VastDomParser.parse(new ByteArrayInputStream(vast.getBytes(StandardCharsets.UTF_8)));
        assertEquals("http://ads.test/ad.aac", ad.getPlaybackUrl());
        // 65: the .500 fraction is not counted, and the padded media url comes back trimmed.
        assertEquals(65, ad.getDuration());
        assertEquals("http://ads.test/i.png", ad.getImageurl());
        assertEquals("http://ads.test/click", ad.getClickUrl());
        // Only the 300x250 companion's creativeView tracking url is expected.
        assertEquals(Arrays.asList("http://ads.test/t1"), ad.getTrackingurls());

        String noCompanion = vast.replace("width=\"300\"", "width=\"320\"");
        // Without a 300x250 companion the whole parse gives null, even though the linear media is
        // present.
        assertNull(VastDomParser.parse(new ByteArrayInputStream(noCompanion.getBytes(StandardCharsets.UTF_8))));
        // A minutes field of 61 is out of range, so the duration string reads as 0.
        assertEquals(0, VastDomParser.getDurationFromString("00:61:00"));
    }

    @Test
    public void circularBufferBlocksTheWriterWhenFullAndEndsWithPoison() throws Exception {
        // Two slots of four bytes. Six bytes fill the first slot and put two in the second, so
        // size counts 2 slots.
        final CircularBuffer buffer = new CircularBuffer(2, 4);
        buffer.init();
        // write returns the number of bytes it accepted, here all six.
        assertEquals(6, buffer.write(new byte[] {1, 2, 3, 4, 5, 6}, 6));
        assertEquals(2, buffer.size());
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                buffer.write(new byte[] {7}, 1);
                buffer.poison();
            }
        });
        writer.start();
        writer.join(200);
        // With both slots full, writing one more byte blocks until a take frees a slot. The thread
        // still being alive after join(200) shows it is waiting.
        assertTrue("the writer waits for a free slot", writer.isAlive());

        Bytes first = buffer.take();
        assertEquals(4, first.size);
        assertEquals(4, first.data[3]);
        // After the first take frees a slot, the writer stores its byte and then poisons the
        // buffer. take returns the slots in write order, with the poison marker last.
        writer.join(2000);
        assertEquals(2, buffer.take().size);
        assertEquals(7, buffer.take().data[0]);
        assertTrue(buffer.take().isPoison());
        assertEquals(0, buffer.size());
        // Once the poison is taken the buffer is empty, and write refuses with -1 until init is
        // called again, which lets writes through once more.
        assertEquals(-1, buffer.write(new byte[] {8}, 1));

        buffer.init();
        assertEquals(1, buffer.write(new byte[] {8}, 1));
        assertFalse(buffer.take().isPoison());
    }

    @Test
    public void relayLoginAndAdInfoRepliesGiveTracksListenerIdsAndAds() throws Exception {
        InteractiveHandler relay = new InteractiveHandler();
        // In a relay NextItem, the empty FallbackURL is dropped, ContentType Archival makes the
        // metadata a commercial, the Image meta leaves imageURL empty, and a non-numeric Duration
        // gives 0.
        parse("<NextItem><SequenceID>7</SequenceID><AllowSkip>false</AllowSkip><URL>http://m.test/a</URL>"
                + "<FallbackURL>http://m.test/b</FallbackURL><FallbackURL/><Meta key=\"Line1\">T</Meta>"
                + "<Meta key=\"ContentType\">Archival</Meta><Meta key=\"Image\">http://m.test/i.png</Meta>"
                + "<Meta key=\"Duration\">x</Meta></NextItem>", relay);
        InteractiveTrack track = relay.getInteractiveStationInfo();
        assertEquals("7", track.sequenceID);
        assertFalse(track.allow_skip);
        assertEquals("http://m.test/a", track.URL);
        assertEquals(Arrays.asList("http://m.test/b"), track.fallbackURLs);
        assertEquals(Metadata.MetadataType.COMMERCIAL, track.metaData.type);
        assertEquals("", track.metaData.imageURL);
        assertEquals(0f, track.metaData.duration, 0);
        InteractiveHandler spot = new InteractiveHandler();
        // A TARGETSPOT meta sets the type and its number becomes the duration. When that meta is
        // empty, an earlier Duration meta supplies the duration instead.
        parse("<NextItem><Meta key=\"TARGETSPOT\">30</Meta></NextItem>", spot);
        assertEquals(Metadata.MetadataType.TARGETSPOT, spot.getInteractiveStationInfo().metaData.type);
        assertEquals(30f, spot.getInteractiveStationInfo().metaData.duration, 0);
        InteractiveHandler emptySpot = new InteractiveHandler();
        parse("<NextItem><Meta key=\"Duration\">15</Meta><Meta key=\"TARGETSPOT\"/></NextItem>", emptySpot);
        assertEquals(Metadata.MetadataType.TARGETSPOT, emptySpot.getInteractiveStationInfo().metaData.type);
        assertEquals(15f, emptySpot.getInteractiveStationInfo().metaData.duration, 0);
        // A handler that has parsed nothing still returns metadata rather than null.
        assertNotNull("an empty reply still gives metadata", new InteractiveHandler().getInteractiveStationInfo().metaData);

        ListenerIDSAXHandler login = new ListenerIDSAXHandler();
        // The first ListenerID is kept and trimmed. A reply with only an Error gives null.
        parse("<PlayerLogin><ListenerID> L1 </ListenerID><ListenerID>L2</ListenerID></PlayerLogin>", login);
        assertEquals("L1", login.getListenerID());
        ListenerIDSAXHandler none = new ListenerIDSAXHandler();
        parse("<PlayerLogin><Error>denied</Error></PlayerLogin>", none);
        assertNull(none.getListenerID());

        // Ad info keeps the image, the click-through and every Tracking url in order. Without an
        // Image the parse gives null.
        Advertisement ad = AndoDomParser.parse(stream("<AdInfo><Image>http://a.test/i</Image><ClickThrough>http://a.test/c</ClickThrough>"
                + "<Tracking>http://a.test/t1</Tracking><Tracking>http://a.test/t2</Tracking></AdInfo>"));
        assertEquals("http://a.test/i", ad.getImageurl());
        assertEquals("http://a.test/c", ad.getClickUrl());
        assertEquals(Arrays.asList("http://a.test/t1", "http://a.test/t2"), ad.getTrackingurls());
        assertNull(AndoDomParser.parse(stream("<AdInfo><ClickThrough>http://a.test/c</ClickThrough></AdInfo>")));
    }

    private static void parse(String xml, org.xml.sax.helpers.DefaultHandler handler) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(stream(xml), handler);
    }

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps a mountpoint fragment in the live_stream_config envelope the handler reads, and
     * returns whatever MountInfo it built, which is null for a non-200 status.
     */
    private static MountInfo mountInfo(String mountpoint) throws Exception {
        MountInfoSAXHandler handler = new MountInfoSAXHandler();
        String xml = "<live_stream_config><mountpoints><mountpoint>" + mountpoint + "</mountpoint></mountpoints></live_stream_config>";
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        return handler.getMountInfo();
    }

    private static Metadata sideBand(String name, String parameters) throws Exception {
        // parameters is inserted as raw text, so callers pass ready JSON member text. An empty
        // string gives an empty parameters object.
        return new Metadata(new JSONObject("{\"name\":\"" + name + "\",\"parameters\":{" + parameters + "}}"));
    }

    /** An AMF0 onCuePoint with its container in object (3) or ECMA array (8) form. */
    private static byte[] amf(int container, String name, String... parameters) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeUTF("onCuePoint");
        out.writeByte(container);
        // The ECMA-array form carries a 4-byte count; 2 matches the name and parameters keys.
        if (container == 8) out.writeInt(2);
        out.writeUTF("name");
        out.writeByte(2);
        out.writeUTF(name);
        out.writeUTF("parameters");
        // Each pair becomes a key followed by a string value of type 2.
        out.writeByte(3);
        for (int i = 0; i < parameters.length; i += 2) {
            out.writeUTF(parameters[i]);
            out.writeByte(2);
            out.writeUTF(parameters[i + 1]);
        }
        // Two object-end markers: the first closes the parameters object, the second the
        // container.
        out.write(new byte[] {0, 0, 9, 0, 0, 9});
        return bytes.toByteArray();
    }
}
