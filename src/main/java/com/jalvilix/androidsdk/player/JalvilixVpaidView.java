/*
 * Hosts a VPAID ad in a WebView. loadAd stores the VAST ad and loads an HTML player page, and the
 * page calls back through the JavaScript object named JalvilixVpaid. The page reads ad data with
 * getConfig, sends log text, and reports events through dispatchEvent, which looks up each event
 * name in a table of handler methods filled by reflection. The handlers turn these events into SDK
 * video or internal events. After an ad error, the ad is reloaded once with a fallback player URL
 * that is stored in config.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class JalvilixVpaidView extends WebView {
    private static final String DEFAULT_PLAYER_URL = "https://vpaid-player.example/vpaid/player.html";
    private static final String FALLBACK_PLAYER_URL = "https://vpaid-fallback.example/player.html";
    private static final String TAG = "JalvilixVpaidView";
    /**
     * Maps event names to handler methods; filled once in configureWebView and read on the
     * JavaScript bridge thread.
     */
    private HashMap<String, Method> eventHandlers = new HashMap<>();
    /**
     * The ad last passed to loadAd; getConfig reads its fields.
     */
    private VastAd vastAd;

    public JalvilixVpaidView(Context context) {
        super(context);
        configureWebView();
    }

    public JalvilixVpaidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureWebView();
    }

    public JalvilixVpaidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureWebView();
    }

    private void configureWebView() {
        WebSettings webSettings = this.getSettings();

        // The player page runs as JavaScript with DOM storage, and LOAD_NO_CACHE makes each load
        // fetch it from the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        // Lets the ad's media start without a tap; this setting exists from API 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);

        setWebChromeClient(new WebChromeClient());
        // Exposes the bridge to page scripts as window.JalvilixVpaid.
        addJavascriptInterface(new JalvilixVpaidInterface(), "JalvilixVpaid");

        // The lookups run in order; if a method is missing, NoSuchMethodException is printed and
        // that entry and every later one stay unregistered.
        try {
            eventHandlers.put("AD_START", JalvilixVpaidView.class.getDeclaredMethod("onAdStart", JSONObject.class));
            eventHandlers.put("AD_DURATION_CHANGE", JalvilixVpaidView.class.getDeclaredMethod("onAdDurationChange",
                    JSONObject.class));

            eventHandlers.put("AD_COMPLETE", JalvilixVpaidView.class.getDeclaredMethod("onAdComplete",
                    JSONObject.class));
            eventHandlers.put("AD_ERROR", JalvilixVpaidView.class.getDeclaredMethod("onAdError", JSONObject.class));
            eventHandlers.put("AD_FREE_POD", JalvilixVpaidView.class.getDeclaredMethod("onAdFreePod", JSONObject.class));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void loadAd(VastAd vastAd) {
        this.vastAd = vastAd;
        // Uses the player_url from config when it is set, otherwise the default page.
        final String url = JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.player_url.toString()) == null ?
                DEFAULT_PLAYER_URL :
                JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.player_url.toString());
        // WebView calls must run on the main thread, so the load is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JalvilixVpaidView.this.loadUrl(url);
            }
        });
    }

    /**
     * Turns each tracker list into a JSON array under its key; for example, start with u1 and u2
     * becomes {"start":["u1","u2"]}. A key that fails is left out.
     */
    private JSONObject buildTrackingJson(HashMap<String, ArrayList<String>> trackers) {
        JSONObject jsonTrackers = new JSONObject();
        for (String key : trackers.keySet()) {
            try {
                ArrayList<String> trackerArray = trackers.get(key);
                JSONArray jsonArray = new JSONArray(trackerArray);
                jsonTrackers.put(key, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonTrackers;
    }

    protected void onAdStart(JSONObject params) {
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, null);
    }

    protected void onAdDurationChange(JSONObject o) {
        try {
            // A missing params object or duration prints a stack trace; the change is logged
            // either way.
            o.getJSONObject("params").getInt("duration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnvtLog.d(TAG, "durationChange");
    }

    /**
     * An ad error (o is null, see onAdError) switches config to the fallback player and reloads
     * the ad once. If the fallback is already set, or the ad completed, nothing is reloaded.
     */
    protected void onAdComplete(final JSONObject o) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // load the fallback url
                String currentUrl = JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.player_url
                        .toString()) == null ? DEFAULT_PLAYER_URL : JalvilixConfig.getInstance().vpaid.getParam
                        (JalvilixConfig.VpaidParam.player_url.toString());
                if (o != null || currentUrl != null && currentUrl.equals(FALLBACK_PLAYER_URL)) {
                    return;
                }
                JalvilixConfig.getInstance().vpaid.setParam(JalvilixConfig.VpaidParam.player_url.toString(),
                        FALLBACK_PLAYER_URL);
                loadAd(vastAd);
            }
        });
        // Published at once on the calling thread, before the posted reload check runs, so the
        // error path also ends with VIDEO_ENDED.
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
    }

    protected void onAdError(JSONObject o) {
        AnvtLog.d(TAG, "error");
        // Completion is posted, so VIDEO_PLAYBACK_ERROR is published first and VIDEO_ENDED
        // follows; the null argument marks this as the error path.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JalvilixVpaidView.this.onAdComplete(null);
            }
        });
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, null);
    }

    protected void onAdFreePod(JSONObject o) {
        AnvtLog.d(TAG, "adFreePod");
        // Published as an internal event rather than a video event.
        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.EVENT_AD_FREE_POD, null);
    }

    @SuppressWarnings("unused")
    class JalvilixVpaidInterface {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void dispatchEvent(String params) {
            // Called by page scripts on the WebView's bridge thread, not the main thread, with a
            // JSON string such as {"eventName":"AD_START"}; the whole object goes to the handler.
            // Parse errors and handler exceptions are printed and dropped.
            try {
                JSONObject jObj = new JSONObject(params);
                String eventName = jObj.getString("eventName");
                // Event names with no handler, such as progress or quartile events, are ignored.
                Method handler = eventHandlers.get(eventName);
                if (handler != null)
                    handler.invoke(JalvilixVpaidView.this, jObj);
            } catch (JSONException | IllegalAccessException | IllegalArgumentException |
                    InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getConfig() {
            JSONObject o = new JSONObject();
            try {
                // Sends the ad's parameters, unit URL, size, duration and trackers, with device
                // fixed to android; a failed put leaves the later keys out.
                o.put("adParams", vastAd.getAdParameters());
                o.put("adUnit", vastAd.getPlayURL());
                o.put("width", vastAd.getWidth());
                o.put("height", vastAd.getHeight());
                o.put("adDuration", vastAd.getDuration());
                o.put("trackingUrls", buildTrackingJson(vastAd.getTrackers()));
                o.put("device", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o.toString();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void log(String msg) {
            // Writes text from the page's script to the SDK log under this view's tag.
            AnvtLog.d(TAG, "Log from VPAID Player: " + msg);
        }
    }
}
