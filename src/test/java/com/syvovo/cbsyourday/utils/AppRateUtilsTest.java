/*
 * Drives MainActivity through Robolectric to check when the app-rate feedback bar appears and what
 * each answer does. Each test first presets the sp_apprate preferences with usedBefore, because
 * the launch count, first-launch time and seen-article flag are read when MainActivity launches.
 * The answers are checked by the intent the activity starts next, the snackbar text, and the
 * preferences the app writes back. Activities built here are passed to Wait.track and handed to
 * Wait.finishStarted after each test.
 */
package com.syvovo.cbsyourday.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.Wait;
import com.syvovo.cbsyourday.activities.ContactSupportActivity;
import com.syvovo.cbsyourday.activities.MainActivity;
import com.syvovo.cbsyourday.widgets.CategoryWidget;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppRateUtilsTest {

    /**
     * This is the app-rate preference file that MainActivity reads and writes; the tests preset it
     * and inspect it.
     */
    private SharedPreferences mPrefs;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        Wait.loadMarket(1);
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("sp_apprate", 0);
    }

    @After
    public void finishStarted() {
        Wait.finishStarted();
    }

    /**
     * The first launch is set daysAgo whole days before now; for example, 3 gives now − 3 ×
     * DAY_IN_MS. commit() writes synchronously, so the next launch sees the values.
     */
    private void usedBefore(long launches, long daysAgo, boolean seenArticle) {
        mPrefs.edit().putLong("sp_apprate_launch_count", launches)
                .putLong("sp_apprate_first_launch", System.currentTimeMillis() - daysAgo * AlarmUtils.DAY_IN_MS)
                .putBoolean("sp_apprate_has_seen_article", seenArticle).commit();
    }

    private ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Wait.track(Robolectric.buildActivity(MainActivity.class).setup());
        // This advances the main looper 500 ms so that work posted during launch runs before the
        // bar is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    /** Whether the feedback bar has slid down from behind the toolbar. */
    private static boolean promptShown(MainActivity activity) {
        // The bar is the close button's parent, and it counts as shown once it has moved down
        // (translationY > 0).
        return ((View) activity.findViewById(R.id.feedback_close).getParent()).getTranslationY() > 0;
    }

    /**
     * This clicks one of the bar's answers, confirms the dialog that opens, and checks that the
     * bar is hidden again.
     */
    private void answer(MainActivity activity, int feedbackId) {
        activity.findViewById(feedbackId).performClick();
        // The dialogs put their main action on the negative button.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(promptShown(activity));
    }

    @Test
    public void afterReadingAnArticleLikingTheAppLeadsToTheStoreAndEndsThePrompt() {
        // Three launches today with no article read. Launch 4 shows no bar, and after the article
        // is read, launch 5 does.
        usedBefore(3, 0, false);
        final MainActivity reader = launch().get();
        assertFalse(promptShown(reader));
        // Read the front page's first article.
        final LinearLayout frontPage = (LinearLayout) reader.findViewById(R.id.linearlayout_front_page_container);
        // The widget's child 0 is never clicked; child 1 is taken as the first article, so the
        // wait needs more than one child.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return frontPage.getChildAt(0) instanceof CategoryWidget && ((ViewGroup) frontPage.getChildAt(0)).getChildCount() > 1;
            }
        });
        ((ViewGroup) frontPage.getChildAt(0)).getChildAt(1).performClick();
        // The seen-article flag is written after the click returns, so the test polls for it.
        Wait.until(new Callable<Boolean>() {
            public Boolean call() {
                return mPrefs.getBoolean("sp_apprate_has_seen_article", false);
            }
        });

        MainActivity activity = launch().get();
        assertTrue(promptShown(activity));

        answer(activity, R.id.feedback_positiveText);
        // Liking the app starts an intent for the store page of this package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.syvovo.cbsyourday", store.getDataString());
        // Once this flag is set, the next launch shows no bar.
        assertTrue(mPrefs.getBoolean("sp_dont_show_apprate_again", false));
        assertFalse(promptShown(launch().get()));
    }

    @Test
    public void withoutAStoreAppLikingTheAppSaysSo() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent, so opening the store fails and the app must show its
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Four earlier launches plus an article read: this launch is the fifth, so the bar shows.
        usedBefore(4, 0, true);
        MainActivity activity = launch().get();
        answer(activity, R.id.feedback_positiveText);
        TextView message = (TextView) activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.no_play_store), message.getText().toString());
    }

    @Test
    public void dislikingTheAppLeadsToSupportAndStartsTheCountAgain() {
        usedBefore(4, 0, true);
        MainActivity activity = launch().get();
        assertTrue(promptShown(activity));

        answer(activity, R.id.feedback_negativeText);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactSupportActivity.class.getName(), support.getComponent().getClassName());
        // The default of −1 tells a missing key apart from a count reset to 0.
        assertEquals(0, mPrefs.getLong("sp_apprate_launch_count", -1));

        // The support activity is built from the very intent the answer started.
        ContactSupportActivity supportActivity = Wait.track(Robolectric.buildActivity(ContactSupportActivity.class, support).setup()).get();
        supportActivity.findViewById(R.id.button_contact_support).performClick();
        assertEquals("http://localhost/pages/help.html", shadowOf(supportActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void promptNeedsFiveLaunchesOrThreeDaysAndAnArticle() {
        // Three earlier launches, two days of use and an article read: launch 4 shows no bar and
        // launch 5 does.
        usedBefore(3, 2, true);
        assertFalse(promptShown(launch().get()));
        ActivityController<MainActivity> controller = launch();
        assertTrue(promptShown(controller.get()));
        // Turning the screen re-creates the activity: that is no launch, and no answer.
        controller.recreate();
        // The count is still 5 after recreate(), so recreating the activity is not counted as a
        // launch.
        assertEquals(5, mPrefs.getLong("sp_apprate_launch_count", -1));

        // Three days with zero launches is enough only once an article has been read, which the
        // next two launches show.
        usedBefore(0, 3, false);
        assertFalse(promptShown(launch().get()));
        usedBefore(0, 3, true);
        assertTrue(promptShown(launch().get()));
    }

    @Test
    public void closingThePromptStartsTheCountAgain() {
        // Nine launches and nine days are past both thresholds, so the bar shows on this launch.
        usedBefore(9, 9, true);
        MainActivity activity = launch().get();
        activity.findViewById(R.id.feedback_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(promptShown(activity));
        assertEquals(0, mPrefs.getLong("sp_apprate_launch_count", -1));
        // Closing also moves the first-launch time to now, so the three-day rule starts over.
        assertTrue(System.currentTimeMillis() - mPrefs.getLong("sp_apprate_first_launch", 0) < AlarmUtils.DAY_IN_MS);
        // The next launch is then launch 1 on day 0, so no bar shows.
        assertFalse(promptShown(launch().get()));
    }
}
