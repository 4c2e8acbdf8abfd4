package com.brirevio.library.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the system-wide CPU counters of /proc/stat.
 */
public class LinuxUtils {

    private static final String LOG_TAG = "LinuxUtils";
    private static final String STAT_FILE = "/proc/stat";

    /**
     * The aggregate "cpu" line of /proc/stat, or null where it cannot be read.
     */
    public static String readSystemStat() {
        try (BufferedReader reader = new BufferedReader(new FileReader(STAT_FILE))) {
            String line = reader.readLine();
            // The space after "cpu" picks the aggregate line and not per-core lines such as
            // "cpu0".
            return line != null && line.startsWith("cpu ") ? line : null;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Unable to read " + STAT_FILE + ": " + e);
            return null;
        }
    }

    /**
     * Share of time the CPUs were busy between two "cpu" lines, 0 to 1; 0 when either sample is
     * missing or no time passed.
     */
    public static float getSystemCpuUsage(String previousStat, String currentStat) {
        long[] previous = parse(previousStat);
        long[] current = parse(currentStat);
        if (previous == null || current == null) return 0;
        long total = current[0] - previous[0];
        long idle = current[1] - previous[1];
        // Zero or negative elapsed time gives 0, which avoids a division by zero. For example,
        // totals of 1000 then 1200 with idle of 800 then 850 give (200 - 50) / 200 = 0.75.
        if (total <= 0) return 0;
        return Math.max(0f, Math.min(1f, (total - idle) / (float) total));
    }

    /** Total and idle (idle + iowait) jiffies of a "cpu" line. */
    private static long[] parse(String stat) {
        if (stat == null) return null;
        String[] fields = stat.trim().split("\\s+");
        // The line needs at least the user, nice, system and idle fields after the "cpu" label.
        if (fields.length < 5 || !fields[0].equals("cpu")) return null;
        try {
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            // fields[4] is idle and fields[5] is iowait. A line without iowait counts idle only.
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            return new long[] {total, idle};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
