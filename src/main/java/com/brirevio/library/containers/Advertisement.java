/*
 * Holds one parsed ad: an image URL, a click-through URL, tracking URLs, playback URLs and a
 * duration, exposed both as public fields and as getters and setters. Metadata.parseAds builds the
 * image, click and tracking values from these getters.
 */
package com.brirevio.library.containers;

import java.util.List;

public class Advertisement {
    public int duration;
    public String imageurl;
    public String clickUrl;
    public List<String> trackingurls;
    public String playbackUrl;
    public String playbackImpressionUrl;
    public Advertisement(){}

    /**
     * Sets the five URL fields but not duration, which stays 0 until setDuration is called.
     */
    public Advertisement(String imageurl, String clickUrl, List<String>trackingurls, String playbackUrl,
                         String playbackImpressionUrl) {

        this.imageurl = imageurl;
        this.clickUrl = clickUrl;
        // The caller's list reference is kept as is, so later changes to that list show through
        // getTrackingurls.
        this.trackingurls = trackingurls;
        this.playbackUrl =playbackUrl;
        this.playbackImpressionUrl =playbackImpressionUrl;
    }

    public Advertisement(String imageurl, String clickUrl){
        // Leaves the tracking list and both playback URLs null, so Metadata.parseAds copies a null
        // tracking list for ads built this way.
        this(imageurl, clickUrl, null, null, null);
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public List<String> getTrackingurls() {
        return trackingurls;
    }

    public void setTrackingurls(List<String> trackingurls) {
        this.trackingurls = trackingurls;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }

    public String getPlaybackImpressionUrl() {
        return playbackImpressionUrl;
    }

    public void setPlaybackImpressionUrl(String playbackImpressionUrl) {
        this.playbackImpressionUrl = playbackImpressionUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
