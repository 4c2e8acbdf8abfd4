/*
 * Keeps a map from literal tokens such as {{AD_ID}} to their current text and substitutes them
 * into single strings and string maps. The constructor seeds defaults, publishes itself as the
 * static instance and starts a background advertising id lookup, whose result and MD5 hex are
 * stored later. Video, data and ad events update the map, and each replaceMacros call first
 * rewrites the date and time tokens. Event-driven writes and replaceMacros lock on the manager, so
 * a replacement runs against one consistent set of values.
 */
package com.jalvilix.androidsdk.data.api;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.analytics.EmptyNielsenHandler;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains a list of replacement macros and the values with which the macros
 * should be substituted.
 */
public class MacroManager extends EmptyNielsenHandler {
    private static final String TAG = "MacroManager: ";
    /**
     * Holds the most recently constructed manager. replaceMacrosInPlace and buildMacros substitute
     * through it rather than through the receiving object, so only the newest manager's values are
     * used.
     */
    private static MacroManager instance;

    /**
     * Each constant holds the literal token searched for in input text. Most use double braces,
     * while CATEGORIES and PROGRAM_NAME use double brackets.
     */
    private enum MacroKey {
        PLAYER_NAME("{{PLAYER_NAME}}"),
        PLAYER_VERSION("{{PLAYER_VERSION}}"),
        CHAPTER_POSITION("{{CHAPTER_POSITION}}"),
        AD_POD_POSITION("{{AD_POD_POSITION}}"),
        AD_POD_TYPE("{{AD_POD_TYPE}}"),
        AD_LENGTH("{{AD_LENGTH}}"),
        AD_ID("{{AD_ID}}"),
        MVPD_ID("{{MVPD}}"),
        VIDEO_PLAY_TYPE("{{VIDEO_PLAY_TYPE}}"),
        DATE("{{DATE}}"),
        DATE_DAY("{{DATE_DAY}}"),
        TIME_HOUR("{{TIME_HOUR}}"),
        TIME_MIN("{{TIME_MINUTE}}"),
        ADVERTISING_ID("{{ADVERTISING_ID}}"),
        UNIQUE_MD5("{{UNIQUE_MD5}}"),
        VIDEO_LENGTH("{{VIDEO_LENGTH}}"),
        DEVICE("{{DEVICE}}"),
        OS("{{SYSTEM_NAME}}"),
        STREAMTYPE("{{STREAMTYPE}}"),
        COMSCORE_CLIP_LENGTH("{{COMSCORE_CLIP_LENGTH}}"),
        CHANNEL_ID("{{CHANNEL_ID}}"),
        CATEGORIES("[[CATEGORIES]]"),
        PROGRAM_NAME("[[PROGRAM_NAME]]")
        ;

        private final String placeholder;

        MacroKey(String val) {
            this.placeholder = val;
        }

        private String getValue() {
            return this.placeholder;
        }
    }

    /**
     * Keys are the MacroKey tokens. A token with no entry, such as {{AD_POD_TYPE}} before an ad
     * starts or {{VIDEO_LENGTH}} before a video loads, is left unchanged in the replaced text.
     */
    private HashMap<String, String> macros;
    /**
     * Compared against the 30-second window in refreshTimeMacros; -1 means no refresh is recorded,
     * so the refresh runs.
     */
    private long lastRefreshTime;
    /**
     * Maps a metadata value to the text buildMacros should use instead. It is replaced as a whole
     * only when a loaded video or new program metadata carries a derived_metadata object;
     * otherwise the previous mapping stays.
     */
    private JSONObject derivedMetadata = new JSONObject();

    /**
     * Looks up the advertising id off the main thread and stores it together with its MD5 once the
     * lookup finishes.
     */
    private class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
        protected String getAdvertisingId(Void... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(JalvilixConfig.getInstance().context.get());
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                e.printStackTrace();
            }
            // Any Play services or I/O failure leaves adInfo null, so the stored id becomes N/A,
            // which is then hashed like a real id.
            if (adInfo == null) {
                return "N/A";
            } else {
                return adInfo.getId();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return getAdvertisingId(params);
        }

