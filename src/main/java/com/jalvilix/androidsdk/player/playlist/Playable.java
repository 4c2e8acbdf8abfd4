/*
 * Holds one item to play: an ordered list of stream URLs (the primary first, then backups), an
 * index into that list, the parsed stream format, a VOD flag and optional ad data. Stream failover
 * works in a fixed order of calls. First, setPlayURLFailed marks the current URL with a timestamp.
 * Then updatePlayURLIndex moves to the first URL that is not marked. Finally, getCurrentPlayURL
 * returns that URL, or null once every URL is marked. A failure mark expires after five minutes.
 * The factory methods log and return null, rather than throw, on a malformed URL or unusable VAST
 * JSON.
 */
package com.jalvilix.androidsdk.player.playlist;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playable information container.
 * A simple structure to hold information about what to play.
 */

public class Playable {
    private static final String TAG = Playable.class.getSimpleName();

    /**
     * The rank orders formats for comparePlayableFormats: a higher rank is preferred, and NULL is
     * used for empty or unrecognised formats.
     */
    public enum PlayFormat {
        M3U8(3), DASH(2), MP4(1), NULL(0);
        int rank = 0;
        PlayFormat(int r) {
            rank = r;
        }
    }

    /**
     * A fresh random id is made for each instance, so two Playables built from the same URL still
     * have different ids.
     */
    private UUID                id;
    /**
     * Index 0 is the primary stream. The constructor adds it, so the list is never empty.
     */
    private ArrayList<PlayUrl>  playUrls;
    private String              captionUrl = null;

    private JalvilixPlaybackOptions options;

    private PlayFormat format;
    private boolean    vod;
    /**
     * Position in playUrls of the stream in use. Integer.MAX_VALUE is a marker meaning every URL
     * was marked failed.
     */
    private int        currentIndex;
    private boolean jalvilixVod;
    /**
     * Stays -1 until setAdDuration receives a positive value.
     */
    private int adDuration = -1;
    private VastAd vastAd;
    /**
     * This can be true with no VastAd, which is why isAd checks both fields.
     */
    private boolean adFlag = false;
    private Bundle             extraInfo;

    protected Playable(URL url, String format, boolean isVod, JalvilixPlaybackOptions options) {
        this.vod = isVod;
        this.format = parseFormat(format);
        this.extraInfo = new Bundle();
        this.currentIndex = 0;
        playUrls = new ArrayList<>();
        playUrls.add(new PlayUrl(url));
        id = UUID.randomUUID();
        captionUrl = null;
        this.options = options;
    }

