// Working replacement of org.skynetsoftware.snet's AndroidUI, written from its callers: runs work and toasts on the main thread.
package org.skynetsoftware.snet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AndroidUI {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AndroidUI(Context context) {
        this.context = context;
    }

    public void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    public void showToast(String message) {
        ToastUtility.showToast(context, message);
    }
}
