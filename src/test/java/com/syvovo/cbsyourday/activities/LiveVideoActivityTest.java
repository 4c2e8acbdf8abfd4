package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.models.MediaStation;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoActivityTest {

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
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                schedules.incrementAndGet();
            }
        }, new IntentFilter(MediaStation.BROADCAST_SCHEDULE_UPDATE_SUCCESS));
        mActivity = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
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
        assertTrue(menu.findItem(R.id.action_watch).isVisible());

        mActivity.onOptionsItemSelected(menu.findItem(R.id.action_watch));
        Intent live = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LiveVideoActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("1001", live.getStringExtra(LiveVideoActivity.BUNDLE_JALVILIX_ID));
    }

    @Test
    public void watchLiveStaysHiddenWhenNoStationIsOnAir() {
        Menu menu = startAndWaitForSchedules(2);
        assertFalse(menu.findItem(R.id.action_watch).isVisible());
    }
}
