/*
 * Stores named boolean filter flags in a private SharedPreferences file called "filter", shared
 * process-wide through static methods. setFilter and clearFilter use apply, which updates the
 * in-memory values at once and writes them to disk later.
 */
package com.talmetia.peacetv.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talmetia.peacetv.App;

import java.util.Map;

public class FilterManager {

    /**
     * Created when the class first loads, so App.get() must already return the application by
     * then.
     */
    private static final SharedPreferences prefs = App.get().getSharedPreferences("filter", Context.MODE_PRIVATE);

    public static boolean getFilter(String filterName, boolean defaultValue) {
        return prefs.getBoolean(filterName, defaultValue);
    }

    public static void setFilter(String filterName, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(filterName, value);
        editor.apply();
    }

    public static void clearFilter() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public static Map<String, ?> getAllPrefs() {
        return prefs.getAll();
    }
}
