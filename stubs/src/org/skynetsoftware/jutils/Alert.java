// Working replacement of org.skynetsoftware.jutils' Alert, written from its callers: message dialog and toasts.
package org.skynetsoftware.jutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Alert {
    /** Shows a message with an OK button; titleRes 0 = no title. Returns the shown dialog. */
    public static AlertDialog showMessageAlertDialog(Context context, int messageRes, int titleRes, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, onOk);
        if (titleRes != 0) builder.setTitle(titleRes);
        return builder.show();
    }

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
