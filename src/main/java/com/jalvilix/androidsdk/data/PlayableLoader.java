/*
 * Turns a video id, or a caller-supplied JSON description, into an ordered list of playables with
 * ad playables first and the main stream last. Before a video is requested by id, entitlement
 * checks may consult AdobePassManager and a TVE backend call, and they store the resulting token
 * and home zip in the shared JalvilixConfig user info. Outcomes are reported through JalvilixSDK
 * events: load failures, authorization errors, success data and config commands. The loaders
 * themselves return null when a load fails. publishProgramMetadata fetches linear metadata,
 * publishes it, and re-runs the same authorization checks when the metadata still demands them.
 */
package com.jalvilix.androidsdk.data;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.adobepass.AdobePassManager;
import com.jalvilix.androidsdk.data.api.AdobeKeys;
import com.jalvilix.androidsdk.data.api.JalvilixApiV2;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.VastPlaylistLoader;
import com.jalvilix.androidsdk.player.playlist.VmapPlaylistLoader;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Responsible for loading in MCP json based on mcp video id.
 *
 * Handle authN and authZ
 * </pre>
 */
public class PlayableLoader {
    private static final String TAG = "c";

    /**
     * Load video from mcp_video_id
     * @param mcpId Jalvilix id
     * @return HLS Playable
     */
    public static Duple<ArrayList<Playable>, Playable> loadByMcpId(final String mcpId, JalvilixPlaybackOptions options) {

        // Authorization runs before any video request. The checks publish their own events, so
        // this path only returns null when access is denied.
        if(!checkAuthorization()) {
            return null;
        }

        // A null response is passed straight through, and parseVideoResponse reports it as a
        // NETWORK_FAILURE load failure.
        final JSONObject videoRespJson = JalvilixApiV2.requestVideo(mcpId);
        return parseVideoResponse(videoRespJson, mcpId, options);
    }

