/*
 * Sort directions, each with a numeric id and a string resource for its label; fromId maps a
 * stored id back to a value.
 */
package com.talmetia.peacetv.network;

import android.support.annotation.StringRes;

import com.talmetia.peacetv.R;

public enum SortOrder {
    ascending(0, R.string.order_asc),
    descending(1, R.string.order_desc);

    private int id;
    @StringRes private int name;

    SortOrder(int id, @StringRes int name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @StringRes public int getName() {
        return name;
    }

    /**
     * Linear search over the values; an unknown id returns the given default, so fromId(7,
     * descending) gives descending.
     */
    public static SortOrder fromId(int id, SortOrder defaultValue) {
        for (SortOrder sortOrder : SortOrder.values()) {
            if (sortOrder.id == id)
                return sortOrder;
        }
        return defaultValue;
    }
}
