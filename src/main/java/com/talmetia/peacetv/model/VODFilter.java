package com.talmetia.peacetv.model;

import android.support.annotation.DrawableRes;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One entry of the VOD filter: a group (with sub filters) or an option stored by FilterManager
 * under its prefs key "type:id".
 */
public class VODFilter {

    /**
     * Matches every prefs key: group(1) = type, group(2) = id.
     */
    public static final Pattern PREFS_KEY_PATTERN = Pattern.compile("([^:]*):(.*)");

    private final String type;
    private String title;
    private String id;
    @DrawableRes
    private int icon;
    private boolean selected, defaultSelected;
    /**
     * Final and handed out by getSubFilters, so callers add sub filters to this list directly.
     */
    private final List<VODFilter> subFilters = new ArrayList<>();

    public VODFilter(String type) {
        this.type = type;
    }

    /**
     * Example: type "genre" and id "12" give "genre:12". A null id gives "genre:null". group(1) of
     * PREFS_KEY_PATTERN stops at the first colon, so a type must not contain ':' or the split is
     * wrong; an id may contain one.
     */
    public String getPrefsKey() {
        return type + ":" + id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the icon, 0 for none
     */
    @DrawableRes
    public int getIcon() {
        return icon;
    }

    public void setIcon(@DrawableRes int icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Kept apart from selected, so the chosen state and the default state can differ.
     */
    public boolean getDefaultSelected() {
        return defaultSelected;
    }

    public void setDefaultSelected(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public List<VODFilter> getSubFilters() {
        return subFilters;
    }
}
