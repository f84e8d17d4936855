/*
 * A text view that paints a filled grey pill behind its text. onDraw fills the clip bounds with a
 * rounded rectangle whose corner radius is half the clip height, then lets the superclass draw the
 * text on top. A clip 40px tall gives a radius of 20.
 */
package com.veldeza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class NewsTimeView extends AppCompatTextView {

    public NewsTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NewsTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsTimeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cornerRadius=canvas.getClipBounds().height() / 2;
        Paint paint=new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);

        RectF bounds = new RectF(canvas.getClipBounds());
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        super.onDraw(canvas);
    }
}