    /**
     * Load video from JSON
     * @param json String composed of json
     * @return HLS Playable
     */
    public static Duple<ArrayList<Playable>, Playable> loadFromJson(final String json, JalvilixPlaybackOptions options) {
        JSONObject videoJSON = null;

        try {
            // The caller's string must itself be a JSON object. A parse error here returns null
            // with only a stack trace and no published event.
            videoJSON = JalvilixApiV2.requestVideoFromInfo(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Unlike the id path, a null response here is only logged, so no VIDEO_LOAD_FAILURE event
        // is published.
        if (videoJSON == null) {
            AnvtLog.e(TAG, "Unable to load video. Network issue???");
            return null;
        }

        // The literal "xurl" takes the mcpId slot, so for this path the success event reports
        // "mcpid" as "xurl".
        return parseVideoResponse(videoJSON, "xurl", options);
    }


    /**
     * Loads jalvilix video from method specified by videoResp
     * param.
     * @param videoResp JSON object for video
     * @return Valid HLS Playable object
     */
    private static Duple<ArrayList<Playable>, Playable> parseVideoResponse(final JSONObject videoResp, final String mcpId, JalvilixPlaybackOptions options) {

        //Check if backend exception occurred
        if (videoResp == null) {
            // Reached when the request produced no JSON at all. NETWORK_FAILURE's own value is
            // passed so that publishLoadFailure maps it directly to that type.
            publishLoadFailure(JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue(), "Unable to connect to backend");
            return null;
        }

        // A backend "exception" object always ends the load. Codes 103, 801, 802 and 803 first
        // publish an AUTHZ_ERROR of the matching kind, and every exception then also publishes a
        // VIDEO_LOAD_FAILURE carrying the raw code. Example: code 801 without user_msg gives
        // ADB_AUTHN_ERROR with the default login text, followed by a load failure with errorCode
        // 801 and errorType GENERIC, since 801 is in none of publishLoadFailure's lists.
        if (videoResp.has("exception")) {
            JSONObject excpt;

            try {
                excpt = videoResp.getJSONObject("exception");
                if(excpt.has("code")) {
                    if(excpt.getInt("code") == 103) {
                        publishAuthZError("Tve AuthZ error", JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                    } else if (excpt.getInt("code") == 801) {
                        publishAuthZError(excpt.optString("user_msg", "AuthN error: User needs to login"), JalvilixGlobals.AuthZError.ADB_AUTHN_ERROR, new Bundle());
                    } else if (excpt.getInt("code") == 802) {
                        publishAuthZError(excpt.optString("user_msg", "AuthZ error: User doesn't have the right to watch."), JalvilixGlobals.AuthZError.ADB_AUTHZ_ERROR, new Bundle());
                    } else if (excpt.getInt("code") == 803) {
                        publishAuthZError(excpt.optString("user_msg", "Parental error: Content TV Rating is higher that allowed."), JalvilixGlobals.AuthZError.ADB_PARENT_ERROR, new Bundle());
                    }
                }
                // A missing code is reported as -999, and a missing user_msg falls back to the
                // entitlement text.
                publishLoadFailure(excpt.optInt("code", -999), excpt.optString("user_msg", "Jalvilix entitlement error"));
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                Bundle videoInfo = new Bundle();
                videoInfo.putString("videojson", videoResp.toString());
                publishLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
                return null;
            }
        }

        if (videoResp.has("user")) {
            AnvtLog.i(TAG, "User: " + videoResp.optString("user"));
        }

        //Video type 2 is not on demand
        boolean isVideoOnDemand = !(videoResp.has("video_type") && videoResp.optInt("video_type") == 2);

        //Check if failover channel is present
        String failoverChannel = null;
        if (videoResp.has("failover_channel")) {
            // The value, possibly null, is later stored in the playable's extras under
            // "mcpFailoverChannel".
            failoverChannel = videoResp.optString("failover_channel", null);
            AnvtLog.d(TAG, "Got failover channel : " + failoverChannel);
        }

        //Grab play url from MCP response
        final JSONArray publishArray = videoResp.optJSONArray("published_urls");
        // An absent or empty "published_urls" array ends the load as a DEVELOPER failure.
        if (publishArray == null || publishArray.length() < 1) {
            //Trying to determine problem for failure
            Bundle videoInfo = new Bundle();
            videoInfo.putString("videojson", videoResp.toString());
            publishLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
            return null;
        } else {
            String newStreamURL = null;
            String mediaType = null;
            String backupStreamURL = null;

            //Get the best media type
            for(int i = 0; i < publishArray.length(); i++) {
                // Entries that are not objects or that lack "format" are skipped. The first usable
                // entry is always taken, and a later one replaces it only when
                // comparePlayableFormats(current, candidate) is negative. Embed and backup urls
                // are taken together from the winning entry, so the backup always matches the
                // chosen format. If the winning entry has no "embed_url", newStreamURL is null
                // again and the next formatted entry replaces it unconditionally.
                final JSONObject obj = publishArray.optJSONObject(i);
                if(obj != null && obj.has("format")) {
                    final String oMediaType = obj.optString("format");
                    if(newStreamURL == null || Playable.comparePlayableFormats(mediaType, oMediaType) < 0) {
                        newStreamURL = obj.optString("embed_url", null);
                        backupStreamURL = obj.optString("backup_url", null);
                        mediaType = oMediaType;
                    }
                }
            }

            //Check if video url was found
            if(newStreamURL == null) {
                // Reached when no entry had a format, or when the last chosen entry had no
                // embed_url.
                publishLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
                return null;
            }

            //We successfully found a url
            final ArrayList<Playable> playOut = new ArrayList<>();
            // Returns null when the url cannot be turned into a playable. In that case the backup
            // url from the same entry, if there is one, is tried with the same format.
            Playable p = Playable.createNew(newStreamURL, mediaType, isVideoOnDemand, options);

            if(p == null) {
                AnvtLog.e(TAG, "Malformed play url: " + newStreamURL);
                if(backupStreamURL == null) {
                    publishLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find URL create playable. " + newStreamURL);
                    return null;
                } else {
                    AnvtLog.d(TAG, "Trying backup url for playable: " + backupStreamURL);
                    // When the backup succeeds it becomes the primary url. backupStreamURL is
                    // cleared afterwards so it is not also registered below as the playable's
                    // failover url.
                    p = Playable.createNew(backupStreamURL, mediaType, isVideoOnDemand, options);

                    //Still no play url
                    if(p == null) {
                        publishLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find URL create playable. " + backupStreamURL);
                        return null;
                    }

                    //Backup url is already in use
                    backupStreamURL = null;
                }
            }

            //Add failover channel to playable
            p.getExtraInfo().putString("mcpFailoverChannel", failoverChannel);

            //Parse out external caption
            if (videoResp.has("captions")) {
                // Only the first entry whose format equals SMPTE-TT, ignoring case, is used. An
                // entry that is not an object, or that lacks "url", throws, is logged and skipped,
                // and the loop moves on to the next entry.
                JSONArray captionArray = videoResp.optJSONArray("captions");
                if (captionArray != null) {
                    for (int i = 0; i < captionArray.length(); i++) {
                        try {
                            JSONObject captionObj = captionArray.getJSONObject(i);
                            String format = captionObj.optString("format");
                            if (format != null && format.equalsIgnoreCase("SMPTE-TT")) {
                                p.setCaptionUrl(captionObj.getString("url"));
                                //We only use first SMPTE-TT
                                break;
                            }
                        } catch (JSONException e) {
                            AnvtLog.d(TAG, "Problem occurred during external caption flow.");
                        }
                    }
                }
            }

            // add seek msec
            p.getExtraInfo().putLong("seekTo", 1000L * options.videoInfo.startFromInSec);
            // A missing upload_id or def_title is stored as an empty string rather than null.
            p.getExtraInfo().putString("upload_id", videoResp.optString("upload_id",""));
            p.getExtraInfo().putString("def_title", videoResp.optString("def_title",""));

            // <-- Report mcp_video_id, backUpURL, play_url, seek msec
            if (backupStreamURL != null) {
                AnvtLog.d(TAG, "Stream failover back url set to " + backupStreamURL);
                // Registered only when the backup was not already used as the primary url.
                p.addBackupPlayURL(backupStreamURL);
            }

            Bundle bundle = new Bundle();
            // Index 0 is the primary url the playable was built from, which is either the embed
            // url or the backup that replaced it.
            bundle.putString("playURL", p.getPlayURL(0).toString());
            bundle.putString("mcpid", mcpId);
            bundle.putString("ownerId", videoResp.optString("owner_id"));
            // The start offset is converted from seconds to milliseconds in long arithmetic, so 90
            // seconds becomes 90000. The same value was also written to the playable's extras.
            bundle.putLong("seekTo", 1000L * options.videoInfo.startFromInSec);
            bundle.putString("videoJson", videoResp.toString());
            // Success is published before the ad playables are collected, so this event fires even
            // when ad loading yields nothing.
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "MCP play back start", bundle);

            // Ads are collected only on this success path, after authorization, and are placed
            // ahead of the main playable so they play first. The Duple's second element is the
            // main playable alone.
            playOut.addAll(collectAdPlayables(options)); //pull ad playables

            playOut.add(p); //add main playable last

            return new Duple<>(playOut, p);
        }
    }

    private static void publishLoadFailure(int failureType, String message) {
        // failureType serves both as a category value and as a backend code. It is first matched
        // against the NETWORK_FAILURE and DEVELOPER enum values; while the type is still GENERIC,
        // the code lists are then checked in order. Example: 339 matches nothing until the MVPD
        // list and becomes JALVILIX_MVPD_RESTRICTION, while an unlisted code stays GENERIC. The
        // raw number is always published as errorCode.
        JalvilixGlobals.VideoLoadFailureType errorType = JalvilixGlobals.VideoLoadFailureType.GENERIC;

        //We can define a default message in case one isn't provided
        if(message == null) message = "Video load has failed.";

        // No code appears in two of these lists, so each code maps to at most one restriction
        // type.
        int [] CODE_LIST_CHANNEL_RESTRICTION = new int [] {342,346,356};
        int [] CODE_LIST_GEOZIP_RESTRICTION = new int [] {305,327,321,324,325,338};
        int [] CODE_LIST_HOMEZIP_RESTRICTION = new int [] {303,300,301,302,304,341};
        int [] CODE_LIST_MVPD_RESTRICTION = new int [] {308,339,340,343,345,347,351,353,354,355,357,360};
        int [] CODE_LIST_DEVICE_RESTRICTION = new int [] {380,381};


        if(failureType == JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue()) {
            errorType = JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE;
        } else if(failureType == JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue()) {
            errorType = JalvilixGlobals.VideoLoadFailureType.DEVELOPER;
        }


        // Each list is consulted only while the type is still GENERIC, so an earlier match keeps
        // later lists from changing it.
        if(errorType == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for( int j : CODE_LIST_CHANNEL_RESTRICTION )
                if(j == failureType)
                    errorType = JalvilixGlobals.VideoLoadFailureType.JALVILIX_CHANNEL_RESTRICTION;
        }

        if(errorType == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for( int j : CODE_LIST_GEOZIP_RESTRICTION )
                if(j == failureType)
                    errorType = JalvilixGlobals.VideoLoadFailureType.JALVILIX_GEOZIP_RESTRICTION;
        }

        if(errorType == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for( int j : CODE_LIST_HOMEZIP_RESTRICTION )
                if(j == failureType)
                    errorType = JalvilixGlobals.VideoLoadFailureType.JALVILIX_HOMEZIP_RESTRICTION;
        }

        if(errorType == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for( int j : CODE_LIST_MVPD_RESTRICTION )
                if(j == failureType)
                    errorType = JalvilixGlobals.VideoLoadFailureType.JALVILIX_MVPD_RESTRICTION;
        }

        if(errorType == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for( int j : CODE_LIST_DEVICE_RESTRICTION )
                if(j == failureType)
                    errorType = JalvilixGlobals.VideoLoadFailureType.JALVILIX_DEVICE_RESTRICTION;
        }

        //publish error event
        final Bundle errorBundle = new Bundle();
        // The message, defaulted above when null, is used both in the bundle and as the event's
        // own message.
        errorBundle.putString("message", message);
        errorBundle.putInt("errorType", errorType.getValue());
        errorBundle.putInt("errorCode", failureType);

        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE, message, errorBundle);

    }

    private static void publishAuthZError(String message, JalvilixGlobals.AuthZError error, Bundle info){
        if(info == null) {
            info = new Bundle();
        }

        // The enum's ordinal is sent, so reordering the AuthZError constants changes the ids that
        // listeners receive. A null info bundle is replaced by a new one first.
        info.putInt("authZErrorID", error.ordinal());

        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.AUTHZ_ERROR, message, info);
    }

