/*
 * Sends HTTP GET pings about playback milestones to a mobile test server, built from values
 * carried in event bundles. A VIDEO_LOAD_SUCCESS data event starts a session by stamping
 * sessionId. Later video events (start, chapter start, ad pod, ad, end) each build a query URL on
 * the server address and hand it to a new background PingTask, whose result is only logged. The
 * chapterOpen flag links events: a chapter start sets it, an ad pod or video end clears it, and an
 * ad pod first sends a chapterend ping while it is set. Every callback returns false.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * MobileTestReporter reports playback milestones (video start/end, chapters, ad pods and ads)
 * to a mobile test server as HTTP pings.
 */

public class MobileTestReporter extends EmptyNielsenHandler
{

    private final String logTag = "AnvMobileTest";
    /**
     * Sent as the tc parameter on videostart and videoend pings and never changed in this class.
     */
    private String testId = "test1";
    /**
     * Default endpoint (the jalvilix_mobile_test_url setting), used whenever the mobile test
     * config has no server_url parameter.
     */
    private  String serverUrl;
    /**
     * Set on each VIDEO_LOAD_SUCCESS. While it is null, the videostart, videoend, adpod and ad
     * branches log and return without sending their ping.
     */
    private String sessionId;
    /**
     * Re-read from the bundle's curIsVod flag on each start and end event, and decides whether vt
     * is vod or live.
     */
    private boolean isVod;
    /**
     * True from a chapter ping until the next ad pod or video end. It lets the ad pod branch close
     * the chapter with a chapterend ping.
     */
    private boolean chapterOpen = false;

