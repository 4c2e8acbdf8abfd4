/*
 * Holds the SDK settings as one static JSON tree plus typed views over it. createNew stores the
 * tree, fills in default API URL templates and an empty plugins object, and then builds the
 * instance; the constructor and inner classes read that tree, so it must be set first. One
 * PluginParam per Plugin is registered in an EnumMap for activation checks. Some plugins also get
 * a typed object that copies mapping or tracking data from plugins/<name> when it is built. Video
 * and Ui copy their flags once, with defaults for missing keys, while Access and User read and
 * write the tree directly.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK settings: one live JSON tree (api templates, plugins/&lt;name&gt;/..., access, user info,
 * video, ui) that the PluginParam objects read and change in place. Must be created with
 * createNew before JalvilixSDK.getInstance.
 */
public class JalvilixConfig {
    public static final String TAG = "JalvilixConfig";

    /**
     * Base of every default API template that createNew fills in.
     */
    private static final String API_BASE = "https://api.jalvilix.net/v3";

    private static JalvilixConfig instance;
    /**
     * The live tree shared by every instance. Each createNew replaces it, and the typed views read
     * it both when built and on each Access or User call.
     */
    private static JSONObject config;

    public enum Plugin {
        adobepass, dfp, vpaid, heartbeat, comscore, comscorevce, openpixel, nielsenocr, conviva,
        jalvilixRT, jalvilixMobileTest, nielsenTVR, nielsenDCR
    }

    /**
     * An empty parameter set for plugins that need no settings of their own.
     */
    private enum NoParams { }

    public enum AuthParams { mvpd, tve }

    public enum UserInfo { mvpdId, mvpdToken, homezip, encryptedHomezip, maxRating }

    public enum ApiParam { video, event_metadata_by_mcpeventid, event_metadata_by_upid, tve, seckey, time }

    public enum AdobeParam { resource_id }

    public enum DFPClientParam { adTagUrl, customParams }

    public enum DFPParam { prerollAdTag }

    public enum VpaidParam { adUrl, player_url }

    public enum ComscoreParam { c2, c3, c4, appname, publisher_secret, brandname }

    public enum ConvivaParam { customer_key, service_url }

    public enum JalvilixRTParam { mcp_id, owner_id, service_url, timeout_value }

    public enum JalvilixMobileTestParam { server_url }

    public enum NielsenParam { app_name, app_version, sf_code, app_id }

    public enum NielsenDCRParam { app_name, app_version, sf_code, app_id, channel }

    public enum HeartbeatNielsenParams {
        assetID, program, title, length, segB, segC, adLoadType, airDate, isFullEpisode, vcID, channel
    }

    /**
     * Heartbeat metadata fields; each value is the name configured under plugins/heartbeat.
     */
    public enum HeartbeatFields {
        videoapp, channel, show, episode;

        public String getValue() {
            // Null until a config exists; otherwise the name configured under plugins/heartbeat
            // for this field.
            return instance == null ? null : instance.heartbeat.getParam(name());
        }
    }

    public String anvack;
    public String secKey;
    /**
     * A weak reference, so the config alone does not keep the Context from being collected.
     */
    public WeakReference<Context> context;

    public final Plugins plugin = new Plugins();
    public final Access access = new Access();
    public final User userInfo = new User();
    public final PluginParam api;
    public final AdobePass adobepass;
    public final Dfp dfp;
    public final PluginParam vpaid;
    public final Comscore comscore;
    public final PluginParam conviva;
    public final PluginParam jalvilixRT;
    public final PluginParam jalvilixMobileTest;
    public final NielsenTvr nielsenTVR;
    public final NielsenDcr nielsenDCR;
    public final Heartbeat heartbeat;
    public final Video video;
    public final Ui ui;

    /**
     * The constructor gives every Plugin value an entry, so Plugins.isActive and enablePlugin find
     * each one.
     */
    private final EnumMap<Plugin, PluginParam> plugins = new EnumMap<>(Plugin.class);

