package com.talmetia.peacetv.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Singleton object for managing available locales
 */
public class LocaleManager {
    
    /**
     * Created eagerly when the class loads, so DEFAULT_LOCALE reflects the system locale at that
     * time.
     */
    private static LocaleManager instance = new LocaleManager();

    public final Locale ENGLISH = new Locale("en");
    public final Locale ARABIC = new Locale("ar");

    private final HashMap<String, Locale> localeMap = new HashMap<>();

    public final Locale DEFAULT_LOCALE;
    
    private List<Locale> localeList;

    /**
     * Public constructor allows instances besides the shared one, each reading Locale.getDefault()
     * again.
     */
    public LocaleManager() {
        localeMap.put(ARABIC.getLanguage(), ARABIC);
        localeMap.put(ENGLISH.getLanguage(), ENGLISH);
        
        final Locale locale = Locale.getDefault();
        // Only Arabic is matched by language; every other system language falls back to English.
        if (ARABIC.getLanguage().equals(locale.getLanguage())) {
            DEFAULT_LOCALE = ARABIC;
        } else {
            DEFAULT_LOCALE = ENGLISH;
        }
    }

    /**
     * @return instance of LocaleManager
     */
    public static LocaleManager getInstance() {
        return instance;
    }

    /**
     * @return list of all locales in the app, currently only en and ar are supported
     */
    public List<Locale> getLocaleList() {
        if (localeList == null) {
            // Copied once from the map, so the list order follows HashMap iteration, not insertion
            // order.
            localeList = new ArrayList<>(localeMap.values());
        }
        return localeList;
    }
    
    /**
     * @param code language code
     * @return locale object corresponding to provided locale code, if code is not found return {@link #DEFAULT_LOCALE}
     */
    public Locale getLocale(String code) {
        Locale l = localeMap.get(code);
        // Unknown or null codes give DEFAULT_LOCALE, never null.
        return l == null ? DEFAULT_LOCALE : l;
    }

    /**
     * @return {@link Locale} object corresponding to language set in shared preferences
     */
    public Locale getCurrentLocale() {
        return getLocale(SettingsManager.getLanguage());
    }
}
