/*
 * Takes over group tap handling: the constructor installs the class's own group click listener,
 * and setOnGroupClickListener only records the caller's listener, which is asked first. Expanding
 * records the group in the adapter's animatedGroup, so getChildView fades in that group's children
 * during the next layout, and layoutChildren clears the record afterwards. Collapsing fades out
 * the visible children and then collapses the group DURATION ms later. setAdapter expects an
 * AnimatedExpandableListAdapter.
 */
package com.talmetia.peacetv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups expand and collapse with a short animation: the children of an
 * expanding group fade and slide in; those of a collapsing group fade out, then the group collapses.
 * A group tap does this too, unless the caller's OnGroupClickListener consumes it.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * The length in milliseconds of each fade, and also the delay before a group collapses.
     */
    private static final int DURATION = 200;

    private AnimatedExpandableListAdapter adapter;
    private OnGroupClickListener groupClickListener;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly because this class's own setOnGroupClickListener only stores the
        // caller's listener.
        super.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (groupClickListener.onGroupClick(parent, v, groupPosition, id)) {
                    return true;
                }
                playSoundEffect(SoundEffectConstants.CLICK);
                if (isGroupExpanded(groupPosition)) {
                    collapseGroupWithAnimation(groupPosition);
                } else {
                    // Set before expandGroup so that the layout it triggers animates only this
                    // group's children.
                    adapter.animatedGroup = groupPosition;
                    expandGroup(groupPosition);
                }
                // Returning true stops ExpandableListView from also expanding or collapsing the
                // group itself.
                return true;
            }
        });
    }

    @Override
    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        groupClickListener = onGroupClickListener;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast requires the adapter to extend AnimatedExpandableListAdapter.
        this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    /** Fades out the group's visible children, then collapses it (at once when none shows). */
    private void collapseGroupWithAnimation(final int groupPosition) {
        boolean animated = false;
        for (int i = 0; i < getChildCount(); i++) {
            // Only the visible rows are attached, so i is an offset from the first visible flat
            // position; for example, if the first visible position is 5, then i = 2 is flat
            // position 7.
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD && getPackedPositionGroup(packed) == groupPosition) {
                View child = getChildAt(i);
                // Slides each row up by half its height while fading it out; a 48 px row moves to
                // -24.
                child.animate().alpha(0f).translationY(-child.getHeight() / 2f).setStartDelay(0).setDuration(DURATION);
                animated = true;
            }
        }
        if (!animated) {
            collapseGroup(groupPosition);
            return;
        }
        // The collapse waits until the fades have finished, so the rows disappear only after they
        // are invisible.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseGroup(groupPosition);
            }
        }, DURATION);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Only the children laid out right after the expansion animate in.
        if (adapter != null) adapter.animatedGroup = -1;
    }

    /**
     * Adapter for AnimatedExpandableListView: subclasses give the children through
     * getRealChildView/getRealChildrenCount; getChildView adds the expand animation.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * A value of -1 means no group is animating in.
         */
        private int animatedGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Cancels any fade still running on a recycled view so it does not continue on the
            // newly bound row.
            view.animate().cancel();
            if (groupPosition == animatedGroup) {
                view.setAlpha(0f);
                // Starts the row 12 dp above its place; at density 3 that is -36 px.
                view.setTranslationY(-12 * parent.getResources().getDisplayMetrics().density);
                // Staggers the rows by 20 ms each, so child 0 starts at once and child 3 starts
                // after 60 ms.
                view.animate().alpha(1f).translationY(0f).setStartDelay(childPosition * 20L).setDuration(DURATION);
            } else {
                // Resets the view because a recycled row may still carry the alpha and offset left
                // by a collapse fade.
                view.setAlpha(1f);
                view.setTranslationY(0f);
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final so that subclasses supply counts only through getRealChildrenCount.
            return getRealChildrenCount(groupPosition);
        }
    }
}