    private JalvilixConfig(Context ctx, String key, String secret) {
        anvack = key;
        secKey = secret;
        context = new WeakReference<>(ctx);
        // The api templates belong to no plugin, hence the null plugin and the "api/" path.
        api = new PluginParam("api/", new JSONObject(), null, ApiParam.class);
        adobepass = new AdobePass();
        dfp = new Dfp();
        vpaid = pluginParam(Plugin.vpaid, VpaidParam.class);
        comscore = new Comscore();
        conviva = pluginParam(Plugin.conviva, ConvivaParam.class);
        jalvilixRT = pluginParam(Plugin.jalvilixRT, JalvilixRTParam.class);
        jalvilixMobileTest = pluginParam(Plugin.jalvilixMobileTest, JalvilixMobileTestParam.class);
        nielsenTVR = new NielsenTvr();
        nielsenDCR = new NielsenDcr();
        heartbeat = new Heartbeat();
        // The typed plugins are registered here by hand; pluginParam registered the others as it
        // made them.
        plugins.put(Plugin.adobepass, adobepass);
        plugins.put(Plugin.dfp, dfp);
        plugins.put(Plugin.comscore, comscore);
        plugins.put(Plugin.nielsenTVR, nielsenTVR);
        plugins.put(Plugin.nielsenDCR, nielsenDCR);
        plugins.put(Plugin.heartbeat, heartbeat);
        // These three plugins get no field of their own, only a map entry, so they can still be
        // checked and enabled through plugin.
        for (Plugin p : new Plugin[]{Plugin.comscorevce, Plugin.openpixel, Plugin.nielsenocr}) {
            pluginParam(p, NoParams.class);
        }
        // Reads the static tree, which createNew has already set by this point.
        video = new Video(config.optJSONObject("video"));
        ui = new Ui(config.optJSONObject("ui"));
    }

    /**
     * Replaces the current config. settings is the config tree (may be empty); the default api
     * templates fill in what it leaves out. A null context or key leaves no instance.
     */
    public static JalvilixConfig createNew(Context ctx, String key, String secret, JSONObject settings) {
        // Cleared first, so a failed call leaves getInstance returning null rather than the
        // previous config.
        instance = null;
        if (ctx == null || key == null) {
            AnvtLog.e(TAG, "Context and key are needed to create the config.");
            return null;
        }
        // The caller's object itself becomes the live tree, so later changes made through the
        // views show up in it and the other way round.
        config = settings == null ? new JSONObject() : settings;
        try {
            JSONObject apis = config.optJSONObject("api");
            if (apis == null) {
                apis = new JSONObject();
                config.put("api", apis);
            }
            // Templates fill only the keys the settings left out; the {{...}} placeholders stay in
            // the stored text.
            putDefault(apis, ApiParam.video, API_BASE + "/video/{{VIDEO_ID}}?anvack={{ANVACK}}");
            putDefault(apis, ApiParam.time, API_BASE + "/time?anvack={{ANVACK}}");
            putDefault(apis, ApiParam.event_metadata_by_mcpeventid, API_BASE + "/event/{{MCP_EVENT_ID}}?anvack={{ANVACK}}");
            putDefault(apis, ApiParam.event_metadata_by_upid, API_BASE + "/upid/{{UPID}}?anvack={{ANVACK}}");
            putDefault(apis, ApiParam.tve, API_BASE + "/tve?anvack={{ANVACK}}");
            putDefault(apis, ApiParam.seckey, API_BASE + "/seckey/{{KEYREF}}?anvack={{ANVACK}}");
            // Ensures a plugins object exists in the tree before the plugin views are built.
            if (config.optJSONObject("plugins") == null) {
                config.put("plugins", new JSONObject());
            }
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Unable to create the config: " + e.getMessage());
            return null;
        }
        // Built only after the tree is ready, since the constructor and its plugin views read it.
        instance = new JalvilixConfig(ctx, key, secret);
        return instance;
    }

    private static void putDefault(JSONObject obj, ApiParam param, String value) throws JSONException {
        // Any existing value, even an empty string, is kept.
        if (!obj.has(param.toString())) {
            obj.put(param.toString(), value);
        }
    }

    public static JalvilixConfig getInstance() {
        return instance;
    }

    /**
     * The live config tree (not a copy).
     */
    public static JSONObject toJSON() {
        return config;
    }

    public static boolean hasUpperCase(String s) {
        // Compares with the lowercase form under Locale.US, so a string with no cased letters,
        // such as "a_1", has no uppercase.
        return !s.equals(s.toLowerCase(Locale.US));
    }

    public static boolean containsUnderScore(String s) {
        return s.contains("_");
    }

    /**
     * "adTagUrl" gives "ad_tag_url".
     */
    public static String toUnderScoreCase(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Each capital becomes an underscore followed by its lowercase. A leading capital gets
            // one too, so "Abc" gives "_abc", and existing underscores pass through unchanged.
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * "ad_tag_url" gives "adTagUrl".
     */
    public static String toCamelCase(String s) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : s.toCharArray()) {
            // Underscores are dropped and raise the next character, so "a__b" gives "aB" and a
            // trailing underscore vanishes; other letters keep their case.
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * These three init methods only log; nothing else is set up.
     */
    public void initOpenPixel() {
        AnvtLog.d(TAG, "Open pixel enabled");
    }

    public void initNielsenOcr(Context ctx) {
        AnvtLog.d(TAG, "Nielsen OCR enabled");
    }

    public void initComscoreVce(Context ctx) {
        AnvtLog.d(TAG, "comScore VCE enabled");
    }

    private PluginParam pluginParam(Plugin p, Class<? extends Enum<?>> params) {
        // The path is plugins/<name>/, and the new param replaces any earlier map entry for the
        // plugin.
        PluginParam param = new PluginParam("plugins/" + p + "/", new JSONObject(), p, params);
        plugins.put(p, param);
        return param;
    }

    private static JSONObject pluginJson(Plugin p) {
        // Null when either the plugins object or this plugin's object is missing or is not an
        // object.
        JSONObject all = config.optJSONObject("plugins");
        return all == null ? null : all.optJSONObject(p.toString());
    }

    /**
     * Null in, null out. Each value is read with optString, so nested objects and numbers become
     * their text form.
     */
    private static HashMap<String, String> toMap(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            map.put(k, obj.optString(k));
        }
        return map;
    }