    /**
     * Resolves the default endpoint from app resources once. If the configured context reference
     * yields null, serverUrl stays null.
     */
    public MobileTestReporter() {
        Context context = JalvilixConfig.getInstance().context.get();
        serverUrl = context == null ? null : context.getString(R.string.jalvilix_mobile_test_url);
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String mcpJsonString, Bundle bundle) {
        // Only a successful video load is acted on; all other data events are ignored.
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // test start
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            // The session id is the current local time at one-second resolution, formatted with
            // Locale.US. Each new load replaces the previous id, and two loads within the same
            // second share one id.
            sessionId = dateFormat.format(new Date());
            AnvtLog.d(logTag, "Video Event " + dataEvent + " sid is " + sessionId);
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle bundle) {
        // Each branch uses the server_url mobile test parameter when it is set, otherwise
        // serverUrl, and then appends its own query string.
        if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // send videostart
            String pingurl = null;
            if (sessionId == null) {
                AnvtLog.d(logTag, "sid is null!");
                return false;
            } else if (JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString()) == null) {
                pingurl = serverUrl;
            } else {
                pingurl = JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString());
            }

            // Bundle.getBoolean returns false when curIsVod is absent, so a missing flag reports
            // vt=live.
            isVod = bundle.getBoolean("curIsVod");
            String vType = (isVod) ? "vod" : "live";
            // A VOD start produces the server address followed by
            // ?event=videostart&sid=<sessionId>&tc=test1&vt=vod. The values are appended without
            // URL encoding.
            pingurl = pingurl + "?event=videostart&sid=" + sessionId + "&tc=" + testId + "&vt=" + vType;
            AnvtLog.d(logTag, "Video Event " + videoEvent + " url is " + pingurl + " bundle is " + bundle);
            // A fresh task is created for every ping because an AsyncTask instance can be executed
            // only once.
            new PingTask().execute(pingurl);

        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // send chapter start
            String pingurl = null;
            if (JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString()) == null) {
                pingurl = serverUrl;
            } else {
                pingurl = JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString());
            }
            AnvtLog.d(logTag, "Internal Event: " + videoEvent + " Bundle is " + bundle);
            // blockdur is sent as chapdur, and getInt yields 0 when the key is missing.
            int cd = bundle.getInt("blockdur");
            pingurl = pingurl + "?event=chapter&sid=" + sessionId + "&chapdur=" + cd;
            new PingTask().execute(pingurl);
            // Marks the chapter as open so the next ad pod sends chapterend first.
            chapterOpen = true;

        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            // send videoend
            String pingurl = null;
            if (JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString()) == null) {
                pingurl = serverUrl;
            } else {
                pingurl = JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString());
            }

            if (sessionId == null) {
                AnvtLog.d(logTag, "sid is null!");
                return false;
            } else {
                isVod = bundle.getBoolean("curIsVod");
                String vType = (isVod) ? "vod" : "live";
                pingurl = pingurl + "?event=videoend&sid=" + sessionId + "&tc=" + testId + "&vt=" + vType;
                AnvtLog.d(logTag, "Video Event " + videoEvent + " url is " + pingurl + " bundle is " + bundle);
                new PingTask().execute(pingurl);
                // Clears the flag so no chapterend is sent for a chapter after the video has
                // ended.
                chapterOpen = false;
            }

        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED) {
            // send adpod
            String pingurl = null;
            if (JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString()) == null) {
                pingurl = serverUrl;
            } else {
                pingurl = JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString());
            }

            // The chapterend ping is queued before the pod ping is built.
            if (chapterOpen) {
                String chapEndUrl = pingurl + "?event=chapterend&sid=" + sessionId;
                new PingTask().execute(chapEndUrl);
            }

            if (sessionId == null) {
                AnvtLog.d(logTag, "sid is null!");
                return false;
            } else {
                int num_ads = bundle.getInt("numOfAds");
                int pod_dur = bundle.getInt("totalDur");
                ArrayList<Integer> durlist = bundle.getIntegerArrayList("durations");
                StringBuilder addurs = new StringBuilder();
                // Durations are joined with hyphens, so [15, 30, 10] becomes addurs=15-30-10. A
                // missing or empty list leaves addurs empty.
                if (durlist == null || durlist.size() == 0) {
                    AnvtLog.d(logTag, "Ads Empty");
                } else {
                    addurs.append(String.valueOf(durlist.get(0).intValue()));
                    for (int i = 1; i < durlist.size(); i++) {
                        addurs.append("-" + String.valueOf(durlist.get(i).intValue()));
                    }
                }

                // numads and poddur default to 0 when their keys are absent, and adtype is always
                // the literal dai.
                pingurl = pingurl + "?event=adpod&sid=" + sessionId + "&numads=" + num_ads + "&poddur=" + pod_dur + "&addurs=" +
                        addurs.toString() + "&adtype=dai";
                AnvtLog.d(logTag, "Video Event " + videoEvent + " url is " + pingurl + " bundle is " + bundle);
                new PingTask().execute(pingurl);
                // Clears the flag; a later chapter start sets it again.
                chapterOpen = false;
            }

        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            String pingurl = null;
            if (JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString()) == null) {
                pingurl = serverUrl;
            } else {
                pingurl = JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString());
            }

            if (sessionId == null) {
                AnvtLog.d(logTag, "sid is null!");
                return false;
            } else {
                int ad_dur = bundle.getInt("dur");
                // getString returns null for a missing adid, and string concatenation then writes
                // the text null into the URL.
                String adid = bundle.getString("adid");

                pingurl = pingurl + "?event=ad&sid=" + sessionId + "&adid=" + adid + "&addur=" + String.valueOf(ad_dur);
                AnvtLog.d(logTag, "Video Event " + videoEvent + " url is " + pingurl + " bundle is " + bundle);
                new PingTask().execute(pingurl);
            }
        }

        return false;
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle data) {
        return false;
    }

    /**
     * Performs the request off the main thread in doInBackground and logs the outcome in
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private class PingTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return PingUrl(urls);
        }

        @Override
        protected void onPostExecute(String pingResult) {
            LogPingResult(pingResult);
        }

        protected String PingUrl(String... urls)
        {
            String url = urls[0];
            // Only the first URL is used. A null body from wgetText counts as failure; any other
            // result counts as success, and the URL itself is returned as the success value.
            String content = JalvilixNetwork.wgetText(url, 3);
            if(content == null) {
                return null;
            }
            return url;
        }

        protected void LogPingResult(String pingResult)
        {
            // Null means PingUrl got no content back for the URL.
            if(pingResult == null) {
                AnvtLog.d(logTag, "PINGING FAILED. " );
            } else {
                AnvtLog.d(logTag, "PINGING Success. " + pingResult );
            }
        }
    }

}
