/*
 * Sends video-view pings to a URL received through a smart XML internal event, timed by the
 * content playback it accumulates from playhead timestamps. Ads, jumps of more than 500 ms and
 * loads with ad tracking disabled do not count. A load success resets the counters and clears the
 * URL.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

public class SmartXmlTracker extends EmptyNielsenHandler
{
    private final static String TAG = "m";

    private String videoViewUrl;
    private long lastPlayheadMs;
    private long accumulatedMs;
    //number of sent pings
    private int pingCount;
    /**
     * Seconds of accumulated playback needed before each ping, counted since the previous ping;
     * after the last entry, a ping is sent every 300 s.
     */
    private int[] pingThresholds = { 0, 5, 10, 15, 30, 60, 120, 180, 300 };

    @Override
    public boolean onVideoEvent(VideoEvent event, Bundle bundle)
    {
        if (event == VideoEvent.VIDEO_PLAYHEAD)
        {
            if (!JalvilixConfig.getInstance().video.isAdTrackingEnabled || bundle.getBoolean("curIsAd"))
                return false;
            if (videoViewUrl == null)
                return false;
            long ts = bundle.getLong("ts");
            //ignore playhead jumps larger than 500 ms
            if (Math.abs(ts - lastPlayheadMs) > 500)
            {
                lastPlayheadMs = ts;
                return false;
            }
            accumulatedMs += ts - lastPlayheadMs;
            int i = Math.min(pingCount, pingThresholds.length - 1);
            // For example, the first counted tick sends init=1&ct=0, the next ping comes after 5 s
            // with ct=5, and the one after that needs another 10 s and sends ct=10.
            if (accumulatedMs / 1000 >= pingThresholds[i])
            {
                int isInit = pingCount == 0 ? 1 : 0;
                int ct = pingThresholds[i];

                String url = videoViewUrl + "&init=" + isInit + "&ct=" + ct;

                accumulatedMs = 0;
                pingCount++;

                JalvilixNetwork.wgetText(url, 1);
                AnvtLog.i(TAG,"SmartXML ping: video view "+url);
            }
            lastPlayheadMs = ts;
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent eventId, Bundle extra)
    {
        if (eventId == InternalEvent.EVENT_SMART_XML)
        {
            String type = extra.getString("type", "");
            if (type.equalsIgnoreCase("videoView"))
            {
                videoViewUrl = extra.getString("url", null);
            }
            AnvtLog.d(TAG, "SS Param " + type + "\t" + "url" + extra.getString("url", null));
        }
        return false;
    }

    @Override
    public boolean onDataEvent(DataEvent event, String playerType, Bundle extra)
    {
        if (event == DataEvent.VIDEO_LOAD_SUCCESS)
        {
            resetPingState();
        }
        return super.onDataEvent(event,playerType,extra);
    }

    public void resetPingState()
    {
        lastPlayheadMs = 0;
        // A videoView URL that arrives before VIDEO_LOAD_SUCCESS is discarded here, so no pings
        // are sent until a new URL is delivered.
        videoViewUrl = null;
        accumulatedMs = 0;
        pingCount = 0;
    }
}
