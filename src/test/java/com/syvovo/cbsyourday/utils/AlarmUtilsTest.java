/*
 * Pins the results of AlarmUtils.getNextAlarmDate(mask, secondsAfterUtcMidnight), which returns
 * the next ring time in epoch milliseconds. A mask of 0 means ring once; any other mask picks
 * weekdays. Each test runs with UTC as the default zone, and the zone found before the test is put
 * back afterwards.
 */
package com.syvovo.cbsyourday.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AlarmUtilsTest {

    /**
     * This holds the zone found before each test, so restore() can put back whatever the JVM had,
     * even after the loop in the repeating test changes it.
     */
    private TimeZone mDefault;

    @Before
    public void utc() {
        mDefault = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(mDefault);
    }

    private static long secondsIntoToday() {
        // Epoch milliseconds modulo a day gives the time since UTC midnight in every zone. For
        // example, at 10:00:30 UTC this returns 36030.
        return (System.currentTimeMillis() % AlarmUtils.DAY_IN_MS) / 1000;
    }

    @Test
    public void aOnceAlarmRingsTodayOrTomorrowWhenItsTimeHasPassed() {
        long now = System.currentTimeMillis();
        // A time 60 s ahead is capped at 86399, the last second of the day, so a run in the final
        // minute never passes a value past midnight.
        long later = AlarmUtils.getNextAlarmDate(0, (int) Math.min(secondsIntoToday() + 60, 86399));
        assertTrue(later > now && later - now <= AlarmUtils.DAY_IN_MS);

        // A time 60 s ago is floored at 0 for runs in the first minute; either way the time has
        // passed, so the ring must fall on the next day.
        long passed = AlarmUtils.getNextAlarmDate(0, (int) Math.max(secondsIntoToday() - 60, 0));
        assertTrue(passed > now);
        // Tomorrow at now − 60 s is about DAY_IN_MS − 60 s away, and the bound leaves another 60 s
        // of slack.
        assertTrue(passed - now > AlarmUtils.DAY_IN_MS - 120 * 1000);
    }

    @Test
    public void aRepeatingAlarmRingsOnTheNearestChosenDayAtTheDevicesTime() {
        // Also in a US zone, mornings and evenings: at any hour, the device's date and UTC's differ
        // for one of them.
        for (String zone : new String[]{"UTC", "America/Chicago"}) {
            // The zone is changed inside the loop; restore() resets it after the test.
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            for (int hour : new int[]{8, 20}) {
                Calendar in3Days = Calendar.getInstance();
                in3Days.add(Calendar.DAY_OF_YEAR, 3);
                Calendar in5Days = Calendar.getInstance();
                in5Days.add(Calendar.DAY_OF_YEAR, 5);
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the −1 index. The days 3 and 5 days
                // ahead are both chosen, so the nearest is the one in 3 days.
                int mask = AlarmUtils.BINARY_DAYS[in3Days.get(Calendar.DAY_OF_WEEK) - 1]
                        | AlarmUtils.BINARY_DAYS[in5Days.get(Calendar.DAY_OF_WEEK) - 1];

                // Stored as the alarm screen stores it: seconds after UTC midnight.
                long afterUtcMidnight = hour * 3600 - TimeZone.getDefault().getRawOffset() / 1000;
                // Example for America/Chicago, whose raw offset is −6 h: hour 8 gives 28800 +
                // 21600 = 50400; hour 20 gives 72000 + 21600 = 93600, which (93600 + 86400) %
                // 86400 brings to 7200. Adding a day before the modulo also keeps a negative value
                // from a zone east of UTC in range.
                long next = AlarmUtils.getNextAlarmDate(mask, (int) ((afterUtcMidnight + AlarmUtils.DAY_IN_SECONDS) % AlarmUtils.DAY_IN_SECONDS));
                Calendar ring = Calendar.getInstance();
                ring.setTimeInMillis(next);
                // The message names the zone and hour, so a failure shows which of the four cases
                // broke.
                assertEquals(zone + " " + hour, in3Days.get(Calendar.DAY_OF_WEEK), ring.get(Calendar.DAY_OF_WEEK));
                assertEquals(hour, ring.get(Calendar.HOUR_OF_DAY));
                // The chosen day is 3 days ahead, so any result under 4 days falls on that day and
                // not a week later.
                assertTrue(next - System.currentTimeMillis() < 4 * AlarmUtils.DAY_IN_MS);
            }
        }
    }

    @Test
    public void aRepeatOfEveryDayWhoseTimeHasPassedTodayRingsTomorrow() {
        // Mask 127 has the seven low bits set. A time 60 s ago has already passed today, so the
        // ring must come within the next day.
        long next = AlarmUtils.getNextAlarmDate(127, (int) Math.max(secondsIntoToday() - 60, 0));
        long wait = next - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmUtils.DAY_IN_MS);
    }
}
