package com.syvovo.cbsyourday.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.ListView;

import com.brirevio.library.audio.RadioLibrary;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.activities.MainActivity;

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

import stubs.RadioRoutes;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    private Application mApp;
    private ServiceController<MediaPlayerService> mServiceController;
    private MediaPlayerService mService;

    @After
    public void finishStarted() {
        Wait.finishStarted();
        mServiceController.destroy();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Wait.loadMarket(1);
        // The host's part: the running service answers binds.
        mServiceController = Robolectric.buildService(MediaPlayerService.class).create();
        mService = mServiceController.get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MediaPlayerService.class), mService.onBind(null));
    }

    private void clickMenu(MainActivity activity, String title) {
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
                return mService.getState() == state;
            }
        });
    }

    @Test
    public void aStationFromTheSideMenuPlaysHearsTheAppComeToTheForegroundAndStopsWhenChosenAgain() {
        ActivityController<MainActivity> main = Wait.track(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity activity = main.get();
        clickMenu(activity, "News Radio");
        waitForState(RadioLibrary.State.kStatePlaying);
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return mService.getMetadata() != null;
            }
        });

        main.pause().resume();
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                for (Map<String, String> report : RadioRoutes.diagnostics()) {
                    if ("NewsRadio".equals(report.get("station")) && "true".equals(report.get("appForeground"))) return true;
                }
                return false;
            }
        });

        clickMenu(activity, "News Radio");
        waitForState(RadioLibrary.State.kStateStopped);
    }
}
