package com.veldeza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 弹出层，可查询是否正在显示。创建时隐藏。
 */
public class PopupLayout2 extends RelativeLayout {

    public PopupLayout2(Context context) {
        super(context);
        init();
    }

    public PopupLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void cancel() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
