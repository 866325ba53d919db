package com.brarivio.BrariVio.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * List view that, once expanded, measures every row and takes its full content height, so it can
 * sit inside an outer scroll view.
 *
 */
public class ExpandableHeightListView extends ListView {

    /**
     * Off by default, so the list measures like a plain ListView until setExpanded(true) is
     * called.
     */
    boolean expanded = false;


    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * setExpanded. Sets whether the list takes the full height of its content.
     * @param expanded true to measure every row.
     */
    public void setExpanded(boolean expanded) {
        // This only stores the value. If layout has already happened, a new layout pass is needed
        // before it takes effect.
        this.expanded = expanded;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest size a MeasureSpec can hold, with AT_MOST, makes ListView measure all of
            // its rows and report their total height.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            // Layout params exist only once the view has a parent, so expanded measuring requires
            // the view to be attached.
            ViewGroup.LayoutParams params = getLayoutParams();
            // Writing the measured height into the params makes the parent lay the list out at
            // full height.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
