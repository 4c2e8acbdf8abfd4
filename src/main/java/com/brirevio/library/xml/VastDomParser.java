/*
 * Reads a VAST ad response from a stream into one Advertisement, or null. parse builds a DOM with
 * entity expansion off, then takes the first MediaFiles text as the video URL, the first Duration
 * via getDurationFromString and the element with ID ImpressionConfirmationURL as the impression
 * beacon. It then scans Companion elements for the first one sized 300x250 and fills the
 * Advertisement from it. The stream is closed on every exit from parse.
 */
package com.brirevio.library.xml;

import android.util.Log;

import com.brirevio.library.containers.Advertisement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A VAST XML parser. It works only for a particular case: one video
 * (one MediaFile), companion and click through.
 */
public class VastDomParser {

    private static final String LOG_TAG = "VastDOMParser";
    /**
     * Hours, minutes and seconds are each one or two digits, so the largest value is 59:59:59; an
     * optional fraction of up to three digits is captured as group 4 but never used.
     */
    private static final Pattern DURATION_PATTERN =
            Pattern.compile("^([0-5]?\\d):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d?\\d?\\d))?$");

    public static Advertisement parse(InputStream in) throws IOException {
        Advertisement advertisement = null;
        try {
            Log.d(LOG_TAG, "VastDomParser:parse(InputStream in)");
            DocumentBuilderFactory dbFactory =
                    DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed document
            dbFactory.setExpandEntityReferences(false);
            // Parsers that lack these features throw here; the exception is swallowed so parsing
            // goes on with only entity expansion disabled.
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();

            Document doc = dBuilder.parse(new InputSource(in));

            // optional, but recommended
            doc.getDocumentElement().normalize();

            // The URL is the trimmed text of the whole first MediaFiles element, which holds the
            // single MediaFile URL the class expects.
            NodeList mediaNodes = doc.getElementsByTagName("MediaFiles");
            String videoUrl = null;
            if (mediaNodes.getLength() > 0) {
                Element mediaElem = (Element) mediaNodes.item(0);
                videoUrl = mediaElem.getTextContent().trim();
            }

            // Stays 0 when no Duration element exists or its text does not match the pattern.
            int duration = 0;
            NodeList durNodes = doc.getElementsByTagName("Duration");
            if (durNodes != null && durNodes.getLength() > 0) {
                duration = getDurationFromString(durNodes.item(0).getTextContent());
            }

            // getElementById finds only attributes declared as ID type by a DTD or schema;
            // otherwise it returns null and the beacon URL stays null.
            Element beaconElem = doc.getElementById("ImpressionConfirmationURL");
            String beaconUrl = null;
            if (beaconElem != null) {
                beaconUrl = beaconElem.getTextContent().trim();
            }

            NodeList companionNodes = doc.getElementsByTagName("Companion");
            for (int i = 0; i < companionNodes.getLength(); i++) {
                Element companionElement = (Element) companionNodes.item(i);
                NodeList resourceNodes =
                        companionElement.getElementsByTagName("StaticResource");
                NodeList clickThroughNodes =
                        companionElement.getElementsByTagName("CompanionClickThrough");
                NodeList trackingNodes = companionElement
                        .getElementsByTagName("Tracking");

                // A missing attribute yields an empty string, and parseInt then throws a
                // NumberFormatException that leaves parse uncaught.
                int width = Integer.parseInt(companionElement.getAttribute("width"));
                int height = Integer.parseInt(companionElement.getAttribute("height"));
                // only the first 300x250 companion is used
                if (height == 250 && width == 300) {
                    // The Advertisement exists only once a matching companion is found, so with no
                    // 300x250 companion parse returns null even when a video URL was read.
                    advertisement = new Advertisement();
                    advertisement.setPlaybackImpressionUrl(beaconUrl);
                    advertisement.setPlaybackUrl(videoUrl);

                    // The image and click URLs are set together or not at all.
                    if (resourceNodes.getLength() > 0
                            && clickThroughNodes.getLength() > 0) {
                        advertisement
                                .setImageurl(resourceNodes.item(0).getTextContent().trim());
                        advertisement.setClickUrl(clickThroughNodes.item(0).getTextContent()
                                .trim());
                    }

                    ArrayList<String> trackingUrls = new ArrayList<String>();
                    // Tracking elements are collected only from inside this companion.
                    for (int trackIdx = 0; trackIdx < trackingNodes.getLength(); trackIdx++) {
                        trackingUrls.add(trackingNodes.item(trackIdx).getTextContent()
                                .trim());
                    }

                    advertisement.setTrackingurls(trackingUrls);
                    advertisement.setDuration(duration);
                    break;
                }
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            in.close();
        }
        return advertisement;
    }

    public static int getDurationFromString(String timeString) {
        int duration = 0;
        Matcher matcher = DURATION_PATTERN.matcher(timeString);
        // The anchored pattern must match the whole string, and the Duration text arrives
        // untrimmed, so surrounding whitespace also gives 0.
        if (!matcher.find() || matcher.groupCount() != 4) {
            Log.e(LOG_TAG, "Failed to parse duration: " + timeString);
        } else {
            int hour, min, sec;
            try {
                hour = Integer.parseInt(matcher.group(1));
                min = Integer.parseInt(matcher.group(2));
                sec = Integer.parseInt(matcher.group(3));
                // For example, "01:02:03.250" gives 3600 + 120 + 3 = 3723 seconds, with the
                // fraction dropped.
                duration = hour * 3600 + min * 60 + sec;
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "Failed to parse duration: " + timeString);
            }
        }
        return duration;
    }
}
