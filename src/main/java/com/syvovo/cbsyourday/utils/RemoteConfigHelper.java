/*
 * Gives the app named values from the config RemoteConfig currently holds, each read through
 * JSONHelper with its null-on-missing rules. The video personality image addresses come instead
 * from the city selected in the app's current Market. getCities builds its list through Market,
 * from the loaded config or, when that config has no cities array, from a raw resource bundled
 * with the app.
 */
package com.syvovo.cbsyourday.utils;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.models.City;
import com.syvovo.cbsyourday.models.Market;

import is.gangverk.remoteconfig.RemoteConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values of the loaded remote config, read for the chosen market and city.
 */
public class RemoteConfigHelper {

    private static String getConfigString(String key) {
        return JSONHelper.getString(RemoteConfig.getInstance().getConfig(), key);
    }

    private static City getCity() {
        // Needs a Market to have been set on the application; the image getters below depend on
        // it.
        return SyvoVoApplication.getMarket().getSelectedCity();
    }

    /** The config's cities; before any config has loaded, the cities the app ships with. */
    public static ArrayList<City> getCities() {
        JSONObject config = RemoteConfig.getInstance().getConfig();
        // A config with no cities array, including a null config, falls back to the bundled
        // R.raw.cities JSON.
        if (JSONHelper.getJSONArray(config, "cities") == null) {
            InputStream in = SyvoVoApplication.getContext().getResources().openRawResource(R.raw.cities);
            try {
                // The \A delimiter makes next() return the whole stream as one token. If the
                // bundled text fails to parse, config keeps the remote value and the list is built
                // from that.
                config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayList<City> cities = new Market(config).getCities();
        // Callers always get a list, which is empty when Market finds no cities.
        return cities == null ? new ArrayList<City>() : cities;
    }

    public static String getVideoPersonalityImageIphoneUrl() {
        return getCity().getVideoPersonalityImageIphoneUrl();
    }

    public static String getVideoPersonalityImageIpadUrl() {
        return getCity().getVideoPersonalityImageIpadUrl();
    }

    public static String getDFPSiteId() {
        return getConfigString("dfp_site_id");
    }

    public static String getTermsUrl() {
        return getConfigString("terms_url");
    }

    public static String getPrivacyUrl() {
        return getConfigString("privacy_url");
    }

    public static String getMobileUserAgreementUrl() {
        return getConfigString("mobile_user_agreement_url");
    }

    public static String getVideoServicesPolicyUrl() {
        return getConfigString("video_services_policy_url");
    }

    public static String getArticleStylesheetUrl() {
        return getConfigString("article_stylesheet_url");
    }

    public static String getArticleJavascriptUrl() {
        return getConfigString("article_javascript_url");
    }

    public static int getArticlePagingLimit() {
        // A missing or non-numeric limit reads as 0.
        return JSONHelper.getInt(RemoteConfig.getInstance().getConfig(), "article_paging_limit");
    }

    public static String getJalvilixKey() {
        return getConfigString("jalvilix_key");
    }

    public static String getJalvilixSecret() {
        return getConfigString("jalvilix_secret");
    }

    /** The host of the app's short article links. */
    public static String getShortenedHost() {
        return getConfigString("shortened_host");
    }
}
