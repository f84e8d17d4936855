/*
 * Adds an isShowing check, which is true exactly when the inherited show() or cancel() has made
 * the view VISIBLE.
 */
package com.veldeza.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 弹出层，可查询是否正在显示。创建时隐藏。
 */
public class PopupLayout2 extends PopupLayout {

    public PopupLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
