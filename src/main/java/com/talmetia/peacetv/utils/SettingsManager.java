/*
 * Stores the app's settings in the default SharedPreferences through static getters and setters,
 * each keyed by the name of a KEY constant. Every setter opens an editor, writes one value and
 * calls apply(). The new value is visible to later reads at once, and it is saved to disk in the
 * background. Getters return a fixed default when the key has never been written. getSetting and
 * setSetting choose the typed read or write from the runtime type of the value passed. The shared
 * prefs instance is created when the class is first loaded, so App.get() must already return the
 * application by then.
 */
package com.talmetia.peacetv.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.talmetia.peacetv.App;
import com.talmetia.peacetv.model.Item;
import com.talmetia.peacetv.network.SortOrder;

import java.util.Map;

public class SettingsManager {

    /**
     * Built once during static initialisation from App.get(). If the application object is not
     * ready the first time this class is touched, class loading fails.
     */
    private static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());

    public static boolean isFirstLaunch() {
        // The default is true, so a fresh install or a cleared store reports a first launch until
        // false is saved.
        return prefs.getBoolean(KEY.FIRST_LAUNCH.toString(), true);
    }

    public static void setFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY.FIRST_LAUNCH.toString(), isFirstLaunch);
        editor.apply();
    }

    public static void setLanguage(String language) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY.language.toString(), language);
        editor.apply();

        // The value is put and applied before changeLanguage runs. Because apply() updates the
        // in-memory map right away, getLanguage already returns the new code during that call.
        App.get().changeLanguage();
    }

    public static String getLanguage() {
        // Used only when no language has been saved. It is the language code of LocaleManager's
        // DEFAULT_LOCALE.
        String defaultLanguage = LocaleManager.getInstance().DEFAULT_LOCALE.getLanguage();
        return prefs.getString(KEY.language.toString(), defaultLanguage);
    }

    /**
     * These overloads are named after the key: the no-argument form reads the flag, defaulting to
     * false, and the boolean form writes it.
     */
    public static boolean DEBUG() {
        return prefs.getBoolean(KEY.DEBUG.toString(), false);
    }

    public static void DEBUG(boolean debug) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY.DEBUG.toString(), debug);
        editor.apply();
    }

    public static boolean getNotificationsEnabled() {
        return prefs.getBoolean(KEY.notifications.toString(), true);
    }

    public static void setNotificationsEnabled(boolean notificationsEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY.notifications.toString(), notificationsEnabled);
        editor.apply();
    }

    public static boolean isEpisodeSortingAscending() {
        return prefs.getBoolean(KEY.episode_sorting_ascending.toString(), true);
    }

    public static void setEpisodeSortingAscending(boolean ascending) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY.episode_sorting_ascending.toString(), ascending);
        editor.apply();
    }

    public static boolean isAutoplay() {
        return prefs.getBoolean(KEY.autoplay.toString(), true);
    }

    public static void setAutoplay(boolean autoplay) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY.autoplay.toString(), autoplay);
        editor.apply();
    }

    public static boolean isNavPane() {
        return prefs.getBoolean(KEY.nav_pane.toString(), true);
    }

    public static void setNavPane(boolean shouldSlide) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY.nav_pane.toString(), shouldSlide);
        editor.apply();
    }

    public static String getActiveAccount() {
        // Returns null when no account name has been stored.
        return prefs.getString(KEY.active_account_name.toString(), null);
    }

    public static void setActiveAccount(String s) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY.active_account_name.toString(), s);
        editor.apply();
    }

    public static String getProfileIcon() {
        // This default name matches Utils' ICON_PATTERN, so getLastNumberFromString on it yields
        // 6.
        return prefs.getString(KEY.profile_icon.toString(),
                "feeling_image6");
    }


    public static void setProfileIcon(@NonNull String picName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY.profile_icon.toString(), picName);
        editor.apply();
    }

    public static long getActiveAccountId() {
        // -1 means that no account id has been saved.
        return prefs.getLong(KEY.active_account_id.toString(), -1L);
    }

    public static void setActiveAccountId(long id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY.active_account_id.toString(), id);
        editor.apply();
    }

    public static boolean isRememberMe() {
        return prefs.getBoolean(KEY.remember_me.toString(), false);
    }

    public static void setRememberMe(boolean rememberMe) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY.remember_me.toString(), rememberMe);
        editor.apply();
    }

    public static String getBitrate() {
        // Returns the stored bitrate id string, not an Item.BITRATE value. The default is the id
        // of BITRATE.MB.
        return prefs.getString(KEY.bitrate.toString(), Item.BITRATE.MB.getBitrateId());
    }

    public static void setBitrate(Item.BITRATE pref) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY.bitrate.toString(), pref.getBitrateId());
        editor.apply();
    }

    public static SortOrder getSortOrder() {
        // Stored as an int id. descending supplies both the default id for a missing key and the
        // second argument to fromId.
        return SortOrder.fromId(prefs.getInt(KEY.sort_order.toString(), SortOrder.descending.getId()), SortOrder.descending);
    }

    public static void setSortOrder(@NonNull SortOrder sortOrder) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY.sort_order.toString(), sortOrder.getId());
        editor.apply();
    }

    /**
     * Writes the raw int without checking it against any SortOrder id. It is only turned back into
     * a SortOrder when getSortOrder calls fromId.
     */
    public static void setSortOrder(int sortOrder) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY.sort_order.toString(), sortOrder);
        editor.apply();
    }


    /**
     * The type of defaultValue alone picks the read. For example, getSetting("autoplay", true)
     * uses getBoolean, while a null key returns null. A null defaultValue, or a type not listed,
     * is returned as-is without reading. An Integer default reads with getInt, so a value stored
     * as Long under that key makes SharedPreferences throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSetting(String key, Object defaultValue) {
        if (key == null) {
            return null;
        }

        if (defaultValue instanceof Boolean) {
            return (T) (Boolean) prefs.getBoolean(key, (Boolean) defaultValue);
        }

        if (defaultValue instanceof String) {
            return (T) prefs.getString(key, (String) defaultValue);
        }

        if (defaultValue instanceof Long) {
            return (T) (Long) prefs.getLong(key, (Long) defaultValue);
        }

        if (defaultValue instanceof Integer) {
            return (T) (Integer) prefs.getInt(key, (Integer) defaultValue);
        }

        if (defaultValue instanceof Float) {
            return (T) (Float) prefs.getFloat(key, (Float) defaultValue);
        }

        return (T) defaultValue;
    }

    /**
     * Chooses the put method from the runtime type of value. A null value, or any type other than
     * Boolean, String, Long, Float or Integer, adds nothing, so the apply() call leaves the store
     * unchanged.
     */
    public static void setSetting(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();

        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }

        editor.apply();
    }


    public static String getSessionId() {
        // Returns null when no session id has been saved; the same applies to getHash.
        return prefs.getString(KEY.SESSIONID.toString(), null);
    }

    public static void setSessionId(String sessionId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY.SESSIONID.toString(), sessionId);
        editor.apply();
    }

    public static String getHash() {
        return prefs.getString(KEY.HASH.toString(), null);
    }

    public static void setHash(String hash) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY.HASH.toString(), hash);
        editor.apply();
    }

    /**
     * Removes every key, including the session, hash and account values. Afterwards isFirstLaunch
     * returns true again and each getter falls back to its default.
     */
    public static void clearAllPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public static Map<String, ?> getAllPrefs() {
        // The keys are the KEY names plus any raw keys written through setSetting.
        return prefs.getAll();
    }

    /**
     * The constant names themselves are the stored keys, through toString(). Renaming a constant
     * changes its key, so values saved under the old name are no longer read.
     */
    public enum KEY {
        DEBUG, FIRST_LAUNCH, language, active_account_name,
        active_account_id, remember_me, bitrate, SESSIONID, notifications,
        autoplay, nav_pane, sort_order, profile_icon, episode_sorting_ascending, HASH
    }
}
