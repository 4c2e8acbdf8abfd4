/*
 * Turns SDK data, video and internal events into LivePass sessions, keeping one session id at a
 * time. Load and program metadata are stored in fields; VIDEO_PREPARED then starts a VOD session
 * unless the loaded video has video_type 2, and each NEW_PROGRAM_METADATA tries to start a live
 * session. Both paths build a reporting-tag map and an asset name, then startSession creates the
 * session and keeps its id in sessionId, where -1 means none. End of video, playlist completion or
 * a non-retryable playback error close the session and clear per-session fields through
 * resetState. All library calls go through the nested wrapper.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.conviva.ConvivaContentInfo;
import com.conviva.LivePass;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an Jalvilix analytics interface for Conviva in order to send Conviva events
 *
 */
public class ConvivaManager extends EmptyNielsenHandler
{
    private static String logTag = "ConvivaManager";
    /**
     * Id from LivePass.createSession, or -1 when no session is open; the end, error and initialize
     * paths clean up only while a session is held.
     */
    private int sessionId = -1;
    private WeakReference<Context> contextRef;
    private String assetName;
    private String streamUrl;
    /**
     * True when the loaded video should get a VOD session on VIDEO_PREPARED; reset() also passes
     * it as the isVod flag when restarting a session.
     */
    private boolean startOnPrepare;
    /**
     * Duration from the last VIDEO_PREPARED bundle; 0 (never prepared, or after resetState) keeps
     * it out of the stream metadata.
     */
    private long duration;
    /**
     * Video JSON from VIDEO_LOAD_SUCCESS, read by createVodSession for the VOD tags.
     */
    private JSONObject uploadMetadata;
    /**
     * Retryable playback errors absorbed for the current session; resetState sets it back to 0.
     */
    private int retryCount;
    /**
     * Linear program JSON read by createLinearSession; null until the first NEW_PROGRAM_METADATA.
     */
    private JSONObject metadataJson;
    private String cdnName;
    private Map<String, String> reportingTags;
    /**
     * Player handed to LivePass.createSession; it is set only from the create methods' player
     * argument, which the event handlers take from this same field.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set by REQUEST_SEEK; the next createVodSession call clears it and returns without creating a
     * session.
     */
    private boolean seekPending;
    private ConvivaSessionWrapper session;

    /**
     * The Context is used for LivePass initialization here and for system-service lookups when
     * sessions are created.
     */
    public ConvivaManager(Context context)
    {
        // Held weakly, so the create methods may receive null once the Context is collected, and
        // they then report failure.
        this.contextRef = new WeakReference<>(context);
        this.session = new ConvivaSessionWrapper();
        this.seekPending = false;
        // Default CDN name; resetState clears it to an empty string, which later sessions then
        // report.
        this.cdnName = "AKAMAI";
        // Traces are switched off before the library is initialized.
        this.session.setTraceEnabled(false);
        try
        {
            // Customer key and gateway URL both come from the conviva section of JalvilixConfig.
            String convivaKey = JalvilixConfig.getInstance().conviva.getParam(JalvilixConfig.ConvivaParam.customer_key.toString());
            String gatewayUrl = JalvilixConfig.getInstance().conviva.getParam(JalvilixConfig.ConvivaParam.service_url.toString());


            // The gateway URL is the only entry passed to LivePass.initWithSettings.
            Map<String, Object> settings = new HashMap<>();
            settings.put("gatewayUrl", gatewayUrl);

            session.initialize(convivaKey, settings, context);

        } catch (Exception e)
        {
            e.printStackTrace();
            AnvtLog.e(logTag, "Conviva Analytics Manager couldn't be initialized.");
            // Rethrown so construction fails when the library cannot be initialized.
            throw e;
        }

        AnvtLog.d(logTag, "Conviva Analytics Manager is initialized.");
    }


