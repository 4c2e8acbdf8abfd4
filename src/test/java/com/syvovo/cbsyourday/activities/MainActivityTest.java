/*
 * Checks the main screen of market 1 against the stub server. It covers the front page's feed
 * widgets and station logos, the side menu's entries and the city picker it opens, and that
 * pull-to-refresh and a content-update broadcast each issue one more flow request. setUp waits
 * until five CategoryWidget rows exist and the first holds items, so every test starts from a
 * loaded front page.
 */
package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.widgets.CategoryWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity mActivity;

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Wait.loadMarket(1);
        mActivity = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        waitForWidgets(5);
    }

    /**
     * Collects the front page's CategoryWidget children in order, skipping any other views the
     * container holds.
     */
    private List<CategoryWidget> widgets() {
        LinearLayout container = (LinearLayout) mActivity.findViewById(R.id.linearlayout_front_page_container);
        List<CategoryWidget> widgets = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CategoryWidget) {
                widgets.add((CategoryWidget) container.getChildAt(i));
            }
        }
        return widgets;
    }

    private void waitForWidgets(final int count) {
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // Five widgets are not enough on their own. The first must also hold more than its
                // title row, that is, its feed items.
                return widgets().size() == count && widgets().get(0).getChildCount() > 1;
            }
        });
    }

    private int flowRequests() throws Exception {
        int count = 0;
        // Counts the flow API requests recorded by the server that StubServer.start returns,
        // matched by the GET localhost/flow? prefix.
        for (String request : StubServer.start().requests()) {
            count += request.startsWith("GET localhost/flow?") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void frontPageShowsEachFrontPageFeedFromTheFlowApiAndTheStationLogos() {
        List<CategoryWidget> widgets = widgets();
        assertEquals("local", widgets.get(0).getFeed().getFlowId());
        assertEquals("latest-videos", widgets.get(4).getFeed().getFlowId());
        // The title row and the feed's three items.
        assertEquals(1 + 3, widgets.get(0).getChildCount());
        assertEquals("Bridge repairs begin Monday",
                ((TextView) widgets.get(0).getChildAt(1).findViewById(R.id.textview_flow_title)).getText().toString());
        // One radio station with a logo and one video station.
        assertEquals(2, ((LinearLayout) mActivity.findViewById(R.id.linearlayout_station_container)).getChildCount());
    }

    @Test
    public void sideMenuListsTheCitysCollections() {
        ListView menu = (ListView) mActivity.findViewById(R.id.listview_menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MainActivity.MenuEntry) menu.getAdapter().getItem(i)).title);
        }
        assertTrue(titles.containsAll(java.util.Arrays.asList("Home", "News", "Sports", "Events", "Videos", "Deals", "Location")));

        // Location starts the city picker for a result, so its intent is read from the for-result
        // queue, with the from-menu extra set to true.
        shadowOf(menu).performItemClick(titles.indexOf("Location"));
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(SelectCityActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SelectCityActivity.BUNDLE_FROM_MENU, false));
    }

    @Test
    public void pullToRefreshAndContentUpdatesReloadTheFeeds() throws Exception {
        int before = flowRequests();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mActivity.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout keeps its listener in a private field. Calling onRefresh on it
        // directly stands in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForWidgets(5);
        // Each reload must add exactly one flow request: before + 1 after the refresh, and before
        // + 2 after the broadcast.
        assertEquals(before + 1, flowRequests());

        // Sent through the local broadcast manager under the action the main screen is expected to
        // answer with a reload.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("localbroadcast.content_update_success"));
        waitForWidgets(5);
        assertEquals(before + 2, flowRequests());
    }
}
