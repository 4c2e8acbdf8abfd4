/*
 * Handles a fired user alarm. A one-shot alarm (repeat setting 0) is marked disabled in the
 * default shared preferences, while a repeating one gets its next occurrence scheduled through
 * AlarmUtils. In both cases MainActivity is then launched.
 */
package com.syvovo.cbsyourday.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvovo.cbsyourday.activities.MainActivity;
import com.syvovo.cbsyourday.utils.AlarmUtils;

//Receives the alarm broadcast and starts MainActivity
public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Extra key set to true on the launch intent to mark it as coming from the alarm.
     */
    public static final String BUNDLE_ALARM = "bundle.from_alarm";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(prefs.getInt("sp_alarm_repeat", 0) == 0)
        {
            prefs.edit().putBoolean("sp_alarm_enabled", false).commit();
        }
        else
        {
            AlarmUtils.setNextAlarm(context);
        }
        Intent background = new Intent(context, MainActivity.class);
        background.putExtra(BUNDLE_ALARM, true);
        // NEW_TASK is required when starting an activity from a receiver's non-activity context,
        // SINGLE_TOP reuses an instance already on top, and NO_USER_ACTION keeps the launch from
        // counting as the user leaving the current activity.
        background.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(background);
    }
}
