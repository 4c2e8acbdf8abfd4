/*
 * Builds a market's settings from one JSON object in a single constructor pass: ten string
 * settings, six integer settings, a list of notification tags, a list of cities and an optional
 * selected city. The object is read-only after construction, and the nested parts are built by
 * handing each JSON element to the NotificationTag and City constructors. selectedCityHasNoMedia
 * combines the selected city with that city's radio and video station lists to answer a single
 * yes/no question.
 */
package com.syvovo.cbsyourday.models;

import com.syvovo.cbsyourday.utils.JSONHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Market {
    private int interstitialFrequency,contentRefreshInterval,radioPlayerTimeout,articlePagingLimit,articlePreviewLimit,prerollFrequency;
    private String googleAnalyticsId,helpUrl,articleJavascriptUrl,dfpSiteId,wundergroundApiUrl,articleStylesheetUrl;
    private String termsUrl,facebookAppId,privacyUrl,flowApiUrl;
    /**
     * Stays null when the JSON has no usable "cities" array, so callers of getCities must allow
     * for null as well as an empty list.
     */
    private ArrayList<City> cities;
    /**
     * Same rule as cities: null when "notification_tags" is absent, empty when the array exists
     * but has no entries.
     */
    private ArrayList<NotificationTag> notificationTags;
    /**
     * Parsed from its own "selected_city" object, separately from the cities array, so it is a
     * distinct City instance even when an equal entry appears in cities.
     */
    private City selectedCity;

    public Market(JSONObject json) {
        this.googleAnalyticsId = JSONHelper.getString(json, "google_analytics_id");
        this.helpUrl = JSONHelper.getString(json, "help_url");
        this.articleJavascriptUrl = JSONHelper.getString(json, "article_javascript_url");
        this.dfpSiteId = JSONHelper.getString(json, "dfp_site_id");
        this.wundergroundApiUrl = JSONHelper.getString(json, "wunderground_api_url");
        this.articleStylesheetUrl = JSONHelper.getString(json, "article_stylesheet_url");
        this.termsUrl = JSONHelper.getString(json, "terms_url");
        this.facebookAppId = JSONHelper.getString(json, "facebook_app_id");
        this.privacyUrl = JSONHelper.getString(json, "privacy_url");
        this.flowApiUrl = JSONHelper.getString(json, "flow_api_url");
        this.interstitialFrequency = JSONHelper.getInt(json, "interstitial_frequency");
        this.contentRefreshInterval = JSONHelper.getInt(json, "content_refresh_interval");
        this.radioPlayerTimeout = JSONHelper.getInt(json, "radio_player_timeout");
        this.prerollFrequency = JSONHelper.getInt(json, "preroll_frequency");
        this.articlePagingLimit = JSONHelper.getInt(json, "article_paging_limit");
        this.articlePreviewLimit = JSONHelper.getInt(json, "article_preview_limit");

        //Get the Notification Tags
        JSONArray jsonTags = JSONHelper.getJSONArray(json, "notification_tags");
        // The list is created only inside this branch, which is why a missing array leaves the
        // field null rather than empty.
        if ( jsonTags != null ) {
            this.notificationTags = new ArrayList<>();
            for (int i=0; i < jsonTags.length(); i++ ) {
                // A failure on one element is logged and skipped, so the loop keeps going and the
                // other tags are still added. For example, if element 1 of three is not an object,
                // tags 0 and 2 are kept.
                try {
                    JSONObject tag = jsonTags.getJSONObject(i);
                    this.notificationTags.add(new NotificationTag(tag));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //Get the Cities
        JSONArray jsonCities = JSONHelper.getJSONArray(json, "cities");;
        // Same per-element tolerance as the tags loop: an element that cannot be read as an object
        // is dropped and the remaining cities are still parsed.
        if ( jsonCities != null ) {
            cities = new ArrayList<City>();
            for (int i=0; i < jsonCities.length(); i++ ) {
                try {
                    JSONObject city = jsonCities.getJSONObject(i);
                    this.cities.add(new City(city));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        //Try to get the current city, if there is one
        JSONObject currentCity = JSONHelper.getJSONObject(json, "selected_city");
        // With no "selected_city" entry the field stays null, which selectedCityHasNoMedia treats
        // as having no media.
        if ( currentCity != null ) {
            this.selectedCity = new City(currentCity);
        }
    }

    //Gets
    public String getGoogleAnalyticsId() {return googleAnalyticsId;}
    public String getHelpUrl() {return helpUrl;}
    public String getArticleJavascriptUrl() {return articleJavascriptUrl;}
    public String getDfpSiteId() {return dfpSiteId;}
    public String getWundergroundApiUrl() {return wundergroundApiUrl;}
    public String getArticleStylesheetUrl() {return articleStylesheetUrl;}
    public String getTermsUrl() {return termsUrl;}
    public String getFacebookAppId() {return facebookAppId;}
    public String getPrivacyUrl() {return privacyUrl;}
    public String getFlowApiUrl() {return flowApiUrl;}
    public int getInterstitialFrequency() {return interstitialFrequency;}
    public int getContentRefreshInterval() {return contentRefreshInterval;}
    public int getRadioPlayerTimeout() {return radioPlayerTimeout;}
    public int getPrerollFrequency() {return prerollFrequency;}
    public int getArticlePagingLimit() {return articlePagingLimit;}
    public int getArticlePreviewLimit() {return articlePreviewLimit;}

    public ArrayList<City> getCities() {return cities;}
    public City getSelectedCity() {return selectedCity;}
    public ArrayList<NotificationTag> getNotificationTags() {return notificationTags;}

    //Utility
    //True when there is no selected city or it has neither radio nor video stations.
    public boolean selectedCityHasNoMedia() {
        if ( selectedCity == null ) { return true;}

        // It is enough for either list to be non-empty. A city with one radio station and zero
        // video stations returns false here.
        if ( !selectedCity.getRadioStations().isEmpty() ||
                !selectedCity.getVideoStations().isEmpty() ) {
            return false;
        }
        return true;
    }


}
