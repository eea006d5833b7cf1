// Working replacement of org.skynetsoftware.jutils' DateUtils, written from its callers.
package org.skynetsoftware.jutils;

import java.text.DateFormat;

public class DateUtils {
    /** Milliseconds since the epoch of text read with format (its time zone applies; "HH:mm:ss" in GMT gives the time of day in ms); -1 on failure. */
    public static long parseDateString(DateFormat format, String text) {
        try {
            synchronized (format) {
                return format.parse(text).getTime();
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
