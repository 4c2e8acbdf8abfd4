/*
 * Tests SelectCityActivity under Robolectric against StubServer. Each test launches the screen
 * from the package's launch intent and picks a city, either from the list or by location. It then
 * checks what landed in default shared preferences, the selected market, the push tags and which
 * activity was started next. setUp blocks until RemoteConfig holds a config, and the helpers poll
 * until the push prompt appears and until MainActivity is started. The server is started once for
 * the class; the no-server test stops it and restarts it in a finally block so later tests can
 * still reach it.
 */
package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.utils.JSONHelper;
import com.urbanairship.UAirship;

import is.gangverk.remoteconfig.RemoteConfig;

import java.util.Arrays;
import java.util.HashSet;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest {

    private Application mApp;
    /**
     * Default shared preferences, read by the assertions; reading "rc_config_location" with a
     * default of -1 tells "nothing stored" apart from a stored market id.
     */
    private SharedPreferences mPrefs;

    @After
    public void finishStarted() {
        // JUnit runs @After methods whether the test passed or failed, so this also runs after a
        // failed assertion.
        Wait.finishStarted();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // StubServer.start() is called again in the tests, both to read the running server's
        // request log and to restart it after stop().
        StubServer.start();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The app asked for the global config when it started.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // No city can be picked before this returns, because every test starts only after
                // the config is non-null.
                return RemoteConfig.getInstance().getConfig() != null;
            }
        });
    }

    private SelectCityActivity launch() {
        // The package's launch intent, so the screen opens as it would from the launcher.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Robolectric's setup() takes the activity through create, start, postCreate, resume and
        // visible before get() returns it.
        return Wait.track(Robolectric.buildActivity(SelectCityActivity.class, launcher).setup()).get();
    }

    private void waitForMain(final SelectCityActivity activity) {
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity does not consume the intent, so a later wait or
                // assertion can still see it.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                // Only an intent for MainActivity ends the wait; any other started activity keeps
                // it polling.
                return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        });
    }

    private void answerPushPrompt(SelectCityActivity activity) {
        // The spinner shown while the config loads is a dialog too.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // ProgressDialog is a subclass of AlertDialog, so getLatestAlertDialog can return
                // the spinner; the wait holds until some other dialog is the latest.
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        // Accepting the prompt is what the first test relies on when it expects user notifications
        // to be enabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void choosingACityFromTheServersListStoresItAndOpensTheMainScreen() throws Exception {
        SelectCityActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.listview_select_city);
        // populateItems makes the ListView build its rows without a layout pass, so getCount and
        // performItemClick work.
        shadowOf(list).populateItems();
        assertEquals(1 + 3, list.getCount());

        // Clicking position 2 must store market id 2, select Chicago and request config/2.json, as
        // the assertions below check.
        shadowOf(list).performItemClick(2);
        answerPushPrompt(activity);
        waitForMain(activity);

        assertEquals(2, mPrefs.getInt("rc_config_location", -1));
        assertEquals("Chicago", SyvoVoApplication.getMarket().getSelectedCity().getName());
        // The tag set must match exactly, so an extra or missing tag fails the test.
        assertEquals(new HashSet<>(Arrays.asList("chicago", "breaking", "weather")),
                UAirship.shared().getPushManager().getTags());
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        // Request log entries read as "METHOD host/path".
        assertTrue(StubServer.start().requests().contains("GET localhost/config/2.json"));

        // After a restart the kept choice opens the main screen at once.
        RemoteConfig.getInstance().init(mApp);
        // Re-initialising RemoteConfig and clearing the market mimics a restart; the new launch
        // must reach MainActivity with no list click at all.
        SyvoVoApplication.setMarket(null);
        waitForMain(launch());
        assertEquals("Chicago", SyvoVoApplication.getMarket().getSelectedCity().getName());
    }

    @Test
    public void aScreenClosedWhileItsCityLoadsIsLeftAlone() {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // The controller is kept so the test can drive the lifecycle by hand once the click is
        // made.
        ActivityController<SelectCityActivity> controller = Wait.track(Robolectric.buildActivity(SelectCityActivity.class, launcher).setup());
        ListView list = (ListView) controller.get().findViewById(R.id.listview_select_city);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(3);
        // The screen is destroyed while the config for market 3 is still loading.
        controller.pause().stop().destroy();

        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // Once the config for market 3 has loaded, the finished load must not have started
                // MainActivity or replaced the spinner with the push prompt.
                return JSONHelper.getInt(RemoteConfig.getInstance().getConfig(), "selected_city.market_id") == 3;
            }
        });
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void nearMePicksTheNearestCity() {
        // Granting the permission up front lets the Near Me click skip the permission request.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        Location oakland = new Location(LocationManager.GPS_PROVIDER);
        oakland.setLatitude(37.80);
        oakland.setLongitude(-122.27);
        // The simulated fix at 37.80, -122.27 must lead the activity to pick market 3 as the
        // nearest.
        shadowOf(manager).simulateLocation(oakland);

        SelectCityActivity activity = launch();
        activity.findViewById(R.id.button_near_me).performClick();
        answerPushPrompt(activity);
        waitForMain(activity);

        assertEquals(3, mPrefs.getInt("rc_config_location", -1));
        // The latitude is expected to be stored as the string "37.8".
        assertEquals("37.8", mPrefs.getString("sp_lat", null));
    }

    @Test
    public void deniedLocationShowsTheAppsMessage() {
        // No permission is granted here, so the click must request it.
        SelectCityActivity activity = launch();
        activity.findViewById(R.id.button_near_me).performClick();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        // The permission result is delivered directly, with both location permissions denied.
        activity.onRequestPermissionsResult(LocationActivity.REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(mApp.getString(R.string.error_enable_and_disable_location), ShadowToast.getTextOfLatestToast());
        // A denial must leave no market stored, so the -1 default comes back.
        assertEquals(-1, mPrefs.getInt("rc_config_location", -1));
    }

    @Test
    public void withNoServerTheConfigErrorShows() throws Exception {
        SelectCityActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.listview_select_city);
        shadowOf(list).populateItems();
        // The server is stopped only after the list is populated, so the rows already exist and
        // only the config fetch fails.
        StubServer.stop();
        try {
            shadowOf(list).performItemClick(1);
            Wait.until(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null
                            && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
                }
            });
            assertEquals(mApp.getString(R.string.error_select_city),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        } finally {
            // Restarting in finally keeps the server up for later tests even if an assertion above
            // fails.
            StubServer.start();
        }
    }
}
