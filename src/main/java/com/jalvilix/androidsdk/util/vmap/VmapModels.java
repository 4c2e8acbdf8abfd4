package com.jalvilix.androidsdk.util.vmap;

import com.jalvilix.androidsdk.util.vast.VastModels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed VMAP document: ad breaks, each with its time offset and its VAST ads.
 */
public class VmapModels {

    public static class AdBreak {
        String timeOffset;
        VastModels.Vast vast;
    }

    public static class Vmap {
        final List<AdBreak> breaks = new ArrayList<>();

        /** [{timeOffset, ads: [VAST ad json]}] */
        public JSONArray toJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (AdBreak b : breaks) {
                JSONObject json = new JSONObject();
                json.put("timeOffset", b.timeOffset);
                json.put("ads", b.vast == null ? new JSONArray() : b.vast.toJson());
                array.put(json);
            }
            return array;
        }
    }
}
