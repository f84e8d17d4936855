/*
 * Draws a fixed weekday timetable: five day columns under a header row, then morning, afternoon
 * and evening bands. Each band opens with a full-width title row and holds four, four and two
 * period rows. Rows are numbered 1 to 14 (1 is the header; 2, 7 and 12 are titles; the rest are
 * periods) and columns 1 to 5. onMeasure derives every cell size from the screen width. onDraw
 * rebuilds paints and grid through init, then paints stripes, grid, labels, the pressed cell and
 * course text. Touch handling maps a press to a period cell and redraws.
 */
package com.veldeza.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.garvitra.model.CourseTable;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 课程表控件
 */

public class CourseTableView extends AppCompatTextView implements View.OnTouchListener {
    private Paint borderPaint,textPaint,pressedPaint,stripePaint;

    private DisplayMetrics metrics;

    private Path mPath;

    private List<CourseTable> tables;

    private int mWidth,mHeight;

    /**
     * Row and column of the pressed cell in the 1-to-14 row scheme; setSelected sets them, and
     * onDraw reads them only while isDown is true.
     */
    private int selectedColumnIndex,selectedRowIndex;

    private int mCellWidth;

    private int mCellHeight;

    private int mTitleRowHeight;

    private float borderWidth;

    /**
     * Labels for columns 1 to 5, indexed by column minus one.
     */
    private String weekText[] = {"周一","周二","周三","周四","周五"};

    public List<CourseTable> getTables() {
        return tables;
    }

    /**
     * Redraws at once. onDraw iterates this list, so it has to be set before the view is first
     * drawn.
     */
    public void setTables(List<CourseTable> tables) {
        this.tables = tables;
        invalidate();
    }

    public CourseTableView(Context context) {
        super(context);

        metrics = getResources().getDisplayMetrics();
    }

