// Working replacement of org.skynetsoftware.jutils' NumberUtils, written from its callers.
package org.skynetsoftware.jutils;

public class NumberUtils {
    /** The int in text (trimmed), or defaultValue when it is none. */
    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
