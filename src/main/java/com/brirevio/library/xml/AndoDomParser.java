/*
 * Parses an ad-info XML stream with the platform DOM parser into an Advertisement. parse() turns
 * off external entity features where the parser allows it, reads the whole document, then takes
 * the Image and ClickThrough texts through firstText() and every Tracking text through
 * getElementsByTagName(). Parser and SAX errors are logged and give null, while I/O errors reach
 * the caller.
 */
package com.brirevio.library.xml;

import android.util.Log;

import com.brirevio.library.containers.Advertisement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the ad-info XML an ANDO cue points to:
 * &lt;AdInfo&gt;&lt;Image&gt;url&lt;/Image&gt;&lt;ClickThrough&gt;url&lt;/ClickThrough&gt;&lt;Tracking&gt;url&lt;/Tracking&gt;…&lt;/AdInfo&gt;
 */
public class AndoDomParser {

    private static final String LOG_TAG = "AndoDomParser";

    /**
     * Returns null when the XML has no Image or cannot be parsed. The stream is closed in every
     * case.
     */
    public static Advertisement parse(InputStream in) throws IOException {
        // Stays null unless an Image element is found, so every caught failure below ends in a
        // null return.
        Advertisement advertisement = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document
            dbFactory.setExpandEntityReferences(false);
            // Either setFeature call may throw on a parser without that feature; the catch lets
            // parsing go on with only the entity-expansion setting.
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // An IOException here is not caught: it passes through the finally block, which closes
            // the stream, and reaches the caller.
            Document doc = dBuilder.parse(new InputSource(in));

            String image = firstText(doc, "Image");
            if (image != null) {
                ArrayList<String> trackingUrls = new ArrayList<String>();
                // Searched over the whole document, so Tracking elements at any depth count, in
                // document order; an empty element adds an empty string.
                NodeList trackingNodes = doc.getElementsByTagName("Tracking");
                for (int i = 0; i < trackingNodes.getLength(); i++) {
                    trackingUrls.add(trackingNodes.item(i).getTextContent().trim());
                }
                // ClickThrough is null when the element is absent.
                advertisement = new Advertisement(image, firstText(doc, "ClickThrough"), trackingUrls, null, null);
            }
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "parse failed: " + e);
        } catch (SAXException e) {
            Log.e(LOG_TAG, "parse failed: " + e);
        } finally {
            in.close();
        }
        return advertisement;
    }

    /**
     * Text of the first element with that tag anywhere in the document, trimmed, e.g. " img "
     * gives "img"; null when there is none.
     */
    private static String firstText(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
