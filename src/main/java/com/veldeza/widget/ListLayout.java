/*
 * A vertical LinearLayout that fills itself from a ListAdapter with one child per item and no
 * scrolling or view recycling.
 */
package com.veldeza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 不滚动的竖直列表：每次 setAdapter 都按适配器重建全部行，数据变了就再 setAdapter 一次。
 */
public class ListLayout extends LinearLayout {

    public ListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built with a null convertView, so every call builds all rows from
            // scratch.
            addView(adapter.getView(i, null, this));
        }
    }
}
