// Working replacement of org.skynetsoftware.snet's ToastUtility, written from its callers.
package org.skynetsoftware.snet;

import android.content.Context;
import android.widget.Toast;

public class ToastUtility {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