    public class Plugins {
        public boolean isActive(Plugin p) {
            PluginParam param = plugins.get(p);
            // A missing entry counts as inactive; otherwise PluginParam decides.
            return param != null && param.isActive();
        }

        public boolean enablePlugin(Plugin p) {
            PluginParam param = plugins.get(p);
            // False when the plugin has no entry or PluginParam reports it could not be enabled.
            return param != null && param.setPluginEnabled(true);
        }
    }

    public class Access {
        public boolean isAuthorizationEnabled(AuthParams p) {
            JSONObject access = config.optJSONObject("access");
            // A missing access object or key means disabled.
            return access != null && access.optBoolean(p.toString(), false);
        }
    }

    public class User {
        public String getUserInfo(UserInfo key) {
            JSONObject user = config.optJSONObject("userInfo");
            // Null, not an empty string, when the key or the userInfo object is missing.
            return user == null ? null : user.optString(key.toString(), null);
        }

        public void setUserInfo(UserInfo key, String value) {
            try {
                JSONObject user = config.optJSONObject("userInfo");
                // Creates userInfo on the first write. On failure the error is logged and the
                // value is not stored.
                if (user == null) {
                    user = new JSONObject();
                    config.put("userInfo", user);
                }
                user.put(key.toString(), value);
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Unable to set user info " + key);
            }
        }
    }

    public class AdobePass extends PluginParam {
        AdobePass() {
            super("plugins/" + Plugin.adobepass + "/", new JSONObject(), Plugin.adobepass, AdobeParam.class);
        }

        /**
         * Temporary passes are MVPDs whose id starts with "TempPass".
         */
        public boolean isTempPass(String mvpdId) {
            // Case-insensitive under Locale.US, so any casing of the prefix matches; null is never
            // a temp pass.
            return mvpdId != null && mvpdId.toLowerCase(Locale.US).startsWith("temppass");
        }
    }

    public class Dfp extends PluginParam {
        /**
         * Values the app set at run time; getDFPClientParam prefers them over the plugin settings.
         */
        private final JSONObject clientParams = new JSONObject();

        Dfp() {
            super("plugins/" + Plugin.dfp + "/", new JSONObject(), Plugin.dfp, DFPParam.class);
        }

