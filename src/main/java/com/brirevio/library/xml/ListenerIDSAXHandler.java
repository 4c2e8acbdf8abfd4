package com.brirevio.library.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the listener id from the login reply, the text of its first &lt;ListenerID&gt; element.
 */
public class ListenerIDSAXHandler extends DefaultHandler {

    private final StringBuilder text = new StringBuilder();
    private boolean inListenerID;
    private String listenerID;

    /**
     * The listener id, or null when the reply has none.
     */
    public String getListenerID() {
        return listenerID;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Once a non-empty id is found, later ListenerID elements are ignored. After an empty one,
        // the next ListenerID can still be taken.
        if (listenerID == null && MountInfoSAXHandler.name(localName, qName).equals("ListenerID")) {
            inListenerID = true;
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inListenerID) text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (inListenerID) {
            inListenerID = false;
            String value = text.toString().trim();
            // A ListenerID that is blank after trimming leaves the id null.
            if (value.length() > 0) listenerID = value;
        }
    }
}
