/*
 * Drives the video SDK the way an app does, inside a Robolectric activity, with the stub server
 * started once for the class. Each test builds a config, gets the SDK with an SdkRun that serves
 * as both listener arguments and records every event name with its bundle, and then waits on those
 * events by name and count. startPlayer keeps the order playback needs: instance, SDK_READY, the
 * player UI set as content, then initPlayer. The tests cover loading by id and by descriptor,
 * controls and lifecycle, session replacement, failover, the player view's states and layout, and
 * pinger threads.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/**
 * The video SDK as an app uses it: configure, start, attach a player view, load and play.
 */
@RunWith(SdkTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JalvilixSDKTest {
    /**
     * Passed to getInstance as both listeners; await(name, n) waits for the n-th event of that
     * name and reports whether it came.
     */
    private final SdkRun app = new SdkRun();
    private Activity activity;
    private JalvilixSDK sdk;
    private JalvilixPlayerUI ui;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts with a config tied to the activity; the first test replaces it to show
        // that getInstance needs one.
        JalvilixConfig.createNew(activity, "test-key", "test-secret", new JSONObject());
    }

    @After
    public void tearDown() {
        // Only destroyed when a test created it; a test that destroys it itself sets it to null.
        if (sdk != null) sdk.onDestroy();
    }

    private void startPlayer() {
        sdk = JalvilixSDK.getInstance(activity, app, app);
        assertTrue(app.await("SDK_READY", 1));
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        assertTrue(sdk.video.initPlayer(activity, ui));
    }

    @Test
    public void initialiseSendsSdkReadyOnlyAfterConfig() {
        // A config built with a null context counts as no config, so getInstance throws until a
        // real one is made.
        JalvilixConfig.createNew(null, "test-key", "test-secret", new JSONObject());
        try {
            JalvilixSDK.getInstance(activity, app, app);
            fail("no config");
        } catch (JalvilixSDKException expected) {
        }
        JalvilixConfig.createNew(activity, "test-key", "test-secret", new JSONObject());
        sdk = JalvilixSDK.getInstance(activity, app, app);
        assertTrue(app.await("SDK_READY", 1));
    }

    @Test
    public void loadByIdPlaysAndPlayheadAdvances() {
        SdkRun.playable("vod.m3u8", 60000);
        startPlayer();
        assertTrue(sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance()));
        assertTrue(app.await("VIDEO_LOAD_SUCCESS", 1));
        // Load started must come before load success.
        assertTrue(app.events.indexOf("VIDEO_LOAD_STARTED") < app.events.indexOf("VIDEO_LOAD_SUCCESS"));
        assertEquals(SdkRun.STREAMS + "vod.m3u8", app.last("VIDEO_LOAD_SUCCESS").getString("playURL"));
        assertTrue(app.await("VIDEO_STARTED", 1));
        assertTrue(app.await("VIDEO_PLAYHEAD", 3));
        // The ts of the first playhead event must be below that of the latest, so the playhead
        // moved.
        long first = app.bundles.get(app.events.indexOf("VIDEO_PLAYHEAD")).getLong("ts");
        assertTrue(app.last("VIDEO_PLAYHEAD").getLong("ts") > first);

        // An id the stub does not know fails with error code 404.
        sdk.video.load("9999", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_LOAD_FAILURE", 1));
        assertEquals(404, app.last("VIDEO_LOAD_FAILURE").getInt("errorCode"));
    }

    @Test
    public void loadFromDescriptorThenControlsAndLifecycle() throws Exception {
        SdkRun.playable("vod.m3u8", 60000);
        startPlayer();
        JSONObject descriptor = new JSONObject().put("url", SdkRun.STREAMS + "vod.m3u8")
                .put("video_format", "m3u8").put("isVod", true);
        sdk.video.load(descriptor.toString(), VideoType.VIDEO_TYPE_MCP_DIRECT, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_PLAYHEAD", 1));
        // A direct descriptor load reports "xurl" as its mcpid.
        assertEquals("xurl", app.last("VIDEO_LOAD_SUCCESS").getString("mcpid"));

        assertTrue(sdk.video.pause());
        assertTrue(app.await("VIDEO_PAUSED", 1));
        assertTrue(sdk.video.resume());
        assertTrue(app.await("VIDEO_RESUMED", 1));
        assertTrue(sdk.video.seek(30f));
        // Waits for two playhead events beyond those seen so far, so the check reads a playhead
        // from after the seek; seek takes seconds and ts is in ms, so 30f must give at least
        // 30000.
        assertTrue(app.await("VIDEO_PLAYHEAD", app.count("VIDEO_PLAYHEAD") + 2));
        assertTrue(app.last("VIDEO_PLAYHEAD").getLong("ts") >= 30000);
        assertTrue(sdk.video.mute() && sdk.video.unmute() && sdk.video.setVolume(0.5f));
        // goLive returns false on a VOD item.
        assertFalse(sdk.video.goLive());
        JSONObject status = sdk.video.getStatus();
        assertEquals("vod", status.getString("videoType"));
        assertEquals("STARTED", status.getString("state"));

        sdk.onPause();
        // Activity pause and resume give a second paused and resumed event, hence the count of 2.
        assertTrue(app.await("VIDEO_PAUSED", 2));
        sdk.onResume();
        assertTrue(app.await("VIDEO_RESUMED", 2));
        assertTrue(sdk.video.stop());
        assertTrue(app.await("VIDEO_ENDED", 1));
        assertTrue(app.last("VIDEO_ENDED").getBoolean("isStopped"));
        sdk.onDestroy();
        int events = app.events.size();
        // Nothing may fire in the 500 ms after onDestroy.
        SdkRun.idle(500);
        assertEquals(events, app.events.size());
        sdk = null;
    }

    @Test
    public void aClosedSessionStopsAndASecondInitPlayerClosesTheFirst() {
        SdkRun.playable("vod.m3u8", 60000);
        startPlayer();
        VideoSession first = new VideoSession(activity, ui);
        first.close();
        // stopVideo still returns true on a session that is already closed.
        assertTrue(first.stopVideo(true));

        assertTrue(sdk.video.initPlayer(activity, ui));
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_PLAYHEAD", 1));
        // After the second initPlayer, only one start occurs.
        assertEquals(1, app.count("VIDEO_STARTED"));
    }

    @Test
    public void failingPlayUrlMovesToBackupUrl() {
        // Only the backup stream is served, so channel 1001 starts from its backup URL without a
        // channel failover.
        SdkRun.playable("live-backup.m3u8", 600000);
        startPlayer();
        sdk.video.load("1001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        assertEquals(0, app.count("VIDEO_FAILOVER_SUCCESS"));
    }

    @Test
    public void failingChannelMovesToFailoverChannel() {
        // Only the second channel's stream is served, so 1001 must fail over to channel 1002 and
        // load it.
        SdkRun.playable("channel2.m3u8", 600000);
        startPlayer();
        sdk.video.load("1001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_FAILOVER_SUCCESS", 1));
        assertEquals("1002", app.last("VIDEO_FAILOVER_SUCCESS").getString("failoverchannel"));
        assertTrue(app.await("VIDEO_STARTED", 1));
        assertEquals("1002", app.last("VIDEO_LOAD_SUCCESS").getString("mcpid"));
    }

    @Test
    public void formatsOfTheSameRankCompareEvenWithoutAName() {
        // A null format name ranks the same as webm, in either argument position.
        assertEquals(0, Playable.comparePlayableFormats(null, "webm"));
        assertEquals(0, Playable.comparePlayableFormats("webm", null));
    }

    @Test
    public void playerViewShowsLoadingPlayingErrorAndDialog() {
        SdkRun.playable("live-backup.m3u8", 600000);
        startPlayer();
        View spinner = ui.findViewById(R.id.spinningWheel);
        sdk.video.load("1001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        SdkRun.idle(100);
        // Once started, the spinner hides, the live badge shows and the seek bar stays hidden for
        // live content.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.jalvilixLive).getVisibility());
        assertEquals(View.INVISIBLE, ui.findViewById(R.id.jalvilixSeekBar).getVisibility());
        assertEquals("Live News", ((TextView) ui.findViewById(R.id.jalvilixTitle)).getText().toString());

        // Only the backup stream is served here, so channel 1002 fails and shows the error text
        // and the overlay button.
        sdk.video.load("1002", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_PLAYBACK_ERROR", 1));
        SdkRun.idle(100);
        assertEquals(View.VISIBLE, ui.findViewById(R.id.errorText).getVisibility());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.overlayButton).getVisibility());

        ui.player.showMessageDialog("No connection", "Try again", new Bundle());
        SdkRun.idle(50);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No connection", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void videoWiderThanTheLandscapeViewIsFittedInIt() {
        startPlayer();
        ui.player.setVideoViewSize(2560, 1080);
        View surface = ui.findViewById(R.id.surfaceView);
        surface.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(300, surface.getMeasuredWidth());
        // The 2560×1080 video is fitted to the 300 px width: 300 × 1080 / 2560 = 126.56, truncated
        // to 126.
        assertEquals(126, surface.getMeasuredHeight());
    }

    @Test
    public void eachPlayedItemLeavesOnePingerThread() {
        SdkRun.playable("vod.m3u8", 60000);
        startPlayer();
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 1));
        sdk.video.load("2001", VideoType.VIDEO_TYPE_MCP, JalvilixPlaybackOptions.getInstance());
        assertTrue(app.await("VIDEO_STARTED", 2));
        int pingers = 0;
        // The first pass always runs; after that the loop keeps going while more than one pinger
        // thread is alive, for up to 40 passes of 50 ms.
        for (int i = 0; i < 40 && (i == 0 || pingers > 1); i++) {
            SdkRun.idle(50);
            pingers = SdkRun.liveThreads("Pinger");
        }
        assertEquals(1, pingers);
    }
}
