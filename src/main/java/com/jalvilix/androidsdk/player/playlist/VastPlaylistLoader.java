/*
 * Loads a VAST ad document and turns it into a list of ad Playables. fromVastUrl fetches the text
 * with a blocking 5000 ms request and parses it with VastParser. fromVast then converts the model
 * to a JSON array and builds one Playable for each entry through Playable.createNewUsingVast. A
 * fetch or parse failure makes fromVastUrl log and return null. Entries that cannot be made into a
 * Playable are dropped.
 */
package com.jalvilix.androidsdk.player.playlist;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vast.VastModels;
import com.jalvilix.androidsdk.util.vast.VastParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastPlaylistLoader {
    private static final String TAG = "b";

    /**
     * Blocking call that returns a list of ad sequences as defined from a VAST url
     * @return The list of Playable video ads
     */
    public static ArrayList<Playable> fromVastUrl(String vastUrl, boolean isVod) {
        String vast;

        try {
            vast = fetchVast(vastUrl);
            VastModels.Vast v = parseVast(vast);

            if (v == null) {
                AnvtLog.e(TAG, "Unable parse vast string from: " + vast);
                return null;
            }
            return fromVast(v, isVod);
        } catch (UnsupportedEncodingException | JSONException e) {
            AnvtLog.e(TAG, "Unable get vast stream: " + e.getMessage());
            return null;
        }
    }

    /**
     * Entries with a non-empty ad_parameters string are parsed as a nested VAST document and
     * passed through fromVast. After that, the entry's own Playable is built in every case.
     */
    private static ArrayList<Playable> fromVast(VastModels.Vast v, boolean isVod) throws UnsupportedEncodingException, JSONException {

        if (v == null) {
            AnvtLog.e(TAG, "Vast is null, unable to create VastAd playable list");
            return null;
        }
        JSONArray vastJson = v.toJson();
        ArrayList<Playable> sequenceList = new ArrayList<>();
        for (int i = 0; i< vastJson.length(); i++) {
            JSONObject vast = vastJson.getJSONObject(i);
            if (!vast.isNull("ad_parameters") && vast.getString("ad_parameters").length() > 0) {
                VastModels.Vast v2 = parseVast(vast.getString("ad_parameters"));
                fromVast(v2, isVod);
            }

            // Entries with no play URL, a malformed URL or bad JSON give null and are skipped, so
            // the list can be shorter than vastJson.
            Playable p = Playable.createNewUsingVast(vast, isVod);
            if (p != null) {
                sequenceList.add(p);
                AnvtLog.d(TAG, "There are " + sequenceList.size() + " ads in the array");
            }
        }

        return sequenceList;
    }

    private static String fetchVast(final String vastUrl) {
        String vast;
        vast = JalvilixAsyncUtil.asyncWget(vastUrl, 5000);

        if (vast == null) {
            AnvtLog.e(TAG, "Unable get vast string from: " + vastUrl);
            return null;
        }
        return vast;
    }

    /**
     * Encodes the text as UTF-8 bytes because VastParser reads from a stream. A null input is
     * logged and returns null instead of throwing.
     */
    private static VastModels.Vast parseVast (String vast) throws UnsupportedEncodingException {
        if (vast == null) {
            AnvtLog.e(TAG, "Vast String is null, can't parse content");
            return null;
        }
        return VastParser.getVast(new ByteArrayInputStream(vast.getBytes("UTF-8")), 10, true);
    }
}
