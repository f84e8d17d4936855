/*
 * Paints a TextView as a round badge. onDraw fills a white disc across the clip width, then a
 * smaller red disc inside it, and draws the text on top of both.
 */
package com.veldeza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 圆形背景的文本控件
 */

public class CircleView extends TextView {
    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius comes from the clip width alone, so a view shorter than it is wide shows a
        // clipped circle.
        float diameter = canvas.getClipBounds().width();
        float cx = canvas.getClipBounds().centerX();
        float cy = canvas.getClipBounds().centerY();
        float radius = diameter/2;
        Paint paint = new Paint();
        paint.setStrokeWidth(2f);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawCircle(cx,cy,radius,paint);
        // The inset is two dp in pixels. At density 2 the red disc is 4 px smaller in radius,
        // which leaves a 4 px white ring.
        radius =radius-2*getContext().getResources().getDisplayMetrics().density ;
        paint.setColor(0xfffb454e);
        canvas.drawCircle(cx,cy,radius,paint);
        // Called last so the text is painted over the discs.
        super.onDraw(canvas);
    }
}
