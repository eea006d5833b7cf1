// Working replacement of org.skynetsoftware.jutils' DisplayUtils, written from its callers.
package org.skynetsoftware.jutils;

import android.content.Context;

public class DisplayUtils {
    /** Screen width in pixels. */
    public final int screenWidth;

    public DisplayUtils(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }
}
