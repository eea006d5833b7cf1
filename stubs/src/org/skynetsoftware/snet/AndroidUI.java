// Working replacement of org.skynetsoftware.snet's AndroidUI, written from its callers: shows the request messages' toasts.
package org.skynetsoftware.snet;

import android.content.Context;

public class AndroidUI {
    private final Context context;

    public AndroidUI(Context context) {
        this.context = context;
    }

    public void showToast(String message) {
        ToastUtility.showToast(context, message);
    }
}
