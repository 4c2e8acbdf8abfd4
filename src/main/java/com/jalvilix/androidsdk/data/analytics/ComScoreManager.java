/*
 * Feeds player, data and internal events into a comScore streaming tag, turning them into
 * ad-start, content-start and stop calls. A loaded video sets whether playback is on-demand or
 * live. For on-demand, it fills the shared metadata map at once. Live playback instead waits for
 * program metadata, or, after a stream change, for a timeout checked on playhead events, before
 * starting content. The flags tagActive, inAd and currentTagEvent carry state between callbacks so
 * that pause, resume, ad breaks and errors stop and restart the matching measurement.
 * User-supplied comscore values are layered over the metadata each time it is rebuilt.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.comscore.analytics.comScore;
import com.comscore.streaming.AdType;
import com.comscore.streaming.ContentType;
import com.comscore.streaming.StreamingTag;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ComScoreManager extends EmptyNielsenHandler {

    private static final String TAG = "ComScoreManager";
    private static final String DEFAULT_APP_NAME = "JalvilixAndroidApp";

    private StreamingTag streamingTag;
    /**
     * Key/value metadata sent with every content or ad start; it is cleared and rebuilt on video
     * load, on program metadata and on the playhead fallback.
     */
    private HashMap<String, String> metadata;
    /**
     * Set once a content or ad start has been sent to the tag; VIDEO_ENDED, VIDEO_PAUSED and
     * playback errors clear it, and while it is set a second VIDEO_STARTED is ignored.
     */
    private boolean tagActive = false;
    private boolean inAd = false;
    /**
     * Last ad-start kind dispatched, replayed by VIDEO_RESUMED when playback resumes inside an ad.
     */
    private TagEvent currentTagEvent = TagEvent.PREROLL_START;
    private boolean metadataPending = false; //Indicates live program metadata has not been received yet
    /**
     * Time in ms of the last stream change; zero means no change is waiting for the metadata
     * timeout.
     */
    private long streamChangedTime;
    private boolean isOnDemand;
    private boolean isShortForm;

    private final MacroManager mapper = MacroManager.getInstance();
    /**
     * The comscore object from the latest user data, merged into the metadata by applyUserData.
     */
    private JSONObject userComscoreData;

    private enum TagEvent {
        PREROLL_START, MIDROLL_START, POSTROLL_START, AD_STOP, CONTENT_START, CONTENT_STOP
    }

    public ComScoreManager(Context context) {
        // Configures the global comScore instance before any tag call. An app name that is null,
        // empty or the literal placeholder [appname] falls back to DEFAULT_APP_NAME.
        comScore.setAppContext(context);
        comScore.setCustomerC2(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c2.toString()));
        comScore.setPublisherSecret(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.publisher_secret.toString()));

        String appName = JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.appname.toString());
        if (appName != null && !appName.isEmpty() && !appName.equalsIgnoreCase("[appname]")) {
            comScore.setAppName(appName);
        } else {
            comScore.setAppName(DEFAULT_APP_NAME);
        }
        streamingTag = new StreamingTag();
        metadata = new HashMap<>();
        tagActive = false;
        enableAutoUpdate(10, true);
        AnvtLog.d(TAG, "ComScore Analytics Manager is initialized.");
    }

    /**
     * Ad starts record the event in currentTagEvent so a resume can restart the same ad kind,
     * while both stop events end the tag the same way. Every ad kind maps to a linear on-demand
     * AdType, including midrolls sent for live broadcasts.
     */
    private void dispatchTagEvent(TagEvent event) {
        AnvtLog.d(TAG, "ComScore streaming tag event: " + event.toString() + " fired.");
        if (event == TagEvent.PREROLL_START) {
            currentTagEvent = event;
            fireAdStart(AdType.LinearOnDemandPreRoll);
        } else if (event == TagEvent.MIDROLL_START) {
            currentTagEvent = event;
            fireAdStart(AdType.LinearOnDemandMidRoll);
        } else if (event == TagEvent.POSTROLL_START) {
            currentTagEvent = event;
            fireAdStart(AdType.LinearOnDemandPostRoll);
        } else if (event == TagEvent.AD_STOP) {
            fireVideoStop();
        } else if (event == TagEvent.CONTENT_START) {
            fireVideoStart();
        } else if (event == TagEvent.CONTENT_STOP) {
            fireVideoStop();
        }
    }

    /**
     * Adds macro values built from the configured mapping to the map; every caller clears the map
     * first.
     */
    private void applyMapping() {
        JSONObject mapping = JalvilixConfig.getInstance().comscore.mapping;
        metadata.putAll(mapper.buildMacros(mapping));
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String id, Bundle extras) {
        // Always returns false after handling. A video JSON that fails to parse is only printed,
        // leaving the previous playback mode and metadata in place.
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                onVideoLoaded (new JSONObject(extras.getString("videoJson")));
            } catch (JSONException e) {
                e.printStackTrace ();
            }
        }
        else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            onProgramMetadata(extras.getString("metaDataString"));
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle extras) {
        if (event == JalvilixEvents.InternalEvent.EVENT_NEW_BROADCAST_AD) {
            // Live only: an on-demand video returns false here without passing the event to the
            // parent handler.
            if (isOnDemand) {
                return false;
            }

            // While a tag is running, content is stopped and a midroll started. inAd is set even
            // when nothing is running, so later program metadata restarts as a midroll.
            if (tagActive) {
                dispatchTagEvent(TagEvent.CONTENT_STOP);
                dispatchTagEvent(TagEvent.MIDROLL_START);
            }
            inAd = true;
        } else if (event == JalvilixEvents.InternalEvent.EVENT_USER_DATA) {
            String userData = extras.getString("userData");
            if (userData != null) {
                try {
                    // Only the comscore sub-object is kept; if it is missing, optJSONObject gives
                    // null and earlier user data is dropped.
                    userComscoreData = new JSONObject(userData).optJSONObject("comscore");
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
        } else if (event == JalvilixEvents.InternalEvent.EVENT_STREAM_CHANGED) {
            // Starts the metadata timeout that is checked on VIDEO_PLAYHEAD.
            streamChangedTime = System.currentTimeMillis();
        }
        return super.onInternalEvent(event, extras);
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extras) {
        if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            if (tagActive) //Ignore second VIDEO_STARTED event.
                return super.onVideoEvent(event, extras);
            // On-demand starts at once, as a preroll if an ad began before playback. Live waits
            // for program metadata or the playhead timeout to send its start.
            if (isOnDemand) {
                if (inAd) {
                    dispatchTagEvent(TagEvent.PREROLL_START);
                    inAd = true;
                } else
                    dispatchTagEvent(TagEvent.CONTENT_START);
                tagActive = true;
            } else
                metadataPending = true;
        }

        if (event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // Leaving an ad: stop it, and for live restart content here, since on-demand content
            // is started just below.
            if (inAd && tagActive) {
                inAd = false;
                dispatchTagEvent(TagEvent.AD_STOP);
                if (!isOnDemand)
                    dispatchTagEvent(TagEvent.CONTENT_START);
            }

            // For on-demand, a content start is sent on every STREAMINFO_CONTENT_STARTED, after
            // the clip length macro is filled.
            if (isOnDemand) {
                // update the clip length in metadata map since its known at this point only
                if (JalvilixConfig.getInstance().comscore.mapping != null) {
                    metadata.put("ns_st_cl", mapper.replaceMacros(JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "")));
                }
                // now fire content start with updated data.
                dispatchTagEvent(TagEvent.CONTENT_START);
            }

        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            tagActive = false;
            if (inAd)
                dispatchTagEvent(TagEvent.AD_STOP);
            else
                dispatchTagEvent(TagEvent.CONTENT_STOP);
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // Unlike VIDEO_ENDED, a stop is only sent when a tag is running.
            if (inAd && tagActive)
                dispatchTagEvent(TagEvent.AD_STOP);
            else if (tagActive)
                dispatchTagEvent(TagEvent.CONTENT_STOP);
            tagActive = false;
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
            if (inAd)
                dispatchTagEvent(TagEvent.AD_STOP);
            else
                dispatchTagEvent(TagEvent.CONTENT_STOP);
            tagActive = false;
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            // Resuming inside an ad replays the last ad start; for example, a midroll paused
            // mid-break restarts as MIDROLL_START.
            if (!inAd)
                dispatchTagEvent(TagEvent.CONTENT_START);
            else
                dispatchTagEvent(currentTagEvent);
            tagActive = true;
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            if (isOnDemand && JalvilixConfig.getInstance().comscore.mapping != null) {
                // update the clip length in metadata map since its known at this point only
                metadata.put("ns_st_cl", mapper.replaceMacros(JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "")));
            }

            // Type matching ignores case, and a type other than midroll, postroll or preroll
            // starts nothing. When no tag is running no call is made, but inAd is still set, so a
            // later on-demand VIDEO_STARTED starts a preroll.
            if (tagActive && !inAd) {
                String type = extras.getString("type");
                if (type != null) {
                    if (type.equalsIgnoreCase("midroll"))
                        dispatchTagEvent(TagEvent.MIDROLL_START);
                    if (type.equalsIgnoreCase("postroll"))
                        dispatchTagEvent(TagEvent.POSTROLL_START);
                    if (type.equalsIgnoreCase("preroll"))
                        dispatchTagEvent(TagEvent.PREROLL_START);
                }
            } else if (inAd && tagActive) {
                // Ad-to-ad: the previous ad is stopped before the next one starts; with a null
                // type only the stop is sent.
                dispatchTagEvent(TagEvent.AD_STOP);
                String type = extras.getString("type");
                if (type != null) {
                    if (type.equalsIgnoreCase("midroll"))
                        dispatchTagEvent(TagEvent.MIDROLL_START);
                    if (type.equalsIgnoreCase("postroll"))
                        dispatchTagEvent(TagEvent.POSTROLL_START);
                    if (type.equalsIgnoreCase("preroll"))
                        dispatchTagEvent(TagEvent.PREROLL_START);
                }

            }
            inAd = true;
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD &&
                streamChangedTime != 0 && //Make sure stream change has happened, if yes, we need to wait for metadata or timeout expires
                System.currentTimeMillis() - streamChangedTime > JalvilixConfig.getInstance().video.metadataLookupTimeout) {
            // Fallback when program metadata did not arrive in time. For example, with a 5000 ms
            // timeout and a stream change at time T, the first playhead after T+5000 restarts
            // content with only the channel id and user data.
            if (metadataPending) { //If we receive program metadata meanwhile, then metadata pending will be false and we'll not enter this
                if (tagActive) //Stop the current content before restarting with channel metadata
                    dispatchTagEvent(TagEvent.CONTENT_STOP);
                metadata.clear();
                metadata.put("ns_st_ci", mapper.replaceMacros("{{CHANNEL_ID}}"));
                applyUserData();
                dispatchTagEvent(TagEvent.CONTENT_START);
            }
            // Clearing streamChangedTime makes the fallback run at most once per stream change.
            metadataPending = true;
            streamChangedTime = 0;
        }
        return super.onVideoEvent(event, extras);
    }

    @Override
    public void release() {
        // Reports the app leaving the foreground; reset reports the reverse.
        comScore.onExitForeground();
    }

    @Override
    public void reset() {
        comScore.onEnterForeground();
    }


    private void onVideoLoaded(JSONObject videoItemJson) {
        metadata.clear();
        tagActive = false;
        inAd = false;

        // video_type 2 is live; any other value, including a missing one, is on-demand, and 1
        // marks short form. Live metadata stays empty here until program metadata arrives.
        String videoType = videoItemJson.optString("video_type");
        isOnDemand = !videoType.equalsIgnoreCase("2");
        isShortForm = videoType.equalsIgnoreCase("1");

        if (isOnDemand) {
            if (JalvilixConfig.getInstance().comscore.mapping != null) {
                applyMapping();
            } else {
                populateVodMetadata(videoItemJson);
            }
            applyUserData();
        }
    }

    private void applyUserData() {
        if (userComscoreData != null) {
            // User values are written last, so they override mapped or populated values with the
            // same key; each is stored as its string form.
            Iterator<String> keys = userComscoreData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                metadata.put(key, userComscoreData.optString(key));
            }
        }
    }

    private void onProgramMetadata(String metaDataString) {
        metadata.clear();
        if (JalvilixConfig.getInstance().comscore.mapping != null) {
            applyMapping();
        } else {
            populateLiveMetadata(metaDataString);
        }
        applyUserData();
        // interrupt the current playing stream and restart a new stream with latest stream metadata.
        if (inAd)
            dispatchTagEvent(TagEvent.MIDROLL_START);
        else
            dispatchTagEvent(TagEvent.CONTENT_START);
        tagActive = true;
        metadataPending = false;
    }

    private void enableAutoUpdate(int intervalInSecond, boolean dispatchStartEvent) {
        comScore.enableAutoUpdate(intervalInSecond, dispatchStartEvent);
    }

    private void fireVideoStop() {
        AnvtLog.d(TAG, "Firing video stop event");
        streamingTag.stop();
    }

    private void fireVideoStart() {
        AnvtLog.d(TAG, "Firing video start event with metadata: " + metadata);

        // Short form applies only to on-demand; live always reports ContentType.Live.
        if (isOnDemand && isShortForm) {
            streamingTag.playVideoContentPart(metadata, ContentType.ShortFormOnDemand);
        } else if (isOnDemand) {
            streamingTag.playVideoContentPart(metadata, ContentType.LongFormOnDemand);
        } else {
            streamingTag.playVideoContentPart(metadata, ContentType.Live);
        }

        // Any start marks the tag active, whichever path dispatched it.
        tagActive = true;
    }

    private void fireAdStart(AdType adType) {
        AnvtLog.d(TAG, "Firing ad start event: " + metadata);
        streamingTag.playVideoAdvertisement(metadata, adType);
        tagActive = true;
    }

    private void populateLiveMetadata(String metadata) {
        // *null is kept when the string cannot be parsed or has no event object; a parse failure,
        // including a NullPointerException, is caught and logged.
        String uploadId = "*null";
        try {
            JSONObject event = new JSONObject(metadata).optJSONObject("event");
            if (event != null)
                uploadId = event.optString("upload_id", "*null");
        } catch (JSONException | NullPointerException e) {
            AnvtLog.e(TAG, "Can't get metadata for Live");
            e.printStackTrace();
        }

        this.metadata.put("ns_st_ci", uploadId);
        // Publisher and station both use the configured brand name.
        this.metadata.put("ns_st_pu", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));
        this.metadata.put("ns_st_st", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));
        this.metadata.put("c3", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c3.toString()));
        this.metadata.put("c4", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c4.toString()));
    }

    private void populateVodMetadata(JSONObject videoItemJson) {
        // A missing program_name or upload_id stays an empty string.
        String showName = "";
        String uploadId = "";
        try {
            if (videoItemJson.has("program_name"))
                showName = videoItemJson.getString("program_name");
            if (videoItemJson.has("upload_id"))
                uploadId = videoItemJson.getString("upload_id");
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Can't get metadata for VOD");
            e.printStackTrace();
        }

        metadata.put("ns_st_ci", uploadId);

        // Convert the duration from seconds to milliseconds
        int clipDurationInMs = videoItemJson.optInt("duration", -1) * 1000;

        // Duration is converted from seconds to milliseconds: 95 gives 95000, and a missing
        // duration gives -1 * 1000 = -1000.
        metadata.put("ns_st_cl", "" + clipDurationInMs);
        metadata.put("c3", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c3.toString()));
        metadata.put("c4", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c4.toString()));
        // The show name fills both c6 and ns_st_pr, and def_title fills both c8 and ns_st_ep,
        // defaulting to *null.
        metadata.put("c6", showName);
        metadata.put("c8", videoItemJson.optString("def_title", "*null"));
        metadata.put("ns_st_st", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));
        metadata.put("ns_st_pu", JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));
        metadata.put("ns_st_pr", showName);
        metadata.put("ns_st_ep", videoItemJson.optString("def_title", "*null"));
    }
}
