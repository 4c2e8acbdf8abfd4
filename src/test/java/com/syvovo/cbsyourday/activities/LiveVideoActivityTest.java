/*
 * Checks the live-video path through the main screen and the live screen against the stub server.
 * Whether the toolbar's watch-live item appears depends on the chosen market's station schedules.
 * The live screen, opened with a station id, configures the video SDK and plays the stream through
 * Robolectric's media player. It also closes when the stream cannot be played, loads nothing once
 * closed, and shows the app's own message without a network. Each test loads its market first, and
 * screens are tracked through Wait so the @After closes them.
 */
package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.jalvilix.androidsdk.SdkTestRunner;
import com.jalvilix.androidsdk.ValidSurfaceShadow;
import com.jalvilix.androidsdk.integration.JalvilixConfig;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.models.MediaStation;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * The SDK's own runner and shadow are used. Conscrypt mode is off, so Robolectric does not install
 * Conscrypt as the security provider for these tests.
 */
@RunWith(SdkTestRunner.class)
@Config(shadows = ValidSurfaceShadow.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LiveVideoActivityTest {

    /**
     * Set by startAndWaitForSchedules; only the tests that start the main screen use it.
     */
    private MainActivity mActivity;

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Starts the main screen of the market and waits until its stations' schedules arrived. */
    private Menu startAndWaitForSchedules(int marketId) {
        Wait.loadMarket(marketId);
        final AtomicInteger schedules = new AtomicInteger();
        // Registered before the main screen is built, so a schedule broadcast sent during its
        // setup is counted too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                schedules.incrementAndGet();
            }
        }, new IntentFilter(MediaStation.BROADCAST_SCHEDULE_UPDATE_SUCCESS));
        mActivity = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Waits for at least one schedule-success broadcast; only then is the toolbar menu read.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return schedules.get() > 0;
            }
        });
        return ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void watchLiveShowsWhileAStationIsOnAirAndOpensItsLiveScreen() {
        Menu menu = startAndWaitForSchedules(1);
        // With market 1 a station is on air, so the item is visible. Market 2 in the next test has
        // none.
        assertTrue(menu.findItem(R.id.action_watch).isVisible());

        mActivity.onOptionsItemSelected(menu.findItem(R.id.action_watch));
        Intent live = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LiveVideoActivity.class.getName(), live.getComponent().getClassName());
        // The intent carries the same station id that openLive below passes.
        assertEquals("1001", live.getStringExtra(LiveVideoActivity.BUNDLE_JALVILIX_ID));
    }

    @Test
    public void watchLiveStaysHiddenWhenNoStationIsOnAir() {
        Menu menu = startAndWaitForSchedules(2);
        assertFalse(menu.findItem(R.id.action_watch).isVisible());
    }

    /** Opens Boston's live station the way the watch-live item does; the user refuses location. */
    private LiveVideoActivity openLive() {
        Wait.loadMarket(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveVideoActivity.class)
                .putExtra(LiveVideoActivity.BUNDLE_JALVILIX_ID, "1001");
        LiveVideoActivity live = Wait.track(Robolectric.buildActivity(LiveVideoActivity.class, intent).setup()).get();
        // Answers the location request with both permissions denied, so the tests run without
        // location.
        live.onRequestPermissionsResult(LocationActivity.REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        return live;
    }

    @Test
    public void theLiveScreenConfiguresTheSdkAndPlaysTheStation() {
        // The host's part: its media player can play the station's backup stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://stream.jalvilix.net/video/live-backup.m3u8"),
                new ShadowMediaPlayer.MediaInfo(600000, 10));
        // The stream was registered just above with a 600000 ms duration and a 10 ms preparation
        // delay in the shadow player. This happens before the screen opens.
        final LiveVideoActivity live = openLive();
        // The stream started: the control bar shows LIVE and its pause button.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                ImageButton playPause = (ImageButton) live.findViewById(com.jalvilix.androidsdk.R.id.jalvilixPlayPause);
                return live.findViewById(com.jalvilix.androidsdk.R.id.jalvilixLive).getVisibility() == View.VISIBLE
                        && shadowOf(playPause.getDrawable()).getCreatedFromResId() == com.jalvilix.androidsdk.R.drawable.pause;
            }
        });
        JalvilixConfig config = JalvilixConfig.getInstance();
        // All three plugins must be active. The ad parameters must carry the market's name, Boston
        // for market 1.
        assertTrue(config.plugin.isActive(JalvilixConfig.Plugin.dfp) && config.plugin.isActive(JalvilixConfig.Plugin.heartbeat)
                && config.plugin.isActive(JalvilixConfig.Plugin.comscore));
        assertTrue(config.dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.customParams).contains("Boston"));
        // After a good start the screen stays open, unlike in the failing-stream test below.
        assertFalse(live.isFinishing());
    }

    @Test
    public void theLiveScreenClosesWhenTheStreamFails() {
        // No media info is registered for the stream in this test, so the shadow player has
        // nothing to play. The screen is expected to finish on its own.
        final LiveVideoActivity live = openLive();
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return live.isFinishing();
            }
        });
    }

    @Test
    public void leavingTheLiveScreenBeforeTheStationLoadsLoadsNothing() {
        openLive();
        // The SDK is ready 100 ms after it starts; the station's load waits 500 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // At 200 ms the SDK is ready, but the station's load, due at 100 + 500 = 600 ms, has not
        // run yet. Closing the screens now and then idling 1 s carries the clock to 1200 ms, past
        // that point. The test passes if nothing throws. finishStarted also empties the tracked
        // list, so the @After has nothing left to close.
        Wait.finishStarted();
        // The load's time comes with the screen gone: nothing is loaded and nothing fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void withNoNetworkTheLiveScreenShowsTheAppsMessage() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network before the screen opens, so any connectivity check it makes
        // finds none.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openLive();
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Compared against the app's own resource string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.jalvilix_no_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
