package com.brirevio.library.xml;

import com.brirevio.library.containers.Advertisement;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a DoubleClick ad-info reply, with the same elements as AndoDomParser reads:
 * Image, ClickThrough and any number of Tracking.
 */
public class DoubleClickHandler extends DefaultHandler {

    private final StringBuilder text = new StringBuilder();
    private final List<String> trackingUrls = new ArrayList<String>();
    private String image;
    private String clickThrough;

    /**
     * The ad, or null when the reply had no Image.
     */
    public Advertisement getAdvertisement() {
        return image == null ? null : new Advertisement(image, clickThrough, trackingUrls, null, null);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Text restarts at each opening tag, so an element's value is only the text after its last
        // child element.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = MountInfoSAXHandler.name(localName, qName);
        String value = text.toString().trim();
        // Only the first Image and the first ClickThrough are kept. Every Tracking is added, empty
        // ones too.
        if (name.equals("Image") && image == null) {
            image = value;
        } else if (name.equals("ClickThrough") && clickThrough == null) {
            clickThrough = value;
        } else if (name.equals("Tracking")) {
            trackingUrls.add(value);
        }
    }
}
