// Working replacement of org.skynetsoftware.jutils' AndroidUtils, written from its callers.
package org.skynetsoftware.jutils;

import android.content.Context;

public class AndroidUtils {
    /** Tablet as the sw600dp resources: smallest screen width of 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
