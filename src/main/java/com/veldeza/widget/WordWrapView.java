/*
 * Lays out children left to right in rows, starting a new row when the next child would cross the
 * content width. onMeasure and onLayout each run the same row logic: skip GONE children, put a
 * spacing gap after each child and between rows, and wrap only when the row already holds
 * something. Measure finds the widest row and the total height. Layout then places children using
 * the measured sizes and the final width.
 */
package com.veldeza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动换行布局：子控件从左到右排列，一行放不下就换到下一行。
 */
public class WordWrapView extends ViewGroup {

    // 子控件之间的间距（dp）
    private int spacing = 8;

    public WordWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The value is rounded to whole pixels; at density 3 the 8 dp become 24 px.
        spacing = (int) (spacing * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Padding is taken off here, so x counts from the left padding edge.
        int contentWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Because of the x > 0 check, a child wider than the row still goes on its own row
            // instead of leaving an empty one. With no width limit, nothing wraps. For example,
            // with width 300, spacing 10 and three children 120 wide, the third is the first to
            // wrap, since 260 + 120 > 300.
            if (x > 0 && x + w > contentWidth && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                // 换行
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            // The trailing gap is taken off, so the widest row is measured from its first child's
            // left edge to its last child's right edge.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, h);
        }
        // The last row has no gap below it, so only its height and the vertical padding are added.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        widest += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(widest, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width used here comes from the final bounds, not the measure spec. Rows match the
        // measured ones when the two widths agree.
        int contentWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > contentWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            // Each row's top edge is shared by its children, so shorter children line up at the
            // top of the row.
            child.layout(left, y, left + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