    /**
     * Returns false for every event; only VIDEO_LOAD_SUCCESS and NEW_PROGRAM_METADATA are acted
     * on.
     */
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent evt, String activityName, Bundle bundle)
    {
        boolean consumed = false;

        if (evt == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS)
        {
            try
            {
                // On malformed video JSON the exception is printed and nothing is stored, so
                // streamUrl and startOnPrepare keep their earlier values.
                JSONObject metaData = new JSONObject(bundle.getString("videoJson"));
                String playURL = bundle.getString("playURL");
                setVideoInfo(metaData, playURL);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // New linear program metadata: save it and re-create the session
        else if (evt == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA)
        {
            try
            {
                setProgramMetadata(new JSONObject(bundle.getString("metaDataString")));
            }
            catch (JSONException e)
            {
                AnvtLog.e(logTag, "Can't get Linear MetaData JSON , saving an empty JSON instead");
                e.printStackTrace();
                // Falling back to an empty object still lets a live session start, with blank tags
                // and the asset name no_assetname.
                setProgramMetadata(new JSONObject());
            }

            // streamUrl is null only if no video load has been seen; resetState sets it to empty
            // instead.
            if (streamUrl != null)
            {
                // Each program metadata update starts a new live session, using the duration from
                // the last prepare.
                createLinearSession(contextRef.get(), mediaPlayer, streamUrl, duration);
            } else
            {
                createLinearSession(contextRef.get(), mediaPlayer, "", duration);
            }
        }
        return consumed;
    }

    /**
     * Returns false for every event; several REQUEST_SEEK events before the next VOD creation
     * still skip only one creation.
     */
    @Override
    public boolean onInternalEvent(JalvilixEvents.InternalEvent evt, Bundle bundle)
    {
        if (evt == JalvilixEvents.InternalEvent.REQUEST_SEEK)
        {
            if (!seekPending)
            {
                seekPending = true;
            }
        }
        return false;
    }

    /**
     * Each event is tested in its own if block; only VIDEO_PREPARED can start a session here, and
     * the last three can close one. Returns false for every event.
     */
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent evt, Bundle bundle)
    {
        boolean consumed = false;

        if (evt == JalvilixGlobals.VideoEvent.VIDEO_PREPARED)
        {
            // Stored even when no session starts, so reset() and later live sessions reuse it.
            duration = bundle.getLong("duration");
            // False after a video_type 2 load or after resetState, so no VOD session starts until
            // the next load sets it.
            if (startOnPrepare)
            {
                if (streamUrl != null)
                {
                    createVodSession(contextRef.get(), mediaPlayer, streamUrl, duration);
                } else
                {
                    createVodSession(contextRef.get(), mediaPlayer, "", duration);
                }
            }
        }
        if (evt == JalvilixGlobals.VideoEvent.VIDEO_ENDED)
        {
            // clean up only if the stream has ended and some session exists
            if (sessionId != -1)
            {
                AnvtLog.d(logTag, "clean up upon VIDEO_ENDED");
                session.cleanupSession(sessionId);
                resetState();
            }
        }
        // clean up on playlist completion
        if (evt == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED && sessionId != -1)
        {
            {
                AnvtLog.d(logTag, "clean up upon VIDEO_PLAYLIST_COMPLETED");
                session.cleanupSession(sessionId);
                resetState();
            }
        }

        if (evt == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR && sessionId != -1)
        {
            // Bundle.getBoolean yields false when the key is absent, which is treated as a
            // critical error.
            boolean canRetry = bundle.getBoolean("canRetry");
            // Example: with canRetry true, the first five errors raise retryCount from 0 to 5; the
            // sixth fails the check and closes the session. A false canRetry closes it at once.
            if (canRetry && this.retryCount < 5)
            {
                // Update retry count
                this.retryCount++;
            }
            else // This is a critical error, clean up the session
            {
                AnvtLog.d(logTag, "clean up upon VIDEO_PLAYBACK_ERROR");
                // The message defaults to "error" when the bundle has none; the error is reported
                // before the session is cleaned up.
                session.reportError(sessionId, bundle.getString("message", "error"), 1);
                session.cleanupSession(sessionId);
                resetState();
            }

        }
        return consumed;

    }

    /**
     * Closes any open session and clears per-session fields so the next load starts fresh.
     */
    @Override
    public void initialize()
    {
        if (sessionId >= 0)
        {
            session.cleanupSession(sessionId);
            resetState();
        }
    }

    /**
     * Cleans up the open session but leaves sessionId and the other fields unchanged.
     */
    @Override
    public void release()
    {
        if (sessionId >= 0)
        {
            session.cleanupSession(sessionId);
        }
    }

    /**
     * Acts only while a session id is held; startSession reuses the stored URL and duration, takes
     * startOnPrepare as the VOD flag and stores the new id.
     */
    @Override
    public void reset()
    {
        if (sessionId >= 0)
        {
            startSession(streamUrl, this.startOnPrepare, duration);
        }
    }


    /**
     * Returns per-session fields to their no-session values; contextRef, mediaPlayer and the
     * wrapper are kept.
     */
    private void resetState()
    {
        seekPending = false;
        uploadMetadata = new JSONObject();
        metadataJson = new JSONObject();
        sessionId = -1;
        streamUrl = "";
        cdnName = "";
        reportingTags = new HashMap<>();
        assetName = "";
        startOnPrepare = false;
        duration = 0;
        retryCount = 0;
    }


    /**
     * Builds reporting tags from the linear program metadata and starts a live session. Returns
     * false if the Context is null, or if the metadata field is null. Missing keys only
     * leave tags blank.
     */
    protected boolean createLinearSession(Context c, MediaPlayer player, String streamURL, long duration)
    {
        // success stays true on every path that reaches startSession; a null Context gives false,
        // and a null metadata object returns false from the catch below.
        boolean success = true;

        // Only the Context is checked; a null player is passed on to LivePass.
        if (c == null)
        {
            success = false;
            AnvtLog.e(logTag, "Context , metaJSON or MediaPlayer is null, can't create");
        } else
        {

            // If streamURL is not set, set it to empty
            if (streamURL == null)
            {
                AnvtLog.e(logTag, "streamURL is null, use empty value");
                streamURL = "";
            }

            HashMap<String, String> dftReportingTags = new HashMap<>();
            TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

            // getSystemService can return null on devices without telephony, so the carrier tag is
            // added only when a manager exists and reports a non-empty name.
            if (null != manager)
            {

                String carrier = manager.getNetworkOperatorName();

                if (null != carrier && !carrier.equalsIgnoreCase(""))
                {
                    dftReportingTags.put("carrier", carrier);
                }
            }


            // The remaining default tags are fixed values, apart from the two SDK version strings.
            dftReportingTags.put("autoplay", "true");
            dftReportingTags.put("connectionType", "WiFi");
            dftReportingTags.put("contentType", "Long Form");
            dftReportingTags.put("firstRunStrategy", "none");
            dftReportingTags.put("playerContext", JalvilixSDK.getSDKVersionLong());
            dftReportingTags.put("playerVersion", JalvilixSDK.getSDKVersion());
            dftReportingTags.put("streamProtocol", "HLS");

            String metaDataPubDate = "";
            String metaDataShow = "";
            String metaDataContentId = "";
            String metaDataEpisodeName = "";
            // These blank strings and this asset name are what gets reported when the metadata
            // lacks the needed keys.
            String convivaAssetName = "no_assetname";
            String metaDataSeasonNumber = "";


            // If no program metadata has been stored yet this is null, so the first has() throws
            // NullPointerException and the method returns false from the catch below.
            JSONObject jObject = this.metadataJson;
            try
            {
                // Tags are read only when both event and event.custom_metadata_map exist;
                // otherwise every metadata tag stays blank.
                if (jObject.has("event"))
                {
                    if (jObject.getJSONObject("event").has("custom_metadata_map"))
                    {
                        JSONObject eventObj = jObject.getJSONObject("event");
                        JSONObject customObject = eventObj.getJSONObject("custom_metadata_map");

                        try
                        {
                            // ts_broadcast_start is read as seconds since the epoch and turned
                            // into a date string by formatTimestamp.
                            if (eventObj.has("ts_broadcast_start"))
                                metaDataPubDate = formatTimestamp(eventObj.getString("ts_broadcast_start"));
                            else
                                AnvtLog.d(logTag, "Convivamanager: ts_braodcast_start/pubDate not found in meatdata JSON");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            AnvtLog.d(logTag, "Convivamanager: ts_braodcast_start/pubDate not found in meatdata JSON");
                        }

                        try
                        {
                            // The callsign becomes the asset name for live sessions.
                            if (eventObj.has("def_callsign"))
                                convivaAssetName = eventObj.getString("def_callsign");
                            else
                                AnvtLog.d(logTag, "Convivamanager: channel not found in meatdata JSON");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            AnvtLog.d(logTag, "Convivamanager: ts_braodcast_start/pubDate not found in meatdata JSON");
                        }


                        try
                        {
                            if (customObject.has("rovi_id"))
                                metaDataContentId = customObject.getString("rovi_id");
                            else
                                AnvtLog.d(logTag, "Convivamanager: contentId/rovi_id not found in meatdata JSON");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            AnvtLog.d(logTag, "Convivamanager: contentId/rovi_id not found in meatdata JSON");
                        }

                        try
                        {
                            if (eventObj.has("def_title"))
                                metaDataShow = eventObj.getString("def_title");
                            else
                                AnvtLog.d(logTag, "Convivamanager: shwo/def_title not found in meatdata JSON");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            AnvtLog.d(logTag, "Convivamanager: shwo/def_title not found in meatdata JSON");
                        }



                        if (customObject.has("rovi_long_title"))
                        {
                            try
                            {
                                metaDataEpisodeName = customObject.getString("rovi_long_title");
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                                AnvtLog.d(logTag, "Convivamanager: rovi_episode_title not found in meatdata JSON");
                            }
                        }

                        // the season number is the episode number divided by 100
                        if (customObject.has("rovi_episode_number"))
                        {
                            try
                            {
                                // Example: "1203" parses to 1203, and integer division by 100
                                // gives season "12"; a non-numeric value is caught and the season
                                // stays blank.
                                metaDataSeasonNumber = String.valueOf(Integer.parseInt(customObject.getString("rovi_episode_number")) / 100);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                AnvtLog.d(logTag, "Unable to obtain season number");

                            }
                        }


                    }
                }

            } catch (JSONException ex)
            {
                ex.printStackTrace();
                AnvtLog.d(logTag, "unable to obtain metadata JSON Object");
            } catch (NullPointerException ne)
            {
                ne.printStackTrace();
                AnvtLog.d(logTag, "unable to obtain metadata due to null JSON Object");
                return false;
            }

            // All five metadata tags are always put, blank when not found.
            dftReportingTags.put("pubDate", metaDataPubDate);
            dftReportingTags.put("show", metaDataShow);
            dftReportingTags.put("contentId", metaDataContentId);
            dftReportingTags.put("episodeName", metaDataEpisodeName);
            dftReportingTags.put("season", metaDataSeasonNumber);

            AnvtLog.d(logTag, "Conviva assetName is" + convivaAssetName);
            // save data for future use
            this.mediaPlayer = player;
            this.assetName = convivaAssetName;
            this.reportingTags = dftReportingTags;
            // startSession overwrites sessionId with the new id; false marks the session as live.
            this.sessionId = -1;
            startSession(streamURL, false, duration);
        }
        return success;
    }

    /*
     * Create session variables for VOD
     */
    protected boolean createVodSession(Context c, MediaPlayer player, String streamURL, long duration)
    {
        // A pending seek makes this call return true without building tags or a session.
        if (seekPending)
        {
            seekPending = false;
            return true;
        }

        boolean success = true;
        if (c == null)
        {
            AnvtLog.e(logTag, "context or player is null, abort creation");
            success = false;
        } else
        {
            // Any casing of akamai is upper-cased; an empty name left by resetState stays empty.
            if (this.cdnName == null)
            {
                AnvtLog.e(logTag, "dftReportingCdnName is null, use empty value");
                this.cdnName = "";
            } else // Normalize the Akamai CDN name
            {
                if (cdnName.equalsIgnoreCase("akamai"))
                {
                    cdnName = "AKAMAI";
                }
            }
            // If streamURL is not set, set it to empty
            if (streamURL == null)
            {
                AnvtLog.e(logTag, "streamURL is null, use empty value");
                streamURL = "";
            }

            HashMap<String, String> dftReportingTags = new HashMap<>();
            TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = manager.getNetworkOperatorName();
            if (null != carrier && !carrier.equalsIgnoreCase(""))
            {
                dftReportingTags.put("carrier", carrier);
            }

            dftReportingTags.put("autoplay", "true");
            dftReportingTags.put("connectionType", "WiFi");
            dftReportingTags.put("contentType", "Long Form");
            dftReportingTags.put("firstRunStrategy", "none");
            dftReportingTags.put("playerContext", JalvilixSDK.getSDKVersionLong());
            dftReportingTags.put("playerVersion", JalvilixSDK.getSDKVersion());
            dftReportingTags.put("streamProtocol", "HLS");


            String metaDataShow = "";
            String metaDataContentId = "";
            String metaDataEpisodeName = "";
            String metaDataSeasonNumber = "";
            String metaDataPubDate = "";


            // With no upload metadata, every tag below stays blank.
            if (this.uploadMetadata != null)
            {
                try
                {
                    if (this.uploadMetadata.has("upload_id"))
                        metaDataContentId = this.uploadMetadata.getString("upload_id");
                    else
                        AnvtLog.d(logTag, "Convivamanager: contentId/upload_id not found in meatdata JSON");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    AnvtLog.d(logTag, "Convivamanager: contentId/upload_id not found in meatdata JSON");
                }


                try
                {
                    if (this.uploadMetadata.has("ts_airdate"))
                        metaDataPubDate = formatTimestamp(this.uploadMetadata.getString("ts_airdate"));
                    else
                        AnvtLog.d(logTag, "Convivamanager: ts_airdate/pubDate not found in meatdata JSON");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    AnvtLog.d(logTag, "Convivamanager: ts_airdate/pubDate not found in meatdata JSON");
                }

                try
                {
                    if (this.uploadMetadata.has("program_name"))
                        metaDataShow = this.uploadMetadata.getString("program_name");
                    else
                        AnvtLog.d(logTag, "Convivamanager: show/program_description not found in meatdata JSON");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    AnvtLog.d(logTag, "Convivamanager: show/program_description not found in meatdata JSON");
                }

                try
                {
                    if (this.uploadMetadata.has("def_title"))
                        metaDataEpisodeName = this.uploadMetadata.getString("def_title");
                    else
                        AnvtLog.d(logTag, "Convivamanager: def_title/episode title not found in meatdata JSON");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    AnvtLog.d(logTag, "Convivamanager: def_title/episode title not found in meatdata JSON");
                }

                try
                {
                    // The season is reported as the stored string, with no division as on the live
                    // path.
                    if (this.uploadMetadata.has("season"))
                        metaDataSeasonNumber = this.uploadMetadata.getString("season");
                    else
                        AnvtLog.d(logTag, "Unable to obtain season number");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    AnvtLog.d(logTag, "Unable to obtain season number");

                }

            }


            dftReportingTags.put("pubDate", metaDataPubDate);
            dftReportingTags.put("show", metaDataShow);
            dftReportingTags.put("contentId", metaDataContentId);
            dftReportingTags.put("episodeName", metaDataEpisodeName);
            dftReportingTags.put("season", metaDataSeasonNumber);


            // Example: upload_id A1, program_name News and def_title Ep 5 give "[A1] News - Ep 5";
            // missing fields leave gaps, such as "[]  - " when all are blank.
            String secondaryAssetName = "[" + metaDataContentId + "] " + metaDataShow + " - " + metaDataEpisodeName;

            this.mediaPlayer = player;
            this.assetName = secondaryAssetName;
            this.reportingTags = dftReportingTags;
            this.sessionId = -1;
            // true marks the session as VOD.
            startSession(streamURL, true, duration);
        }
        return success;
    }

    /**
     * This is called when video data gets downloaded
     *
     * @param videoMeta video metadata JSON
     * @param streamUrl stream URL of the video
     */
    private void setVideoInfo(JSONObject videoMeta, String streamUrl)
    {
        // Only stores data; no session starts here. optInt returns 0 when video_type is missing or
        // not numeric, so such videos count as VOD.
        this.uploadMetadata = videoMeta;
        this.streamUrl = streamUrl;
        // A VOD session starts on VIDEO_PREPARED; a live one on its program metadata.
        this.startOnPrepare = videoMeta.optInt("video_type") != 2;
    }

    /**
     * This is called for linear program metadata
     *
     * @param metaData program metadata JSON
     */
    private void setProgramMetadata(JSONObject metaData)
    {
        this.metadataJson = metaData;
    }

    /**
     * Given a timestamp in seconds since the epoch, it returns a string
     * with the date in the format "Weekday , Month Day, Year"
     *
     * @param timeStamp timestamp in second epoch.
     * @return the formatted date
     */
    private static String formatTimestamp(String timeStamp)
    {
        // timeStamp must be decimal seconds, or Long.parseLong throws NumberFormatException.
        // Example: "0" in a UTC default time zone gives "Thursday , January 1, 1970"; the device's
        // default zone decides the day shown.
        long timeInMilliseconds = Long.parseLong(timeStamp);
        timeInMilliseconds *= 1000; //convert seconds into milliseconds
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMilliseconds);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR);

        String date = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + day + ", " + year;

        // add comma between the weekday and Month.
        date = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) + " " + ", " + date;

        return date;

    }

    /**
     * Builds the content info and reports the stream metadata to Conviva.
     *
     * @return the session id
     */
    private int startSession(String urlPath, boolean isVod, long duration)
    {
        // The given URL replaces the stored one, so a later reset() restarts with it.
        this.streamUrl = urlPath;
        // Asset name and tags come from the last create call, and the CDN name is the value
        // normalized there.
        ConvivaContentInfo convivaContentInfo = new ConvivaContentInfo(this.assetName, this.reportingTags);
        convivaContentInfo.defaultReportingCdnName = this.cdnName;
        convivaContentInfo.streamUrl = this.streamUrl;
        // isVod false from createLinearSession marks the stream live.
        convivaContentInfo.isLive = !isVod;
        convivaContentInfo.playerName = "Jalvilix Android";

        // The id is stored before metadata is sent, so a failure below still leaves the session
        // tracked.
        this.sessionId = session.createSession(mediaPlayer, convivaContentInfo);
        // Inform Conviva session
        try
        {
            Map<String, String> customInfo = new HashMap<>();

            // Create the stream metadata map
            if (duration > 0)
            {
                customInfo.put("duration", Long.toString(duration));
            }

            session.setStreamMetadata(sessionId, customInfo);


        } catch (Exception e)
        {
            // notify exception error for video initialization
            AnvtLog.e(logTag, ConvivaManager.class + " session creation failure");
            e.printStackTrace();
        }

        return this.sessionId;
    }

    /**
     * Forwards each call unchanged to the matching static LivePass method, keeping library calls
     * in one place; cleanupSession also logs.
     */
    private class ConvivaSessionWrapper
    {
        public void setTraceEnabled(boolean b)
        {
            LivePass.toggleTraces(b);
        }

        public void initialize(String convivaKey, Map<String, Object> settings, Context context)
        {
            LivePass.initWithSettings(convivaKey, settings, context);
        }

        public int createSession(MediaPlayer player, ConvivaContentInfo info)
        {
            return LivePass.createSession(player, info);
        }

        public void cleanupSession(int sessionId)
        {
            AnvtLog.d(logTag, "Cleaning up session");
            LivePass.cleanupSession(sessionId);
        }

        public void reportError(int sessionId, String message, int impact)
        {
            LivePass.reportError(sessionId, message, impact);
        }

        public void setStreamMetadata(int sessionId, Map<String, String> customInfo)
        {
            LivePass.setCurrentStreamMetadata(sessionId, customInfo);
        }
    }


}
