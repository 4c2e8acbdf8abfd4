/*
 * Holds the linear ads VastParser collects. toJson turns each ad into a JSONObject, and
 * Vast.toJson gathers them in the order they were added. The tracking, companion and media arrays
 * are created once per ad and filled by the parser, and toJson puts those same arrays into its
 * result.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed VAST document.
 */
public class VastModels {

    /**
     * Thrown by VastParser when the document ends inside an Ad element.
     */
    public static class VastException extends Exception {
        public VastException(String message) {
            super(message);
        }
    }

    /** One linear ad of a VAST response. */
    public static class LinearAd {
        String adId;
        String adTitle;
        /** seconds */
        int duration;
        String adParameters;
        final JSONArray tracking = new JSONArray();
        final JSONArray companions = new JSONArray();
        final JSONArray media = new JSONArray();

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("ad_id", adId);
            json.put("ad_title", adTitle);
            // A null field is left out of the JSON, because JSONObject.put with a null value
            // removes the key.
            json.put("duration", duration);
            json.put("ad_parameters", adParameters);
            json.put("tracking", tracking);
            json.put("companions", companions);
            json.put("media", media);
            return json;
        }
    }

    public static class Vast {
        final List<LinearAd> ads = new ArrayList<>();

        /** The ads in the shape VastAd reads. */
        public JSONArray toJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (LinearAd ad : ads) {
                array.put(ad.toJson());
            }
            return array;
        }
    }
}
