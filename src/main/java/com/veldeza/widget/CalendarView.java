/*
 * Draws one month as a title row, a weekday row and a six-row grid of day cells, and turns taps on
 * the grid into a selected date. shownMonth is kept on the first of the month and feeds both
 * onDraw and onTouchEvent through firstOffset, so the cell a day is drawn in and the day recovered
 * from a tap use the same formula. The sizes set in onMeasure are shared by drawing and
 * hit-testing, and they stay zero until the first measure. Selection, today and highlights are
 * matched as yyyy-MM-dd strings from one formatter, so time of day never matters.
 */
package com.veldeza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 月历：顶部显示年月，下面是星期和一个月的日期格子。点日期选中并回调；
 * clickLeftMonth/clickRightMonth 翻月，选中日期跟着移到新月份的同一天（超出月底取月底）。
 * setHighLightDateList 传入的 "yyyy-MM-dd" 日期画上标记。
 */
public class CalendarView extends View {

    /**
     * Index 0 is Sunday, which matches firstOffset returning 0 for a month that starts on Sunday.
     */
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Six rows fit the longest case: a 31-day month starting on Saturday has offset 6, so it needs
     * 6 + 31 = 37 cells, which is six rows of 7.
     */
    private static final int ROWS = 6;

    /**
     * The field must stay on day 1, because firstOffset reads DAY_OF_WEEK from it and moveMonth
     * adds whole months to it.
     */
    private Calendar shownMonth = Calendar.getInstance(); // 当前显示的月份（1日）
    private Date selectedStartDate;
    /**
     * Entries are matched with String.equals against dayFormat output, so they must use exactly
     * the yyyy-MM-dd form. A null list is allowed, because onDraw checks for it.
     */
    private List<String> highLightDateList = new ArrayList<String>();
    private OnItemClickListener onItemClickListener;
    /**
     * One formatter, using the default locale and time zone, builds every string that gets
     * compared: today, the selection, each cell and, implicitly, the highlight entries.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These fields are set only in onMeasure. onTouchEvent relies on cellWidth being 0 before that
     * to ignore taps.
     */
    private float density;
    private float titleHeight;
    private float weekHeight;
    private float cellWidth;
    private float cellHeight;

    public interface OnItemClickListener {
        void OnItemClick(Date date);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // The view starts with today selected and today's month shown.
        selectedStartDate = new Date();
        shownMonth.setTime(selectedStartDate);
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);
        setBackgroundColor(Color.WHITE);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public Date getSelectedStartDate() {
        return selectedStartDate;
    }

    public void setHighLightDateList(List<String> highLightDateList) {
        // The caller's list object itself is kept, so later changes to it show up on the next
        // redraw.
        this.highLightDateList = highLightDateList;
        invalidate();
    }

    /**
     * 上一个月
     */
    public void clickLeftMonth() {
        moveMonth(-1);
    }

    /**
     * 下一个月
     */
    public void clickRightMonth() {
        moveMonth(1);
    }

