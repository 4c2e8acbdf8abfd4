/*
 * Reports a player session's lifecycle to a real-time analytics service as batched HTTP GET
 * requests. Data, internal and video event callbacks fill in a per-load ReportState and queue
 * ReportEvent values. A VIDEO_LOAD_STARTED event creates that state and starts a background
 * ReportLoop, which calls flush every ten seconds. flush turns the queued events into one
 * comma-separated act parameter, adds the session identifiers, and sends the URL, keeping one
 * failed URL to retry on the next cycle. The other callbacks write into state, so they expect a
 * load to have started first; initialize clears running, after which enqueue drops events and the
 * loop ends.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.jalvilix.androidsdk.data.JalvilixEvents.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.AuthZError;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoLoadFailureType;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeAnalyticsManager extends EmptyNielsenHandler {
    static String TAG = "k";
    /**
     * Each value is written into the act parameter as one token by flush, for example START_TRY as
     * "start-try" and HOTSPOT as "hs:<bits>~<seconds>".
     */
    private enum ReportEvent{
        START_TRY, START_FAIL, START_OK,
        VIDEO_LOADED, REBUFFER,
        PLAYING, HOTSPOT,
        PLAY_FAIL,
        AD,
        WARNING,
        META_FAIL, PROGRAM_CHANGED
    }
    /**
     * Values for one video load; VIDEO_LOAD_STARTED replaces it with a fresh instance, so nothing
     * carries over between loads.
     */
    private class ReportState{
        private String mcpId;
        private String ownerId;
        private String uploadId;
        private String programType;
        private String programId;
        private String sessionId;
        private String bitrate;
        private String dmaId;
        private int progress;
        private String adId;
        private boolean isVod;
        private boolean isAd;
        private long startTime;
        private long loadingDelay;
        private long duration;
        private String failReason;
        private String deviceType;

        private ReportState(){
            if(UtilityFunctions.isTablet(contextRef.get()))
                deviceType = "tablet";
            else
                deviceType = "mobile";
            // Holds the load start time here; VIDEO_STARTED later overwrites it with the elapsed
            // start-up time in milliseconds.
            startTime = System.currentTimeMillis();
        }

        /**
         * Encodes the furthest playback percentage as a bitmap, one bit per percentage point, most
         * significant bit first. For example, progress 10 sets bits 0 to 9, giving byte 0 = 0xFF
         * and byte 1 = 0xC0, with the rest zero.
         */
        private String hotspotParam(){
            byte[] w = new byte[13];
            for(int i = 0; i < progress; ++i)
                w[i/8] |= 1<<(7-(i % 8));
            try {
                // Base64.DEFAULT output can hold '+', '/', '=' and a trailing newline, so the
                // result is URL-encoded next.
                String p = Base64.encodeToString(w, Base64.DEFAULT);
                return URLEncoder.encode(p, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Reads the manager's current state rather than this instance; all three content ids must
         * be non-empty because buildUrl joins them into the aid parameter.
         */
        private boolean isDataValid(){
            if (state.mcpId == null || state.mcpId.isEmpty())
                return false;
            if (state.ownerId == null || state.ownerId.isEmpty())
                return false;
            if (state.uploadId == null || state.uploadId.isEmpty())
                return false;
            return true;
        }
    };

    private ReportSender sender;
    private WeakReference<Context> contextRef;

    private class ReportSender {
        /**
         * A null result is what flush treats as a failed send.
         */
        private String sendRequest(String url) {
            String result = JalvilixNetwork.wgetText(url, 3, 5000, 5000);
            AnvtLog.d(TAG,"RealTime Analytics sent report: " + url + " with response: " + result);
            return result;
        }
    };

    private final String baseUrl = "https://rt.analytics.jalvilix.net/?";
    private final int timeoutMs = 10000;
    /**
     * Pending events in arrival order; every access is wrapped in synchronized (q), because
     * callbacks add events while the loop thread drains them.
     */
    private final LinkedList<ReportEvent> q;
    boolean running;
    /**
     * The newest loop; an older ReportLoop stops when it sees it has been replaced.
     */
    volatile ReportLoop loop;
    /**
     * One complete URL whose send failed; flush retries it before doing anything else and stops
     * the cycle while it keeps failing.
     */
    private String resendBuffer;
    private ReportState state;
    /**
     * True between the first VIDEO_STARTED of a load and its end, failure or next load success; it
     * gates the periodic PLAYING and HOTSPOT reports.
     */
    private AtomicBoolean started;
    /**
     * True until playback actually starts, so a failure is reported as START_FAIL before that
     * point and as PLAY_FAIL after it.
     */
    private AtomicBoolean loadPending;
    /**
     * Time when playback was paused, or -1 when it is not paused.
     */
    private AtomicLong pauseStart;

    public RealTimeAnalyticsManager(Context context){
        this.contextRef = new WeakReference<>(context);
        sender = new ReportSender();
        q = new LinkedList<>();
        started = new AtomicBoolean(false);
        loadPending = new AtomicBoolean(true);
        pauseStart = new AtomicLong(-1);
        AnvtLog.d(TAG,"RealTime Analytics Manager is initialized.");
    }

    @Override
    public boolean onDataEvent(DataEvent type, String url, Bundle bundle) {
        if (type == DataEvent.VIDEO_LOAD_STARTED) {
            // The ReportState must exist before start(), because the loop's first flush reads it.
            state = new ReportState();
            loadPending.set(true);
            start();
            // Queued after start(), since start() clears the queue and sets running, without which
            // enqueue drops the event.
            enqueue(ReportEvent.START_TRY);
        }
        else if (type == DataEvent.VIDEO_LOAD_SUCCESS) {
            started.set(false);
            resendBuffer = null;
            // Used as the dma value when the video JSON has no user.geo.dma object.
            state.dmaId = "1";
            try {
                JSONObject videoJson = new JSONObject(bundle.getString("videoJson"));
                state.mcpId = videoJson.optString("mcp_id", JalvilixConfig.getInstance().jalvilixRT.getParam(JalvilixConfig.JalvilixRTParam.mcp_id.toString()));
                state.ownerId = videoJson.optString("owner_id", JalvilixConfig.getInstance().jalvilixRT.getParam(JalvilixConfig.JalvilixRTParam.owner_id.toString()));

                // Each optJSONObject returns null when its key is missing, so the next call throws
                // NullPointerException; catching it leaves dmaId at its default.
                try {
                    JSONObject user = videoJson.optJSONObject("user");
                    JSONObject geo = user.optJSONObject("geo");
                    JSONObject dma = geo.optJSONObject("dma");
                    state.dmaId = dma.optString("dma_id");
                }catch (NullPointerException npe){}

                state.uploadId = videoJson.optString("upload_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            state.bitrate = "" + UtilityFunctions.getInitialBitrate(contextRef.get());
            state.sessionId = UtilityFunctions.getUUID(contextRef.get()).toString();
        }
        else if (type == DataEvent.VIDEO_LOAD_FAILURE) {
            int errorCode = bundle.getInt("errorCode");
            if (errorCode == VideoLoadFailureType.NETWORK_FAILURE.getValue()) {
                state.failReason = "a";
            } else if (errorCode == VideoLoadFailureType.DEVELOPER.getValue()) {
                state.failReason = "b";
            }
            // Stops reporting; running turns false, so any later enqueue is ignored.
            this.initialize();
        }
        else if (type == DataEvent.AUTHZ_ERROR) {
            int errorCode = bundle.getInt("authZErrorID");
            // The error id is compared against the enum ordinal, not a getValue() code as in the
            // load-failure branch.
            if (errorCode == AuthZError.ADB_AUTHN_ERROR.ordinal())
                state.failReason = "d";
            else
                state.failReason = "e";
            this.initialize();
        }
        else if (type == DataEvent.ADOBEPASS_ERROR)
            enqueue(ReportEvent.META_FAIL);
        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent type, Bundle bundle) {
        if (type ==  InternalEvent.EVENT_NEW_EVENT){
            state.programType = bundle.getString("type");
            state.programId = bundle.getString("id");
            enqueue(ReportEvent.PROGRAM_CHANGED);
        }
        return super.onInternalEvent(type,bundle);
    }

    @Override
    public boolean onVideoEvent(VideoEvent videoEvent, Bundle bundle) {
        if (videoEvent == VideoEvent.VIDEO_PREPARED) {
            state.loadingDelay = bundle.getLong("loadingDelay");
            enqueue(ReportEvent.VIDEO_LOADED);
        } else if (videoEvent == VideoEvent.VIDEO_STARTED) {
            // Only the first VIDEO_STARTED after each load success is reported; repeats return
            // early, before the superclass handler is called.
            if(started.get())
                return false;
            started.set(true);
            loadPending.set(false);
            pauseStart.set(-1);
            state.isVod = bundle.getBoolean("curIsVod");
            // Converts the stored load start time into an elapsed delay. For example, a state
            // built at 1000 ms and started at 4400 ms gives 3400, which is sent as
            // "start-ok:3400".
            state.startTime = System.currentTimeMillis() - state.startTime;
            enqueue(ReportEvent.START_OK);
            if(bundle.getBoolean("curIsAd"))
                enqueue(ReportEvent.AD);
        } else if (videoEvent == VideoEvent.VIDEO_BITRATE_CHANGED) {
            state.bitrate =  String.valueOf(bundle.getInt("bitrate", 1024));
        } else if (videoEvent == VideoEvent.STREAMINFO_AD_STARTED){
            state.adId = bundle.getString("adid");
            // Before playback starts, the AD event is queued by the VIDEO_STARTED branch instead,
            // when curIsAd is set.
            if(!loadPending.get())
                enqueue(ReportEvent.AD);
        } else if (videoEvent == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            state.adId = null;
        } else if (videoEvent == VideoEvent.VIDEO_ENDED) {
            // The load ended before playback started, so this counts as a failed start.
            if(loadPending.get())
                enqueue(ReportEvent.START_FAIL);
            else
                started.set(false);
            initialize();
        } else if (videoEvent == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            if(loadPending.get())
                enqueue(ReportEvent.START_FAIL);
            else{
                enqueue(ReportEvent.PLAY_FAIL);
                started.set(false);
            }
            state.failReason = "c";
            initialize();
        } else if (videoEvent == VideoEvent.VIDEO_BUFFERING_STARTED) {
            enqueue(ReportEvent.REBUFFER);
        } else if (videoEvent == VideoEvent.VIDEO_PLAYHEAD){
            state.isAd = bundle.getBoolean("curIsAd");
            if(!state.isAd) {
                long pos = bundle.getLong("position");
                state.duration = bundle.getLong("duration");
                // Keeps the furthest point reached as a whole percentage. For example, position
                // 30000 and duration 120000 give 25, and seeking back leaves it at 25.
                if (pos > 0 && state.duration > 0)
                    state.progress = Math.max(state.progress, (int) (100 * pos / state.duration));
            }
        } else if(videoEvent == VideoEvent.VIDEO_PAUSED){
            // flush compares this time with the configured timeout_value and skips whole cycles
            // while the pause lasts longer.
            pauseStart.set(System.currentTimeMillis());
        } else if(videoEvent == VideoEvent.VIDEO_RESUMED){
            pauseStart.set(-1);
        }
        return super.onVideoEvent(videoEvent, bundle);
    }

    @Override
    public void initialize() {
        running = false;
    }

    private String send(String query){
        return sender.sendRequest(query);
    }

    /**
     * Runs on the loop thread every ten seconds; synchronized so that cycles never overlap.
     */
    synchronized final void flush(){
        if(resendBuffer != null){
            if(null != send(resendBuffer)) {
                resendBuffer = null;
            }
            else{
                // Pending events stay queued and are sent in a later cycle once the retry
                // succeeds.
                return;
            }
        }
        if(!state.isDataValid()){
            AnvtLog.d(TAG, "RealTime Analytics: Data is not valid!");
            return;
        }
        // A missing or non-numeric timeout_value throws NumberFormatException, which is caught, so
        // the pause check is then skipped.
        try{
            if(pauseStart.get() != -1 && System.currentTimeMillis() - pauseStart.get()
                    > Long.parseLong(JalvilixConfig.getInstance().jalvilixRT.getParam(JalvilixConfig.JalvilixRTParam.timeout_value.toString()))){
                AnvtLog.d(TAG, "RealTime Analytics: excessive waiting in pause state.");
                return;
            }
        }catch (NumberFormatException nfe){}
        AnvtLog.d(TAG, "RealTime Analytics: New Send Cycle");
        // The periodic heartbeat: PLAYING carries the current bitrate, and HOTSPOT is added only
        // for VOD content that is not an ad.
        if (started.get()) {
            enqueue(ReportEvent.PLAYING);
            if (state.isVod && !state.isAd)
                enqueue(ReportEvent.HOTSPOT);
        }
        synchronized (q){
            if(q.peek() == null)
                return;
        }
        StringBuilder buffer = new StringBuilder("");
        // Drains the whole queue into one batch. For example, START_TRY, VIDEO_LOADED and START_OK
        // become "start-try,video-loaded:1200,start-ok:3400".
        synchronized (q) {
            while (q.peek() != null) {
                ReportEvent e = q.pop();
                if(buffer.length() != 0) buffer.append(",");
                if (e == ReportEvent.START_TRY)
                    buffer.append("start-try");
                else if (e == ReportEvent.START_OK) {
                    buffer.append("start-ok:");
                    buffer.append(state.startTime);
                } else if (e == ReportEvent.START_FAIL) {
                    buffer.append("start-fail:");
                    buffer.append(state.failReason);
                } else if (e == ReportEvent.VIDEO_LOADED) {
                    buffer.append("video-loaded:");
                    buffer.append(state.loadingDelay);
                } else if (e == ReportEvent.REBUFFER) {
                    buffer.append("rebuffer");
                } else if (e == ReportEvent.PLAYING) {
                    buffer.append("playing:");
                    buffer.append(state.bitrate);
                }else if (e == ReportEvent.AD) {
                    buffer.append("ad");
                    if(state.adId != null && !state.adId.isEmpty()){
                        buffer.append(":~");
                        buffer.append(state.adId);
                    }
                } else if (e == ReportEvent.META_FAIL) {
                    buffer.append("meta-fail");
                } else if (e == ReportEvent.PLAY_FAIL) {
                    buffer.append("play-fail");
                } else if (e == ReportEvent.HOTSPOT) {
                    buffer.append("hs:");
                    buffer.append(state.hotspotParam());
                    buffer.append("~");
                    buffer.append(state.duration / 1000);
                } else if(e == ReportEvent.PROGRAM_CHANGED){
                    buffer.append("program-changed:");
                    buffer.append(state.programType);
                    buffer.append("~");
                    buffer.append(state.programId);
                }
            }
        }
        if (!buffer.toString().equals("")) {
            String query = buildUrl(buffer.toString());
            if(null == send(query)) {
                AnvtLog.d(TAG, "RealTime Analtyics report didn't go through. Put to resent buffer");
                // The stored URL keeps its original ts value when it is retried.
                resendBuffer = query;
            }
        }
    }

    /**
     * Every call starts a new thread; assigning loop makes any earlier loop exit after its current
     * sleep and flush.
     */
    private void start() {
        running = true;
        synchronized (q) {
            q.clear();
        }
        // The loop holds no thread reference; it ends after its current sleep and flush when
        // running turns false or a newer loop has replaced it.
        ReportLoop managerLoop = loop = new ReportLoop(this);
        Thread managerThread = new Thread(managerLoop);
        managerThread.setName("RealTimeAnalyticsManager");
        managerThread.start();
    }

    /**
     * Events that arrive while running is false are silently dropped.
     */
    private synchronized void enqueue(ReportEvent action) {
        if (!running)
            return;
        synchronized (q) {
            q.offer(action);
        }
    }

    private String buildUrl(String action) {
        // A service_url from the config takes priority; baseUrl is used only when it is null or
        // empty.
        String baseUrlLocal = JalvilixConfig.getInstance().jalvilixRT.getParam(JalvilixConfig.JalvilixRTParam.service_url.toString());
        if(baseUrlLocal == null || baseUrlLocal.isEmpty())
            baseUrlLocal = baseUrl;
        String query = baseUrlLocal;
        try{
            // Only the SDK version is URL-encoded; the other values are appended as they are.
            query += "act=" + action + "&";
            query += "dma=" + state.dmaId + "&";
            query += "dev=" + state.deviceType+ "&";
            query += "aid=" + state.mcpId + "~" + state.ownerId + "~" + state.uploadId + "&";
            query += "sid=" + state.sessionId + "&";
            query += "pln=" + URLEncoder.encode(JalvilixSDK.getSDKVersionLong(), "UTF-8") + "&";
            query += "ts=" + System.currentTimeMillis();
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return query;
    }
}
