/*
 * Draws a toggle switch: a rounded track whose colour shows the checked state, and a white circle
 * as the thumb. Clicking uses CompoundButton's own toggling, which goes through setChecked, and
 * the override there forces a redraw. Drawing fits inside the padding. The size defaults to 50 dp
 * by 30 dp unless the layout sets another size.
 */
package com.veldeza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换选中状态（CompoundButton 自带），开为绿色底、滑块在右，关为灰色底、滑块在左。
 */
public class SwitchButton extends CompoundButton {

    private static final int ON_COLOR = 0xff5ad76f;
    private static final int OFF_COLOR = 0xffdddddd;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private float density;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 默认 50dp x 30dp
        int width = resolveSize((int) (50 * density + 0.5f), widthMeasureSpec);
        int height = resolveSize((int) (30 * density + 0.5f), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // A redraw is requested so the colour and thumb position follow the new state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // Half the height as the corner radius makes both ends of the track full semicircles.
        float radius = height / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isChecked() ? ON_COLOR : OFF_COLOR);
        rect.set(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        float gap = 2 * density;
        // The thumb is inset 2 dp from the track edge on all sides.
        float thumbRadius = radius - gap;
        // The thumb sits one radius in from the chosen end. At 50×30 px with no padding, the
        // radius is 15, so cx is 15 when off and 35 when on.
        float cx = isChecked() ? left + width - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }
}
