/*
 * Lets a list switch between normal measuring and measuring to the height of all its rows.
 * setExpanded picks the mode and onMeasure applies it.
 */
package com.brarotra.BraroTraCarWash.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that, once expanded, measures to the full height of all its rows, so that it can sit
 * inside a scrolling parent that gives it no height limit.
 */
public class ExpandableHeightListView extends ListView {

    /**
     * Starts false, so a new list measures like a plain ListView until setExpanded(true) is
     * called.
     */
    boolean expanded = false;

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;

        // Requests a new measure pass so the changed mode takes effect at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest size a measure spec can carry, so that every row is measured.
            int expandedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(Integer.MAX_VALUE), MeasureSpec.AT_MOST);

            // AT_MOST with that size lets ListView add up every row's height.
            super.onMeasure(widthMeasureSpec, expandedHeightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
