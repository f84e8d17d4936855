/*
 * A ViewPager subclass whose only constructor takes AttributeSet, so it is created by layout
 * inflation.
 */
package com.veldeza.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 在布局中使用的 ViewPager。
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
