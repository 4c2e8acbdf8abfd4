/*
 * Each test registers streams with SdkRun.playable and notes how many calls a recorder (comScore,
 * LivePass, AppSdk, MediaTracker or the StubServer request log) already holds. It then plays a
 * video through play() with plugin settings and compares only the calls made after that mark.
 * play() builds an Activity, the config and the SDK, waits for SDK_READY, attaches a player view
 * and loads an MCP video. It returns once playback has ticked. One SdkRun is the SDK's listener
 * and the event counter awaited throughout, and tearDown destroys whichever SDK the test created.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.comscore.analytics.comScore;
import com.conviva.LivePass;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.nielsen.app.sdk.AppSdk;

import heartbeat.MediaTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/**
 * The analytics handlers of the active plugins, fed by a played video: what each hands its vendor
 * or the server; and the cast player's controls on a cast device.
 */
@RunWith(SdkTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JalvilixSDKAnalyticsTest {
    /**
     * Passed to getInstance as both listener arguments, so events from both reach the same
     * counter.
     */
    private final SdkRun app = new SdkRun();
    private Activity activity;
    private JalvilixSDK sdk;

    @After
    public void tearDown() {
        if (sdk != null) sdk.onDestroy();
    }

    /**
     * Plays with empty custom data.
     */
    private void play(String settings, String id) throws Exception {
        play(settings, id, "{}");
    }

    /**
     * Creates the config before getInstance and sets the player view as the activity's content
     * before initPlayer. It returns only once VIDEO_PLAYHEAD has counted 12, since await takes a
     * total count, as the count()+2 calls below show.
     */
    private void play(String settings, String id, String customData) throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, "test-key", "test-secret", new JSONObject(settings));
        sdk = JalvilixSDK.getInstance(activity, app, app);
        assertTrue(app.await("SDK_READY", 1));
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        sdk.video.initPlayer(activity, ui);
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        // Set on the options instance before load, so this load carries it.
        options.customData = new JSONObject(customData);
        sdk.video.load(id, VideoType.VIDEO_TYPE_MCP, options);
        assertTrue(app.await("VIDEO_PLAYHEAD", 12));
    }

    /**
     * A copy rather than the subList view, so the result stays fixed while the recorders keep
     * appending.
     */
    private static List<String> since(List<String> calls, int from) {
        return new ArrayList<>(calls.subList(from, calls.size()));
    }

    /** The first request since from that starts so, waited for; "" if none came. */
    private static String request(String start, int from) throws Exception {
        // Up to 200 polls with 50 ms idles, about ten seconds. On timeout it returns "", which the
        // callers' assert messages then show.
        for (int i = 0; i < 200; i++) {
            // start() is called again to reach the request log; only entries from index from
            // onward are searched.
            List<String> requests = StubServer.start().requests();
            for (String r : requests.subList(from, requests.size())) {
                if (r.startsWith(start)) return r;
            }
            SdkRun.idle(50);
        }
        return "";
    }

    @Test
    public void mobileTestReportsGoToTheSetServer() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        // Notes the log size before play so requests from earlier tests are ignored.
        int first = StubServer.start().requests().size();
        play("{\"plugins\":{\"jalvilixMobileTest\":{}}}", "2001");
        String start = request("GET api.jalvilix.net/mobileTest/automated-new/report.php?event=videostart&sid=", first);
        // The start report is matched by prefix; only its tail is checked here.
        assertTrue(start, start.endsWith("&tc=test1&vt=vod"));
    }

    @Test
    public void smartXmlVideoViewPingsFollowWatchedContent() throws Exception {
        SdkRun.playable("smart/master.m3u8", 15000);
        int first = StubServer.start().requests().size();
        // With gracePeriod -1 and ad tracking enabled, the first view ping must be the init one
        // with ct=0, and the first non-init ping must carry ct=5.
        play("{\"video\":{\"isAdTrackingEnabled\":true,\"isAdvancedVodExperienceEnabled\":true,\"gracePeriod\":-1}}", "2003");
        String view = "GET api.jalvilix.net/track/view?v=2003";
        assertEquals(view + "&init=1&ct=0", request(view + "&init=1&ct=0", first));
        assertEquals(view + "&init=0&ct=5", request(view + "&init=0", first));
    }

    /** The players' tick threads now running. */
    private static int tickThreads() {
        // Matches by thread name and liveness, so the cast test can compare counts before and
        // after casting.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("MediaPlayerAbstraction") && t.isAlive()) n++;
        }
        return n;
    }

    @Test
    public void castPlayerMutesStopsAndTicksOnce() throws Exception {
        SdkRun.playable("live-backup.m3u8", 600000);
        play("{\"ui\":{\"isChromecastActive\":true}}", "1001");
        // Local tick threads before casting. After the session and two more playheads the count
        // must be unchanged, so casting does not start a second ticking player.
        int ticking = tickThreads();
        VideoCastManager.getInstance().selectDevice("Living Room TV");
        assertTrue(app.await("CHROMECAST_DEVICE_SESSION_ESTABLISHED", 1));
        assertTrue(app.await("VIDEO_PLAYHEAD", app.count("VIDEO_PLAYHEAD") + 2));
        assertEquals(ticking, tickThreads());
        // Volume is set to 0.5 before mute, so unmute is seen to restore the cast device to that
        // level.
        assertTrue(sdk.video.setVolume(0.5f));
        assertTrue(sdk.video.mute());
        assertEquals(0.0, VideoCastManager.getInstance().getVolume(), 0);
        assertTrue(sdk.video.unmute());
        assertEquals(0.5, VideoCastManager.getInstance().getVolume(), 0);
        assertTrue(VideoCastManager.getInstance().isRemoteMediaPlaying());
        assertTrue(sdk.video.stop());
        // Polls up to 100 times at 50 ms until the remote media stops.
        for (int i = 0; i < 100 && VideoCastManager.getInstance().isRemoteMediaPlaying(); i++) {
            SdkRun.idle(50);
        }
        assertFalse(VideoCastManager.getInstance().isRemoteMediaPlaying());
        VideoCastManager.getInstance().disconnect();
    }

    @Test
    public void heartbeatTracksTheSessionWithItsMetadata() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        int first = MediaTracker.calls.size();
        play("{\"plugins\":{\"heartbeat\":{\"videoapp\":\"YourDay\",\"videoContextData\":{\"a.show\":\"show\"},"
                + "\"nielsen\":{\"assetID\":\"asset\",\"channel\":\"News\"}}}}", "2001", "{\"heartbeat\":{\"app\":\"phone\"}}");
        // Pause and resume, then onPause, give play, pause, play, pause after sessionStart; the
        // last pause comes from the activity lifecycle call.
        sdk.video.pause();
        assertTrue(app.await("VIDEO_PAUSED", 1));
        sdk.video.resume();
        assertTrue(app.await("VIDEO_RESUMED", 1));
        sdk.onPause();
        List<String> calls = since(MediaTracker.calls, first);
        // The first call merges three sources: a.show takes the video's name instead of the
        // settings value "show", and app=phone comes from custom data.
        assertTrue(calls.get(0), calls.get(0).startsWith("sessionStart {appName=YourDay, id=2001, length=60, name=Morning Show, "
                + "streamType=vod} {a.show=Morning Show, app=phone, nielsen.adloadtype=2, nielsen.airdate=airdate, nielsen.assetid=A-2001,"));
        assertEquals(Arrays.asList("play", "pause", "play", "pause"), calls.subList(1, 5));

        // A next video without derived metadata is tracked without the first one's.
        sdk.onResume();
        // A direct descriptor load with only a URL, so there is no video metadata for a.show.
        JSONObject descriptor = new JSONObject().put("url", SdkRun.STREAMS + "vod.m3u8")
                .put("video_format", "m3u8").put("isVod", true);
        sdk.video.load(descriptor.toString(), VideoType.VIDEO_TYPE_MCP_DIRECT, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 2));
        String next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            SdkRun.idle(50);
            // Starting at first + 1 skips the first session's sessionStart. The loop keeps the
            // last sessionStart seen, for up to 100 idles of 50 ms.
            for (String call : since(MediaTracker.calls, first + 1)) {
                if (call.startsWith("sessionStart")) next = call;
            }
        }
        // a.show falls back to the settings value instead of carrying over the first video's
        // "Morning Show".
        assertTrue(next, next.contains(" {a.show=show, "));
    }

    @Test
    public void aLiveProgramStartsTheVendorsLiveReports() throws Exception {
        SdkRun.playable("meta/live.m3u8", 600000);
        // Marks all three recorders before play so only this test's calls are compared.
        int nielsen = AppSdk.calls.size(), cv = LivePass.calls.size(), cs = comScore.calls.size();
        play("{\"plugins\":{\"comscore\":{\"c2\":\"123\"},\"conviva\":{\"customer_key\":\"ck\"},"
                + "\"nielsenTVR\":{\"app_name\":\"YourDay\",\"app_version\":\"1\",\"sf_code\":\"tvr\",\"app_id\":\"P2\"}}}", "1003");
        assertTrue(app.await("NEW_PROGRAM_METADATA", 1));
        // Eight more playheads give the Nielsen recorder time to reach playhead 1.
        assertTrue(app.await("VIDEO_PLAYHEAD", app.count("VIDEO_PLAYHEAD") + 8));
        assertTrue(since(comScore.calls, cs).contains("playVideoContentPart Live {c3=null, c4=null, ns_st_ci=5001, ns_st_pu=null, ns_st_st=null}"));
        List<String> metered = since(AppSdk.calls, nielsen);
        // This live program starts the Nielsen sequence at playhead 0, with a single startup for
        // the TVR plugin alone.
        assertEquals(Arrays.asList("startup", "play 5001", "metadata {}", "playhead 0"), metered.subList(0, 4));
        assertTrue(metered.toString(), metered.contains("playhead 1"));
        // Index 1, because the first Conviva call precedes the session.
        String session = since(LivePass.calls, cv).get(1);
        assertTrue(session, session.matches("createSession \\d+ no_assetname live=true \\S+/meta/live.m3u8 .*"));
    }

    @Test
    public void vendorHandlersReportThePlayedVideo() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        int cs = comScore.calls.size(), nielsen = AppSdk.calls.size(), cv = LivePass.calls.size();
        play("{\"plugins\":{\"comscore\":{\"c2\":\"123\",\"publisher_secret\":\"s\"},"
                + "\"nielsenDCR\":{\"app_name\":\"YourDay\",\"app_version\":\"1\",\"sf_code\":\"dcr\",\"app_id\":\"P1\",\"channel\":\"News\"},"
                + "\"nielsenTVR\":{\"app_name\":\"YourDay\",\"app_version\":\"1\",\"sf_code\":\"tvr\",\"app_id\":\"P2\"},"
                + "\"conviva\":{\"customer_key\":\"ck\",\"service_url\":\"https://api.jalvilix.net/conviva\"}}}", "2001");
        // Joined with newlines so the C2 and publisher secret calls can be checked as the first
        // two, in that order.
        String scored = String.join("\n", since(comScore.calls, cs));
        assertTrue(scored, scored.startsWith("setCustomerC2 123\nsetPublisherSecret s"));
        assertTrue(scored, scored.contains("playVideoContentPart LongFormOnDemand {"));
        assertTrue(scored, scored.contains("ns_st_ci=2001, ns_st_cl=60000"));
        List<String> conviva = since(LivePass.calls, cv);
        assertEquals("initWithSettings ck {gatewayUrl=https://api.jalvilix.net/conviva}", conviva.get(0));
        // createSession is the second Conviva call; the third sets the 60000 ms duration
        // registered by playable.
        assertTrue(conviva.get(1), conviva.get(1).matches("createSession (\\d+) \\[2001\\]  - Morning Show live=false \\S+vod.m3u8 .*"));
        assertTrue(conviva.get(2), conviva.get(2).matches("setCurrentStreamMetadata \\d+ \\{duration=60000\\}"));
        List<String> metered = since(AppSdk.calls, nielsen);
        // Two startups because both nielsenDCR and nielsenTVR are configured; play carries the DCR
        // channel "News".
        assertEquals(Arrays.asList("startup", "startup", "play News", "metadata {}", "playhead 1"), metered.subList(0, 5));

        // The opt-out URL ends with the DCR app id P1, not TVR's P2.
        assertTrue(sdk.analytics.getNielsenUserOptOutUrl().endsWith("appid=P1"));
        assertTrue(sdk.analytics.setNielsenUserOptOutUrl(AppSdk.OPT_OUT_RESULT));
        int optedOut = AppSdk.calls.size();
        assertTrue(app.await("VIDEO_PLAYHEAD", app.count("VIDEO_PLAYHEAD") + 8));
        // optedOut - 2 starts at the two calls recorded up to the opt-out. The list equals exactly
        // those two, so no Nielsen call was recorded during the eight playheads that followed.
        assertEquals(Arrays.asList("opted out", "opted out"), since(AppSdk.calls, optedOut - 2));
    }
}