    /**
     * Returns null instead of throwing when the URL is malformed, so callers must check the
     * result.
     */
    public static Playable createNew(String url, String format, boolean isVod, JalvilixPlaybackOptions options) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            AnvtLog.e("PlayableURL", "Bad play URL!");
            return null;
        }
        return new Playable(u, format, isVod, options);
    }

    /**
     * Builds an ad Playable from one ad JSON object, using the shared options instance. It returns
     * null on a JSON error or when the ad has no play URL.
     */
    public static Playable createNewUsingVast(JSONObject json, boolean isVod) {
        String url, format;

        try {

            VastAd v = new VastAd(json);
            url = v.getPlayURL();
            if (url == null) {
                AnvtLog.d("PlayableVastAd", "No play URL! ");
                return null;
            }
            format = v.getFormat();

            Playable p = Playable.createNew(url, format, isVod,  JalvilixPlaybackOptions.getInstance());
            // createNew can still return null here if the ad's URL is malformed.
            if (p != null) {
                p.setAdDuration(v.getDuration());
                p.setAd(v);
            }

            return p;
        } catch (JSONException e) {
            AnvtLog.d("PlayableVastAd", "VastAd JSON Exception: " + e.getMessage());
            return null;
        }
    }

    public UUID getID() {
        return id;
    }

    /**
     * Adds a backup stream url to the playable.  This stream will be played if streams
     * previous to this fail.
     * @param url backup stream url.
     */
    public void addBackupPlayURL(URL url) {
        playUrls.add(new PlayUrl(url));
    }

    /**
     * On a malformed URL it logs, returns false and leaves the list unchanged.
     */
    public boolean addBackupPlayURL(String url) {
        try {
            URL u = new URL(url);
            playUrls.add(new PlayUrl(u));
        } catch (MalformedURLException e) {
            AnvtLog.e("Playable.", "Backup URL is malformed.");
            return false;
        }
        return true;
    }

    public int getNumPlayURLs() {
        return playUrls.size();
    }

    /**
     * Returns null after updatePlayURLIndex has found every URL failed. Otherwise it returns the
     * URL at currentIndex, for example index 1 after the primary has failed.
     */
    public URL getCurrentPlayURL() {
        if (currentIndex == Integer.MAX_VALUE)
            return null;
        else
            return playUrls.get(currentIndex).url;
    }

    public boolean isJalvilixVOD() {
        return jalvilixVod;
    }

    public void setJalvilixVOD(boolean jalvilixVod) {
        this.jalvilixVod = jalvilixVod;
    }

    /**
     * Replaces the URL in place at the current index. The index must be valid: with the all-failed
     * marker, the list lookup throws IndexOutOfBoundsException.
     */
    public void setCurrentPlayUrl (URL url) {
        playUrls.get(currentIndex).url = url;
    }

    /**
     * Keeps the current index while it is in range and not failed. Otherwise it scans from 0 for
     * the first URL that is not failed. Example: with three URLs where 0 and 1 were marked within
     * five minutes, the index becomes 2. Because the scan starts at 0, the primary is picked again
     * once its mark expires.
     */
    public void updatePlayURLIndex() {
        int sz = playUrls.size();
        if (currentIndex < sz && !isPlayURLFailed(currentIndex))
            return;

        for (int i = 0; i < sz; i++) {
            if (!isPlayURLFailed(i)) {
                if (i != 0) {
                    AnvtLog.d(TAG, "Stream failover: playing backup stream " + (i + 1) + " / " + sz);
                }
                currentIndex = i;
                return;
            }
        }
        // Every URL is marked, so the marker index makes getCurrentPlayURL return null.
        currentIndex = Integer.MAX_VALUE;
        AnvtLog.d(TAG, "No failover: Playing primary. ");
    }

    public URL getPlayURL(int index) {
        return playUrls.get(index).url;
    }

    /**
     * Marks only the stream at currentIndex. When the index is the all-failed marker it only logs.
     */
    public void setPlayURLFailed(boolean failed) {
        if (currentIndex < playUrls.size())
            playUrls.get(currentIndex).setFailed(failed);
        else
            AnvtLog.e(TAG, "Current play url index is not available in playURLs. " + currentIndex + "/" + playUrls.size());
    }

    /**
     * The index must be within 0 to getNumPlayURLs() - 1.
     */
    public boolean isPlayURLFailed(int index) {
        return playUrls.get(index).isFailed();
    }

    /**
     * Clears every mark but leaves currentIndex alone. A following updatePlayURLIndex then selects
     * from index 0 again if the current index is the marker.
     */
    public void resetErrorRecord() {
        if (playUrls != null) {
            for(PlayUrl url : playUrls) {
                url.setFailed(false);
            }
        }
    }

    /**
     * Setting a VastAd also sets adFlag, so isAd returns true.
     */
    public void setAd(VastAd vastAd) {
        this.vastAd = vastAd;
        this.adFlag = true;
    }

    public boolean isAd() {
        return vastAd != null || adFlag;
    }
    /**
     * Passing false does not remove a stored VastAd, so isAd stays true in that case.
     */
    public void setAd(boolean b) {
        this.adFlag = b;
    }

    public int getAdDuration() {
        return adDuration;
    }

    /**
     * Zero and negative durations are ignored and the previous value is kept.
     */
    public void setAdDuration(int duration) {
        if (duration > 0)
            this.adDuration = duration;
    }

    /**
     * Returns the live Bundle, so a caller's edits change this Playable's extras.
     */
    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public JalvilixPlaybackOptions getJalvilixPlaybackOptions() {
        return this.options;
    }

    public void setJalvilixPlaybackOptions(JalvilixPlaybackOptions options) {
        this.options = options;
    }

    public boolean isVod() {
        return vod;
    }

    @Override
    public String toString() {
        return "CP: isVod:" + vod + " isAd:" + adFlag;
    }

    public boolean isVastAd() {
        return vastAd != null;
    }

    public VastAd getVast() {
        return vastAd;
    }

    /**
     * The isVastAd check comes first so that vastAd is never dereferenced when it is null.
     */
    public boolean isVpaidAd() {
        return isVastAd() && vastAd.isVpaidAd();
    }

    public String getCaptionUrl() {
       return captionUrl;
    }
    public void setCaptionUrl(String captionUrl) {
        this.captionUrl = captionUrl;
    }

    public PlayFormat getFormat() {
        return format;
    }

    /**
     * Null or empty gives NULL. M3U8 matches three exact names, ignoring case. DASH and MP4 are
     * case-sensitive substring tests in that order. So "video/mp4" gives MP4, "dash-mp4" gives
     * DASH, and "MP4" gives NULL.
     */
    private static PlayFormat parseFormat (String format) {
        if (format == null || format.length() <= 0) {
            return PlayFormat.NULL;
        }
        if (format.equalsIgnoreCase("m3u8-variant") ||
                format.equalsIgnoreCase("m3u8") ||
                format.equalsIgnoreCase("application/x-mpegURL")) {
            return PlayFormat.M3U8;
        }
        else if (format.contains("dash")) {
            return PlayFormat.DASH;
        }
        else if (format.contains("mp4")) {
            return PlayFormat.MP4;
        }
        else {
            return PlayFormat.NULL;
        }
    }

    /**
     * Compare two play format strings.
     * @param f1 Format to compare
     * @param f2 Format to compare
     * @return <0: f1 is 'less than' f2; 0: equal; >0: f1 is 'greater than' f2.
     */
    public static int comparePlayableFormats(String f1, String f2) {
        // Without the m3u8-variant tie-break, the result is the rank difference. For example, f1
        // "mp4" and f2 "m3u8" give 1 - 3 = -2. For f1 "m3u8" and f2 "m3u8-variant", the ranks are
        // equal and the result is -1.
        PlayFormat pf1 = parseFormat(f1);
        PlayFormat pf2 = parseFormat(f2);

        // Among formats that map to the same rank, "m3u8-variant" wins. If both are
        // "m3u8-variant", f1 wins and the result is 1, not 0.
        if (pf1 == pf2) {
            if ("m3u8-variant".equalsIgnoreCase(f1)) {
                return 1;
            } else if ("m3u8-variant".equalsIgnoreCase(f2)) {
                return -1;
            }
        }
        return pf1.rank - pf2.rank;
    }

    /**
     * A failure mark on one URL, stored as the time it failed. -1 means not failed.
     */
    private class PlayUrl {
        private final long failoverMs = 5 * 60 * 1000;
        private long failedAt = -1;

        private URL url;

        public PlayUrl(URL url) {
            this.url = url;
            failedAt = -1;
        }

        public boolean isFailed() {
            // A URL counts as failed only for 300000 ms after it was marked. If marked at time t,
            // it is still failed at t + 299999 but not at t + 300000, because the comparison is
            // strict.
            return failedAt != -1 && ( failedAt + failoverMs > System.currentTimeMillis() );
        }

        public void setFailed(boolean failed) {
            if ( failed )
                failedAt = System.currentTimeMillis();
            else
                failedAt = -1;
        }
    }
}