    private void moveMonth(int amount) {
        Calendar selected = Calendar.getInstance();
        selected.setTime(selectedStartDate);
        // The day is read before shownMonth moves, so it can be carried into the new month.
        int day = selected.get(Calendar.DAY_OF_MONTH);
        // shownMonth is on day 1, so adding months never rolls over into a further month.
        shownMonth.add(Calendar.MONTH, amount);
        selected.setTime(shownMonth.getTime());
        // The day is clamped to the new month's length. For example, the 31st moved forward into
        // February becomes the 28th, or the 29th in a leap year.
        selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
        selectedStartDate = selected.getTime();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, the grid takes the full screen width instead of collapsing to 0.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        titleHeight = 40 * density;
        weekHeight = 30 * density;
        cellWidth = width / 7f;
        cellHeight = cellWidth * 0.8f;
        // At 1080 px wide and density 3, the sizes are: title 120, week row 90, cells 154.3 wide
        // by 123.4 high. The total is 120 + 90 + 6 × 123.4 ≈ 950 px, and resolveSize may still
        // shrink it.
        int height = (int) (titleHeight + weekHeight + cellHeight * ROWS);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * 本月1日在格子里的位置（0 = 周日那一列）
     */
    private int firstOffset() {
        // Calendar.SUNDAY is 1, so DAY_OF_WEEK values 1 to 7 become columns 0 to 6.
        return shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A clone is stepped through the days so shownMonth stays on day 1.
        Calendar day = (Calendar) shownMonth.clone();
        int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        int offset = firstOffset();
        String today = dayFormat.format(new Date());
        String selected = dayFormat.format(selectedStartDate);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);

        // 年月
        paint.setColor(0xff333333);
        paint.setTextSize(18 * density);
        canvas.drawText(shownMonth.get(Calendar.YEAR) + "年" + (shownMonth.get(Calendar.MONTH) + 1) + "月",
                getWidth() / 2f, baseline(0, titleHeight), paint);

        // 星期
        paint.setTextSize(14 * density);
        paint.setColor(0xff999999);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cellWidth * i + cellWidth / 2, baseline(titleHeight, weekHeight), paint);
        }

        // 日期
        for (int d = 1; d <= daysInMonth; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            String date = dayFormat.format(day.getTime());
            // Cells are numbered row by row, starting at the column of day 1. If the 1st falls on
            // Wednesday (offset 3), the 10th has index 12, so it sits in column 5 of row 1.
            int index = offset + d - 1;
            float cx = cellWidth * (index % 7) + cellWidth / 2;
            float top = titleHeight + weekHeight + cellHeight * (index / 7);
            float cy = top + cellHeight / 2;
            float radius = Math.min(cellWidth, cellHeight) / 2 - 4 * density;
            int textColor = 0xff333333;
            // The selected style wins over the today style when both apply to one day.
            if (date.equals(selected)) {
                paint.setColor(0xff2d8cf0);
                canvas.drawCircle(cx, cy, radius, paint);
                textColor = Color.WHITE;
            } else if (date.equals(today)) {
                textColor = 0xff2d8cf0;
            }
            paint.setColor(textColor);
            canvas.drawText(String.valueOf(d), cx, baseline(top, cellHeight), paint);
            if (highLightDateList != null && highLightDateList.contains(date)) {
                // 有数据的日期下方画一个圆点
                paint.setColor(date.equals(selected) ? Color.WHITE : 0xfff06292);
                canvas.drawCircle(cx, cy + radius - 4 * density, 2.5f * density, paint);
            }
        }
    }

    private float baseline(float top, float height) {
        // The metrics come from the paint's current text size, so callers set the size before
        // asking for a baseline.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their average from the band's
        // middle centres the glyphs vertically.
        return top + height / 2 - (fm.ascent + fm.descent) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down event is what makes the matching ACTION_UP arrive here.
                return true;
            case MotionEvent.ACTION_UP:
                float y = event.getY() - titleHeight - weekHeight;
                if (y >= 0 && cellWidth > 0) {
                    // The column is capped at 6 so a touch on the very right edge (x equal to the
                    // width) still maps to Saturday.
                    int col = Math.min((int) (event.getX() / cellWidth), 6);
                    int row = (int) (y / cellHeight);
                    // This reverses the drawing index. With offset 3, a tap in row 1, column 5
                    // gives 7 + 5 − 3 + 1 = 10.
                    int d = row * 7 + col - firstOffset() + 1;
                    // Blank cells before the 1st or after the last day give d outside the month
                    // and are ignored.
                    if (d >= 1 && d <= shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        Calendar day = (Calendar) shownMonth.clone();
                        day.set(Calendar.DAY_OF_MONTH, d);
                        // The new date comes from a clone of shownMonth, so it keeps shownMonth's
                        // time of day.
                        selectedStartDate = day.getTime();
                        invalidate();
                        if (onItemClickListener != null) {
                            onItemClickListener.OnItemClick(selectedStartDate);
                        }
                    }
                }
                // A finished tap is consumed even when it missed every day.
                return true;
        }
        return super.onTouchEvent(event);
    }
}
