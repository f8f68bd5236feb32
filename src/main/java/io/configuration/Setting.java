/*
 * Converts date strings from the input to epoch seconds, and formats seconds back to date text.
 * getTime tries each input pattern in turn and divides the first successful parse by 1000.
 * parseStartTime and parseEndTime add defaults for null input. The SimpleDateFormat objects are
 * built once per instance and reused on every call.
 */
package io.configuration;

import io.solver.Optimization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert the time from string to long.
 */
public class Setting {

    private static final Logger LOG = LoggerFactory.getLogger(Optimization.class.getName());

    /**
     * getTime tries these in this order, and the first pattern that parses wins.
     */
    private final String[] inDateFormatStr = new String[]{
            "yyyy-MM-dd'T'HH:mmX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "MM/dd/yy HH:mm"
    };
    private final String outDateFormatStr = "yyyy-MM-dd'T'HH:mmXXX";

    private final SimpleDateFormat[] dateFormat;
    private final SimpleDateFormat outDateFormat;

    public Setting() {
        dateFormat = new SimpleDateFormat[inDateFormatStr.length];
        for (int i = 0; i < inDateFormatStr.length; i++) {
            dateFormat[i] = new SimpleDateFormat(inDateFormatStr[i]);
        }

        outDateFormat = new SimpleDateFormat(outDateFormatStr);
    }

    public long getTime(String dateString) {
        for (SimpleDateFormat format : dateFormat) {
            try {
                Date date = format.parse(dateString);
                // Integer division drops the milliseconds, so a parsed 1500 ms gives 1 second.
                return date.getTime() / Constants.SECOND2MILLISECOND;
            } catch (ParseException e) {
                // try the next format
            }
        }

        // Reached only when every pattern has failed to parse.
        throw new IllegalArgumentException("Unparseable date: " + dateString);
    }

    public long[] getTime(String[] dateString) {
        long[] time = new long[dateString.length];

        for (int i = 0; i < dateString.length; i++) {
            time[i] = getTime(dateString[i]);
        }

        return time;
    }

    public String outConvertDate(double input) {
        // The input is in seconds, and the cast truncates anything below a millisecond, so 1.5
        // becomes 1500 ms.
        Date date = new Date((long) (input * Constants.SECOND2MILLISECOND));
        return outDateFormat.format(date);
    }

    public long parseStartTime(String time) {
        if (time == null) {
            return Constants.DEFAULT_START_TIME;
        } else {
            return getTime(time);
        }
    }

    /**
     * A null end gives an unbounded window of Long.MAX_VALUE.
     */
    public long parseEndTime(String time) {
        if (time == null) {
            return Constants.DEFAULT_END_TIME;
        } else {
            return getTime(time);
        }
    }

}
