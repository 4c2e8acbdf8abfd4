/*
 * Decides when to ask the user to rate the app and runs the follow-up dialogs, keeping its
 * counters in the "sp_apprate" SharedPreferences. setHost must be called first, because it
 * supplies both the activity used for dialogs and intents and the preferences every other method
 * reads. Each init call counts one launch and records the first launch time. Once the launch or
 * day threshold is met and an article is marked seen, init posts a ShowAppRateDialogEvent on the
 * default EventBus. The dialogs then either reset the counters through resetFrequency, or open the
 * store and stop further prompts.
 */
package com.syvovo.cbsyourday.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.app.AlertDialog;
import android.util.Log;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.activities.ContactSupportActivity;
import com.syvovo.cbsyourday.activities.MainActivity;

import de.greenrobot.event.EventBus;

public class AppRateUtils
{
    private static final String LOG_TAG = "AppRateUtils";

    /**
     * Lazily created single instance, whose host and thresholds persist until changed.
     */
    private static AppRateUtils mInstance = null;

    /**
     * Both thresholds default to 0, so without the setters the launch check in init passes on
     * every call.
     */
    private long mMinLaunchesUntilPrompt = 0;
    private long mMinDaysUntilPrompt = 0;

    public static final int MIN_DAY_USAGE_REQUIREMENT = 3;
    public static final int MIN_LAUNCH_USAGE_REQUIREMENT = 5;

    private Activity mHostActivity;
    private SharedPreferences mPreferences;

    public static AppRateUtils getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new AppRateUtils();
        }
        return mInstance;
    }

    /**
     * Returns this so the setters can be chained; mode 0 is private mode.
     */
    public AppRateUtils setHost(Activity aHostActivity)
    {
        mHostActivity = aHostActivity;
        mPreferences = mHostActivity.getSharedPreferences("sp_apprate", 0);
        return this;
    }

    public Activity getHost()
    {
        return mHostActivity;
    }

    public AppRateUtils setMinLaunchesUntilPrompt(long aLaunches)
    {
        mMinLaunchesUntilPrompt = aLaunches;
        return this;
    }

    public AppRateUtils setMinDaysUntilPrompt(long aDays)
    {
        mMinDaysUntilPrompt = aDays;
        return this;
    }

    public void setDontShowAgain()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("sp_dont_show_apprate_again", true);
        editor.apply();
    }

    public boolean hasAlreadyShown()
    {
        return mPreferences.getBoolean("sp_dont_show_apprate_again", false);
    }

    public void setHasSeenArticle()
    {
        Log.d(LOG_TAG, "setHasSeenArticle");

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("sp_apprate_has_seen_article", true);
        editor.apply();
    }

    public boolean hasSeenArticle()
    {
        return mPreferences.getBoolean("sp_apprate_has_seen_article", false);
    }

    public void init()
    {
        // After the user chose to rate, init does nothing, not even counting the launch.
        if (mPreferences.getBoolean("sp_dont_show_apprate_again", false))
            return;

        SharedPreferences.Editor editor = mPreferences.edit();

        // Increment launch counter
        long launchCount = mPreferences.getLong("sp_apprate_launch_count", 0) + 1;
        editor.putLong("sp_apprate_launch_count", launchCount);
        Log.d(LOG_TAG, String.format("We have %d launch count", launchCount));

        // Get date of first launch
        Long firstLaunch = mPreferences.getLong("sp_apprate_first_launch", 0);
        if (firstLaunch == 0)
        {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("sp_apprate_first_launch", firstLaunch);
        }

        // Either threshold is enough. With 5 launches and 3 days set, the fifth init passes, as
        // does any init at least 3 × 86,400,000 ms after the first launch.
        boolean minLaunchesReached = launchCount >= mMinLaunchesUntilPrompt;
        boolean minDaysReached = System.currentTimeMillis() >= firstLaunch + (mMinDaysUntilPrompt * AlarmUtils.DAY_IN_MS);

        // If either requirement is met and an article has been seen, show the dialog
        if (minLaunchesReached || minDaysReached) {
            Log.d(LOG_TAG, "we have at least done 5 fresh starts or used the app through 3 days");

            if (hasSeenArticle())
            {
                Log.d(LOG_TAG, "we have read at least one article and played one station, show the dialog then");
                EventBus.getDefault().post(new ShowAppRateDialogEvent());
            }
        }

        // Applied after the checks, so the count and first-launch time are saved whether or not
        // the event is posted.
        editor.apply();
    }

    public class ShowAppRateDialogEvent {}

    public void goToPlayStore()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mHostActivity.getPackageName()));
            mHostActivity.startActivity(intent);
        }
        catch ( ActivityNotFoundException anfe )
        {
            // When no app handles the market: URI, a long Snackbar on the host's content view
            // reports it instead.
            Snackbar.make(mHostActivity.findViewById(android.R.id.content), R.string.no_play_store, Snackbar.LENGTH_LONG).show();
        }
    }

    public void showPositiveDialog()
    {
        Log.d(LOG_TAG, "Create positive dialog.");

        String message = getHost().getResources().getString(R.string.glad_to_hear_it);
        String btnPositive = getHost().getResources().getString(R.string.rate_us);
        String btnNegative =  getHost().getResources().getString(R.string.no_thanks);

        AlertDialog.Builder builder = SystemUtils.defaultAlertDialogBuilder(getHost());
        builder.setMessage(message);
        // The positive slot holds the "no thanks" label and only resets the counters, so the
        // prompt can return once the thresholds are met again. The negative slot holds "rate us",
        // which opens the store and stops all future prompts.
        builder.setPositiveButton(btnNegative, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Reset the frequency
                resetFrequency();
            }
        });
        builder.setNegativeButton(btnPositive, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Redirect user to Play Store
                goToPlayStore();
                setDontShowAgain();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showNegativeDialog()
    {
        String message = getHost().getResources().getString(R.string.we_are_sorry_to_hear_that);
        String btnPositive = getHost().getResources().getString(R.string.contact_support);
        String btnNegative =  getHost().getResources().getString(R.string.no_thanks);


        AlertDialog.Builder builder = SystemUtils.defaultAlertDialogBuilder(getHost());
        builder.setMessage(message);

        builder.setPositiveButton(btnNegative, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Reset the frequency
                resetFrequency();
            }
        });

        // Both buttons reset the counters; this one also opens the support screen.
        builder.setNegativeButton(btnPositive, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                resetFrequency();

                // Requires the host to be a MainActivity; any other host makes this cast throw.
                MainActivity hostActivity = (MainActivity) getHost();
                Intent intent = new Intent(hostActivity, ContactSupportActivity.class);
                hostActivity.startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void resetFrequency()
    {
        Log.d(LOG_TAG, "Reset frequency");

        SharedPreferences.Editor editor = mPreferences.edit();
        // Restarts both counts, so launches count again from 1 and days from this moment.
        editor.putLong("sp_apprate_launch_count", 0L);
        editor.putLong("sp_apprate_first_launch", System.currentTimeMillis());
        editor.apply();
    }
}