    // Internal Playables
    private static ArrayList<Playable> collectAdPlayables (JalvilixPlaybackOptions options) {

        // Starts empty, so callers always get a list and never null.
        ArrayList<Playable> objPlayables = new ArrayList<>();

        // The DFP tag is loaded here only when the dfp plugin is active and video.isImaSdkEnabled
        // is false. When that flag is true, no DFP playables are built here.
        boolean isImaEnable = JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && !JalvilixConfig.getInstance().video.isImaSdkEnabled;
        if (isImaEnable) {
            // getDfpAdPlayables returns its own list, which replaces the empty one, so any VPAID
            // ads below are appended after the DFP ones.
            objPlayables = getDfpAdPlayables();
        }

        boolean isVpaidEnabled = JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.vpaid);
        // VPAID ads require both the active plugin and a non-null adUrl param. Their VAST result
        // is appended after any DFP playables.
        if (isVpaidEnabled &&
            JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.adUrl.toString()) != null) {
            objPlayables.addAll(getVpaidAdPlayables());
        }

        // Every ad playable receives the same playback options as the main video.
        for (Playable obj : objPlayables){
            obj.setJalvilixPlaybackOptions(options);
        }

        return objPlayables;
    }//end fun

    /**
     * Create Dfp Playable objects
     * @return Dfp Playable
     */
    public static ArrayList<Playable> getDfpAdPlayables() {
        final ArrayList<Playable> mPlayables = new ArrayList<>();

        // Find Overridable Client value
        String dfpClientAdTagUrl = JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl);
        // A non-empty client-level adTagUrl overrides the config's prerollAdTag. If both are null
        // or empty, an empty list is returned and no ad request is made.
        if (dfpClientAdTagUrl == null ||
            dfpClientAdTagUrl.equalsIgnoreCase("")) {
            dfpClientAdTagUrl = JalvilixConfig.getInstance().dfp.getParam(JalvilixConfig.DFPParam.prerollAdTag.toString());
        }

        if (dfpClientAdTagUrl == null ||
            dfpClientAdTagUrl.equalsIgnoreCase("")) {
            return mPlayables;
        } else {
            //build Uri with macros replaced
            Uri finalUri = Uri.parse(dfpClientAdTagUrl);
            // The query is cleared and rebuilt from the parsed names. getQueryParameterNames
            // yields distinct names and getQueryParameter returns the first value, so a repeated
            // parameter keeps only its first value.
            final Uri.Builder uBuilder = finalUri.buildUpon();
            uBuilder.clearQuery();

            HashMap<String,String > customParams = new HashMap<>();
            for(String keyItem : finalUri.getQueryParameterNames()) {

                // add correlator
                if (keyItem.equalsIgnoreCase("correlator")) {
                    // set it with six digit integer range
                    int randomCorrelator = ((int) (Math.random() * 100000)) + 100000;
                    // The correlator always gets a fresh value. Math.random() * 100000 truncates
                    // to 0..99999, and adding 100000 gives 100000..199999, which is always six
                    // digits.
                    uBuilder.appendQueryParameter(keyItem, ( randomCorrelator + ""));

                } else if (keyItem.equalsIgnoreCase("cust_params")) {
                    // cust_params is not copied as it stands. Its pairs are parsed into the map so
                    // they can be merged with client values and re-encoded below.
                    customParams = parseCustomParams(finalUri.getQueryParameter(keyItem));
                } else {
                    uBuilder.appendQueryParameter(keyItem, finalUri.getQueryParameter(keyItem));
                }//end if
            }//end for each

            // ad necessary custom params
            try {
                // The client customParams value must be a JSON object string, and the length check
                // above 2 skips an empty "{}". Each non-empty value overrides the tag's pair with
                // the same key: tag pairs a=1&b=2 with {"b":"3"} yield a=1 and b=3. Malformed JSON
                // is printed and ignored, which leaves the tag's own pairs in place.
                String tempCustomParams = JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.customParams);
                if ((tempCustomParams != null) && (tempCustomParams.length() > 2)) {
                    final  JSONObject jsonValue = new JSONObject(tempCustomParams);
                    Iterator<String> kItr  = jsonValue.keys();
                    while (kItr.hasNext()){
                        String paramK = kItr.next();
                        String paramV = jsonValue.optString(paramK);
                        if ((paramV != null) && !paramV.isEmpty() ){
                            // let's override this param
                            customParams.put(paramK, paramV);
                        }
                    }// end inner while
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // append custom params
            if (!customParams.isEmpty()) {
                String tCustomStr = "";
                for (String lKey : customParams.keySet()) {
                    // Each value goes through macro replacement, and pairs whose result is null or
                    // empty are dropped. The order of the pairs follows HashMap iteration, which
                    // is not fixed.
                    String value = MacroManager.getInstance().replaceMacros(customParams.get(lKey));
                    if ((value != null) && !value.isEmpty())
                        tCustomStr += lKey + "=" + value + "&";
                }
                // The trailing & is trimmed. appendQueryParameter then encodes the joined string
                // as one cust_params value, so its inner = and & signs are percent-encoded.
                if(!tCustomStr.isEmpty())
                    uBuilder.appendQueryParameter("cust_params", tCustomStr.substring(0, tCustomStr.length()-1));
            }//end if

            // build final uri ad tag
            finalUri = uBuilder.build();

            //create playable from reinitialized url
            // A tag with ad rules (ad_rule=1) answers with VMAP; its breaks at the start play first.
            ArrayList<Playable> objPlayables = "1".equals(finalUri.getQueryParameter("ad_rule")) ?
                    VmapPlaylistLoader.fromVmap(finalUri.toString(), true, true) : VastPlaylistLoader.fromVastUrl(finalUri.toString(), true);

            // A null loader result becomes an empty list so that collectAdPlayables can append to
            // it.
            return (objPlayables == null) ? new ArrayList<Playable>() : objPlayables;
        }//end if
    }//end fun

    private static HashMap<String,String> parseCustomParams(String queryStr) {
        // Splits on & and then on =, keeping only pieces with exactly two parts. Example:
        // "a=1&b&c=x=y&d=" keeps only a=1. Here b has one part, c=x=y has three, and d= gives one
        // part because String.split drops trailing empty strings. A later duplicate key overwrites
        // an earlier one.
        HashMap<String,String> result = new HashMap<>();
        String [] strParams = queryStr.split("&");
        for(String kvPairStr: strParams) {
            String [] kPairs = kvPairStr.split("=");
            if (kPairs.length == 2) {
                result.put(kPairs[0], kPairs[1]);
            }
        }//end for each
        return result;
    }//end fun

    /**
     * Create Vpaid Playable objects
     * @return Vpaid Playable
     */
    private static ArrayList<Playable> getVpaidAdPlayables() {
        // collectAdPlayables calls this only after checking that this param is non-null. A null
        // loader result becomes an empty list.
        final String vpaidAdUrl = JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.adUrl.toString());
        ArrayList<Playable> objPlayables = VastPlaylistLoader.fromVastUrl(vpaidAdUrl, true);

        return (objPlayables == null) ? new ArrayList<Playable>() : objPlayables;
    }//end fun


    private static boolean checkAuthorization() {
        // The mvpd check runs first, and a failure returns false at once, so the TVE check never
        // runs after an mvpd failure. With both modes disabled the result is true.
        boolean mvpdStatus = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd);
        boolean tveStatus = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve);
        String maxRating = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.maxRating);
        boolean canWatchVideo = true;

        if(mvpdStatus) {
            //Check adobe passport
            canWatchVideo = checkAdobePassAuthorization(maxRating);
            if(!canWatchVideo) return canWatchVideo;
        }

        if (tveStatus) {
            // When mvpd auth is on and isTempPass reports the stored mvpd id, the TVE check is
            // skipped and access is granted.
            if(mvpdStatus && JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null
                    && JalvilixConfig.getInstance().adobepass.isTempPass(JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId))) {
                return true;
            }


            //Check tve
            canWatchVideo = checkTveAuthorization();
            if(!canWatchVideo) return canWatchVideo;
        }

        return canWatchVideo;
    }


    protected static boolean checkAdobePassAuthorization(final String maxRating) {

        // Returns true only when authentication and authorization both succeed. Every failure
        // publishes one AUTHZ_ERROR whose type is set by the branch taken, and responseDebugInfo
        // holds the authZ response info when there was one.
        boolean canWatchVideo = true;
        final String errorsMsg = "Adobe authZ has failed.";
        JalvilixGlobals.AuthZError errorType = null;
        Bundle responseDebugInfo = null;

        AdobePassManager manager = AdobePassManager.getInstance();

        //Clean up old error message
        final Bundle cleanErrMsg = new Bundle();
        // The error message parameter is cleared before the checks, so a message from an earlier
        // attempt does not remain when this one succeeds.
        cleanErrMsg.putString(AdobeKeys.AdobeKey.ERR_MSG.toString(), "");
        publishConfigCommand("updateAdobeParameters", cleanErrMsg);

        //Check if user is authenticated
        AdobePassManager.AuthResponse authNResp = manager != null ? manager.checkAuthentionSynch() : null;
        // A null response, which includes the case of a null manager, is treated as a network
        // failure. A response without an authentication value supplies its err_code as the message
        // pushed to the config.
        if(authNResp == null || authNResp.getAuthentication() == null) {
            String authNError = null;

            //Check if network issue occurred
            if(authNResp == null) {
                authNError = "Unable to connect to backend.";
                errorType = JalvilixGlobals.AuthZError.AUTHZ_NETWORK;
            } else {
                authNError = authNResp.getResponseInfo().getString("err_code");
                errorType = JalvilixGlobals.AuthZError.AUTHZ_ADOBE_AUTHN;
            }

            //User is not authorized
            canWatchVideo = false;

            //Update adobe parameters
            final Bundle authErrMsg = new Bundle();
            authErrMsg.putString(AdobeKeys.AdobeKey.ERR_MSG.toString(), authNError);
            // The failure reason goes to the config as the error message, while the published
            // AUTHZ_ERROR still uses the fixed errorsMsg.
            publishConfigCommand("updateAdobeParameters", authErrMsg);

        } else if(canWatchVideo) {
            final String resourceID = JalvilixConfig.getInstance().adobepass.getParam(JalvilixConfig.AdobeParam.resource_id.toString());
            AdobePassManager.AuthResponse authZResponse = null;

            // The configured resource id is used unless the stored mvpd id equals the SSO id
            // checked below, ignoring case. In that case a combined resource string is built from
            // the upper-cased resource id and max rating.
            String authZResId = resourceID;

            //Comcast SSO needs its own resource string
            if (JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null
                    && JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equalsIgnoreCase("Comcast_SSO")) {
                authZResId = AdobePassManager.getComcastAuthZResourceStr(JalvilixConfig.getInstance().adobepass.getParam(JalvilixConfig.AdobeParam.resource_id.toString()).toUpperCase(Locale.US), "urn:tve:tms:1234", "urn:tve:tms:1234", maxRating.toUpperCase(Locale.US));

                final Bundle updateChannel = new Bundle();
                updateChannel.putString("comcastAuthZResStr", authZResId);
                authZResId = updateChannel.getString("comcastAuthZResStr");
            }

            //Check if user if authorized
            authZResponse = manager != null ? manager.checkAuthorizationSynch(authZResId) : null;

            //Unable to get authZ
            if (authZResponse == null || !authZResponse.isSuccess()) {
                // A null manager and an unsuccessful response both deny access as
                // AUTHZ_ADOBE_AUTHZ. Response info is attached to the event only when a response
                // exists.
                canWatchVideo = false;

                if(authZResponse != null) {
                    responseDebugInfo = authZResponse.getResponseInfo();
                }

                errorType = JalvilixGlobals.AuthZError.AUTHZ_ADOBE_AUTHZ;

            } else {
                //User is authorized
                canWatchVideo = true;

                //Update adobe parameters
                final Bundle authSucMsg = new Bundle();
                // The short token is both pushed to the config and stored as the mvpdToken user
                // info.
                authSucMsg.putString(AdobeKeys.AdobeKey.SHORT_TOKEN.toString(), authZResponse.getShortToken()); //Pull short token
                publishConfigCommand("updateAdobeParameters", authSucMsg);

                //Set mvpd token
                JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.mvpdToken, authZResponse.getShortToken());

                // Here the SSO id match is exact, including case, and it selects the
                // "encryptedZip" key instead of "zip".
                String authMetaKey = "zip";

                //Comcast SSO uses the encrypted zip
                if(JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null
                        && JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equals("Comcast_SSO")) {
                    authMetaKey = "encryptedZip";
                }

                //Get homezip
                AdobePassManager.AuthResponse metaDataResp = manager != null ? manager.getUserMetadataSync(authMetaKey) : null;
                // A failed metadata lookup does not deny access. It is only logged, and the stored
                // zip values stay as they were.
                if(metaDataResp != null && metaDataResp.isSuccess()) {
                    String homezip = metaDataResp.getMetadataValue();

                    if(homezip == null) {
                        homezip = "";
                    }

                    //Strip brackets, if detected in adobe format
                    if(homezip.startsWith("[") && homezip.endsWith("]")) {
                        // A bracketed value such as "[12345]" becomes "12345".
                        homezip = homezip.substring(1, homezip.length() - 1);
                    }

                    AnvtLog.d(TAG, "Setting home zip as: " + homezip);

                    //Set encrypted if required
                    if(homezip.length() > 5) {
                        // Only values longer than five characters are stored here. "12345" has
                        // exactly five characters, so it goes to homezip instead.
                        JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.encryptedHomezip, homezip);
                    } else {
                        JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.homezip, homezip);
                    }
                } else {
                    // The logged flag is true when no response came back and false when a response
                    // came back unsuccessful.
                    AnvtLog.d(TAG, "Unable to determine home zip!!! Response received: " + (metaDataResp == null));
                }

            }
        }

        //Publish error message if authorization fails

        if(!canWatchVideo) {
            // Each path that clears canWatchVideo sets errorType, so the event carries
            // AUTHZ_NETWORK, AUTHZ_ADOBE_AUTHN or AUTHZ_ADOBE_AUTHZ.
            AnvtLog.d(TAG, "Authorization result: " + canWatchVideo + " reason: " + errorsMsg);
            publishAuthZError(errorsMsg, errorType, responseDebugInfo);
        }

        return canWatchVideo;
    }


    /**
     * Fills in missing mvpd and home zip state, then asks the TVE backend and turns its answer
     * into true or a published AUTHZ_ERROR. A not_authorized_code of zero or more denies access,
     * and the tens group of that code selects the kind of error.
     */
    @SuppressWarnings("unchecked")
    protected static boolean checkTveAuthorization() {

        // Codes are grouped by tens. 342 falls in group 34 and gives AUTHZ_TVE_HOME_ZIP, 321 falls
        // in group 32 and gives AUTHZ_TVE_GEO_ZIP, and 315 falls in group 31 and gives
        // AUTHZ_DEVICE_RESTRICTION. Any other group falls through to AUTHZ_TVE_GEO_ZIP.
        int [] HOME_ZIP_CODES = new int [] {30, 34};
        int [] GEO_ZIP_CODES = new int []{32,33,35};
        int [] DEVICE_RESTRCITON_CODES = new int [] {31};

        String errorMsg = "TVE authorization has failed.";

        final AdobePassManager manager = AdobePassManager.getInstance();

        AnvtLog.d(TAG, "Entering TVE Check");
        AnvtLog.d(TAG, "MVPDID is " + JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) + " while homezip is " + JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip));

        //Check if user mvpd is set
        if(JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) == null
                || JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equals("")) {
            // Runs the authentication check when no mvpd id is stored. Its return value is not
            // read here.
            if(manager != null) {
                manager.checkAuthentionSynch();
            }
        }

        //Get homezip if not present
        if(JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip) == null
                || JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip).equals("")) {
            // Unlike the mvpd path, any non-null response is used here without checking isSuccess,
            // and the key is always "zip". The bracket stripping and the five-character split
            // follow checkAdobePassAuthorization.
            final AdobePassManager.AuthResponse metaDataResp = manager != null ? manager.getUserMetadataSync("zip") : null;
            if(metaDataResp != null) {
                String homezip = metaDataResp.getMetadataValue();

                if(homezip == null) {
                    homezip = "";
                }

                //Strip brackets
                if(homezip.startsWith("[") && homezip.endsWith("]")) {
                    homezip = homezip.substring(1, homezip.length() - 1);
                }

                AnvtLog.d(TAG, "Setting home zip as: " + homezip);

                //Set encrypted if required
                if(homezip.length() > 5) {
                    JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.encryptedHomezip, homezip);
                } else {
                    JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.homezip, homezip);
                }
            }
        }

        //Check for authZ
        AnvtLog.d(TAG, "Doing TVE AuthZ check call");
        Duple<Boolean, String> resp = JalvilixApiV2.checkTveAuthorization();
        final Bundle tveAuthZBundle = new Bundle();
        tveAuthZBundle.putBoolean("f1", resp.f1);
        tveAuthZBundle.putString("f2", resp.f2);
        resp = new Duple<>(tveAuthZBundle.getBoolean("f1", resp.f1), tveAuthZBundle.getString("f2", resp.f2));

        try {
            // A null body means the backend did not answer. Both a NETWORK_FAILURE load failure
            // and an AUTHZ_BACKEND_FAILURE error are then published.
            if (resp.f2 == null) {
                //No response from backend
                publishLoadFailure(JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue(), "Unable to connect to backend");

                //we had a network issue the data could be missing. The state of the tve res is unknown.
                publishAuthZError("Unable to access server", JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return false;
            } else {
                final JSONObject tveAuthZRespObject = new JSONObject(resp.f2);

                // A missing "user" object or a non-int code throws, and the catch below reports it
                // as a backend failure.
                final JSONObject tveUserDict = tveAuthZRespObject.getJSONObject("user");

                //A non-negative code means the user is not authorized
                int notAuthorizedCode = -1;
                if(tveUserDict.has("not_authorized_code")) {
                    notAuthorizedCode = tveUserDict.getInt("not_authorized_code");
                }

                // A missing code keeps -1, which grants access.
                if(notAuthorizedCode < 0) {
                    return true;
                }

                //Use the backend reason if present
                if(tveUserDict.has("not_authorized_reason")) {
                    // When the backend gives a reason, it is also published as a load failure with
                    // the raw code, so publishLoadFailure's code lists classify it. Without a
                    // reason, only the AUTHZ_ERROR below is published.
                    errorMsg = tveUserDict.getString("not_authorized_reason");

                    //Publish reason
                    publishLoadFailure(notAuthorizedCode, errorMsg);
                }

                // The int division already truncates, so Math.floor changes nothing for
                // non-negative codes: 342 / 10 gives 34.
                final int groupCode = (int)Math.floor(notAuthorizedCode / 10);

                for(int n : HOME_ZIP_CODES) {
                    if(n == groupCode) {
                        publishAuthZError(errorMsg, JalvilixGlobals.AuthZError.AUTHZ_TVE_HOME_ZIP, new Bundle());
                        return false;
                    }
                }

                for(int n : GEO_ZIP_CODES) {
                    if(n == groupCode) {
                        publishAuthZError(errorMsg, JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                        return false;
                    }
                }

                for(int n : DEVICE_RESTRCITON_CODES) {
                    if(n == groupCode) {
                        publishAuthZError(errorMsg, JalvilixGlobals.AuthZError.AUTHZ_DEVICE_RESTRICTION, new Bundle());
                        return false;
                    }
                }

                // Groups not listed above, such as group 0 for codes 0 to 9, default to
                // AUTHZ_TVE_GEO_ZIP.
                publishAuthZError(errorMsg, JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                return false;
            }
        } catch (Exception e) {
            // Catching Exception covers JSON errors and any runtime failure while reading the
            // response. Each is reported as AUTHZ_BACKEND_FAILURE with the exception message.
            AnvtLog.e(TAG, "resp.f2 is not construct JSON");
            errorMsg = "TVE Authorization has failed parsing error: " + e.getMessage();

            publishAuthZError(errorMsg, JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
            e.printStackTrace();
            return false;
        }
    }

    private static void publishConfigCommand(String configCmd, Bundle configData) {
        // Listeners of HANDLE_CONFIG_COMMAND receive the command name, with its data nested under
        // "commandExtra".
        final Bundle cmdData = new Bundle();
        cmdData.putString("command", configCmd);
        cmdData.putBundle("commandExtra", configData);

        JalvilixSDK.publishInternalEvent(JalvilixEvents.InternalEvent.HANDLE_CONFIG_COMMAND, cmdData);
    }

    /**
     * Publish linear program metadata based on xURL or eventID. This will not only grab the linear
     * program but also check authZ() if mvpd and/or tve is active. Failures are
     * signaled through the error event.
     *
     * @param xurlOrEventID The xURL or eventID used in API services
     * @param sourceID Source id passed to the metadata API
     * @param useXURLAPI Determine which search API is used.  true: xurl, false: eventID
     */
    public static void publishProgramMetadata(String xurlOrEventID, String sourceID, boolean useXURLAPI) {
        String json = JalvilixApiV2.fetchEventMetadata(useXURLAPI, xurlOrEventID, sourceID);


        boolean mvpdActive = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd);
        boolean tveActive = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve);

        //Determine if json is null
        if(json == null || json.isEmpty()) {
            // An empty or missing metadata response is silent when neither auth mode is enabled,
            // and is otherwise reported as AUTHZ_NETWORK.
            if(!mvpdActive && !tveActive) {
                return;
            }

            publishAuthZError("Unable to connect to metadata server.", JalvilixGlobals.AuthZError.AUTHZ_NETWORK, new Bundle());
            return;
        }


        Bundle metaBundle = new Bundle();
        metaBundle.putString("metaDataString", json);
        // The raw metadata is published before any checks, so listeners receive it even when
        // authorization later fails.
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "Linear metadata: " + json, metaBundle);

        final Bundle debugInfo = new Bundle();

        //Check mvpd and tve parms
        try {
            final JSONObject metaJson = new JSONObject(json);

            //check if exception occurred
            if (metaJson.has("exception")) {
                // A backend exception reports its user_msg, or this default text, as
                // AUTHZ_BACKEND_FAILURE.
                String message = "TVE authorization has failed.";

                if(metaJson.getJSONObject("exception").has("user_msg"))
                    message = metaJson.getJSONObject("exception").getString("user_msg");
                publishAuthZError(message, JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }

            //Grab custom data
            final JSONObject customMD = metaJson.getJSONObject("event").getJSONObject("custom_metadata_map");

            //Check no/parse error
            if(customMD == null) {
                publishAuthZError("Invalid response from backend: " + customMD, JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return;
            }

            //Grab rating if present
            if(customMD.has("rovi_tv_rating"))
                debugInfo.putString("rating", customMD.getString("rovi_tv_rating"));

            //Check for authenticated status
            if (mvpdActive && customMD.has("authenticated"))
                mvpdActive = customMD.getString("authenticated").equalsIgnoreCase("yes");

            //Check for tve status
            if (tveActive && customMD.has("tveauthorized"))
                tveActive = customMD.getString("tveauthorized").equalsIgnoreCase("yes");

            // Each flag is now true only if it is enabled in config and, when the event carries
            // the field, marked "yes" in any case. A missing field leaves the config value in
            // place.
            debugInfo.putBoolean("mvpd", mvpdActive);
            debugInfo.putBoolean("tve", tveActive);

            if (!mvpdActive && !tveActive) {
                //everything is good no AuthZ to validate
                return;
            } else {
                // checkAuthorization publishes its own errors, and this method reports only
                // through events. It re-checks whichever modes are enabled in config, not the
                // narrowed flags above.
                checkAuthorization();
            }
        } catch (JSONException e) {
            // A parse failure, including a missing event or custom_metadata_map, is silent when
            // both flags are false at that point. Otherwise it is reported as
            // AUTHZ_BACKEND_FAILURE with the raw JSON.
            if(!mvpdActive && !tveActive) return;

            final String errMsg = "Unable to parse metadata JSON:" + json + "\t" + e.getMessage();
            publishAuthZError(errMsg, JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
        }
    }
}
