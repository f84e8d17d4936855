/*
 * A ViewPager whose touch interception catches IllegalArgumentException from ViewPager's own
 * handling and treats it as not intercepting, so a zoomable child can keep multi-touch gestures.
 */
package com.veldeza.widget.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放 PhotoView 的 ViewPager。双指缩放时 ViewPager 的 onInterceptTouchEvent 会抛出
 * IllegalArgumentException（pointerIndex out of range），这里吞掉它，不拦截这次事件。
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false leaves this event with the child, so the pager does not take over
            // the gesture.
            return false;
        }
    }
}
