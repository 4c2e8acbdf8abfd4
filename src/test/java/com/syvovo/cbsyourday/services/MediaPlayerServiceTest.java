/*
 * Robolectric tests for radio playback through MediaPlayerService and for the alarm clock that
 * starts it. setUp creates the service with a ServiceController and gives its binder to the shadow
 * application, so the activities' bind requests reach this one instance; tearDown destroys it.
 * Tests act through MainActivity's side menu, AlarmActivity's form, AlarmReceiver and
 * BootReceiver. They check the service state, the stub server's request log and diagnostics,
 * shared preferences and the shadow AlarmManager.
 */
package com.syvovo.cbsyourday.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brirevio.library.audio.RadioLibrary;
import com.brirevio.library.audio.RealTimeAudioTrack;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.activities.AlarmActivity;
import com.syvovo.cbsyourday.activities.MainActivity;
import com.syvovo.cbsyourday.receivers.AlarmReceiver;
import com.syvovo.cbsyourday.receivers.BootReceiver;
import com.syvovo.cbsyourday.utils.SystemUtils;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.RadioRoutes;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    private Application mApp;
    private ServiceController<MediaPlayerService> mServiceController;
    private MediaPlayerService mService;
    /**
     * Added as a ShadowAudioTrack listener in setUp. The add and remove calls are static, so it is
     * removed after each test to keep listeners from piling up.
     */
    private final RealTimeAudioTrack mAudio = new RealTimeAudioTrack();

    @After
    public void finishStarted() {
        Wait.finishStarted();
        // The service is destroyed only after the tracked activities are finished.
        mServiceController.destroy();
        ShadowAudioTrack.removeAudioDataListener(mAudio);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ShadowAudioTrack.addAudioDataListener(mAudio);
        Wait.loadMarket(1);
        // The host's part: the running service answers binds.
        mServiceController = Robolectric.buildService(MediaPlayerService.class).create();
        mService = mServiceController.get();
        // onBind(null) is called directly to get the binder that the shadow hands to bind requests
        // for this component.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MediaPlayerService.class), mService.onBind(null));
    }

    private void clickMenu(MainActivity activity, String title) {
        // Clicks the first row whose title matches exactly and stops there. A missing title fails
        // the test instead of doing nothing.
        ListView menu = (ListView) activity.findViewById(R.id.listview_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MainActivity.MenuEntry) menu.getAdapter().getItem(i)).title.equals(title)) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    private void waitForState(final RadioLibrary.State state) {
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // Enum constants are compared by identity.
                return mService.getState() == state;
            }
        });
    }

    @Test
    public void aStationFromTheSideMenuPlaysHearsTheAppComeToTheForegroundAndStopsWhenChosenAgain() throws Exception {
        ActivityController<MainActivity> main = Wait.track(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity activity = main.get();
        clickMenu(activity, "News Radio");
        waitForState(RadioLibrary.State.kStatePlaying);
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return mService.getMetadata() != null;
            }
        });
        boolean provisioned = false;
        for (String request : StubServer.start().requests()) {
            // The regex must match the whole line, so TGT=yourday-android has to be the last query
            // parameter of a GET to /api/livestream.
            provisioned |= request.matches("GET .*/api/livestream\\?.*&TGT=yourday-android");
        }
        assertTrue(provisioned);

        // Pausing and then resuming the activity brings the app back to the foreground. The stub's
        // diagnostics must then hold a NewsRadio report with appForeground set to "true".
        main.pause().resume();
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                for (Map<String, String> report : RadioRoutes.diagnostics()) {
                    if ("NewsRadio".equals(report.get("station")) && "true".equals(report.get("appForeground"))) return true;
                }
                return false;
            }
        });

        // Choosing the playing station again must stop playback.
        clickMenu(activity, "News Radio");
        waitForState(RadioLibrary.State.kStateStopped);
    }

    @Test
    public void anAlarmOnceIsScheduledFiresOpensTheMainScreenWhichPlaysItsStationAndTurnsItselfOff() {
        MainActivity main = Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get();
        clickMenu(main, mApp.getString(R.string.alarm_clock));
        // AlarmActivity is built from the intent that MainActivity started. Enabling the alarm and
        // saving then schedules it.
        AlarmActivity alarm = Wait.track(Robolectric.buildActivity(AlarmActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
        ((CheckBox) alarm.findViewById(R.id.checkbox_alarm_enabled)).setChecked(true);
        alarm.findViewById(R.id.button_alarm_save).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // No station is picked on the form, and the saved alarm station is News Radio.
        assertEquals("News Radio", SystemUtils.getAlarmStation(mApp).getName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        // The trigger time must equal sp_alarm_date, which is read with a default of 0.
        assertEquals(prefs.getLong("sp_alarm_date", 0), scheduled.getTriggerAtMs());
        // The saved intent inside the PendingIntent must target AlarmReceiver.
        Intent ring = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());

        // Fires the alarm by hand. The read below defaults to true, so the assert passes only if
        // the receiver stored sp_alarm_enabled as false.
        new AlarmReceiver().onReceive(mApp, ring);
        assertFalse(prefs.getBoolean("sp_alarm_enabled", true));
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        // The receiver must have started an activity with BUNDLE_ALARM set.
        assertTrue(opened.getBooleanExtra(AlarmReceiver.BUNDLE_ALARM, false));
        // Building MainActivity from that intent must start playback.
        Wait.track(Robolectric.buildActivity(MainActivity.class, opened).setup());
        waitForState(RadioLibrary.State.kStatePlaying);
    }

    @Test
    public void aRebootReArmsARepeatingAlarm() {
        // Sets an enabled alarm with sp_alarm_repeat 127 and sp_alarm_time 25200 (7 * 3600).
        // commit() writes synchronously, so the receiver below can read the values.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("sp_alarm_enabled", true)
                .putInt("sp_alarm_repeat", 127).putInt("sp_alarm_time", 7 * 3600).commit();
        new BootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            // Other alarms may be scheduled too; the test only needs one whose intent targets
            // AlarmReceiver.
            armed |= AlarmReceiver.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(armed);
    }
}
