/*
 * A ListView that measures itself tall enough to lay out every row at once, so it never needs to
 * scroll itself and any scrolling is left to its parent.
 */
package com.finance.ksfenri.activities.crmchat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an effectively unbounded height so every row is laid out
        int expandRestrict = MeasureSpec.AT_MOST;
        // A MeasureSpec keeps its mode in the top two bits and the size in the low 30.
        // Integer.MAX_VALUE >> 2 = 536870911 fits that size field, and AT_MOST lets the list take
        // as much height as its rows need.
        int customHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, expandRestrict);

        super.onMeasure(widthMeasureSpec, customHeightMeasureSpec);
        // This assumes the view already has layout params from a parent; the measured height is
        // written back so the layout keeps the full height.
        this.getLayoutParams().height = this.getMeasuredHeight();
    }
}
