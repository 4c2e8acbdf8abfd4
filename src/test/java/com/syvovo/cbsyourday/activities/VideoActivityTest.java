/*
 * Tests VideoActivity and its AdPlayer under Robolectric. Activities are built from intents that
 * carry the video URL and a play-ad flag. The ad tag URLs requested are read back from log entries
 * under the "AdError" tag, and playback is checked through ShadowVideoView's path and states. One
 * test reaches the player from a front-page widget of MainActivity to check the pre-roll
 * alternation; the others open VideoActivity directly or drive AdPlayer by hand.
 */
package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.widgets.AdPlayer;
import com.syvovo.cbsyourday.widgets.CategoryWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.StubServer;

/**
 * Under Robolectric a VideoView does not decode: its shadow keeps the path and the play state,
 * and the test ends a clip by calling the completion listener the view registered.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * The content URL expected both in the intent the main screen sends and in the VideoView's
     * path.
     */
    private static final String FORECAST = "http://localhost/video/forecast.mp4";

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * setup() runs the activity through resume, so by the time this returns, playback or an ad
     * request has already begun.
     */
    private static ActivityController<VideoActivity> open(String url, boolean playAd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(VideoActivity.BUNDLE_VIDEO_URL, url).putExtra(VideoActivity.BUNDLE_PLAY_AD, playAd);
        return Wait.track(Robolectric.buildActivity(VideoActivity.class, intent).setup());
    }

    private static ShadowVideoView video(VideoActivity activity) {
        // The shadow of the content VideoView, whose path and state the assertions read.
        return shadowOf((VideoView) activity.findViewById(R.id.videoview_content));
    }

    /** The ad tag URLs asked for: the stand-in answers each with an error naming it. */
    private static List<String> adRequests() {
        List<String> urls = new ArrayList<>();
        // Each message reads "No ads for <url>", so stripping the prefix leaves the URL; the list
        // keeps log order and is empty when no ad was asked for.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdError")) {
            urls.add(item.msg.replace("No ads for ", ""));
        }
        return urls;
    }

    @Test
    public void aTappedVideoAsksForAPreRollThenPlaysAndTheScreenClosesAtItsEnd() {
        // Market 1, whose ad tag carries tag=boston in cust_params, as checked below.
        Wait.loadMarket(1);
        ActivityController<MainActivity> controller = Wait.track(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = controller.get();
        final LinearLayout container = (LinearLayout) main.findViewById(R.id.linearlayout_front_page_container);
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // The widget at index 4 must be a CategoryWidget with more than one child before
                // its child 1, the video row, is clicked.
                return container.getChildAt(4) instanceof CategoryWidget && ((CategoryWidget) container.getChildAt(4)).getChildCount() > 1;
            }
        });
        View item = ((CategoryWidget) container.getChildAt(4)).getChildAt(1);

        // preroll_frequency 2: the first video opened has no pre-roll, the second has one.
        item.performClick();
        // getNextStartedActivity consumes the intent, so the second call below returns the intent
        // from the second click.
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(FORECAST, first.getStringExtra(VideoActivity.BUNDLE_VIDEO_URL));
        // The default is true, so this passes only if the extra is explicitly false.
        assertFalse(first.getBooleanExtra(VideoActivity.BUNDLE_PLAY_AD, true));
        item.performClick();
        Intent second = shadowOf(main).getNextStartedActivity();
        // The default is false, so this passes only if the extra is explicitly true.
        assertTrue(second.getBooleanExtra(VideoActivity.BUNDLE_PLAY_AD, false));
        controller.pause().stop();

        VideoActivity activity = Wait.track(Robolectric.buildActivity(VideoActivity.class, second).setup()).get();
        // The two calls each rebuild the list from the log; exactly one ad request is expected.
        assertEquals(1, adRequests().size());
        assertTrue(adRequests().get(0).startsWith("http://pubads.g.doubleclick.net/gampad/ads?cust_params=tag%3Dboston&"));
        // No ad came, so the video plays.
        ShadowVideoView video = video(activity);
        assertEquals(FORECAST, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The completion listener gets null for the MediaPlayer, so it must not use its argument.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        // Started once: a replay would have started it again.
        assertEquals(-1, video.getPrevVideoState());
    }

    @Test
    public void withoutAPreRollTheVideoPlaysAtOnceEndsOnceAndPauseAndStopReachIt() {
        ActivityController<VideoActivity> controller = open(FORECAST, false);
        ShadowVideoView video = video(controller.get());
        // With play-ad false, no ad tag is requested at all.
        assertEquals(0, adRequests().size());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        video.getOnCompletionListener().onCompletion(null);
        assertTrue(controller.get().isFinishing());
        assertEquals(-1, video.getPrevVideoState());
        // Lifecycle calls still reach the view after the activity has begun finishing: pause gives
        // PAUSE, and stop then destroy leave it at STOP.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.stop().destroy();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void theAdTagCarriesTheTargetingValuesAndTheVideoUrlEncoded() {
        Wait.loadMarket(1);
        // commit() writes synchronously, so the coordinates are in place before the activity
        // builds its ad tag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sp_lat", "42.36").putString("sp_lng", "-71.06").commit();
        // The query characters make the content URL need encoding to survive as a single "url"
        // parameter.
        String content = FORECAST + "?a=1&b=2";
        open(content, true);

        Uri tag = Uri.parse(adRequests().get(0));
        // The coordinates appear only inside cust_params, and there is no top-level "lat"
        // parameter.
        assertEquals("tag=boston&lat=42.36&long=-71.06", tag.getQueryParameter("cust_params"));
        assertNull(tag.getQueryParameter("lat"));
        // getQueryParameter decodes the value, so equality shows the whole URL, including its "&",
        // came through intact.
        assertEquals(content, tag.getQueryParameter("url"));
        assertEquals("vp", tag.getQueryParameter("env"));
    }

    @Test
    public void anAdPlaysInThePlayerWithItsEventsToTheAdsSdkAndTheContentFollows() {
        // Opened with play-ad false, so no ad request interferes while AdPlayer is driven
        // directly.
        VideoActivity activity = open(FORECAST, false).get();
        AdPlayer player = (AdPlayer) activity.findViewById(R.id.adplayer);
        ShadowVideoView video = video(activity);
        final List<String> events = new ArrayList<>();
        // Records the order of the callbacks AdPlayer reports to the ads SDK.
        player.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
            public void onPlay() { events.add("play"); }
            public void onPause() { events.add("pause"); }
            public void onResume() { events.add("resume"); }
            public void onError() { events.add("error"); }
            public void onEnded() { events.add("ended"); }
        });

        String ad = "http://localhost/video/council.mp4";
        player.loadAd(ad);
        player.playAd();
        player.pauseAd();
        player.resumeAd();
        assertEquals(ad, video.getVideoPath());
        assertFalse(player.isContentPlaying());
        // Ending the ad clip must report "ended" and then switch the same VideoView to the
        // content.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("play", "pause", "resume", "ended"), events);

        // The end of the ad starts the content, whose own events are not the ads SDK's.
        assertTrue(player.isContentPlaying());
        assertEquals(FORECAST, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertFalse(activity.isFinishing());
        ((VideoView) activity.findViewById(R.id.videoview_content)).pause();
        assertEquals(4, events.size());
    }
}
