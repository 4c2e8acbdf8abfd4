/*
 * Holds a notification tag and its description, both read from JSON once at construction.
 */
package com.syvovo.cbsyourday.models;

import com.syvovo.cbsyourday.utils.JSONHelper;

import org.json.JSONObject;

public class NotificationTag {
    private String tag, description;

    public NotificationTag(JSONObject json) {
        this.tag = JSONHelper.getString(json,"tag");
        this.description = JSONHelper.getString(json,"description");
    }

    //Gets
    public String getTag() {return tag;}
    public String getDescription() {return description;}
}
