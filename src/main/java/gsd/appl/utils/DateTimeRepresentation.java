/*
 * Formats the current time to milliseconds, with a fresh SimpleDateFormat on each call so that no
 * threads share a formatter.
 */
package gsd.appl.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps for the log lines, with no spaces: log lines are space separated.
 */
public class DateTimeRepresentation {

    public static String timeStamp() {
        return new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS").format(new Date());
    }
}
