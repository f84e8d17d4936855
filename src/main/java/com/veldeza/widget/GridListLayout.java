/*
 * Lays out a caller-supplied list of views as a fixed three-column grid of square cells. init
 * computes the cell size once, from the screen width, at construction. setList replaces all
 * children with the given views, and onMeasure and onLayout then size and place them row by row
 * from that cell size and the divider gaps. setOnItemClickListener and setList may be called in
 * either order, because each re-attaches a click listener to every view, reporting the view's
 * index as both position and id.
 */
package com.veldeza.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GridListLayout extends ViewGroup {

    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Read by init when computing the cell width. Changing it later does not recompute
     * columnWidth, and onLayout and onMeasure break rows every three children regardless of this
     * value.
     */
    private int columnNumber = 3; // 分三列
    private ArrayList<View> viewList;
    /**
     * Given in dp here; init converts both divider sizes to pixels in place.
     */
    private int dividerWidth = 8;
    private int dividerHeight = 8;
    private int columnWidth = 0;

    public GridListLayout(Context context) {
        super(context);
        init(context);
    }

    public GridListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GridListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    /**
     * The list must be non-null, because bindLinearLayout iterates over it immediately.
     */
    public void setList(ArrayList<View> list) {
        this.viewList = list;
        bindLinearLayout();
    }

    public ArrayList<View> getList() {
        return this.viewList;
    }

    public void bindLinearLayout() {

        removeAllViews();

        for (int i = 0; i < viewList.size(); i++) {
            // Each child gets square params of columnWidth with a 10dp top margin; the actual
            // placement comes from onLayout, which uses columnWidth and the divider sizes.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(columnWidth, columnWidth);
            lp.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics()));
            this.addView(viewList.get(i), i, lp);
        }
        setItemClickListener();



        Log.i("abc",""+columnWidth);
    }

    public View addLine(View view) {
        View v = new View(view.getContext());
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f,
                view.getResources().getDisplayMetrics()));
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        v.setBackgroundColor(view.getSolidColor());
        LinearLayout l = new LinearLayout(view.getContext());
        l.setOrientation(LinearLayout.VERTICAL);
        l.addView(view);
        l.addView(v);
        return l;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        setItemClickListener();
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    private void setItemClickListener() {
        if (this.viewList != null) {
            for (int i = 0; i < this.viewList.size(); i++) {
                if (onItemClickListener != null) {
                    // Both position and id are the list index.
                    this.viewList.get(i).setOnClickListener(new ItemClickListener(this.viewList.get(i), i, i));
                }
            }
        }

    }

    protected void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, so at density 2, 8dp becomes
        // 16px.
        dividerWidth = (int) (dividerWidth * density + 0.5f);// dp to px
        dividerHeight = (int) (dividerHeight * density + 0.5f);// dp to px

        int displayWidth = this.getResources().getDisplayMetrics().widthPixels;
        int padding = (int) (37 * density + 0.5f);// dp to px
        // Example at density 2 with a 1080px display: padding is 74px and (16 - 1) * 3 = 45, so
        // (1080 - 74 - 45) / 3 = 320px per cell. The width comes from the display, not from this
        // view's own measured size.
        columnWidth = (displayWidth - padding - ((dividerWidth - 1) * columnNumber)) / 3;

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();
        int right = 0;
        int row = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            int childWidth = columnWidth;
            right += childWidth;
            // Every third child starts a new row and resets right to one cell width. With cells of
            // 320 and dividers of 16, children 0 to 3 get left edges of 0, 336 and 672, and then 0
            // again on row 2.
            if (i % 3 == 0) {
                right = childWidth;
                row++;
            }

            int childHeight = columnWidth + dividerHeight;
            // Each row is one cell plus dividerHeight tall, so row n ends at n * (columnWidth +
            // dividerHeight) with a gap of dividerHeight above the cell; row 1 spans 16 to 336.
            int bottom = childHeight * row;
            Log.i("abc",right+","+bottom+","+columnWidth+","+columnWidth);
            child.layout(right - columnWidth, bottom - columnWidth, right, bottom);

            right += dividerWidth;

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int count = getChildCount();
        int height = 0;
        int rows = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // Children are measured with unspecified specs. Their sizes are not used, because the
            // height depends only on the row count.
            child.measure(0, 0);
            if (i % 3 == 0) {
                rows++;
            }
            height = (columnWidth + dividerHeight) * rows;

        }

        // The width is taken as given. The height adds one more divider below the last row, so
        // four children with 320px cells give 2 * 336 + 16 = 688.
        setMeasuredDimension(widthSize, height + dividerHeight);
    }

    /**
     * 事件
     */
    class ItemClickListener implements OnClickListener {
        View view;
        int position;
        long id;

        public ItemClickListener(View view, int position, long id) {
            this.view = view;
            this.position = position;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            // The AdapterView argument is always null, so a listener must not rely on it.
            onItemClickListener.onItemClick(null, view, position, id);
        }
    }
}
