/*
 * Checks that a boot arms a repeating refresh alarm and that running the refresh it targets loads
 * the config again and announces new content. The test boots through BootReceiver, reads the alarm
 * and its saved intent from Robolectric's alarm shadow, then hands that same intent to
 * RefreshService. It counts local content_update_success broadcasts and, before and after the run,
 * config requests in the StubServer request log.
 */
package com.syvovo.cbsyourday.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.receivers.BootReceiver;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void bootArmsTheRefreshWhichReloadsTheConfigAndTellsTheScreens() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // With rc_config_location set to 1, the refresh is expected to fetch config/1.json, the
        // exact request that loads() counts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rc_config_location", 1).apply();
        Wait.loadMarket(1);

        // The receiver is called directly with a boot intent, so no broadcast dispatch is
        // involved.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The test takes the next scheduled alarm to be the one the boot just set.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 900 * 1000 ms: the alarm must repeat every 900 seconds.
        assertEquals(900 * 1000L, alarm.getIntervalMs());
        // The intent saved in the alarm's PendingIntent is exactly what the alarm would deliver,
        // and it is reused below to run the service.
        Intent refresh = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RefreshService.class.getName(), refresh.getComponent().getClassName());

        final AtomicInteger updates = new AtomicInteger();
        // The counter is registered before the service runs, so a broadcast sent during the run is
        // still caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter("localbroadcast.content_update_success"));
        // With the market cleared, the refresh is expected to load the config exactly once more.
        SyvoVoApplication.setMarket(null);
        // Config loads from earlier steps may already be in the log, so the check compares against
        // this count rather than against zero.
        int loadsBefore = loads();
        // The service is created and its onHandleIntent is called directly on the test thread
        // instead of through a worker.
        Robolectric.buildIntentService(RefreshService.class, refresh).create().get().onHandleIntent(refresh);
        // The broadcast may come later than onHandleIntent's return, so the test polls until
        // exactly one update has arrived.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return updates.get() == 1;
            }
        });
        assertEquals(loadsBefore + 1, loads());
    }

    private static int loads() throws Exception {
        int loads = 0;
        for (String request : StubServer.start().requests()) {
            // The match is exact, so each entry must read as the method followed by host and path.
            loads += request.equals("GET localhost/config/1.json") ? 1 : 0;
        }
        return loads;
    }
}
