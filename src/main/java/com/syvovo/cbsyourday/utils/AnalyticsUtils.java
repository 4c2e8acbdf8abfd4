/*
 * Sends usage analytics through the Adobe Mobile SDK. Each track method builds a variable map
 * carrying the app name, the version and the selected market city's name, adds event-specific
 * keys, and passes it to Analytics.trackState or trackAction. getInstance creates one instance
 * lazily; its only state is the weekday table used to describe alarm repeats. The two retrieve
 * methods read visitor identifiers back from the same SDK.
 */
package com.syvovo.cbsyourday.utils;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Visitor;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.models.RadioStation;

import java.util.HashMap;

public class AnalyticsUtils
{
    public static final String APP_NAME = "CBS Local";
    public static final String APP_VERSION = "2.2.10";

    private static AnalyticsUtils sInstance = null;

    /**
     * Indexed like AlarmUtils.BINARY_DAYS, so entry i names mask bit 1 << i, Sunday first.
     */
    private String[] mDays = new String[]{ "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };

    private AnalyticsUtils()
    {
        // required to override default visibility
    }

    public static AnalyticsUtils getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new AnalyticsUtils();
        }
        return sInstance;
    }

    public void trackView(String state, String category, String screenType)
    {
        HashMap<String, Object> vars = new HashMap<>();
        vars.put("app.screeninfo.appname", APP_NAME);
        vars.put("app.screeninfo.version", APP_VERSION);
        // Needs a market with a selected city, whose name is read on every call.
        vars.put("app.screeninfo.market", SyvoVoApplication.getMarket().getSelectedCity().getName());
        vars.put("app.screeninfo.name", state);
        vars.put("app.screeninfo.category", category);
        vars.put("app.screeninfo.screentype", screenType);

        Analytics.trackState(state, vars); // Track view

    }

    public void trackAlarm(RadioStation radioStation, boolean enabled, int repeat)
    {
        // Builds a dash-joined list of repeat days: repeat 34 sets bits 2 and 32, giving "Mo-Fr-",
        // and the trailing dash is then cut to "Mo-Fr". A mask with no weekday bits becomes
        // "Never".
        String dayString = "";
        for(int i = 0; i < mDays.length; i++)
        {
            if ((AlarmUtils.BINARY_DAYS[i] & repeat) != 0) // if current day is set to be repeated
            {
                dayString += String.format("%s-", mDays[i]);
            }
        }
        dayString = dayString.length() > 0 ? dayString.substring(0, dayString.length() - 1) : "Never";

        // A null station name is reported as "Nothing selected"; radioStation itself must be
        // non-null.
        String stationName = radioStation.getName() != null ? radioStation.getName() : "Nothing selected";

        HashMap<String, Object> vars = new HashMap<>();
        vars.put("app.screeninfo.appname", APP_NAME);
        vars.put("app.screeninfo.version", APP_VERSION);
        vars.put("app.screeninfo.market", SyvoVoApplication.getMarket().getSelectedCity().getName());

        // Enabled and disabled use separate flag keys, each set to "1", rather than one key with
        // two values.
        if (enabled)
            vars.put("app.alarm.enabled", "1");
        else
            vars.put("app.alarm.disabled", "1");

        vars.put("app.alarm.repeat", dayString);
        vars.put("app.alarm.station", stationName);

        Analytics.trackAction("Alarm Interaction", vars);
    }

    public void trackPhotoSubmission(String action)
    {
        HashMap<String, Object> vars = new HashMap<>();
        vars.put("app.screeninfo.appname", APP_NAME);
        vars.put("app.screeninfo.version", APP_VERSION);
        vars.put("app.screeninfo.market", SyvoVoApplication.getMarket().getSelectedCity().getName());
        vars.put("app.submit.content", action);

        // replaceAll takes a regex, and a lone "-" matches a literal hyphen.
        String actionName = action.replaceAll("-", " "); // "contact-us" -> "contact us"

        Analytics.trackAction(actionName, vars);
    }

    public void trackAlert(String setting, boolean toggleState)
    {
        HashMap<String, Object> vars = new HashMap<>();
        vars.put("app.screeninfo.appname", APP_NAME);
        vars.put("app.screeninfo.version", APP_VERSION);
        vars.put("app.screeninfo.market", SyvoVoApplication.getMarket().getSelectedCity().getName());
        vars.put("app.alert.settings", setting);

        // Gives the action name "Alert Enabled" or "Alert Disabled", matching the flag key added
        // below.
        String alertState = toggleState ? "Enabled" : "Disabled";
        if (toggleState)
        {
            vars.put("app.alert.enabled", "1");
        }
        else
        {
            vars.put("app.alert.disabled", "1");
        }

        Analytics.trackAction("Alert " + alertState, vars);
    }

    public void trackNavigationMenu(String navigateTo)
    {
        HashMap<String, Object> vars = new HashMap<>();
        vars.put("app.screeninfo.appname", APP_NAME);
        vars.put("app.screeninfo.version", APP_VERSION);
        vars.put("app.screeninfo.market", SyvoVoApplication.getMarket().getSelectedCity().getName());
        vars.put("app.navigation.info", navigateTo);
        // The destination string serves both as the action name and as the app.navigation.info
        // value.
        Analytics.trackAction(navigateTo, vars);
    }

    public String retrieveAnalyticsVisitorIdentification()
    {
        String visitorId = Config.getUserIdentifier();
        // Falls back to the SDK's own tracking identifier when no user identifier is set or it is
        // empty.
        if (visitorId == null || visitorId.length() <= 0)
        {
            visitorId = Analytics.getTrackingIdentifier();
        }

        return visitorId;
    }

    public String retrieveMarketingVisitorIdentification()
    {
        return Visitor.getMarketingCloudId();

    }
}
