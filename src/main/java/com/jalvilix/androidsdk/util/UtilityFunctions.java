/*
 * Static helpers for sleeping, network and screen checks, a per-install id kept in
 * SharedPreferences, MD5 hex hashing and HMAC-SHA256 signing. Problems become fallback values
 * instead of exceptions: -1, false, a fresh random id, null or an empty string. Callers must check
 * for these.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small helpers shared by the SDK.
 */
public class UtilityFunctions {
    /**
     * Preference file and key under which getUUID stores the install id.
     */
    private static final String PREFS = "jalvilix_sdk";
    private static final String KEY_UUID = "uuid";

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so this restores it for the
            // caller to see; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The ConnectivityManager type of the active network (TYPE_WIFI, TYPE_MOBILE...), or -1 when
     * there is none.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        // Masks out the size bits of screenLayout. LARGE and XLARGE count as tablets; SMALL and
        // NORMAL do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The bitrate (kbps) playback is expected to start at: higher on wifi than on mobile data.
     */
    public static int getInitialBitrate(Context context) {
        // Anything other than a connected wifi network, including no network (-1), gets the lower
        // value.
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI ? 1240 : 640;
    }

    /**
     * One random id per install, kept in the SDK's preferences.
     */
    public static synchronized UUID getUUID(Context context) {
        // Without a context, a new random id is returned on each call and nothing is stored. The
        // method is synchronized so that two first calls cannot each store a different id.
        if (context == null) {
            return UUID.randomUUID();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_UUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, id).apply();
        }
        return UUID.fromString(id);
    }

    public static String md5hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff treats each byte as unsigned, so each byte gives two lowercase
                // hex digits: -1 becomes "ff" and 10 becomes "0a".
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Base64 of the HMAC-SHA256 of data under key, or "" without a key. */
    public static String sign(String key, String data) {
        if (key == null) {
            return "";
        }
        // Any exception from setting up the MAC or encoding also gives "", the same result as a
        // missing key.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
