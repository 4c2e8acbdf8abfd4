/*
 * Each test brings up the SDK with start(), attaches a player with initPlayer() where it needs
 * one, calls one service and waits on SdkRun for the events that should follow. SdkRun is both
 * listener and event counter, and await takes a total count, so awaiting VIDEO_STARTED at 2 waits
 * for a second start. tearDown signs out of PayTvSignIn and destroys the SDK, because sign-in is
 * held through static calls that outlive one test.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.jalvilix.androidsdk.data.adobepass.PayTvSignIn;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.AnvtUrl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.StubServer;
import stubs.VideoRoutes;

/**
 * The SDK's services besides playback, as an app uses them: feeds, pay-TV sign-in, analytics.
 */
@RunWith(SdkTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JalvilixSDKServicesTest {
    private final SdkRun app = new SdkRun();
    private Activity activity;
    private JalvilixSDK sdk;

    @After
    public void tearDown() {
        PayTvSignIn.signOut();
        if (sdk != null) sdk.onDestroy();
    }

    /**
     * Settings go into the config before getInstance; then it waits for one SDK_READY.
     */
    private void start(String settings) throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, "test-key", "test-secret", new JSONObject(settings));
        sdk = JalvilixSDK.getInstance(activity, app, app);
        assertTrue(app.await("SDK_READY", 1));
    }

    /**
     * Sets the UI as the activity's content before initPlayer receives it.
     */
    private void initPlayer() {
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        sdk.video.initPlayer(activity, ui);
    }

    @Test
    public void mcpFeedArrivesWithTheAppsUserAgent() throws Exception {
        start("{}");
        // Set before the feed request so the feed route records it.
        sdk.network.setUserAgent("YourDay/1.0");
        String url = "https://api.jalvilix.net/video/feeds/news.json";
        // A string that is not a URL is refused at once with false.
        assertFalse(sdk.jalvilix.getMCPFeed(new ArrayList<>(Arrays.asList("not a url"))));
        assertTrue(sdk.jalvilix.getMCPFeed(new ArrayList<>(Arrays.asList(url))));
        assertTrue(app.await("MCP_FEED_READY", 1));
        assertEquals(url, app.last("MCP_FEED_READY").getString("url"));
        assertTrue(app.last("MCP_FEED_READY").getString("mcpFeed").contains("Morning Show"));
        // The last user agent the feed route recorded is this request's.
        assertEquals("YourDay/1.0", VideoRoutes.feedUserAgents().get(VideoRoutes.feedUserAgents().size() - 1));
    }

    @Test
    public void anAddedUrlParamKeepsTheEncodedOnes() throws Exception {
        // The query holds an encoded URL with its own & and =, plus a + for a space. getParams
        // shows them decoded, and adding vid leaves ref whole rather than split at its inner &.
        AnvtUrl url = new AnvtUrl(new URL("https://ads.jalvilix.net/tag?ref=https%3A%2F%2Fa%2Fb%3Fc%3D1%26d%3D2&t=a+b"));
        assertTrue(url.addParams("vid", "2001"));
        assertEquals("[ref=https://a/b?c=1&d=2, t=a b, vid=2001]", String.valueOf(url.getParams()));
    }

    @Test
    public void theAppsStopDoesNotWaitWhileTheSdkHandsOutAFeed() throws Exception {
        // handingOut tells the test the listener is inside the feed callback; stopped is released
        // only after stop() has returned.
        final CountDownLatch handingOut = new CountDownLatch(1), stopped = new CountDownLatch(1);
        final AtomicBoolean waitedOut = new AtomicBoolean();
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, "test-key", "test-secret", new JSONObject());
        sdk = JalvilixSDK.getInstance(activity, app, new JalvilixGlobals.JalvilixDataEventListener() {
            @Override
            public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle bundle) {
                if (event == JalvilixGlobals.DataEvent.MCP_FEED_READY) {
                    // The app is still busy with the feed when it stops playback.
                    handingOut.countDown();
                    try {
                        // waitedOut turns true only if the 10-second wait times out, which happens
                        // if stop() blocks until this callback returns.
                        waitedOut.set(!stopped.await(10, TimeUnit.SECONDS));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Passes each event on so SdkRun still counts it.
                return app.onDataEvent(event, message, bundle);
            }
        });
        assertTrue(app.await("SDK_READY", 1));
        initPlayer();
        assertTrue(sdk.jalvilix.getMCPFeed(new ArrayList<>(Arrays.asList("https://api.jalvilix.net/video/feeds/news.json"))));
        assertTrue(handingOut.await(30, TimeUnit.SECONDS));
        assertTrue(sdk.video.stop());
        // Checked before stopped is released. If stop() returned promptly, the listener is still
        // waiting and waitedOut is false. If stop() had waited on the listener, that wait would
        // have timed out first.
        assertFalse("stop() waited for the feed's listener", waitedOut.get());
        // Releases the listener so its callback finishes.
        stopped.countDown();
    }

    @Test
    public void signInDecidesAuthenticationAndWhetherAProtectedVideoLoads() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"access\":{\"mvpd\":true},\"plugins\":{\"adobepass\":{\"resource_id\":\"news\"}}}");
        // adobepass with mvpd access initializes once during start.
        assertEquals(1, app.count("ADOBEPASS_INIT_SUCCESS"));
        initPlayer();
        assertTrue(sdk.adobepass.checkAuthN());
        assertTrue(app.await("ADOBEPASS_USER_NOT_AUTHENTICATED", 1));
        // Loading while unauthenticated fails with AUTHZ_ADOBE_AUTHN, compared by ordinal because
        // the bundle carries an int.
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("AUTHZ_ERROR", 1));
        assertEquals(JalvilixGlobals.AuthZError.AUTHZ_ADOBE_AUTHN.ordinal(), app.last("AUTHZ_ERROR").getInt("authZErrorID"));

        // After sign-in the same check reports the MVPD id and the video starts. The zip passed to
        // signIn shows up in the config's user info.
        PayTvSignIn.signIn("Cable_One", "78701");
        assertTrue(sdk.adobepass.checkAuthN());
        assertTrue(app.await("ADOBEPASS_USER_AUTHENTICATED", 1));
        assertEquals("Cable_One", app.last("ADOBEPASS_AUTHN_MVPDID").getString("mvpdId"));
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        assertEquals("78701", JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip));
    }

    @Test
    public void realTimeAnalyticsReportsReachTheConfiguredServer() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        int first = StubServer.start().requests().size();
        start("{\"plugins\":{\"jalvilixRT\":{\"service_url\":\"https://api.jalvilix.net/rt?\"}}}");
        initPlayer();
        // Baseline of report threads already running before this test's loads.
        int loops = SdkRun.liveThreads("RealTimeAnalyticsManager");
        // 9999 fails to load; its report thread is expected to end below.
        sdk.video.load("9999", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_LOAD_FAILURE", 1));
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        boolean reported = false;
        // Up to 300 polls of 50 ms for a report to the configured URL that mentions 2001.
        for (int i = 0; i < 300 && !reported; i++) {
            SdkRun.idle(50);
            List<String> requests = StubServer.start().requests();
            for (String request : requests.subList(first, requests.size())) {
                reported |= request.startsWith("GET api.jalvilix.net/rt?") && request.contains("2001");
            }
        }
        assertTrue(reported);
        // The failed load's report loop has ended; only the playing video's goes on.
        for (int i = 0; i < 400 && SdkRun.liveThreads("RealTimeAnalyticsManager") > loops + 1; i++) {
            SdkRun.idle(50);
        }
        assertEquals(loops + 1, SdkRun.liveThreads("RealTimeAnalyticsManager"));
    }

    @Test
    public void theAppsPluginsAndCustomDataRunWithPlayback() throws Exception {
        SdkRun.playable("live-backup.m3u8", 600000);
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig config = JalvilixConfig.createNew(activity, "test-key", "test-secret", new JSONObject());
        // Plugins are enabled and parameters set on the config object before getInstance, not
        // through settings JSON.
        for (JalvilixConfig.Plugin plugin : new JalvilixConfig.Plugin[]{JalvilixConfig.Plugin.dfp,
                JalvilixConfig.Plugin.heartbeat, JalvilixConfig.Plugin.comscore, JalvilixConfig.Plugin.comscorevce}) {
            assertTrue(config.plugin.enablePlugin(plugin));
        }
        assertTrue(config.comscore.setParam(JalvilixConfig.ComscoreParam.c2.toString(), "123"));
        config.dfp.setDFPClientCustomParam("tag", "Austin");
        config.ui.isExternalCCActive = true;
        sdk = JalvilixSDK.getInstance(activity, app, app);
        assertTrue(app.await("SDK_READY", 1));
        initPlayer();
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        options.customData = new JSONObject("{\"comscore\":{\"ns_st_st\":\"News\"},\"heartbeat\":{\"videoapp\":\"YourDay\"}}");
        sdk.video.load("1001", VideoType.VIDEO_TYPE_MCP, options);
        // Two playheads show playback running with all four plugins, and no ad has started even
        // though dfp is enabled.
        assertTrue(app.await("VIDEO_PLAYHEAD", 2));
        assertEquals(0, app.count("STREAMINFO_AD_STARTED"));
    }

    @Test
    public void castingMovesPlaybackToTheDeviceAndBack() throws Exception {
        SdkRun.playable("live-backup.m3u8", 600000);
        start("{\"ui\":{\"isChromecastActive\":true}}");
        initPlayer();
        sdk.video.load("1001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));

        VideoCastManager.getInstance().selectDevice("Living Room TV");
        assertTrue(app.await("CHROMECAST_DEVICE_SESSION_ESTABLISHED", 1));
        // Accepted only while a cast session exists; after disconnect the same call returns false.
        assertTrue(sdk.ccast.sendCustomMessage("{\"hello\":1}"));
        int playheads = app.count("VIDEO_PLAYHEAD");
        assertTrue(app.await("VIDEO_PLAYHEAD", playheads + 2));
        // Two more playheads arrive while the media plays on the cast device.
        assertTrue(VideoCastManager.getInstance().isRemoteMediaPlaying());

        VideoCastManager.getInstance().disconnect();
        assertTrue(app.await("CHROMECAST_DISCONNECTED", 1));
        // Disconnecting hands playback back, so it starts locally a second time and VIDEO_STARTED
        // reaches 2.
        assertTrue(app.await("VIDEO_STARTED", 2));
        assertFalse(sdk.ccast.sendCustomMessage("{\"hello\":2}"));
    }
}
