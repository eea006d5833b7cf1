// Working replacement of org.skynetsoftware.snet's AndroidTextManager, written from its callers: reads string resources.
package org.skynetsoftware.snet;

import android.content.Context;

public class AndroidTextManager {
    private final Context context;

    public AndroidTextManager(Context context) {
        this.context = context;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }
}
