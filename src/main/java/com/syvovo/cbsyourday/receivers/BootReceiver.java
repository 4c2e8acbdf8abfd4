/*
 * Runs after device boot, when AlarmManager schedules are gone, and restores them. The user alarm
 * is re-armed through AlarmUtils only if it is still due, and RefreshService's repeating update
 * alarm is set again on every boot.
 */
package com.syvovo.cbsyourday.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.syvovo.cbsyourday.services.RefreshService;
import com.syvovo.cbsyourday.utils.AlarmUtils;

import java.util.Calendar;

public class BootReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Recreate both AlarmManager services on boot to make sure they persist

        Calendar now = Calendar.getInstance();

        // Create alarm schedule if necessary
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean alarmOn = prefs.getBoolean("sp_alarm_enabled", false);
        int alarmRepeat = prefs.getInt("sp_alarm_repeat", 0);
        // Defaults to 0, so a one-shot alarm with no stored date never passes the future-time test
        // below.
        long prevAlarmDate = prefs.getLong("sp_alarm_date", 0);
        long now_unix = now.getTimeInMillis();
        // Only an enabled alarm is re-armed, and it must be either repeating or a one-shot whose
        // stored time is still ahead. For example, repeat 0 with sp_alarm_date an hour ago is
        // skipped. The single & evaluates both sides but yields the same result as &&.
        if (((alarmRepeat == 0 && now_unix < prevAlarmDate) || alarmRepeat > 0) & alarmOn)
        {
            AlarmUtils.setNextAlarm(context);
        }

        // Create update schedule
        RefreshService.setRepeatingAlarm(context);
    }
}
