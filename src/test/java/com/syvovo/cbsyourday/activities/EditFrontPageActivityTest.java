/*
 * Drives the front-page editor end to end. It loads market 1 from the stub server, starts the main
 * screen and reads the flow ids of its CategoryWidget rows. It then opens the editor through the
 * main screen's edit control, drags one row by its handle with raw touch events and unticks
 * another. Finally it checks that the main screen shows the new order both on resume and in a
 * freshly started instance, so the change must be stored and not held only in the open screen.
 */
package com.syvovo.cbsyourday.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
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
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditFrontPageActivityTest {

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** The flow ids of the front page's widgets, once the expected number of them is there. */
    private static List<String> frontPage(final MainActivity activity, final int count) {
        final List<String> ids = new ArrayList<>();
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                // Cleared on each poll, so the list returned holds only the ids of the poll that
                // matched, in the container's child order. Views that are not CategoryWidget are
                // skipped.
                ids.clear();
                LinearLayout container = (LinearLayout) activity.findViewById(R.id.linearlayout_front_page_container);
                for (int i = 0; i < container.getChildCount(); i++) {
                    if (container.getChildAt(i) instanceof CategoryWidget) {
                        ids.add(((CategoryWidget) container.getChildAt(i)).getFeed().getFlowId());
                    }
                }
                return ids.size() == count;
            }
        });
        return ids;
    }

    private static void touch(ListView list, int action, View row, View handle) {
        // The point sits at the handle's horizontal centre, offset by the row's left edge, and at
        // the row's vertical centre. The MOVE and UP events pass the top row, so the drop lands at
        // position 0.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void theEditorReordersAndRemovesFeedsAndTheFrontPageFollows() {
        Wait.loadMarket(1);
        ActivityController<MainActivity> main = Wait.track(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(Arrays.asList("local", "forecast", "politics", "teams", "latest-videos"), frontPage(main.get(), 5));

        main.get().findViewById(R.id.linearlayout_edit_home_page).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<EditFrontPageActivity> editor = Wait.track(Robolectric.buildActivity(EditFrontPageActivity.class, intent).setup());
        ListView list = (ListView) editor.get().findViewById(R.id.listview_front_page_feeds);

        // Drag "Latest Videos" by its handle to the top, then untick "Politics".
        View videos = list.getChildAt(4);
        View handle = videos.findViewById(R.id.view_drag_handle);
        touch(list, MotionEvent.ACTION_DOWN, videos, handle);
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0), handle);
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0), handle);
        // Runs the main-thread messages the drop queued, so the rows read next reflect the new
        // order.
        shadowOf(Looper.getMainLooper()).idle();
        // After the move the rows read latest-videos, local, forecast, politics, teams, so index 3
        // is Politics.
        list.getChildAt(3).findViewById(R.id.checkbox_front_page_feed).performClick();
        editor.get().finish();

        // Pausing and resuming makes the main screen show what the editor stored. Four widgets are
        // expected, since one feed was unticked.
        main.pause().resume();
        List<String> expected = Arrays.asList("latest-videos", "local", "forecast", "teams");
        assertEquals(expected, frontPage(main.get(), 4));
        // And after a restart.
        assertEquals(expected, frontPage(Wait.track(Robolectric.buildActivity(MainActivity.class).setup()).get(), 4));
    }
}
