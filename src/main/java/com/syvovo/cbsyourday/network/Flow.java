/*
 * Builds one Volley GET for several feeds at once, listing their flow ids and per-feed counts as
 * comma-joined query parameters. The JSON answer is handed to a FlowResponse callback. parseFeed
 * then turns that answer back into FlowItems per feed. The item class for each feed comes from the
 * feed's parent flow type, not from the JSON.
 */
package com.syvovo.cbsyourday.network;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.models.flow.Event;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.models.flow.Offer;
import com.syvovo.cbsyourday.models.flow.Video;
import com.syvovo.cbsyourday.models.flow.Weather;
import com.syvovo.cbsyourday.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flow API: one bulk request for the items of several feeds, answered as an object that holds
 * each feed's items under its flow id.
 */
public class Flow {

    public enum FlowType {
        ARTICLE, EVENT, VIDEO, OFFER, WEATHER;

        /** Maps a collection's item_class ("Article", "Event", ...) to its type; null if unknown. */
        public static FlowType itemClassStringToFlowType(String itemClass) {
            for (FlowType type : values()) {
                // A null itemClass never matches, so the result is null. Case is ignored, so
                // "video" gives VIDEO.
                if (type.name().equalsIgnoreCase(itemClass)) {
                    return type;
                }
            }
            return null;
        }
    }

    public interface FlowResponse {
        void onSuccess(JSONObject response);
        void onFailure(VolleyError error);
    }

    public static void createRequest(ArrayList<Feed> feeds, int count, FlowResponse response) {
        // Uses Volley's cache.
        createRequest(feeds, count, response, false);
    }

    public static void createRequest(ArrayList<Feed> feeds, int count, FlowResponse response, boolean forceReload) {
        // The same count goes to every feed; for example, three feeds with count 5 give {5, 5, 5}.
        int[] counts = new int[feeds.size()];
        Arrays.fill(counts, count);
        createRequest(feeds, counts, response, forceReload);
    }

    /**
     * Asks for countPerFeed[i] items of feeds.get(i); 0 asks for the API's default count.
     * forceReload skips Volley's cache.
     */
    public static void createRequest(ArrayList<Feed> feeds, int[] countPerFeed, final FlowResponse response, boolean forceReload) {
        String[] ids = new String[feeds.size()];
        String[] counts = new String[feeds.size()];
        // Counts are padded with 0 and extra entries are ignored. For example, feeds a and b with
        // countPerFeed {3} give feeds=a,b and counts=3,0.
        for (int i = 0; i < feeds.size(); i++) {
            ids[i] = feeds.get(i).getFlowId();
            counts[i] = String.valueOf(i < countPerFeed.length ? countPerFeed[i] : 0);
        }
        String url = Uri.parse(flowApiUrl()).buildUpon()
                .appendQueryParameter("feeds", TextUtils.join(",", ids))
                .appendQueryParameter("counts", TextUtils.join(",", counts))
                .build().toString();

        // A null body sends no payload. Both listeners just forward to the caller's FlowResponse.
        JSONUTF8Request request = new JSONUTF8Request(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        response.onSuccess(json);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        response.onFailure(error);
                    }
                });
        // With forceReload the response is neither read from nor stored in the cache.
        request.setShouldCache(!forceReload);
        // The request runs asynchronously; the result arrives only through response.
        SyvoVoApplication.getQueue().add(request);
    }

    /** The city's flow API address, else the market's. */
    private static String flowApiUrl() {
        // The market must have a selected city here. An empty or null city URL falls back to the
        // market's.
        String url = SyvoVoApplication.getMarket().getSelectedCity().getFlowApiUrl();
        return TextUtils.isEmpty(url) ? SyvoVoApplication.getMarket().getFlowApiUrl() : url;
    }

    /**
     * The items of each feed, in the order of feeds; a feed the response lacks gets an empty list.
     */
    public static LinkedHashMap<Feed, ArrayList<FlowItem>> parseFeed(JSONObject response, ArrayList<Feed> feeds) {
        // LinkedHashMap keeps the order of feeds. A feed that equals an earlier one replaces that
        // entry.
        LinkedHashMap<Feed, ArrayList<FlowItem>> result = new LinkedHashMap<>();
        for (Feed feed : feeds) {
            ArrayList<FlowItem> items = new ArrayList<>();
            // A missing or non-array value gives null here, and the loop below then adds nothing.
            JSONArray array = JSONHelper.getJSONArray(response, feed.getFlowId());
            for (int i = 0; array != null && i < array.length(); i++) {
                // A malformed element is logged and skipped, and the rest of the array is still
                // parsed.
                try {
                    FlowItem item = parseItem(array.getJSONObject(i), feed.getParentFlowType());
                    if (item != null) {
                        // Each item remembers the feed it came from.
                        item.setFeed(feed);
                        items.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result.put(feed, items);
        }
        return result;
    }

    private static FlowItem parseItem(JSONObject json, FlowType type) {
        // A feed with no parent flow type yields no items.
        if (type == null) {
            return null;
        }
        switch (type) {
            case ARTICLE:
                return new Article(json);
            case EVENT:
                return new Event(json);
            case VIDEO:
                Video video = new Video(json);
                // The fhash is read separately from the JSON and set on the video.
                video.setFhash(JSONHelper.getString(json, "fhash"));
                return video;
            case OFFER:
                return new Offer(json);
            default:
                // Only WEATHER reaches here, since null was handled above.
                return new Weather(json);
        }
    }
}
