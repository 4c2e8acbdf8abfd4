/*
 * Turns one ad's JSON description into fields read through getters: id, title, duration in
 * milliseconds, ad parameters, companion objects, tracking urls grouped by event type, and one
 * chosen media file with its size, MIME type and VPAID flag. All of the work happens in the
 * constructor. It throws JSONException when ad_id, duration, tracking, or an event's type or url
 * is missing. A bad media array only leaves the play url null. The trackers getter returns the
 * stored map itself, so callers share it.
 */
package com.jalvilix.androidsdk.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAd {
    String adParameters;
    LinkedList<CompanionAd> companionAds;
    /**
     * Keys are lowercased event types. Each value keeps its urls in the order they appear in the
     * tracking array.
     */
    HashMap<String, ArrayList<String>> trackers;
    boolean vpaidAd = false;

    String adId;
    String adTitle;
    /**
     * Milliseconds: a JSON duration of 30 is stored as 30000.
     */
    int duration;
    int width;
    int height;
    /**
     * Stays null when no media entry is chosen or the media scan fails.
     */
    String playUrl;
    String format;

    public VastAd(JSONObject adJson) throws JSONException {
        adId = adJson.getString("ad_id");
        adTitle = adJson.optString("ad_title");
        duration = adJson.getInt("duration") * 1000;
        adParameters = adJson.optString("ad_parameters", "");
        trackers = new HashMap<String, ArrayList<String>>();
        JSONArray tracking = adJson.getJSONArray("tracking");
        int tLen = tracking.length();
        companionAds = new LinkedList<CompanionAd>();

        if (adJson.has("companions")) {
            JSONArray companions = adJson.getJSONArray("companions");

            for (int i = 0; i < companions.length(); i++) {
                JSONObject companion = companions.getJSONObject(i);
                companionAds.add(new CompanionAd(companion));
            }
        }

        for (int i = 0; i < tLen; i++) {
            JSONObject event = tracking.getJSONObject(i);
            String type = event.getString("type").toLowerCase(Locale.US);
            String url = event.getString("url");

            // Types are lowercased first, so "Start" and "start" events end up in one list.
            if (trackers.get(type) == null) {
                trackers.put(type, new ArrayList<String>());
            }

            // Each tracker type maps to a list of urls
            trackers.get(type).add(url);
        }

        try {
            // A missing or malformed "media" array, or a matching entry lacking its url, ends the
            // scan and leaves no play url, even if an earlier entry had been chosen. A missing
            // width or height counts as 0, as VastParser writes it.
            JSONArray media = adJson.getJSONArray("media");
            for (int i = 0; i < media.length(); i++) {
                JSONObject m = media.getJSONObject(i);
                if (m.getString("type").contains("mp4") || m.getString("type").contains("application/x-mpegURL")|| m.getString("type").contains("application/javascript")) {
                    // These are set for every matching entry, so after the loop they hold the last
                    // matching entry's size, which may differ from the chosen one's.
                    width = m.optInt("width");
                    height = m.optInt("height");
                    // Take media up to 1280x720; once an HLS stream is chosen it is kept
                    if (width <= 1280 && height <= 720 && (playUrl == null || !format.contains("application/x-mpegURL"))) {
                        playUrl = m.getString("url");
                        format = m.getString("type");
                        vpaidAd = m.optString("apiFramework", "").equalsIgnoreCase("VPAID");
                    }

                    // Check for URI scheme here and add "http:" if needed.
                    if (playUrl != null) {
                        try {
                            URI uri = new URI(playUrl);
                            if (uri.getScheme() == null) {
                                playUrl = "http:" + playUrl;
                            }
                        } catch (URISyntaxException e) {
                            // An unparsable url is kept exactly as it was chosen.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
           playUrl = null;
        }
    }

    /**
     * Builds a new array on each call, holding the raw companion objects and skipping any null
     * ones.
     */
    public JSONArray getCompanionAds() {
        JSONArray array = new JSONArray();
        for (CompanionAd companionAd : companionAds) {
            JSONObject companionJson = companionAd.getJson();

            if (companionJson != null) {
                array.put(companionJson);
            }
        }

        return array;
    }

    public int getDuration() {
        return duration;
    }

    public HashMap<String, ArrayList<String>> getTrackers() {
        return trackers;
    }

    public String getAdID() {
        return adId;
    }

    public String getAdTitle() { return adTitle; }

    public String getAdParameters() {
        return adParameters;
    }

    public boolean isVpaidAd() {
        return vpaidAd;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPlayURL() {
        return playUrl;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Holds one raw companion object from the "companions" array without reading its fields.
     */
    private class CompanionAd {

        private JSONObject json;

        public CompanionAd(JSONObject json) {
            this.json = json;
        }

        protected JSONObject getJson() {
            return json;
        }
    }
}
