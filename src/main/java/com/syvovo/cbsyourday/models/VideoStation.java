/*
 * A MediaStation built from JSON with no extra fields.
 */
package com.syvovo.cbsyourday.models;

import org.json.JSONObject;

public class VideoStation  extends MediaStation {

    public VideoStation(JSONObject json) {
        super(json);
    }
}
