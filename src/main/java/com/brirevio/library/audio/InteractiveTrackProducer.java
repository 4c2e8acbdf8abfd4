/*
 * Builds InteractivePlayer instances one at a time by asking a relay service for the next item of
 * a station. produce() puts a request URL together from the station, user, sequence id and format.
 * fetchInteractiveTrack parses the XML reply into an InteractiveTrack. For TARGETSPOT items, a
 * second request fetches a VAST ad, and its playback, image, click, impression and tracking URLs
 * replace the track's. initStation must run before produce so that the station, format and
 * starting sequence id are set.
 */
package com.brirevio.library.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.brirevio.library.containers.Advertisement;
import com.brirevio.library.containers.InteractiveTrack;
import com.brirevio.library.containers.Metadata;
import com.brirevio.library.utils.ListenerTracker;
import com.brirevio.library.utils.SystemUtils;
import com.brirevio.library.xml.InteractiveHandler;
import com.brirevio.library.xml.VastDomParser;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class InteractiveTrackProducer {

    private static final String LOG_TAG = "InteractiveTrackProducer";

    private int stationId;
    /**
     * Filled from the tracker on the first produce and reused after that.
     */
    private String userId;
    /**
     * Set to "0" by initStation and replaced by the sequenceID of each track fetched, so every
     * request continues from the previous item.
     */
    private String sequenceId;
    private ListenerTracker listenerTracker;
    private File tempFolder;
    private String format;
    private String urlBase;
    private Context context;
    private String advertiserId;
    private String userAgent;
    private String tritonId;
    private String userData;

    /**
     * Uses a fixed default relay endpoint as urlBase.
     */
    public InteractiveTrackProducer(ListenerTracker listenerTracker, File tempFolder, Context context, String advertiserId, String tritonId, String userAgent, String userData) {
        this("http://relay2.relay-host.example/BrainRelay/BrainRelay.asmx/GetNextItemEx3", listenerTracker, tempFolder, context, advertiserId, tritonId, userAgent, userData);
    }

    public InteractiveTrackProducer(String urlBase, ListenerTracker listenerTracker, File tempFolder, Context context, String advertiserId, String tritonId, String userAgent, String userData) {
        this.urlBase = urlBase;
        this.listenerTracker = listenerTracker;
        this.tempFolder = tempFolder;
        this.advertiserId = advertiserId;
        this.tritonId = tritonId;
        this.userAgent = userAgent;
        this.userData = userData;
    }

    @SuppressLint("LongLogTag")
    protected InteractiveTrack fetchInteractiveTrack(String url) {
        InteractiveTrack record = null;

        SAXParserFactory spf = SAXParserFactory.newInstance();

        try {
            // Do not resolve external entities from the remote XML
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features; continue with its defaults
            }

            SAXParser sp = spf.newSAXParser();

            InteractiveHandler xmlhandler = new InteractiveHandler();

            // The parser opens the URL itself and fills the handler as the reply streams in.
            sp.parse(url, xmlhandler);

            record = xmlhandler.getInteractiveStationInfo();

            // Get ad
            if (record.metaData.type == Metadata.MetadataType.TARGETSPOT) {
                String metaString = "http://cmod200.live.streamtheworld.com/ondemand/ars?type=midroll&fmt=vast&stid=%s&lsid=%s";

                String advertiserString = String.format("%s", advertiserId);

                // tritonId fills stid and advertiserId fills lsid. userData is appended unchanged
                // after the formatted string, so any parameters it carries need their own leading
                // separator.
                metaString = String.format(Locale.US, metaString, tritonId, advertiserString) + userData;

                URLConnection urlconnection = SystemUtils.openConnection(metaString);
                urlconnection.setRequestProperty("User-Agent", userAgent);
                urlconnection.connect();
                Advertisement response = VastDomParser.parse(urlconnection.getInputStream());

                // A null ad leaves the track's own URL and metadata in place.
                if (response != null) {
                    record.URL = response.playbackUrl;

                    record.metaData.imageURL = response.imageurl;
                    record.metaData.imageClickURL = response.clickUrl;
                    // The impression URL is replaced only when the ad supplies one. Otherwise the
                    // value from the relay reply stays.
                    if (response.getPlaybackImpressionUrl() != null) record.metaData.impressionConfirmationUrl = response.getPlaybackImpressionUrl();
                    record.metaData.trackingURLs = response.getTrackingurls();

                    Log.d(LOG_TAG, "On Demand ad fetched");
                }
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return record;
    }

    public void initStation(int stationId, String format) {
        // Calling this again restarts the sequence at "0" for the new station.
        this.stationId = stationId;
        this.sequenceId = "0";
        this.format = format;
    }

    @SuppressLint("LongLogTag")
    public InteractivePlayer produce(int secondsUntilPlay) {
        if (userId == null) {
            userId = listenerTracker.getUserID();
        }

        // Only the base, station, user, sequence, secondsUntilPlay and format vary. Every other
        // query value is fixed in the template. Locale.US keeps the %d digits plain ASCII.
        String url = String.format(Locale.US, "%s?stationID=%s&userID=%s&sequenceID=%s&timezoneOffsetMinutes=-480&secondsUntilPlay=%d&error=false&source=Published&responseToken=-1405541584&format=%s&distributionID=DISTRIBUTION_ID&sourceID=SOURCE_ID&targetID=TARGET_ID", urlBase, stationId, userId, sequenceId, secondsUntilPlay, format);

        Log.d(LOG_TAG, url);

        InteractiveTrack track = fetchInteractiveTrack(url);

        if (track != null) {
            // The sequence moves forward only on success, so a failed fetch repeats the same
            // sequence id next time.
            sequenceId = track.sequenceID;

            return new InteractivePlayer(track, tempFolder);
        }

        return null;
    }
}
