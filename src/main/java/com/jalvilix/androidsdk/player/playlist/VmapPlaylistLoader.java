/*
 * Loads a VMAP document and flattens the ads in its breaks into one ordered list of Playables. The
 * list holds each break's ads in order, and the breaks in document order. An option keeps only the
 * breaks at the start of the content. The VMAP text is fetched with a blocking request and parsed
 * by VmapParser, and each ad JSON object goes through Playable.createNewUsingVast. A fetch, parse
 * or JSON failure makes the load return null rather than a partial list.
 */
package com.jalvilix.androidsdk.player.playlist;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vmap.VmapModels;
import com.jalvilix.androidsdk.util.vmap.VmapParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VmapPlaylistLoader {
    static final String TAG = "Playable Vast";


    /**
     * Loads the ads from every break, not only the breaks at the start of the content.
     */
    public static ArrayList<Playable> fromVmapUrl(String vmapUrl, boolean isVod) {
       return fromVmap(vmapUrl, false, isVod);
    }

    public static ArrayList<Playable> fromVmap(String vmapUrl, boolean firstAdOnly, boolean isVod) {
        String vmap;
        // Timeout of 2000 ms for both connect and read, with up to three attempts inside
        // JalvilixNetwork.
        vmap = JalvilixAsyncUtil.asyncWget(vmapUrl, 2000);
        if (vmap == null) {
            AnvtLog.e(TAG, "Unable get wmap string from: " + vmapUrl);
            return null;
        }
        try {
            VmapModels.Vmap v = parseVmap(vmap);

            if (v == null) {
                AnvtLog.e(TAG, "Unable parse wmap string from: " + vmap);
                return null;
            }
            JSONArray vmapJson = v.toJson();
            ArrayList<Playable> sequenceList = new ArrayList<>();
            for (int i = 0; i< vmapJson.length(); i++) {

                JSONObject obj = vmapJson.getJSONObject(i);
                // only ad breaks at the start of the content
                if (firstAdOnly) {
                    // Only timeOffset values equal to "start", "00:00:00" or "00", ignoring case,
                    // pass this filter. For example, "00:00:10" is skipped. A break with no
                    // timeOffset throws JSONException, which ends the whole load with null.
                    if ( !obj.getString("timeOffset").equalsIgnoreCase("start") &&
                         !obj.getString("timeOffset").equalsIgnoreCase("00:00:00") &&
                         !obj.getString("timeOffset").equalsIgnoreCase("00") ) {
                        continue;
                    }
                }
                // Every break kept by the filter must have an "ads" array, otherwise the whole
                // load returns null.
                JSONArray a = obj.getJSONArray("ads");
                for (int j = 0; j<  a.length(); j++) {
                    JSONObject ad = a.getJSONObject(j);
                    AnvtLog.d(TAG, "JSON " + j + "\n" + ad.toString());

                    // A null Playable from createNewUsingVast is skipped, so that ad is left out
                    // and the remaining ads keep their order.
                    Playable p = Playable.createNewUsingVast(ad, isVod);
                    if (p != null) {
                        sequenceList.add(p);
                    }
                }
            }
            AnvtLog.d(TAG, "There are " + sequenceList.size() + " ads in the array");

            return sequenceList;
        } catch (UnsupportedEncodingException e) {
            AnvtLog.e(TAG, "Unable get wmap stream: " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * There is no null check here; fromVmap returns early on a null fetch before calling this.
     */
    private static VmapModels.Vmap parseVmap(String vmap) throws UnsupportedEncodingException {
        return VmapParser.getVmap(new ByteArrayInputStream(vmap.getBytes("UTF-8")));
    }
}
