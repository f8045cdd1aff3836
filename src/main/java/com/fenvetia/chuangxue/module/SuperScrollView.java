/*
 * List view that measures itself to the full height of every row instead of scrolling within a
 * fixed height.
 */
package com.fenvetia.chuangxue.module;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SuperScrollView extends ListView {
    public SuperScrollView(Context context) {
        super(context);
    }

    public SuperScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height limit with a very large AT_MOST size, shifted right by two
        // to fit MeasureSpec's size bits, so each item is measured and counted.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }
}