        @Override
        protected void onPostExecute(String advertisingId) {
            storeAdvertisingId(advertisingId);
        }

        protected void storeAdvertisingId(String advertisingId) {
            // Locks the outer manager so both entries change together with respect to
            // replaceMacros.
            synchronized (MacroManager.this) {
                macros.put(MacroKey.ADVERTISING_ID.getValue(), advertisingId);
                AnvtLog.d(TAG, "AdverID is " + macros.get(MacroKey.ADVERTISING_ID.getValue()));

                String md5 = md5(advertisingId);
                macros.put(MacroKey.UNIQUE_MD5.getValue(), md5);
                AnvtLog.d(TAG, "MD5 hash of AdverID is " + macros.get(MacroKey.UNIQUE_MD5.getValue()));
            }
        }
    }

    /**
     * Every new manager overwrites the static instance and starts its own advertising id task.
     */
    public MacroManager() {
        macros = new HashMap<>();
        lastRefreshTime = -1;

        // Default macro values; the advertising id and its MD5 are filled in asynchronously
        macros.put(MacroKey.PLAYER_NAME.getValue(), JalvilixSDK.getPlayerName());
        macros.put(MacroKey.PLAYER_VERSION.getValue(), JalvilixSDK.getSDKVersion());
        macros.put(MacroKey.CHAPTER_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_POD_POSITION.getValue(), "-1");
        macros.put(MacroKey.AD_LENGTH.getValue(), "-1");
        macros.put(MacroKey.AD_ID.getValue(), "-1");
        macros.put(MacroKey.MVPD_ID.getValue(), "");
        macros.put(MacroKey.VIDEO_PLAY_TYPE.getValue(), "manual");
        // A MANUFACTURER of 'acme' and a MODEL of 'X1' give 'ACME X1'.
        macros.put(MacroKey.DEVICE.getValue(), Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
        macros.put(MacroKey.OS.getValue(), "Android " + Build.VERSION.RELEASE);
        macros.put(MacroKey.STREAMTYPE.getValue(), "");
        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "0");
        macros.put(MacroKey.CHANNEL_ID.getValue(), "");
        instance = this;
        // Until the lookup finishes, {{ADVERTISING_ID}} and {{UNIQUE_MD5}} have no entry and pass
        // through replacement unchanged.
        new AdvertisingIdTask().execute();
    }

    public static MacroManager getInstance() {
        return instance;
    }

    /**
     * Formats the current date as MM/DD/YYYY.
     */
    private static String formatDate() {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTimeInMillis(date.getTime());
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);
        String dateStr = Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        // Pads month and day to two digits: month 3 and day 7 give '03/07/' followed by the year,
        // while month 11 and day 12 need no padding.
        if (month < 10 && day < 10)
            dateStr = "0" + Integer.toString(month) + "/" + "0" + Integer.toString(day) + "/" + Integer.toString(year);
        else if (month < 10)
            dateStr = "0" + Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        else if (day < 10)
            dateStr = Integer.toString(month) + "/" + "0" + Integer.toString(day) + "/" + Integer.toString(year);

        return dateStr;
    }

    /**
     * Replaces macros in the given parameter if necessary.
     *
     * @param param The string in which the macros will be replaced
     * @return The string with the substitutions applied.
     */
    public synchronized String replaceMacros(String param) {
        refreshTimeMacros();
        for (String macro : macros.keySet())
            param = param.replace(macro, macros.get(macro));

        return param;
    }

    /**
     * Replaces values inside the caller's map first and then returns a shallow copy, so both the
     * argument and the result hold the substituted values; a null argument makes the HashMap
     * constructor throw.
     */
    public HashMap<String, String> replaceMacrosCopy(HashMap<String, String> params) {
        replaceMacrosInPlace(params);
        return new HashMap<>(params);
    }

    /**
     * Overwriting values of existing keys during keySet iteration is not a structural change, so
     * it does not trigger ConcurrentModificationException. When no instance exists, each value is
     * put back unchanged.
     */
    private void replaceMacrosInPlace(HashMap<String, String> params) {
        if (params != null) {
            String oldVal;
            String key;
            for (Object k : params.keySet()) {
                key = (String) k;
                oldVal = params.get(key);
                if (MacroManager.getInstance() != null) {
                    params.put(key, MacroManager.getInstance().replaceMacros(oldVal));
                } else {
                    params.put(key, oldVal);
                }
            }
        }
    }

    /**
     * Maps each key of data to its text, swapped for the matching derived_metadata entry when one
     * exists, with macros replaced. For data {"a":"genre"} and derived metadata {"genre":"Drama
     * {{DEVICE}}"}, a maps to 'Drama ' followed by the device text.
     */
    public HashMap<String, String> buildMacros(JSONObject data) {
        HashMap<String, String> result = new HashMap<>();
        Iterator it = data.keys();

        if (MacroManager.getInstance() == null) {
            AnvtLog.e(TAG, "MacroManager is null");
            return result;
        }

        String p = null;
        String v = null;

        while(it.hasNext()) {
            p = (String) it.next();
            v = data.optString(p);
            //check if it's a derived type, if yes, replace v to the derived type content
            if (derivedMetadata != null && derivedMetadata.optString(v, null) != null) {
                v = derivedMetadata.optString(v, null);
            }

            // An empty value, whether from data or from derived metadata, adds no entry.
            if (v.length() == 0) {
                continue;
            }

            result.put(p, MacroManager.getInstance().replaceMacros(v));
        }

        return result;
    }

    /**
     * On a loaded video it records length, channel id, stream type, categories, program name,
     * derived metadata and any configured MVPD id. Authentication events set or clear the MVPD
     * token. New program metadata replaces only the derived metadata.
     */
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String tag, Bundle bundle) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            JSONObject vJson;
            try {
                // Parsing is the only step in this block that can throw JSONException, and it
                // happens before any entry changes, so a bad payload leaves the map untouched.
                vJson = new JSONObject(bundle.getString("videoJson"));
                int duration = vJson.optInt("duration", -1);
                String type = vJson.optString("video_type");
                synchronized (this) {
                    macros.put(MacroKey.VIDEO_LENGTH.getValue(), "" + duration);
                    macros.put(MacroKey.CHANNEL_ID.getValue(), vJson.optString("upload_id"));
                    // video_type '2' means live, the value requestVideoFromInfo sends for non-VOD
                    // streams. Any other value, including a missing one, counts as VOD, with the
                    // clip length in milliseconds: duration 90 gives 90000, and a missing duration
                    // gives -1 and -1000.
                    if (type.equalsIgnoreCase("2")) {
                        macros.put(MacroKey.STREAMTYPE.getValue(), "Live");
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "0");
                    } else {
                        macros.put(MacroKey.STREAMTYPE.getValue(), "VOD");
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "" + duration * 1000);
                    }

                    // These two fields are set only when non-empty, so values from an earlier
                    // video remain when the new one lacks them.
                    if (vJson.optString("categories") != null && !vJson.optString("categories").isEmpty()) {
                        macros.put(MacroKey.CATEGORIES.getValue(), vJson.optString("categories"));
                    }

                    if (vJson.optString("program_name") != null && !vJson.optString("program_name").isEmpty()) {
                        macros.put(MacroKey.PROGRAM_NAME.getValue(), vJson.optString("program_name"));
                    }
                }

                JSONObject tmp = null;
                if (vJson.optJSONObject("derived_metadata") != null) {
                    tmp = vJson.optJSONObject("derived_metadata");
                }
                if (tmp != null) {
                    derivedMetadata = tmp;
                }

                // A configured, non-empty MVPD id overrides whatever the authentication events
                // last set.
                if (JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null &&
                        !JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equals("")) {
                    synchronized (this) {
                        macros.put(MacroKey.MVPD_ID.getValue(), JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId));
                    }
                }
            } catch (JSONException err) { // Failed JSON parsing
            }
        } else if (event == JalvilixGlobals.DataEvent.ADOBEPASS_AUTHN_MVPDID) {
            synchronized (this) {
                macros.put(MacroKey.MVPD_ID.getValue(), bundle.getString("mvpdId"));
            }
        } else if (event == JalvilixGlobals.DataEvent.ADOBEPASS_USER_NOT_AUTHENTICATED) {
            synchronized (this) {
                macros.put(MacroKey.MVPD_ID.getValue(), "");
            }
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            try {
                JSONObject mvpdJson = new JSONObject(bundle.getString("metaDataString"));
                // Metadata may arrive bare or wrapped in an event object, and the wrapper is
                // removed when present.
                if (mvpdJson.optJSONObject("event") != null) {
                    mvpdJson = mvpdJson.optJSONObject("event");
                }

                JSONObject tmp = null;
                if (mvpdJson.optJSONObject("derived_metadata") != null) {
                    tmp = mvpdJson.optJSONObject("derived_metadata");
                }
                if (tmp != null) {
                    derivedMetadata = tmp;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * An ad start sets the ad id and pod type from the bundle and, for VOD, the clip length from
     * the ad duration. A content start resets the clip length to the video length. A slate marks
     * both ad fields as slate.
     */
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            if (bundle.containsKey("adid")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_ID.getValue(), bundle.getString("adid"));
                }
            }
            if (bundle.containsKey("type")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_POD_TYPE.getValue(), bundle.getString("type"));
                }
            }
            // For VOD, dur 30 makes COMSCORE_CLIP_LENGTH 30000; live streams keep their value of
            // 0.
            if (macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD") && bundle.containsKey("dur")) {
                synchronized (this) {
                    macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "" + bundle.getInt("dur") * 1000);
                }
            }
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            synchronized (this) {
                if (macros.get(MacroKey.STREAMTYPE.getValue()).equals("VOD")) {
                    // VIDEO_LENGTH holds whole seconds, so '120' becomes 120000. STREAMTYPE starts
                    // empty and becomes VOD only on a video load, which also sets VIDEO_LENGTH.
                    macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getValue(), "" + Integer.parseInt(macros.get(MacroKey.VIDEO_LENGTH.getValue())) * 1000);
                }
            }
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_SLATE_STARTED) {
            synchronized (this) {
                macros.put(MacroKey.AD_POD_TYPE.getValue(), "slate");
                macros.put(MacroKey.AD_ID.getValue(), "slate");
            }
        }
        return false;
    }

    /**
     * Called only from replaceMacros, so it runs under that method's lock.
     */
    private void refreshTimeMacros() {
        long currentTime = System.currentTimeMillis();

        /* Skip the refresh if the last one happened within 30 seconds */
        if (lastRefreshTime != -1 && currentTime - lastRefreshTime <= 30000)
            return;

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(currentTime);

        int minute = now.get(Calendar.MINUTE);
        int hour = now.get(Calendar.HOUR_OF_DAY);

        // The hour uses the 24-hour clock and both parts are zero-padded, so 9:05 gives '09' and
        // '05'.
        String hourString = (hour < 10) ? "0" + Integer.toString(hour) : Integer.toString(hour);
        String minuteString = (minute < 10) ? "0" + Integer.toString(minute) : Integer.toString(minute);

        // Locale.US keeps the day name in English, for example 'Monday', whatever the device
        // language.
        String dayName = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);

        macros.put(MacroKey.DATE_DAY.getValue(), dayName);
        macros.put(MacroKey.DATE.getValue(), formatDate());
        macros.put(MacroKey.TIME_HOUR.getValue(), hourString);
        macros.put(MacroKey.TIME_MIN.getValue(), minuteString);
    }

    /**
     * Returns 32 lowercase hex characters of the MD5 of the string's bytes in the platform default
     * charset, or null for null input.
     */
    private String md5(String s) {
        if (s == null) return null;

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // BigInteger drops leading zeros, so a digest starting with byte 0x0f prints 31 digits
            // until the loop below restores 32.
            hexString.append(new BigInteger(1, messageDigest).toString(16));
            while(hexString.length() < 32)
                hexString.insert(0, "0"); // pad with leading zeros

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on Java platforms, so this path surfaces as an unchecked
            // exception rather than as a return value.
            throw new RuntimeException(e);
        }
    }

}
