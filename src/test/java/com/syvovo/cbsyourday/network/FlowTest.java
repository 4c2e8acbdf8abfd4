/*
 * Robolectric tests for Flow's request and parse steps against the stub server, using two feeds
 * from market 1's selected city. request() sends one call for both feeds with counts per feed. It
 * then waits until the callback has stored either the JSONObject or the VolleyError in mResult.
 * parseFeed turns that answer into lists of items keyed by feed. The last test stops the shared
 * server and starts it again in finally, so later tests can still reach it.
 */
package com.syvovo.cbsyourday.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.FeedCollection;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.models.flow.Video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    /**
     * A one-slot array lets the anonymous callback hand back its outcome; null means no answer
     * yet. JUnit makes a new test instance for each test, so every test starts with null here.
     */
    private final Object[] mResult = new Object[1];
    private ArrayList<Feed> mFeeds;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        Wait.loadMarket(1);
        ArrayList<FeedCollection> collections = SyvoVoApplication.getMarket().getSelectedCity().getFeedCollections();
        // News' "Local" feed, then Videos' feed.
        mFeeds = new ArrayList<>();
        mFeeds.add(collections.get(0).getFeeds().get(1));
        mFeeds.add(collections.get(4).getFeeds().get(0));
    }

    private void request(int[] counts) {
        // counts pairs with mFeeds by index.
        Flow.createRequest(mFeeds, counts, new Flow.FlowResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                mResult[0] = response;
            }

            @Override
            public void onFailure(VolleyError error) {
                mResult[0] = error;
            }
        }, false);
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return mResult[0] != null;
            }
        });
    }

    @Test
    public void parsesEachFeedsItemsByItsTypeInRequestOrderWithTheCountAsked() {
        // Asks for two items of the local feed and none of the video feed.
        request(new int[]{2, 0});
        LinkedHashMap<Feed, ArrayList<FlowItem>> items = Flow.parseFeed((JSONObject) mResult[0], mFeeds);

        // Keys must come back in the same order as mFeeds, and each item must point back to the
        // very Feed object it was parsed for.
        assertEquals(new ArrayList<>(mFeeds), new ArrayList<>(items.keySet()));
        ArrayList<FlowItem> articles = items.get(mFeeds.get(0));
        assertEquals(2, articles.size());
        assertTrue(articles.get(0) instanceof Article);
        assertSame(mFeeds.get(0), articles.get(0).getFeed());
        Video video = (Video) items.get(mFeeds.get(1)).get(0);
        assertEquals("101", video.getFhash());
    }

    @Test
    public void aFeedTheAnswerLacksGetsNoItems() throws Exception {
        // An answer that holds only a "local" array still gives the video feed an entry, an empty
        // list, rather than no key.
        LinkedHashMap<Feed, ArrayList<FlowItem>> items = Flow.parseFeed(new JSONObject("{\"local\": []}"), mFeeds);
        assertEquals(0, items.get(mFeeds.get(1)).size());
    }

    @Test
    public void anUnreachableFlowApiReportsFailure() throws Exception {
        StubServer.stop();
        try {
            // With the server stopped, the request can only end in onFailure. The cast to
            // VolleyError would also throw if a JSONObject had arrived instead.
            request(new int[]{1, 1});
            assertNotNull((VolleyError) mResult[0]);
        } finally {
            StubServer.start();
        }
    }
}
