/*
 * Exercises the main screen's side menu against the stub server for market 1. It covers the About
 * list and where each of its links leads, the newsletter block on the News page and the sign-up
 * page it opens, and the screen hits and install referrer that reach the analytics library. setUp
 * loads the market and starts the main screen before every test. openMenu clicks entries by title,
 * and center returns the fragment in the main content area, which changes as menu items are
 * clicked.
 */
package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.fragments.WebViewFragment;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppRoutes;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAboutTest {

    /**
     * Started fresh in setUp for each test.
     */
    private MainActivity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        Wait.loadMarket(1);
        mActivity = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    private void openMenu(String title) {
        ListView menu = (ListView) mActivity.findViewById(R.id.listview_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every entry with a matching title is clicked, not just the first.
            if (((MainActivity.MenuEntry) menu.getAdapter().getItem(i)).title.equals(title)) {
                shadowOf(menu).performItemClick(i);
            }
        }
    }

    private Fragment center() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment_container);
    }

    @Test
    public void aboutListsItsEntriesAndEachLinkOpensItsPage() {
        openMenu("About");
        ListView about = (ListView) mActivity.findViewById(R.id.listview_about);
        // Row 0 is a header with the app's name and version. The six links start at row 1, so the
        // list has seven rows in all.
        assertEquals("Your Day 2.2.10", about.getAdapter().getItem(0));
        String[] links = {"market://details?id=com.syvovo.cbsyourday", "http://localhost/pages/terms.html",
                "http://localhost/pages/privacy.html", "http://localhost/pages/mobile-user-agreement.html",
                "http://localhost/pages/video-services-policy.html", "market://search?q=pub:CBS+Local"};
        assertEquals(1 + links.length, about.getAdapter().getCount());
        for (int i = 0; i < links.length; i++) {
            shadowOf(about).performItemClick(1 + i);
            // Applies the transaction the click queued at once, so the fragment lookup below sees
            // the new page.
            mActivity.getSupportFragmentManager().executePendingTransactions();
            // http links open in a WebViewFragment inside the About screen and are popped with
            // Back before the next row. The market links instead start an activity whose data is
            // the link.
            if (links[i].startsWith("http:")) {
                WebViewFragment page = (WebViewFragment) mActivity.getSupportFragmentManager()
                        .findFragmentById(R.id.about_fragment_container);
                assertEquals(links[i], page.getArguments().getString(WebViewFragment.BUNDLE_URL));
                mActivity.onBackPressed();
                mActivity.getSupportFragmentManager().executePendingTransactions();
            } else {
                assertEquals(links[i], shadowOf(mActivity).getNextStartedActivity().getDataString());
            }
        }
    }

    @Test
    public void theNewsletterBlockOpensTheCitysSignUpPage() throws Exception {
        openMenu("News");
        // A one-element array, since the anonymous Callable can only change state it reaches
        // through a final variable.
        final View[] block = new View[1];
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = (ViewPager) center().getView().findViewById(R.id.viewpager_carousel);
                // Asks the pager's adapter for the fragment at the current position, to reach its
                // views.
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                LinearLayout container = (LinearLayout) page.getView().findViewById(R.id.linearlayout_categories_container);
                // The block is taken only once the container has all four children; the newsletter
                // block is the third, at index 2.
                block[0] = container.getChildCount() == 4 ? container.getChildAt(2) : null;
                return block[0] != null;
            }
        });
        // The click is expected to replace the center fragment with a WebViewFragment carrying the
        // sign-up URL.
        block[0].performClick();

        String url = ((WebViewFragment) center()).getArguments().getString(WebViewFragment.BUNDLE_URL);
        assertEquals("http://localhost/newsletters/bos/11/signup", url);
        // Fetches the URL from the stub server directly, to check that the page it points at
        // exists and is Boston's.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(new String(StubServer.read(page.getInputStream()), "UTF-8").contains("Boston newsletters"));
    }

    @Test
    public void theScreensAndTheInstallReferrerReachAnalytics() throws Exception {
        // Each screen's hit reaches the tracking server: Home is on at the start; Weather and Submit
        // a Photo open from the side menu.
        openMenu("Weather");
        // This entry starts PhotoSubmitActivity rather than a fragment. It is built from the
        // started intent so that its screen hit is sent.
        openMenu("Submit a Photo");
        Wait.track(Robolectric.buildActivity(PhotoSubmitActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup());
        // A hit counts only if both the page name and the screen name equal the screen and its
        // market is Boston. The loop variable is final for the anonymous Callable.
        for (final String screen : new String[]{"Home", "Weather Home", "Submit Photo Home"}) {
            Wait.until(new Callable<Boolean>() {
                public Boolean call() {
                    for (Map<String, String> hit : AppRoutes.analyticsHits()) {
                        if (screen.equals(hit.get("pageName")) && screen.equals(hit.get("c.app.screeninfo.name"))
                                && "Boston".equals(hit.get("c.app.screeninfo.market"))) return true;
                    }
                    return false;
                }
            });
        }

        // Sends the install-referrer broadcast as an app store would, with campaign fields in the
        // referrer extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=radio&utm_medium=spot&utm_campaign=morning"));
        // The library's store: it keeps the preferences of the first application of the test run.
        Method store = Class.forName("com.adobe.mobile.StaticMethods").getDeclaredMethod("getSharedPreferences");
        // The library's getter is private, so it is reached by reflection. It is invoked with no
        // instance because it is static.
        store.setAccessible(true);
        final SharedPreferences adobe = (SharedPreferences) store.invoke(null);
        // The key may be written after the broadcast returns, so the test waits for it.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return adobe.contains("ADMS_Referrer_ContextData_Json_String");
            }
        });
        JSONObject referrer = new JSONObject(adobe.getString("ADMS_Referrer_ContextData_Json_String", null));
        // The JSON itself is the failure message, so a miss shows what was stored.
        assertTrue(referrer.toString(), referrer.toString().contains("morning"));
    }
}
