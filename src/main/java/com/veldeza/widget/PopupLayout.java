/*
 * A full-screen overlay container that starts hidden and is shown or hidden by toggling its
 * visibility.
 */
package com.veldeza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 弹出层：包住布局里声明的内容，作为全屏遮罩显示或隐藏。创建时隐藏。
 */
public class PopupLayout extends RelativeLayout {

    public PopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 遮罩吃掉点击，弹出时下面的控件收不到
        setClickable(true);
        // GONE hides the overlay and also stops it taking any layout space until show() is called.
        setVisibility(GONE);
    }

    /**
     * 显示
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * 隐藏
     */
    public void cancel() {
        setVisibility(GONE);
    }
}
