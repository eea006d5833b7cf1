/*
 * Holds one emoticon's drawable resource, fixed at construction, along with a count and a view
 * that can both change.
 */
package com.talmetia.peacetv.model;

import android.support.annotation.DrawableRes;
import android.view.View;

public class Emoticon {

    @DrawableRes
    private final int iconRes;
    private int count;
    private View view;

    public Emoticon(@DrawableRes int iconRes, int count) {
        this.iconRes = iconRes;
        this.count = count;
    }

    /**
     * Leaves count at 0 until setCount is called.
     */
    public Emoticon(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
