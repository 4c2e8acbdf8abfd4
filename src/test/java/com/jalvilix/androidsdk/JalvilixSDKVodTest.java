/*
 * Drives the SDK end to end under Robolectric against a stub server. Each test registers stream
 * lengths with the host media player, starts the SDK from a JSON settings document, loads a video,
 * and then waits on the events the shared SdkRun listener records. start must run before any load,
 * because it builds the activity, the config, the SDK instance and the player view that the tests
 * read. It also notes how many requests the stub server has logged, so requests() sees only this
 * test's traffic. Every wait is a bounded loop of SdkRun.idle, which advances the main looper and
 * sleeps so the SDK's own threads can progress.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;

import stubs.StubServer;

/**
 * What comes with a VOD as an app gets it: ads before it, its captions.
 */
@RunWith(SdkTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JalvilixSDKVodTest {
    /**
     * Passed to getInstance as both the video and the data listener; its event counts accumulate
     * over the whole test, so awaits ask for the nth occurrence rather than the next one.
     */
    private final SdkRun app = new SdkRun();
    private JalvilixSDK sdk;

    @After
    public void tearDown() {
        // sdk stays null when start threw before getInstance returned, so only an SDK that was
        // actually created gets destroyed.
        if (sdk != null) sdk.onDestroy();
    }

    private JalvilixPlayerUI ui;
    /**
     * Size of the stub server's request log when the test started; requests() skips everything
     * before this index.
     */
    private int firstRequest;

    /**
     * The order matters: the config has to exist before getInstance, SDK_READY has to arrive
     * before the player is set up, and the view has to be the activity's content before initPlayer
     * receives it.
     */
    private void start(String settings) throws Exception {
        firstRequest = StubServer.start().requests().size();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, "test-key", "test-secret", new JSONObject(settings));
        sdk = JalvilixSDK.getInstance(activity, app, app);
        assertTrue(app.await("SDK_READY", 1));
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        sdk.video.initPlayer(activity, ui);
    }

    /** This test's requests to the server. */
    private List<String> requests() throws Exception {
        List<String> all = StubServer.start().requests();
        // Example: with firstRequest 5 and 8 requests logged, this gives entries 5 to 7.
        return all.subList(firstRequest, all.size());
    }

    /**
     * Log entries read as "GET host/path?query", so a prefix can pin the method, the host and the
     * path together.
     */
    private int requests(String prefix) throws Exception {
        int n = 0;
        for (String request : requests()) {
            if (request.startsWith(prefix)) n++;
        }
        return n;
    }

    @Test
    public void vastPrerollPlaysBeforeContentAndIsTracked() throws Exception {
        SdkRun.playable("ad1.mp4", 4000);
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"plugins\":{\"dfp\":{\"prerollAdTag\":"
                + "\"https://ads.jalvilix.net/video/ads/preroll.xml?iu=%2Fnews&correlator=0&cust_params=section%3Dnews\"},"
                + "\"jalvilixRT\":{\"service_url\":\"https://api.jalvilix.net/rt?\"}}}");
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());

        // Allows up to 30 s, since await polls 600 times at 50 ms.
        assertTrue(app.await("STREAMINFO_AD_STARTED", 1));
        assertEquals("https://ads.jalvilix.net/coffee", app.last("STREAMINFO_AD_STARTED").getString("clickThroughURL"));
        assertEquals(1, app.last("STREAMINFO_ADPOD_STARTED").getInt("numOfAds"));
        // The count is 2 because the ad's own start is the first VIDEO_STARTED and the content's
        // start is the second, which the next line checks.
        assertTrue(app.await("VIDEO_STARTED", 2));
        assertTrue(app.last("VIDEO_STARTED").getBoolean("curIsVod") && !app.last("VIDEO_STARTED").getBoolean("curIsAd"));

        String adRequest = null;
        for (String r : requests()) {
            // Keeps the last request that fetched the preroll tag.
            if (r.contains("/video/ads/preroll.xml")) adRequest = r;
        }
        // The tag's cust_params must pass through unchanged while the literal correlator=0 must
        // not, so the SDK has to rewrite the correlator before sending the request.
        assertTrue(adRequest, adRequest.contains("cust_params=section%3Dnews") && !adRequest.contains("correlator=0"));
        // The complete tracker fires last, so this waits up to 5 s for it before counting every
        // tracker.
        for (int i = 0; i < 100 && requests("GET ads.jalvilix.net/track/complete") == 0; i++) {
            SdkRun.idle(50);
        }
        // The wrapper and the inline impression are both expected, and each event exactly once, so
        // a tracker fired twice fails the test.
        for (String event : new String[]{"impression?by=wrapper", "impression?by=inline", "start", "firstQuartile",
                "midpoint", "thirdQuartile", "complete"}) {
            assertEquals(event, 1, requests("GET ads.jalvilix.net/track/" + event));
        }
        String report = null;
        // Polls up to 15 s for the reporting call that carries start-ok, rescanning this test's
        // requests after each idle.
        for (int i = 0; i < 300 && report == null; i++) {
            SdkRun.idle(50);
            for (String r : requests()) {
                if (r.startsWith("GET api.jalvilix.net/rt?") && r.contains("start-ok")) report = r;
            }
        }
        assertTrue(report, report.contains(",ad:~ad-1"));
    }

    @Test
    public void macrosFillTheAppsTargetingInTheAdTag() throws Exception {
        SdkRun.playable("ad1.mp4", 4000);
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"plugins\":{\"dfp\":{\"prerollAdTag\":\"https://ads.jalvilix.net/video/ads/preroll.xml?cust_params=section%3Dnews\"}}}");
        // Set after start but before load, so the macros expand at load time: channel 2001 and a
        // VOD stream give vid%3D2001-VOD, which is encoded into cust_params next to the tag's own
        // section%3Dnews.
        JalvilixConfig.getInstance().dfp.setDFPClientCustomParam("vid", "{{CHANNEL_ID}}-{{STREAMTYPE}}");
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("STREAMINFO_AD_STARTED", 1));
        String adRequest = null;
        for (String r : requests()) {
            if (r.contains("/video/ads/preroll.xml")) adRequest = r;
        }
        assertTrue(adRequest, adRequest.contains("vid%3D2001-VOD") && adRequest.contains("section%3Dnews"));
    }

    @Test
    public void vmapAdRulesPlayTheStartBreakBeforeTheContent() throws Exception {
        SdkRun.playable("ad1.mp4", 4000);
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"plugins\":{\"dfp\":{\"prerollAdTag\":\"https://ads.jalvilix.net/video/ads/vmap.xml?ad_rule=1\"}}}");
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("STREAMINFO_AD_STARTED", 1));
        assertEquals("https://ads.jalvilix.net/coffee", app.last("STREAMINFO_AD_STARTED").getString("clickThroughURL"));
        assertEquals(1, app.last("STREAMINFO_ADPOD_STARTED").getInt("numOfAds"));
        assertTrue(app.await("VIDEO_STARTED", 2));
        assertTrue(!app.last("VIDEO_STARTED").getBoolean("curIsAd"));
        // The VMAP document is fetched exactly once, even though its start break is then played.
        assertEquals(1, requests("GET ads.jalvilix.net/video/ads/vmap.xml?ad_rule=1"));
    }

    @Test
    public void vpaidAdTalksToItsPlayerPageThroughTheBridge() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"plugins\":{\"vpaid\":{\"adUrl\":\"https://ads.jalvilix.net/video/ads/vpaid.xml\","
                + "\"player_url\":\"https://ads.jalvilix.net/video/ads/player.html\"}}}");
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        // The WebView the SDK loads the VPAID player page into; the loop waits up to 10 s for that
        // load.
        ShadowWebView page = shadowOf(ui.vpaidContainer);
        for (int i = 0; i < 200 && page.getLastLoadedUrl() == null; i++) {
            SdkRun.idle(50);
        }
        assertEquals("https://ads.jalvilix.net/video/ads/player.html", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, ui.vpaidContainer.getVisibility());
        // The object the SDK registered on the page under the name JalvilixVpaid, which the page's
        // script would call.
        final Object bridge = page.getJavascriptInterface("JalvilixVpaid");
        // The config JSON escapes slashes, so the adUnit URL is matched in its escaped form.
        assertTrue(call(bridge, "getConfig", null).contains("\"adUnit\":\"https:\\/\\/ads.jalvilix.net\\/video\\/ads\\/quiz.js\""));
        call(bridge, "dispatchEvent", "{\"eventName\":\"AD_START\"}");
        // AD_START from the page counts as the first VIDEO_STARTED.
        assertEquals(1, app.count("VIDEO_STARTED"));
        call(bridge, "dispatchEvent", "{\"eventName\":\"AD_VIDEO_FIRST_QUARTILE\"}");
        call(bridge, "dispatchEvent", "{\"eventName\":\"AD_COMPLETE\"}");
        // After AD_COMPLETE the content starts, making the second VIDEO_STARTED.
        assertTrue(app.await("VIDEO_STARTED", 2));
        assertTrue(!app.last("VIDEO_STARTED").getBoolean("curIsAd"));
        // One idle lets the main-thread work that hides the container run.
        SdkRun.idle(50);
        assertEquals(View.GONE, ui.vpaidContainer.getVisibility());
        // The last loaded URL is still the player page, so nothing was loaded into the view after
        // the ad finished.
        assertEquals("the completed ad is not played again", "https://ads.jalvilix.net/video/ads/player.html", page.getLastLoadedUrl());
    }

    /** What the player page's script does: calls the bridge on a thread of its own. */
    private static String call(final Object bridge, final String method, final String arg) throws Exception {
        // One-element arrays let the anonymous Runnable hand back a result or a failure to the
        // calling thread.
        final String[] result = new String[1];
        final AssertionError[] error = new AssertionError[1];
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null arg selects the no-argument overload and any other value selects the
                    // one-String overload, so getConfig and dispatchEvent share this helper.
                    Method m = arg == null ? bridge.getClass().getMethod(method) : bridge.getClass().getMethod(method, String.class);
                    // getMethod returns only public methods, but calling one reflectively through
                    // a non-public class still needs access to be granted.
                    m.setAccessible(true);
                    result[0] = (String) (arg == null ? m.invoke(bridge) : m.invoke(bridge, arg));
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside the bridge method arrives wrapped in
                    // InvocationTargetException, a ReflectiveOperationException, so it is caught
                    // here and rethrown on the test thread.
                    error[0] = new AssertionError(e);
                }
            }
        });
        page.start();
        // join both waits for the call and makes the worker's writes to the arrays visible before
        // they are read.
        page.join();
        if (error[0] != null) throw error[0];
        return result[0];
    }

    @Test
    public void imaPathWithoutAnAdPlaysTheContent() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"video\":{\"isImaSdkEnabled\":true},"
                + "\"plugins\":{\"dfp\":{\"adTagUrl\":\"https://ads.jalvilix.net/video/ads/preroll.xml\"}}}");
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        // With the IMA path on and this tag, content starts and no ad start is reported.
        assertEquals(0, app.count("STREAMINFO_AD_STARTED"));
    }

    @Test
    public void imaPathWithoutAnAdTagPlaysEachVideo() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"video\":{\"isImaSdkEnabled\":true},\"plugins\":{\"dfp\":{}}}");
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        // Loading the same video again has to produce a second VIDEO_STARTED, not stall after the
        // first.
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 2));
    }

    @Test
    public void externalCaptionsShowOnceTheViewerTurnsThemOn() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        start("{\"ui\":{\"isExternalCCActive\":true}}");
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        View ccButton = ui.findViewById(R.id.jalvilixCC);
        // The CC button is waited on for up to 5 s until it becomes visible.
        for (int i = 0; i < 100 && ccButton.getVisibility() != View.VISIBLE; i++) {
            SdkRun.idle(50);
        }
        // performClick returns true only when a click listener is set, so this also checks that
        // the button is wired.
        assertTrue(ccButton.performClick());
        TextView captions = (TextView) ui.findViewById(R.id.jalvilixCCView);
        for (int i = 0; i < 200 && captions.getText().length() == 0; i++) {
            SdkRun.idle(50);
        }
        assertEquals("Good morning.", captions.getText().toString());
    }

    @Test
    public void trackedVodMarksItsAdAndSeekingPlaysTheUnwatchedAdFirst() throws Exception {
        SdkRun.playable("tracked/master.m3u8", 15000);
        start("{\"video\":{\"isAdvancedVodExperienceEnabled\":true,\"gracePeriod\":-1}}");
        sdk.video.load("2002", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("STREAMINFO_ADPOD_LIST", 1));
        // adlist gives ad positions as percentages of content time: the ad starts at content 2 s
        // of 12 s (a 15 s stream minus a 3 s ad), which is 100 × 2 / 12 ≈ 16.67.
        assertEquals(100 * 2 / 12.0, app.last("STREAMINFO_ADPOD_LIST").getDoubleArray("adlist")[0], 0.01);
        assertTrue(app.await("VIDEO_PLAYHEAD", 1));
        assertEquals("Evening Show", ((TextView) ui.findViewById(R.id.jalvilixTitle)).getText().toString());

        // Content 8 s lies past the ad at content 2 s, which has not been watched yet.
        assertTrue(sdk.video.seek(8f));
        boolean inAd = false;
        for (int i = 0; i < 200 && !inAd; i++) {
            SdkRun.idle(50);
            // ots is stream time, and the ad occupies stream 2000 to 5000 ms, so a playhead in
            // that range means the ad is playing.
            long ots = app.last("VIDEO_PLAYHEAD").getLong("ots");
            inAd = ots >= 2000 && ots < 5000;
        }
        assertTrue("the ad is played", inAd);
        // Counts the content starts so far, so that the following await catches the content
        // resuming after the ad.
        int ended = app.count("STREAMINFO_CONTENT_STARTED");
        assertTrue(app.await("STREAMINFO_CONTENT_STARTED", ended + 1));
        // Waits up to 5 s for the stream to reach 11 s, the place the seek asked for.
        for (int i = 0; i < 100 && app.last("VIDEO_PLAYHEAD").getLong("ots") < 11000; i++) {
            SdkRun.idle(50);
        }
        // Content 0:08 is stream 0:11 (content 2 s, ad 3 s, content); the playhead is content time.
        Bundle playhead = app.last("VIDEO_PLAYHEAD");
        assertEquals("resumes at content 0:08", 11000, playhead.getLong("ots"), 500);
        // ts is ots minus the 3 s ad, give or take 1 ms: stream 11000 ms is content 8000 ms.
        assertEquals("content time", playhead.getLong("ots") - 3000, playhead.getLong("ts"), 1);
    }

    @Test
    public void trackedVodSoughtToItsStartWhileStoppedStartsWhenLoadedAgain() throws Exception {
        SdkRun.playable("tracked/master.m3u8", 15000);
        start("{\"video\":{\"isAdvancedVodExperienceEnabled\":true,\"gracePeriod\":-1}}");
        sdk.video.load("2002", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_PLAYHEAD", 1));
        assertTrue(sdk.video.stop());
        assertTrue(app.await("VIDEO_ENDED", 1));
        // The seek is made while playback is stopped, and it must still report success.
        assertTrue(sdk.video.seek(0f));
        sdk.video.load("2002", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 2));
        // The status can lag behind the event, so it is polled up to 5 s for STARTED.
        for (int i = 0; i < 100 && !sdk.video.getStatus().getString("state").equals("STARTED"); i++) {
            SdkRun.idle(50);
        }
        assertEquals("STARTED", sdk.video.getStatus().getString("state"));
    }

    @Test
    public void streamId3TagsGiveStreamInfoProgramAndCaptions() throws Exception {
        SdkRun.playable("meta/live.m3u8", 600000);
        start("{}");
        // Captions are turned on before any video is loaded.
        assertTrue(ui.findViewById(R.id.jalvilixCC).performClick());
        sdk.video.load("1003", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("STREAMINFO_CONTENT_STARTED", 1));
        assertTrue(app.await("NEW_PROGRAM_METADATA", 1));
        assertTrue(app.last("NEW_PROGRAM_METADATA").getString("metaDataString").contains("Noon Weather"));
        // Between the two content starts comes an ad pod announced as holding one ad.
        assertTrue(app.await("STREAMINFO_ADPOD_STARTED", 1));
        assertEquals(1, app.last("STREAMINFO_ADPOD_STARTED").getInt("numOfAds"));
        assertTrue(app.await("STREAMINFO_CONTENT_STARTED", 2));
        // Gives the caption view time to show the cue that arrived with the content.
        SdkRun.idle(100);
        assertEquals("Good evening", ((TextView) ui.findViewById(R.id.jalvilixCCView)).getText().toString());
    }

    @Test
    public void inStream608CaptionsFillTheCaptionRows() throws Exception {
        SdkRun.playable("cc/live.m3u8", 600000);
        start("{}");
        assertTrue(ui.findViewById(R.id.jalvilixCC).performClick());
        sdk.video.load("1004", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        // rows joins the shown caption rows with "|"; pop-on captions should leave the single row
        // HELLO.
        for (int i = 0; i < 200 && !rows(ui).equals("HELLO"); i++) {
            SdkRun.idle(50);
        }
        assertEquals("pop-on", "HELLO", rows(ui));
        for (int i = 0; i < 200 && !rows(ui).endsWith("NOON"); i++) {
            SdkRun.idle(50);
        }
        // Roll-up captions should leave two rows, with the older one on top.
        assertEquals("roll-up", "SUNNY|NOON", rows(ui));
    }

    /** The texts of the shown caption rows, top to bottom. */
    private static String rows(View view) {
        // A caption row is a shown TextView whose direct parent is a RelativeLayout; any other
        // TextView falls through to the loop and gives "".
        if (view instanceof TextView && view.getParent() instanceof RelativeLayout && view.isShown()) {
            return ((TextView) view).getText().toString();
        }
        String texts = "";
        // The instanceof check sits in the loop condition, so a view that is not a group simply
        // gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = rows(((ViewGroup) view).getChildAt(i));
            // Empty texts are skipped and a separator goes only between non-empty ones: children
            // "SUNNY", "" and "NOON" give "SUNNY|NOON".
            texts += texts.isEmpty() || text.isEmpty() ? text : "|" + text;
        }
        return texts;
    }
}
