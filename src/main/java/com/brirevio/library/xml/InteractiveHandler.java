/*
 * Collects a next-item XML reply into one InteractiveTrack through SAX callbacks. Each start tag
 * clears the text buffer, characters() appends to it, and each end tag stores the trimmed text in
 * the track field matching the element, while Meta elements are gathered into a map by their key
 * attribute. getInteractiveStationInfo() wraps that map in a Metadata and returns the same track
 * object, so it is read once parsing ends.
 */
package com.brirevio.library.xml;

import com.brirevio.library.containers.InteractiveTrack;
import com.brirevio.library.containers.Metadata;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the relay's next-item (GetNextItemEx3) reply into an InteractiveTrack:
 * <pre>
 * &lt;NextItem&gt;&lt;SequenceID&gt;1&lt;/SequenceID&gt;&lt;Token/&gt;&lt;Error/&gt;&lt;StationID&gt;5&lt;/StationID&gt;
 *   &lt;Format&gt;AAC_64&lt;/Format&gt;&lt;Bitrate&gt;64&lt;/Bitrate&gt;&lt;AllowSkip&gt;true&lt;/AllowSkip&gt;
 *   &lt;URL&gt;…&lt;/URL&gt;&lt;FallbackURL&gt;…&lt;/FallbackURL&gt;
 *   &lt;Meta key="Line1"&gt;Title&lt;/Meta&gt; … (keys as Metadata(Map) reads them)
 * &lt;/NextItem&gt;
 * </pre>
 * The track and its metadata are never null, so the producer can always read them.
 */
public class InteractiveHandler extends DefaultHandler {

    /**
     * Cleared at every start and end tag, so an element's value is only the text after its last
     * child, e.g. <a>x<b>y</b>z</a> gives "z" for a.
     */
    private final StringBuilder text = new StringBuilder();
    private final InteractiveTrack track = new InteractiveTrack();
    private final Map<String, String> meta = new HashMap<String, String>();
    private String metaKey;

    public InteractiveTrack getInteractiveStationInfo() {
        track.metaData = new Metadata(meta);
        return track;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (MountInfoSAXHandler.name(localName, qName).equals("Meta")) {
            // Null when the Meta has no key attribute; that entry is then dropped at its end tag.
            metaKey = attributes.getValue("key");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = MountInfoSAXHandler.name(localName, qName);
        String value = text.toString().trim();
        if (name.equals("Meta")) {
            // Reset so a key never carries over to a later Meta; a repeated key keeps its last
            // value.
            if (metaKey != null) meta.put(metaKey, value);
            metaKey = null;
        } else if (name.equals("SequenceID")) {
            track.sequenceID = value;
        } else if (name.equals("Token")) {
            track.token = value;
        } else if (name.equals("Error")) {
            track.error = value;
        } else if (name.equals("StationID")) {
            track.stationID = value;
        } else if (name.equals("Format")) {
            track.format = value;
        } else if (name.equals("Bitrate")) {
            try {
                // A non-numeric Bitrate, e.g. "64k", or an empty one leaves 0.
                track.bitrate = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                track.bitrate = 0;
            }
        } else if (name.equals("AllowSkip")) {
            // parseBoolean gives true only for "true" in any letter case; "yes" or "1" give false.
            track.allow_skip = Boolean.parseBoolean(value);
        } else if (name.equals("URL")) {
            track.URL = value;
        } else if (name.equals("FallbackURL")) {
            // Each non-empty FallbackURL is appended, so a reply can list several, kept in order.
            if (value.length() > 0) track.fallbackURLs.add(value);
        }
        text.setLength(0);
    }
}
