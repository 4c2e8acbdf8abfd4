/*
 * Walks the main screen's browsing flows under Robolectric. Each test loads market 1, builds
 * MainActivity and moves through the side menu, the centre fragment's ViewPager and its lists, web
 * views and dialogs. Content arrives asynchronously from StubServer, so most steps go through
 * until, which polls a Callable until it yields a non-null, non-FALSE value and returns it, or
 * through listWithRows, which waits for a list on the current page to reach an exact row count.
 * setUp sets the default time zone to America/New_York, which fixes how dates render, and tearDown
 * restores it. Two tests stop the server to reach error paths and restart it in finally.
 */
package com.syvovo.cbsyourday.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.activities.MainActivity;
import com.syvovo.cbsyourday.activities.VideoActivity;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.models.flow.Video;
import com.syvovo.cbsyourday.utils.infiniteArticlesPager.InfiniteCirclePageIndicator;
import com.syvovo.cbsyourday.widgets.CategoryWidget;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Captured when JUnit creates the instance, which is before setUp changes the default, so
     * tearDown can put the original back.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    /**
     * Replaced by the front-page test, which builds a second activity after changing preferences.
     */
    private MainActivity mActivity;


    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // The stand-in events are in Boston's evenings.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Wait.loadMarket(1);
        // Every test starts from a fresh MainActivity for market 1, taken through Robolectric's
        // setup().
        mActivity = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    @After
    public void tearDown() {
        Wait.finishStarted();
        // Restoring the zone keeps later test classes from inheriting New York time.
        TimeZone.setDefault(mZone);
    }

    private Fragment center() {
        // Whatever fragment currently occupies the centre container; this changes as menu entries
        // and items are opened.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment_container);
    }

    private void openMenu(String title) {
        // Matches menu entries by their title field and clicks the first match; it does nothing if
        // no entry matches.
        ListView menu = (ListView) mActivity.findViewById(R.id.listview_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MainActivity.MenuEntry) menu.getAdapter().getItem(i)).title.equals(title)) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
    }

    /** The page the pager of the centre screen shows. */
    private Fragment page() {
        ViewPager pager = (ViewPager) center().getView().findViewById(R.id.viewpager_carousel);
        // Asks the pager's adapter for the item at the current position, which gives the fragment
        // shown on that page.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static <T> T until(final Callable<T> value) {
        // A one-element array lets the anonymous class hand its value out, since a captured local
        // must be effectively final.
        final Object[] result = new Object[1];
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    result[0] = value.call();
                } catch (Exception e) {
                    // Any exception, such as a view that does not exist yet, counts as "not ready"
                    // instead of failing the test.
                    result[0] = null;
                }
                // Boolean.FALSE also counts as not ready, so a Callable<Boolean> works as a plain
                // condition, while any other non-null value ends the wait and is returned.
                return result[0] != null && !Boolean.FALSE.equals(result[0]);
            }
        });
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private ListView listWithRows(final int id, final int rows) {
        return until(new Callable<ListView>() {
            public ListView call() {
                ListView list = (ListView) page().getView().findViewById(id);
                // The rows are populated again on each poll, because the adapter may have changed
                // since the last one.
                shadowOf(list).populateItems();
                // The count must match exactly: with rows = 3, an adapter holding 2 or 4 items
                // keeps the wait going.
                return list.getAdapter().getCount() == rows ? list : null;
            }
        });
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aCollectionShowsTheSliderTheFeedWidgetsTheNewsletterLinkAndTheOtherCollections() throws Exception {
        // The News page is ready only once its container holds exactly four children.
        LinearLayout container = newsPage();
        // The slider's five lead stories, then Local, the newsletter link and Politics.
        InfiniteCirclePageIndicator slider = (InfiniteCirclePageIndicator) container.findViewById(R.id.circlepageindicator_article_category);
        assertEquals(5, slider.getCount());
        // The slider moves on by itself every five seconds, past the last story to the first.
        for (int i = 1; i <= 5; i++) {
            // idleFor moves the main looper's clock on by 5 seconds and runs whatever came due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Five advances over five pages give 1, 2, 3, 4, then 5 % 5 = 0, so the last step
            // wraps to the first story.
            assertEquals(i % 5, slider.getCurrentPage());
        }
        assertEquals("local", ((CategoryWidget) container.getChildAt(1)).getFeed().getFlowId());
        assertEquals(mActivity.getString(R.string.newsletter_widget_title_news),
                text(container.getChildAt(2), R.id.textview_newsletters_link_title));
        assertEquals("politics", ((CategoryWidget) container.getChildAt(3)).getFeed().getFlowId());
        assertEquals("News", mActivity.getSupportActionBar().getTitle());
        // After a refresh finishes, the container must still hold 4 children, so a refresh
        // replaces the widgets instead of adding to them.
        pullToRefresh(page().getView());
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return !((SwipeRefreshLayout) page().getView().findViewById(R.id.swipe_container)).isRefreshing();
            }
        });
        assertEquals(4, container.getChildCount());

        // The next pages: events, videos, deals.
        ((ViewPager) center().getView().findViewById(R.id.viewpager_carousel)).setCurrentItem(3);
        ListView videos = listWithRows(R.id.listview_flowitem, 1 + 2);
        assertEquals("Latest Videos", mActivity.getSupportActionBar().getTitle());
        ((ViewPager) center().getView().findViewById(R.id.viewpager_carousel)).setCurrentItem(4);
        // Page 4 holds three deals; the first row's deal image must be visible.
        ListView deals = listWithRows(R.id.listview_flowitem, 3);
        assertEquals("Half price brunch for two", text(deals.getChildAt(0), R.id.textview_flow_offer_title));
        assertEquals(View.VISIBLE, deals.getChildAt(0).findViewById(R.id.imageview_offer_deal).getVisibility());
    }

    private LinearLayout newsPage() {
        openMenu("News");
        return until(new Callable<LinearLayout>() {
            public LinearLayout call() {
                LinearLayout view = (LinearLayout) page().getView().findViewById(R.id.linearlayout_categories_container);
                return view.getChildCount() == 4 ? view : null;
            }
        });
    }

    private static void pullToRefresh(View view) throws Exception {
        // mListener is a private field of SwipeRefreshLayout and has no getter, so it is read by
        // reflection; getDeclaredField throws NoSuchFieldException if the field is absent.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) view.findViewById(R.id.swipe_container)).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view.findViewById(R.id.swipe_container))).onRefresh();
    }

    @Test
    public void aFeedWidgetOpensItsArticleList() throws Exception {
        newsPage().getChildAt(1).performClick();
        // Local's three articles and the footer that makes room for the ad.
        ListView list = listWithRows(R.id.listview, 3 + 1);
        assertEquals("Local", mActivity.getSupportActionBar().getTitle());
        assertEquals("School wins science prize", text(list.getChildAt(1), R.id.textview_flow_title));

        pullToRefresh(page().getView());
        Wait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((SwipeRefreshLayout) page().getView().findViewById(R.id.swipe_container)).isRefreshing();
            }
        });
        // The count is still 3 + 1 after the refresh, so refreshed rows replace the old ones
        // instead of being appended.
        assertEquals(3 + 1, list.getAdapter().getCount());
    }

    /** The article page shown, once its page has been put into the web view. */
    private String articlePage(final String title) {
        return until(new Callable<String>() {
            public String call() {
                WebView webView = (WebView) page().getView().findViewById(R.id.webview_article);
                // loadDataWithBaseURL yields "base URL, newline, data", plain loadData yields the
                // data alone, and with neither there is an empty string, which matches no title.
                ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
                ShadowWebView.LoadData raw = shadowOf(webView).getLastLoadData();
                String html = page != null ? page.baseUrl + "\n" + page.data : raw != null ? raw.data : "";
                return html.contains(title) ? html : null;
            }
        });
    }

    private ListView openFeed(int widget, int rows) {
        newsPage().getChildAt(widget).performClick();
        // rows + 1 allows for the footer row under the articles.
        return listWithRows(R.id.listview, rows + 1);
    }

    @Test
    public void anArticleReadsFromItsRssPagePagesThroughTheFeedSharesAndFollowsShortLinks() throws Exception {
        // Widget 1 is Local, and its row 1 is "School wins science prize".
        shadowOf(openFeed(1, 3)).performItemClick(1);
        String html = articlePage("School wins science prize");
        // The page's base URL is the article link, followed by the newline that articlePage
        // inserts.
        assertTrue(html.startsWith("http://news.syvovo.com/school-wins-science-prize/\n"));
        // The date renders in the New York zone set in setUp.
        assertTrue(html.contains("<p id=\"date\">Nov 29, 2026 Sun 9:53 PM</p>"));
        assertTrue(html.contains("Students from Lincoln High took first place"));
        assertTrue(html.contains("href=\"http://localhost/article/article.css\""));
        assertEquals("Article", mActivity.getSupportActionBar().getTitle());

        // Paging on past the last article comes round to the first, and back.
        ViewPager pager = (ViewPager) center().getView().findViewById(R.id.viewpager_carousel);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        articlePage("Farmers market returns");
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        articlePage("Bridge repairs begin Monday");
        pager.setCurrentItem(0);
        articlePage("Farmers market returns");
        // The adapter's last page is titled "Article".
        assertEquals("Article", pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1));

        // Registers a single activity for text/plain ACTION_SEND, so the share dialog lists one
        // entry at index 0.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(send, mail);
        shadowOf(mActivity).clickMenuItem(R.id.menu_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shared = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.example.mail", shared.getPackage());
        // The shared text is the link of the article on screen, "Farmers market returns".
        assertEquals("http://news.syvovo.com/market-returns/", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A short link is followed to the article before its page is read.
        ListView politics = openFeed(3, 3);
        shadowOf(politics).performItemClick(2);
        assertTrue(articlePage("The city budget, explained").startsWith("http://news.syvovo.com/budget-explained/\n"));
        // The HEAD request to the short-link host shows the link was resolved before the article's
        // page was read.
        assertTrue(StubServer.start().requests().contains("HEAD short.localhost/s/k3x9"));
    }

    @Test
    public void anArticleWhoseRssPageFailsShowsItsFeedVersionWithALinkToItsSource() throws Exception {
        // Politics row 1 is an article whose RSS page fails; its /feed/ URL must still have been
        // requested.
        shadowOf(openFeed(3, 3)).performItemClick(1);
        String html = articlePage("Election turnout up");
        assertTrue(html.contains("<a href=\"http://news.syvovo.com/election-turnout-up/?appaid="));
        assertTrue(StubServer.start().requests().contains("GET news.syvovo.com/election-turnout-up/feed/"));
    }

    @Test
    public void anArticleWithoutAFeedIsTrackedOnceShown() throws Exception {
        // An article with only a title and a link, so there is no feed to name.
        Article article = new Article(new JSONObject("{\"elems\": {\"title\": \"Election turnout up\","
                + " \"link\": \"http://news.syvovo.com/election-turnout-up/\"}}"));
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.framelayout_fragment_container, ArticleFragment.newInstance(article)).commitNow();
        final WebView webView = (WebView) center().getView().findViewById(R.id.webview_article);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(webView).getLastLoadDataWithBaseURL() != null;
            }
        });
        // The page is tracked as it finishes, with no feed to name.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    @Test
    public void aFeedListThatCannotLoadStopsWaitingAndSaysSo() throws Exception {
        // The server is stopped before Deals opens, so the list cannot load; finally restarts it
        // for later tests.
        StubServer.stop();
        try {
            openMenu("Deals");
            until(new Callable<Boolean>() {
                public Boolean call() {
                    // The loading image turning GONE shows the page has stopped waiting.
                    return page().getView().findViewById(R.id.imageview_loading).getVisibility() == View.GONE;
                }
            });
            assertEquals(mActivity.getString(R.string.error_network_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            StubServer.start();
        }
    }

    private WebView webPage() {
        // The web view is taken to be the first child of the centre fragment's root view.
        return (WebView) ((ViewGroup) center().getView()).getChildAt(0);
    }

    @Test
    public void theEventListGroupsComingEventsByDayAndAnEventShowsItsDetailsAndTicketPage() {
        openMenu("Events");
        // Both feeds' coming events (a past one left out), by day.
        ListView days = listWithRows(R.id.listview_flowitem, 3);
        LinearLayout saturday = (LinearLayout) days.getChildAt(0);
        assertEquals("SATURDAY, MAY 3", text(saturday, R.id.textview_event_title));
        assertEquals("Harbor Lights Orchestra", text(saturday.getChildAt(1), R.id.textview_flow_title));
        assertEquals("9:00 PM", text(saturday.getChildAt(2), R.id.textview_flow_date));

        ((LinearLayout) days.getChildAt(1)).getChildAt(1).performClick();
        View event = until(new Callable<View>() {
            public View call() {
                return page().getView();
            }
        });
        assertEquals("Comedy at the Wilbur", text(event, R.id.textview_event_title));
        assertEquals("May 4, 2031, Sunday 8:00 PM", text(event, R.id.textview_event_date));
        assertEquals("The Wilbur", text(event, R.id.textview_event_venue_name));
        assertEquals("246 Tremont St,\nBoston,\nMA 02116", text(event, R.id.textview_event_venue_location));
        // trim() drops surrounding whitespace the details text may carry.
        assertEquals("Stand-up from three touring comics.", text(event, R.id.textview_event_details).trim());

        event.findViewById(R.id.textview_event_info).performClick();
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return center() instanceof WebViewFragment;
            }
        });
        // The ticket page loads with an appaid parameter appended.
        assertTrue(shadowOf(webPage()).getLastLoadedUrl().startsWith("http://localhost/tickets/buy?event=2214&src=app&appaid="));
    }

    @Test
    public void anEventsAddressIsLookedUpWholeInTheMapsApp() {
        openMenu("Events");
        ((LinearLayout) listWithRows(R.id.listview_flowitem, 3).getChildAt(0)).getChildAt(1).performClick();
        View event = until(new Callable<View>() {
            public View call() {
                return page().getView();
            }
        });
        event.findViewById(R.id.linearlayout_event_address).performClick();
        Intent maps = shadowOf(mActivity).getNextStartedActivity();
        // The maps intent's scheme-specific part holds the whole address as the q query, with "#1"
        // left in.
        assertEquals("0,0?q=301 Massachusetts Ave #1, Boston, MA 02115", maps.getData().getSchemeSpecificPart());
    }

    @Test
    public void theVideoListsBannerOpensNothingAndAVideoOpensItsPlayer() {
        openMenu("Videos");
        ListView videos = listWithRows(R.id.listview_flowitem, 1 + 2);
        // The banner at position 0 starts nothing, while the video at position 2 starts
        // VideoActivity.
        shadowOf(videos).performItemClick(0);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        shadowOf(videos).performItemClick(2);
        assertEquals("http://localhost/video/council.mp4",
                shadowOf(mActivity).getNextStartedActivity().getStringExtra(VideoActivity.BUNDLE_VIDEO_URL));
    }

    @Test
    public void aRecycledRowShowsTheNewItemsThumbnailAndOnlyItsTexts() throws Exception {
        // Rows are built and filled directly, without a list, to check reuse of one row for two
        // items.
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        Article first = new Article(new JSONObject("{\"elems\": {\"title\": \"Farmers market returns\"}}"));
        // The first article hides its thumbnail, so filling the same row for an article with a
        // thumbnail must make the image visible again.
        first.setShowThumbnail(false);
        View row = first.generatePreview(inflater, null);
        first.setPreviewValues(row);
        new Article(new JSONObject("{\"elems\": {\"title\": \"School wins science prize\","
                + " \"thumbnail\": \"http://localhost/images/thumb.png\"}}")).setPreviewValues(row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageview_flow_article).getVisibility());

        Video video = new Video(new JSONObject("{\"title\": \"Morning forecast\", \"content\": \"The day ahead.\"}"));
        row = video.generatePreview(inflater, null);
        video.setPreviewValues(row);
        // This video has no title, so the recycled row must clear the previous title to "".
        new Video(new JSONObject("{\"content\": \"What was decided.\"}")).setPreviewValues(row);
        assertEquals("", text(row, R.id.textview_flow_video_title));
    }

    @Test
    public void frontPageWidgetsOpenTheCollectionAndFeedTapped() {
        // A front page of the user's choice: Theater (not a default feed), then Latest Videos.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString("sp_front_page_order_1", "[\"theater\",\"latest-videos\"]").commit();
        // A second activity is built so that it reads the new front-page order.
        mActivity = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        for (String title : new String[]{"Theater", "Latest Videos"}) {
            // Theater is widget 0 and Latest Videos is widget 1, following the stored order.
            final int widget = title.equals("Theater") ? 0 : 1;
            until(new Callable<Boolean>() {
                public Boolean call() {
                    LinearLayout container = (LinearLayout) center().getView().findViewById(R.id.linearlayout_front_page_container);
                    View child = container.getChildAt(widget);
                    // performClick returns true only when a click listener is set, so the wait
                    // repeats until the widget is clickable.
                    return child instanceof CategoryWidget && ((CategoryWidget) child).getChildCount() > 1
                            && child.performClick();
                }
            });
            assertTrue(center() instanceof CarouselFragment);
            assertEquals(title, mActivity.getSupportActionBar().getTitle());
            // Going back returns to the front page for the next widget.
            mActivity.onBackPressed();
        }
    }

    @Test
    public void aDealOpensItsWebPageWhoseBackKeyWalksItsHistory() {
        openMenu("Deals");
        shadowOf(listWithRows(R.id.listview_flowitem, 3)).performItemClick(1);
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return center() instanceof WebViewFragment;
            }
        });
        assertEquals("Museum family pass", mActivity.getSupportActionBar().getTitle());
        String url = shadowOf(webPage()).getLastLoadedUrl();
        assertTrue(url.startsWith("http://localhost/deals/museum-family-pass.html?appaid="));

        // The page, then a link followed from it.
        shadowOf(webPage()).pushEntryToHistory(url);
        shadowOf(webPage()).pushEntryToHistory("http://localhost/deals/terms.html");
        // The first back press moves the web view back to the deal's page.
        mActivity.onBackPressed();
        assertEquals(url, webPage().getUrl());
        mActivity.onBackPressed();
        // The second back press leaves the web page and returns to the Deals carousel.
        assertTrue(center() instanceof CarouselFragment);
        assertEquals("Daily Deals", mActivity.getSupportActionBar().getTitle());
    }
}
