package com.syvovo.cbsyourday;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syvovo.cbsyourday.models.Market;
import com.syvovo.cbsyourday.utils.JSONHelper;

import is.gangverk.remoteconfig.RemoteConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lets the app's background work and main-thread messages run until a condition holds; chooses a
 * market as the city screen does; closes the screens a test started, as the system would, so that
 * what they registered (broadcast receivers, event subscribers) does not reach the next test.
 */
public final class Wait {

    /**
     * Static across tests. Only finishStarted empties it.
     */
    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        sStarted.add(controller);
        return controller;
    }

    /** Destroys the screens started through track; for a test's @After. */
    public static void finishStarted() {
        for (ActivityController<?> controller : sStarted) {
            try {
                // Runs the steps in lifecycle order. If one step throws, the rest for that screen
                // are skipped, but the other screens are still closed.
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // Finished by the app itself, or never fully started.
            }
        }
        // Cleared even after failures, so a screen is never closed twice.
        sStarted.clear();
    }

    public static void until(Callable<Boolean> condition) {
        // The 30 s limit is real time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // The main thread's clock moves on as real time does, so delayed messages run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Checked after the messages ran, so the condition sees what they did.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error and passes the catch below
                    // unchanged. Exceptions from the condition come out wrapped in an
                    // AssertionError.
                    fail("timed out waiting");
                }
                // Gives the app's background threads real time to work.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Loads the market's config from the stand-in server and makes it the chosen market. */
    public static void loadMarket(int marketId) {
        // First the global config the app asked for when it started.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return RemoteConfig.getInstance().getConfig() != null;
            }
        });
        // The config location is formatted with the market id.
        RemoteConfig.getInstance().setConfig(RuntimeEnvironment.getApplication()
                .getString(R.string.rc_config_location, String.valueOf(marketId)));
        final int id = marketId;
        // Waits until the config held is this market's, not the global one loaded before.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return JSONHelper.getInt(RemoteConfig.getInstance().getConfig(), "selected_city.market_id") == id;
            }
        });
        // The market is set only after its config arrived.
        SyvoVoApplication.setMarket(new Market(RemoteConfig.getInstance().getConfig()));
    }
}
