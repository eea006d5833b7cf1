/*
 * Static helpers for measuring the screen, looking up resources, checking layout direction and
 * showing a subscription prompt. They rely on global state: App.get() for the app's resources,
 * LocaleManager for the current locale and the system display metrics. The private constructor
 * keeps the class from being instantiated.
 */
package com.talmetia.peacetv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.text.TextUtilsCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.PaymentWebViewActivity;
import com.talmetia.peacetv.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.skynetsoftware.jutils.NumberUtils;

public class Utils {

    private final static Pattern ICON_PATTERN = Pattern.compile("feeling_image(\\d+)");

    private Utils() {
    }

    public static int getActionBarSize(Activity activity) {
        int actionBarSize = 0;

        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme does not define actionBarSize, and in that
        // case the method returns 0.
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return actionBarSize;
    }


    public static boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(LocaleManager.getInstance().getCurrentLocale()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static float convertPixelsToDp(float px) {
        // densityDpi/160 gives the scale factor. At 480 dpi that is 3.0, so 90 px becomes 30. The
        // result is rounded, so the float is always a whole number. This uses the system metrics,
        // not those of a particular activity.
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F));
    }

    public static float convertDpToPixel(float dp) {
        // At 420 dpi the factor is 2.625, so 10 dp gives 26.25, which rounds to 26.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F));
    }

    public static Drawable getDrawableByName(@NonNull String name) {
        //such as "feeling_image220"
        int id = App.get().getResources().getIdentifier(name, "drawable", App.get().getPackageName());

        return App.get().getResources().getDrawable(id);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        } else {
            // Use Fallback size:
            int height;
            // Used only when the platform dimen is not found: 24 dp from Marshmallow on and 25 dp
            // before. At density 2.625 this is 24 × 2.625 = 63 px. Math.ceil rounds any fraction
            // up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                height = 24; // 24dp
            } else {
                height = 25; // 25dp
            }
            float density = res.getDisplayMetrics().density;
            result = (int) Math.ceil(height * density);
        }

        return result;
    }


    /**
     * Reads only the digits after the first "feeling_image" in the string, so "feeling_image220"
     * gives 220. When nothing matches, the result is 1, and 1 is also the fallback passed to
     * parseInt.
     */
    public static int getLastNumberFromString(String s) {
        Matcher m = ICON_PATTERN.matcher(s);

        if (m.find())
            return NumberUtils.parseInt(m.group(1), 1);
        else
            return 1;
    }


    public static void showNotSubscribedAlert(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.subscription_error);
        builder.setMessage(R.string.please_subscribe);
        builder.setNegativeButton(R.string.close, null);
        // The negative button has no listener and simply closes the dialog. The positive button
        // opens PaymentWebViewActivity from the calling activity.
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(activity, PaymentWebViewActivity.class));
            }
        });
        builder.show();
    }
}
