/*
 * Schedules and describes one wake-up alarm whose settings live in the default SharedPreferences
 * as sp_alarm_enabled, sp_alarm_time and sp_alarm_repeat, where a repeat of 0 means a one-off
 * alarm. getNextAlarmDate turns time and mask into the next epoch instant. setNextAlarm registers
 * that instant with AlarmManager for AlarmReceiver and saves it as sp_alarm_date. getAlarmSummary
 * formats the same instant for display, and generateToast turns an instant into a countdown
 * sentence.
 */
package com.syvovo.cbsyourday.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.receivers.AlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AlarmUtils
{
    public static final long DAY_IN_SECONDS = 86400L;
    public static final long DAY_IN_MS = DAY_IN_SECONDS * 1000L;

    // 01 = 1, 10 = 2, 100 = 4, 1000 = 8, 10000 = 16, 100000 = 32, 1000000 = 64
    public static final int BINARY_DAYS[] = new int[]{1, 2, 4, 8, 16, 32, 64};

    /**
     * Returns an empty string when the alarm is disabled. Otherwise it formats the next alarm
     * instant in the device's default time zone, uppercased, with an English weekday prefix only
     * for repeating alarms and 24 or 12 hour form per the device setting, e.g. "MON 07:00" or
     * "7:00 AM".
     */
    public static String getAlarmSummary(Context aContext)
    {
        Context cxt = aContext.getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cxt);
        boolean enabled = sp.getBoolean("sp_alarm_enabled", false);
        int time = sp.getInt("sp_alarm_time", -1);
        int repeat = sp.getInt("sp_alarm_repeat", 0);
        String result = "";
        if (enabled)
        {
            //TODO: use proper date formatting on prefs sceeen
            boolean is24Format = DateFormat.is24HourFormat(cxt);
            long exactTimeInMs = getNextAlarmDate(repeat, time);
            String dateFormat = "";
            if (repeat > 0) dateFormat += "EEE ";

            if (is24Format)
                dateFormat += "HH:mm";
            else
                dateFormat += "h:mm a";

            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            result = format.format(exactTimeInMs);
            result = result.toUpperCase(Locale.US);
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static void setNextAlarm(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = sp.getBoolean("sp_alarm_enabled", false);

        // Uses the same component and request code 0 as any earlier registration, so cancelling
        // here removes the previous alarm before a new one is set. When the alarm is disabled,
        // this cancel is the method's whole effect.
        Intent i = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);

        if (enabled)
        {
            int time = sp.getInt("sp_alarm_time", 0);
            int repeat = sp.getInt("sp_alarm_repeat", 0);
            long exactTimeInMs = getNextAlarmDate(repeat, time);

            // From KitKat on, set() may be deferred by batching, so setExact is used there.
            // Earlier versions fire set() on time, and the NewApi suppression covers this guarded
            // call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, exactTimeInMs, pi);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, exactTimeInMs, pi);
            }

            sp.edit().putLong("sp_alarm_date", exactTimeInMs).commit();
        }
    }

    /**
     * alarmTime is the number of seconds after UTC midnight, and alarmRepeat is a BINARY_DAYS mask
     * of the device's weekdays.
     * Returns epoch milliseconds; with a nonzero mask that matches no weekday bit, it returns
     * Long.MAX_VALUE.
     */
    public static long getNextAlarmDate(int alarmRepeat, int alarmTime) {
        long exactTimeInMs = 0;

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // the weekday of currentDayInMs
        long currentTimeInMs = c.getTimeInMillis();

        final int currentDayDifference = 0; // must be added to Sunday's index since the 1st = 0
        // Floors now to the start of the current UTC day, e.g. 1.5 days of epoch ms becomes
        // 86,400,000.
        long currentDayInMs = currentTimeInMs - (currentTimeInMs % DAY_IN_MS);

        TimeZone tz = TimeZone.getDefault();
        Date tmp;
        long tmpTimeInMs;

        // For a one-off alarm, takes today's UTC midnight plus alarmTime. It moves that one DST
        // offset earlier when the default zone is in daylight time at that instant, and one day
        // later if the instant has already passed.
        if (alarmRepeat == 0)
        {
            tmpTimeInMs = (alarmTime * 1000);
            tmpTimeInMs += currentDayInMs;

            tmp = new Date(tmpTimeInMs);
            if (tz.inDaylightTime(tmp)) tmpTimeInMs -= tz.getDSTSavings();

            long dTime = tmpTimeInMs - System.currentTimeMillis();
            exactTimeInMs = dTime < 0 ? tmpTimeInMs + DAY_IN_MS : tmpTimeInMs;

        } else
        {
            exactTimeInMs = Long.MAX_VALUE;
            int currentDayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1; //sunday is 1

            // add current day in ms
            int currentDayIndex = currentDayOfWeek + currentDayDifference;
            // This moves the base back to the Sunday of the current UTC week, so that adding i days
            // lands on weekday i.
            currentDayInMs -= (long) currentDayIndex * DAY_IN_MS;
            // The device's date at alarmTime is UTC's, or the day before or after it.
            long localDayShift = (alarmTime + tz.getRawOffset() / 1000 + DAY_IN_SECONDS) / DAY_IN_SECONDS - 1;

            // localDayShift is -1, 0 or 1 for alarmTime from 0 to 86399 and zone offsets up to 14
            // hours either way. For example, alarmTime 82800 with a +2 h raw offset gives
            // (82800+7200+86400)/86400-1 = 1, so weekday bit i is reached (i-1+7)%7 days after the
            // UTC Sunday.
            for (int i = 0; i < 7; i++) // for each day of week
            {
                int day = BINARY_DAYS[i];

                // Each set bit yields one candidate in this UTC week, and a candidate already past
                // moves a week on. The earliest candidate is kept; e.g. mask 34 tests only i = 1
                // and i = 5.
                if ((alarmRepeat & day) != 0) // if current day is set to be repeated
                {
                    tmpTimeInMs = (alarmTime * 1000); // add time of day
                    tmpTimeInMs += currentDayInMs; // add current day
                    tmpTimeInMs += ((i - localDayShift + 7) % 7) * DAY_IN_MS; // add the selected day of week's index

                    tmp = new Date(tmpTimeInMs);
                    if (tz.inDaylightTime(tmp)) tmpTimeInMs -= tz.getDSTSavings();

                    if (tmpTimeInMs < System.currentTimeMillis())
                        tmpTimeInMs += DAY_IN_MS * 7;

                    if (tmpTimeInMs < exactTimeInMs)
                        exactTimeInMs = tmpTimeInMs;
                }
            }
        }

        return exactTimeInMs;
    }

    public static String generateToast(Context aContext, long aTime)
    {
        // Splits the seconds until aTime into days, hours and minutes, rounding minutes up by one.
        // E.g. 5,430 s gives 0 days, 1 hour and 30 minutes, shown as 31 minutes.
        long difference = ((aTime - System.currentTimeMillis()) / 1000L);
        int days = (int) difference / 86400;
        difference -= (days * 24 * 60 * 60);
        int hours = (int) difference / 3600;
        int minutes = (int) (difference - (hours * 60 * 60)) / 60;
        minutes++; // since we only need ceil'd minutes

        // Carries keep each unit in range: 59 min 59 s rounds to 60 minutes, which becomes one
        // more hour and 0 minutes.
        if (minutes == 60)
        {
            hours++;
            minutes = 0;
        }

        if (hours == 24)
        {
            days++;
            hours = 0;
        }

        StringBuilder resultText = new StringBuilder("Alarm set for ");

        // Joins only the nonzero parts: all three read "days, hours and minutes", while any two
        // read "X and Y".
        boolean hasEarlierPart = false;
        if (days != 0)
        {
            resultText.append(aContext.getResources().getQuantityString(R.plurals.days_plural, days,  days));
            hasEarlierPart = true;
        }
        if (hours != 0)
        {
            if (hasEarlierPart)
            {
                if (minutes != 0)
                    resultText.append(", ");
                else
                    resultText.append(" and ");
            }
            hasEarlierPart = true;
            resultText.append(aContext.getResources().getQuantityString(R.plurals.hours_plural, hours, hours));
        }
        if (minutes != 0)
        {
            if (hasEarlierPart) resultText.append(" and ");
            resultText.append(aContext.getResources().getQuantityString(R.plurals.minutes_plural, minutes, minutes));
        }


        return resultText.toString();
    }

}
