/*
 * Describes one playable item: a URL with fallbacks, its metadata, skip permission and stream
 * attributes; the static factory fills the fields for a podcast episode.
 */
package com.brirevio.library.containers;

import java.util.ArrayList;

public class InteractiveTrack {
    public Metadata metaData;
    public String  URL;

    public boolean allow_skip;
    public boolean isPodcast = false;
    public boolean isStream = false;

    public String sequenceID;
    public String token;
    public String error;
    public String stationID;
    public String format;
    public int bitrate;
    public ArrayList<String> fallbackURLs = new ArrayList<>();

    public static InteractiveTrack interactiveTrackForPodcast(String url){
        InteractiveTrack track = new InteractiveTrack();
        track.URL = url;
        track.allow_skip = true;
        track.isPodcast = true;
        track.isStream = url.contains("http://") || url.contains("https://");

        return track;
    }
}