    public CourseTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        metrics = getResources().getDisplayMetrics();
    }

    public CourseTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        metrics = getResources().getDisplayMetrics();
    }

    private boolean isDown = false;

    @Override
    protected void onDraw(Canvas canvas) {
        // init must run first: it creates textPaint and the border, pressed and stripe paints that
        // every later step uses, and rebuilds the grid path from the current sizes.
        init();

        // Stripes go down before the grid so the lines stay visible over them.
        drawBg(canvas);

        //绘制边框
        canvas.drawPath(mPath,borderPaint);

        //标题文本
        for (int x=1;x<=5;x++) {
            drawCellText(canvas,1,x,weekText[x-1]);
        }
        // Column 0 is ignored for title rows; drawCellText centres these labels across the full
        // width.
        drawCellText(canvas, 2,0,"上午");
        drawCellText(canvas, 7,0,"下午");
        drawCellText(canvas, 12,0,"晚上");

        if(isDown) {
            //按下状态
            int top = mTitleRowHeight, left = (selectedColumnIndex-1)*mCellWidth;

            // Turns the row number into a y offset, adding one title height for each band passed.
            // For example, row 8 gives top = 2 titles + 5 cells (the header plus four morning
            // periods).
            if(selectedRowIndex>=3&&selectedRowIndex<=6) {
                top+=(selectedRowIndex-2)*mCellHeight;
            }

            if(selectedRowIndex>=8&&selectedRowIndex<=11) {
                top+=mTitleRowHeight+(selectedRowIndex-3)*mCellHeight;
            }

            if(selectedRowIndex>=13&&selectedRowIndex<=14) {
                top+=mTitleRowHeight*2+(selectedRowIndex-4)*mCellHeight;
            }

            // Drawn after the labels but before the course text, so course names stay readable
            // over the highlight.
            canvas.drawRect(left,top,left+mCellWidth,top+mCellHeight,pressedPaint);
        }
        //课程
        for (CourseTable table:tables)  {
            for (int period=1;period<11;period++)  {
                try {
                    // Each course table is read through reflected fields Period_1 to Period_10. A
                    // missing or unreadable field throws, the exception is printed, and that
                    // period is skipped.
                    Field field = table.getClass().getField("Period_" + period);
                    String text = field.get(table).toString();
                    if(text==null||text.equals("")) continue;
                    // Maps a period to a row, skipping title rows. Periods 1-4 give rows 3-6,
                    // period 5 gives 1+5+2 = 8, periods 6-8 give 9-11, and period 10 gives 2+10+2
                    // = 14. Period 9 would give 12, the evening title, so it is forced to 13.
                    int row = (period/5)+period+2;
                    if(period==9)row = 13;
                    // WeekId is used directly as the column, so it has to run 1 to 5 to land
                    // inside the grid.
                    drawCellText(canvas,row,table.WeekId,text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The TextView's own text is painted last, on top of the table.
        super.onDraw(canvas);
    }

    /**
     * 绘制单元格文本
     * @param canvas    canvas对象
     * @param row       行
     * @param col       列
     * @param cellText  文本内容
     */
    private void drawCellText(Canvas canvas,int row,int col,String cellText) {
            // Text is centred in its cell with the baseline two thirds of the way down. The
            // default y assumes equal-height rows and fits only row 1. The branches below replace
            // baseY, and for title rows also the size and x, because title rows are shorter than
            // cells.
            float textSize = mCellHeight*0.4f;

            textPaint.setTextSize(textSize);
            float baseX = mCellWidth*(col-1)+(mCellWidth-textPaint.measureText(cellText))/2;
            float baseY = mCellHeight*(row-1)+mCellHeight*2/3f;

            if (row==2) {
                textPaint.setTextSize(mTitleRowHeight*0.4f);
                // Measured again because the text size changed; titles are centred across the
                // whole width, not a column.
                baseX = (mWidth-textPaint.measureText(cellText))/2;
                baseY = mCellHeight+mTitleRowHeight*2/3f;
            }

            if (row>2&&row<=6) {
                // Morning periods sit below one header cell and one title. For example, row 3 has
                // its baseline at cellH + title + 2/3 cellH.
                baseY = mCellHeight*(row-2) + mTitleRowHeight+mCellHeight*2/3f;
            }

            if (row==7) {
                textPaint.setTextSize(mTitleRowHeight*0.4f);
                baseX = (mWidth-textPaint.measureText(cellText))/2;
                baseY = mCellHeight*5 + mTitleRowHeight+mTitleRowHeight*2/3f;
            }

            if (row>7&&row<=11) {
                baseY = mCellHeight*(row-3) + mTitleRowHeight*2+mCellHeight*2/3f;
            }

            if (row==12) {
                textPaint.setTextSize(mTitleRowHeight*0.4f);
                baseX = (mWidth-textPaint.measureText(cellText))/2;
                baseY = mCellHeight*9 + mTitleRowHeight*2+mTitleRowHeight*2/3f;
            }

            if (row>12&&row<=14) {
                baseY = mCellHeight*(row-4) + mTitleRowHeight*3+mCellHeight*2/3f;
            }

            canvas.drawText(cellText,baseX,baseY,textPaint);
    }

    private void init() {
        // The path and all paints are recreated on every draw.
        mPath = new Path();
        mPath.moveTo(0,0);
        mPath.rLineTo(mWidth,0);//第一行横线

        mPath.moveTo(0,mCellHeight);
        mPath.rLineTo(mWidth,0);//第二行横线

        // Horizontal lines follow the row order: header bottom, morning title bottom, then each
        // period, with a title height inserted before each later band.
        int top = mCellHeight+mTitleRowHeight;
        mPath.moveTo(0,top);
        mPath.rLineTo(mWidth,0);//标题栏

        //上午课程4节课
        for (int i=1;i<=4;i++){
            top+=mCellHeight;
            mPath.moveTo(0,top);
            mPath.rLineTo(mWidth,0);
        }

        top+=mTitleRowHeight;
        mPath.moveTo(0,top);
        mPath.rLineTo(mWidth,0);//下午课程的标题

        for (int i=1;i<=4;i++){
            top+=mCellHeight;
            mPath.moveTo(0,top);
            mPath.rLineTo(mWidth,0);
        }

        top+=mTitleRowHeight;
        mPath.moveTo(0,top);
        mPath.rLineTo(mWidth,0);//晚上课程的标题

        for (int i=1;i<=2;i++){
            top+=mCellHeight;
            mPath.moveTo(0,top);
            mPath.rLineTo(mWidth,0);
        }

        // Vertical lines here cover only the weekday header.
        int headerHeight = mCellHeight;

        //竖线
        for (int i=1;i<5;i++) {
            mPath.moveTo(mCellWidth*i,0);
            mPath.rLineTo(0,headerHeight);
        }

        // top marks the end of the morning band. Each block starts at top minus its cell count, so
        // vertical lines skip the title rows and those rows read as one full-width strip.
        top = headerHeight + mCellHeight*4+mTitleRowHeight;

        for (int i=1;i<5;i++) {
            mPath.moveTo(mCellWidth*i, top-mCellHeight*4);
            mPath.rLineTo(0,mCellHeight*4);
        }

        top = top+mCellHeight*4+mTitleRowHeight;

        for (int i=1;i<5;i++) {
            mPath.moveTo(mCellWidth*i, top-mCellHeight*4);
            mPath.rLineTo(0,mCellHeight*4);
        }

        top = top+mCellHeight*2+mTitleRowHeight;

        for (int i=1;i<5;i++) {
            mPath.moveTo(mCellWidth*i, top-mCellHeight*2);
            mPath.rLineTo(0,mCellHeight*2);
        }

        //网格线
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#EEEEEE"));
        borderPaint.setStyle(Paint.Style.STROKE);
        // Half a dp, floored at one pixel so the grid stays visible on low-density screens.
        borderWidth = metrics.density * 0.5f;
        if (borderWidth < 1f) borderWidth = 1f;
        borderPaint.setStrokeWidth(borderWidth);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setAntiAlias(true);

        pressedPaint = new Paint();
        pressedPaint.setColor(Color.parseColor("#eeeeee"));
        pressedPaint.setAntiAlias(true);
        pressedPaint.setStyle(Paint.Style.FILL);

        stripePaint = new Paint();
        stripePaint.setColor(Color.parseColor("#eeffee"));
        stripePaint.setAntiAlias(true);
        stripePaint.setStyle(Paint.Style.FILL);

        // Raised by the stroke width so the whole centred stroke lies inside the view; a line at
        // mHeight would be half clipped.
        mPath.moveTo(0,mHeight-borderWidth);
        mPath.rLineTo(mWidth,0);
    }

    protected void drawBg(Canvas canvas){
        // Shades periods 1, 3, 5, 7 and 9 (rows 3, 5, 8, 10 and 13), giving alternating stripes
        // within each band.
        int t = mCellHeight+mTitleRowHeight,b=mCellHeight+t;
        canvas.drawRect(new Rect(0,t,mWidth,b),stripePaint);

        t = mCellHeight*3+mTitleRowHeight;
        b = mCellHeight+t;
        canvas.drawRect(new Rect(0,t,mWidth,b),stripePaint);

        t = mCellHeight*5+mTitleRowHeight*2;
        b = mCellHeight+t;
        canvas.drawRect(new Rect(0,t,mWidth,b),stripePaint);

        t = mCellHeight*7+mTitleRowHeight*2;
        b = mCellHeight+t;
        canvas.drawRect(new Rect(0,t,mWidth,b),stripePaint);

        t = mCellHeight*9+mTitleRowHeight*3;
        b = mCellHeight+t;
        canvas.drawRect(new Rect(0,t,mWidth,b),stripePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's constraints are ignored: width is always the screen width and height
        // follows from it. For example, at 1080 px wide a cell is 216 x 129, title rows are 77
        // high, and the height is 129*11 + 77*3 = 1650.
        mWidth = metrics.widthPixels;
        mCellWidth = mWidth/5;
        mCellHeight = (int)(mCellWidth*0.6f);
        mTitleRowHeight = (int)(mCellHeight*0.6f);

        mHeight = mCellHeight*11+mTitleRowHeight*3;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setSelected(event.getX(),event.getY());
                break;
            case MotionEvent.ACTION_UP:
                isDown = false;
                invalidate();
                break;
            default:
                break;
        }
        // Returning true consumes the down event, so the matching up event arrives to clear the
        // highlight.
        return true;
    }

    private void setSelected(float x,float y) {
        // Both indexes are reset first, so a press outside every period band leaves row 0 and no
        // highlight.
        selectedColumnIndex = 0;
        selectedRowIndex = 0;
        float top = mCellHeight+mTitleRowHeight,bottom=mCellHeight*5+mTitleRowHeight;
        if(y>=top&&y<=bottom)  {
            // For example, y = top + 1.5 cells gives floor(1.5) + 3 = row 4, the second morning
            // period; the column is floor(x / cellWidth) + 1.
            selectedRowIndex = (int)Math.floor((y-top)/mCellHeight)+3;
            selectedColumnIndex = (int)Math.floor(x/mCellWidth)+1;
        }

        top = mCellHeight*5+mTitleRowHeight*2;
        bottom=mCellHeight*9+mTitleRowHeight*2;
        if(y>=top&&y<=bottom)  {
            selectedRowIndex = (int)Math.floor((y-top)/mCellHeight)+8;
            selectedColumnIndex = (int)Math.floor(x/mCellWidth)+1;
        }

        top = mCellHeight*9+mTitleRowHeight*3;
        bottom=mCellHeight*11+mTitleRowHeight*3;
        if(y>=top&&y<=bottom)  {
            selectedRowIndex = (int)Math.floor((y-top)/mCellHeight)+13;
            selectedColumnIndex = (int)Math.floor(x/mCellWidth)+1;
        }

        // Rejects row 0 and the title rows; 7 and 12 can come out when y sits exactly on a band's
        // bottom edge.
        if(selectedRowIndex>0&&selectedRowIndex!=2&&selectedRowIndex!=7&&selectedRowIndex!=12)  {
            isDown = true;
            invalidate();
        }
    }
}
