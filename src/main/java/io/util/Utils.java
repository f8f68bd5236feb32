/*
 * Turns parsed JSON time fields into numbers. convertDate formats a time through a fresh Setting.
 * The two find methods build parallel arrays of ready times and due times from a job's windows,
 * parsing them with the command's Setting.
 */
package io.util;

import io.configuration.Setting;
import io.input.command.Command;
import io.input.problem.JsonTimeWindow;

public class Utils {

    public static String convertDate(double time) {
        return new Setting().outConvertDate(time);
    }

    // the windows of a job: time_windows if given, else time_window (null gives the default time)
    private static JsonTimeWindow[] findTimeWindows(JsonTimeWindow timeWindow, JsonTimeWindow[] timeWindows) {
        // A non-empty time_windows array wins. Otherwise the single window is wrapped, so the
        // result has at least one element, and that element may be null.
        if (timeWindows != null && timeWindows.length > 0)
            return timeWindows;
        return new JsonTimeWindow[]{timeWindow};
    }

    public static double[] findReadyTime(Command cmd, JsonTimeWindow timeWindow, JsonTimeWindow[] timeWindows) {
        JsonTimeWindow[] tws = findTimeWindows(timeWindow, timeWindows);
        double[] readyTime = new double[tws.length];
        for (int i = 0; i < tws.length; i++)
            readyTime[i] = cmd.getSetting().parseStartTime(tws[i] == null ? null : tws[i].getEarliest());
        return readyTime;
    }

    public static double[] findDueTime(Command cmd, JsonTimeWindow timeWindow, JsonTimeWindow[] timeWindows) {
        JsonTimeWindow[] tws = findTimeWindows(timeWindow, timeWindows);
        double[] dueTime = new double[tws.length];
        for (int i = 0; i < tws.length; i++)
            dueTime[i] = cmd.getSetting().parseEndTime(tws[i] == null ? null : tws[i].getLatest());
        return dueTime;
    }
}