        /**
         * Starts the client targeting afresh: no custom params yet.
         */
        public boolean initialize() {
            try {
                // Resets customParams to an empty JSON object stored as text, which also hides any
                // customParams from the plugin settings.
                clientParams.put(DFPClientParam.customParams.toString(), "{}");
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * The value the app set, else the one in the plugin settings.
         */
        public String getDFPClientParam(DFPClientParam p) {
            String value = clientParams.optString(p.toString(), null);
            // optString with a null fallback means only a missing client value falls through to
            // getParam.
            return value != null ? value : getParam(p.toString());
        }

        /**
         * Adds key=value to the custom targeting (a JSON object kept as a string).
         */
        public boolean setDFPClientCustomParam(String key, String value) {
            try {
                String current = getDFPClientParam(DFPClientParam.customParams);
                // Starts from the client value, else the settings' value; if that text is not
                // valid JSON, the method logs and returns false. For example, "{}" plus ("pos",
                // "1") stores {"pos":"1"}.
                JSONObject custom = current == null ? new JSONObject() : new JSONObject(current);
                custom.put(key, value);
                clientParams.put(DFPClientParam.customParams.toString(), custom.toString());
                return true;
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Unable to set DFP custom param " + key);
                return false;
            }
        }
    }

    public class Comscore extends PluginParam {
        public JSONObject mapping;

        Comscore() {
            super("plugins/" + Plugin.comscore + "/", new JSONObject(), Plugin.comscore, ComscoreParam.class);
            JSONObject json = pluginJson(Plugin.comscore);
            // Copied once from plugins/comscore when built; later changes to the tree do not
            // update it.
            mapping = json == null ? null : json.optJSONObject("mapping");
        }
    }

    public class NielsenTvr extends PluginParam {
        public JSONObject mMappingData;

        NielsenTvr() {
            super("plugins/" + Plugin.nielsenTVR + "/", new JSONObject(), Plugin.nielsenTVR, NielsenParam.class);
            JSONObject json = pluginJson(Plugin.nielsenTVR);
            // Also copied once, when built.
            mMappingData = json == null ? null : json.optJSONObject("mapping");
        }
    }

    public class NielsenDcr extends PluginParam {
        public HashMap<String, String> mContentContextData;
        public HashMap<String, String> mAdContextData;

        NielsenDcr() {
            super("plugins/" + Plugin.nielsenDCR + "/", new JSONObject(), Plugin.nielsenDCR, NielsenDCRParam.class);
            JSONObject json = pluginJson(Plugin.nielsenDCR);
            // Each side becomes a string map, or null when its object is missing.
            mContentContextData = toMap(json == null ? null : json.optJSONObject("content"));
            mAdContextData = toMap(json == null ? null : json.optJSONObject("ad"));
        }
    }

    public class Heartbeat extends PluginParam {
        public JSONObject mVideoContextData;
        public JSONObject mChapterContextData;
        public JSONObject mAdContextData;
        public boolean mIsChapterTrackingEnabled;
        public boolean mIsAdTrackingEnabled;
        public final HeartbeatNielsenConfig heartbeatNielsen = new HeartbeatNielsenConfig();

        Heartbeat() {
            super("plugins/" + Plugin.heartbeat + "/", new JSONObject(), Plugin.heartbeat, HeartbeatFields.class);
            JSONObject json = pluginJson(Plugin.heartbeat);
            // Without a plugins/heartbeat object, the context data stay null and both tracking
            // flags stay false.
            if (json != null) {
                mVideoContextData = json.optJSONObject("videoContextData");
                mChapterContextData = json.optJSONObject("chapterContextData");
                mAdContextData = json.optJSONObject("adContextData");
                mIsChapterTrackingEnabled = json.optBoolean("chapterTracking", false);
                mIsAdTrackingEnabled = json.optBoolean("adTracking", false);
            }
        }
    }

    public class HeartbeatNielsenConfig extends PluginParam {
        HeartbeatNielsenConfig() {
            // Reads the nested plugins/heartbeat/nielsen/ object. It is reached only through the
            // heartbeat field, never through the plugin map.
            super("plugins/" + Plugin.heartbeat + "/nielsen/", new JSONObject(), Plugin.heartbeat, HeartbeatNielsenParams.class);
        }
    }

    public static class Video {
        public boolean isImaSdkEnabled;
        public boolean isAdTrackingEnabled;
        public boolean isAdvancedVodExperienceEnabled;
        public boolean applyGracePeriodtoNaturalPlayback;
        public boolean resetGracePeriodForMidrolls;
        /** seconds */
        public double gracePeriod;
        /** ms */
        public long metadataLookupTimeout;
        /** seconds */
        public double upidPeriod;

        Video(JSONObject json) {
            // Missing video settings give all defaults: ad tracking on, a 5000 ms metadata lookup
            // timeout, a 5 s upid period, and everything else off or zero.
            if (json == null) json = new JSONObject();
            isImaSdkEnabled = json.optBoolean("isImaSdkEnabled", false);
            isAdTrackingEnabled = json.optBoolean("isAdTrackingEnabled", true);
            isAdvancedVodExperienceEnabled = json.optBoolean("isAdvancedVodExperienceEnabled", false);
            applyGracePeriodtoNaturalPlayback = json.optBoolean("applyGracePeriodtoNaturalPlayback", false);
            resetGracePeriodForMidrolls = json.optBoolean("resetGracePeriodForMidrolls", false);
            gracePeriod = json.optDouble("gracePeriod", 0);
            metadataLookupTimeout = json.optLong("metadataLookupTimeout", 5000);
            upidPeriod = json.optDouble("upidPeriod", 5);
        }
    }

    public static class Ui {
        public boolean isChromecastActive;
        public boolean isExternalCCActive;
        public boolean isAdClickPopupActive;
        public boolean isAdWebViewEnabled;
        /** seconds */
        public double externalCCDisplayOffset;

        Ui(JSONObject json) {
            // Missing ui settings give all defaults: ad click popup and ad web view on, the rest
            // off, and a caption offset of zero.
            if (json == null) json = new JSONObject();
            isChromecastActive = json.optBoolean("isChromecastActive", false);
            isExternalCCActive = json.optBoolean("isExternalCCActive", false);
            isAdClickPopupActive = json.optBoolean("isAdClickPopupActive", true);
            isAdWebViewEnabled = json.optBoolean("isAdWebViewEnabled", true);
            externalCCDisplayOffset = json.optDouble("externalCCDisplayOffset", 0);
        }
    }
}
