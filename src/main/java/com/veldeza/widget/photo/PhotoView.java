/*
 * An ImageView that zooms and pans its drawable through an image matrix. The image matrix is built
 * from two parts: baseMatrix fits the drawable into the view with FIT_CENTER rules, and suppMatrix
 * holds the user's scale and translation on top of it. Pinch, drag, double-tap animation and size
 * changes all change suppMatrix and then call applyMatrix. applyMatrix shifts the image so it is
 * centred when smaller than the view and leaves no empty margins when larger. It also records
 * whether the left and right edges are showing, and onScroll uses that to give horizontal drags
 * back to the parent. A new drawable or view size clears the user zoom.
 */
package com.veldeza.widget.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动、双击放大的 ImageView。图片先按 FIT_CENTER 放进视图，缩放在 1 到 3 倍之间；
 * 放大后拖到边缘时把事件交还给外层（如 ViewPager）翻页。
 */
public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;

    /**
     * baseMatrix is rebuilt only in updateBaseMatrix. Every other change goes into suppMatrix.
     */
    private final Matrix baseMatrix = new Matrix();  // 图片适配视图的矩阵
    private final Matrix suppMatrix = new Matrix();  // 用户缩放、拖动
    /**
     * drawMatrix is baseMatrix followed by suppMatrix. It is rebuilt in applyMatrix and handed to
     * setImageMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    /**
     * This is a reusable buffer for reading matrix values, so getScale creates no new arrays.
     */
    private final float[] values = new float[9];

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    // 拖到左右边缘时为 true，外层可以接管
    private boolean atLeftEdge = true;
    private boolean atRightEdge = true;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scale type is set through super because suppMatrix and the other matrices only take
        // effect in MATRIX mode.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // The factor is cut down so the result lands exactly on a limit. At scale 2.5, a
                // pinch factor of 1.5 would give 3.75, so it becomes 3 / 2.5 = 1.2.
                if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                } else if (scale * factor < MIN_SCALE) {
                    factor = MIN_SCALE / scale;
                }
                // Scaling around the pinch focus keeps the point between the fingers fixed on
                // screen, and applyMatrix then corrects any drift past the edges.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Translation is skipped while a pinch is in progress, so two-finger moves only
                // scale.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // distanceX and distanceY are the previous position minus the new one, so they are
                // negated to move the image with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                ViewParent parent = getParent();
                // 横向拖到边缘且没有在缩放，交给外层翻页
                if (parent != null && e2.getPointerCount() == 1 && Math.abs(distanceX) >= Math.abs(distanceY)
                        && ((atLeftEdge && distanceX < 0) || (atRightEdge && distanceX > 0))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap switches between the fitted and doubled views. Below 2× it zooms to
                // 2×. At or above 2×, including 3× from a pinch, it goes back to 1×.
                float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                post(new AnimatedZoom(getScale(), target, e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap is reported only once a double tap has been ruled out, and it goes
                // through the normal click listener.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView 的构造方法里也可能调到这里，那时字段还没初始化
        if (suppMatrix != null) {
            updateBaseMatrix();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // A new resource means new intrinsic sizes, so the fit is recomputed and any zoom is
        // dropped.
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change needs a new fit and drops any zoom, because the old translation no longer
        // matches the new size.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            // With no drawable, the plain ImageView handling is used and no gesture is tracked.
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // 先不让外层拦截，拖到边缘时再放开
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Gestures are always consumed while an image is shown, whatever the detectors report.
        return true;
    }

    /**
     * 当前用户缩放倍数
     */
    public float getScale() {
        suppMatrix.getValues(values);
        // This reads the X scale of suppMatrix only, which is the zoom on top of the fit. The code
        // only ever scales X and Y together, so X is enough.
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Both matrices are reset, so any user zoom and pan is lost whenever the fit is
        // recomputed.
        baseMatrix.reset();
        suppMatrix.reset();
        // If the view or drawable has no size yet, baseMatrix stays the identity, and a later
        // onSizeChanged call computes the real fit.
        if (d != null && viewWidth > 0 && viewHeight > 0
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // The image is scaled to fit inside the content area, keeping its aspect ratio, and
            // centred.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * 修正位置：比视图小时居中，比视图大时不留空边；然后显示。
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // This maps the drawable's own bounds to where they appear now, in view coordinates.
            drawMatrix.mapRect(displayRect);

            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0, dy = 0;
            if (displayRect.height() <= viewHeight) {
                // The image is centred vertically when it fits. For example, with a view height of
                // 1000 and an image 600 tall whose top is at 100, dy is 200 − 100 = 100.
                dy = (viewHeight - displayRect.height()) / 2 - displayRect.top;
            } else if (displayRect.top > 0) {
                dy = -displayRect.top;
            } else if (displayRect.bottom < viewHeight) {
                dy = viewHeight - displayRect.bottom;
            }
            if (displayRect.width() <= viewWidth) {
                dx = (viewWidth - displayRect.width()) / 2 - displayRect.left;
                // When the image is no wider than the view, both edges count as showing, so any
                // horizontal drag can go to the parent.
                atLeftEdge = true;
                atRightEdge = true;
            } else {
                if (displayRect.left > 0) {
                    dx = -displayRect.left;
                } else if (displayRect.right < viewWidth) {
                    dx = viewWidth - displayRect.right;
                }
                // The edge flags use the corrected position, so an edge only counts as reached
                // once it is exactly at or inside the view border.
                atLeftEdge = displayRect.left + dx >= 0;
                atRightEdge = displayRect.right + dx <= viewWidth;
            }
            // The correction goes into suppMatrix, so later gestures start from the corrected
            // position instead of snapping back.
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        } else {
            // With no drawable, the image matrix is cleared.
            drawMatrix.reset();
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * 双击缩放动画，每帧放大一点直到目标倍数
     */
    private class AnimatedZoom implements Runnable {
        /**
         * The duration is in milliseconds, and progress is measured against the wall clock from
         * when the object was created.
         */
        private static final long DURATION = 200;
        private final float from;
        private final float to;
        private final float focusX;
        private final float focusY;
        private final long startTime = System.currentTimeMillis();

        AnimatedZoom(float from, float to, float focusX, float focusY) {
            this.from = from;
            this.to = to;
            this.focusX = focusX;
            this.focusY = focusY;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) DURATION);
            float scale = from + (to - from) * t;
            // Each frame scales relative to the current scale instead of adding up steps. Going
            // from 1 to 2 at t = 0.5 targets 1.5, and if the current scale is 1.2 the factor is
            // 1.25.
            float factor = scale / getScale();
            suppMatrix.postScale(factor, factor, focusX, focusY);
            applyMatrix();
            // The last frame runs at t = 1 and lands exactly on the target. Earlier frames
            // schedule the next one.
            if (t < 1f) {
                postOnAnimationCompat(PhotoView.this, this);
            }
        }
    }

    private static void postOnAnimationCompat(View view, Runnable runnable) {
        // On API 16 and later, the next frame is scheduled through SDK16.postOnAnimation. Older
        // versions post again after 16 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            SDK16.postOnAnimation(view, runnable);
        } else {
            view.postDelayed(runnable, 16);
        }
    }
}
