/*
 * A ScrollView whose single content child can be dragged past the top or bottom edge and springs
 * back on release. On down, dispatchTouchEvent records whether the view sits at an edge. While the
 * finger drags outward, it moves the child's layout by a scaled distance and tints the background
 * to show the direction. On up or cancel, it restores the layout saved in onLayout with a
 * decelerating animation. Every event still goes on to ScrollView, so ordinary scrolling
 * continues.
 */
package com.veldeza.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.garvitra.ui.R;

/**
 * 弹性滚动
 */

public class ElasticScrollView  extends ScrollView {
	// 控件改变动画时间
	private int animationDuration =300;


	// 用于记录正常的布局位置
	private Rect originalRect = new Rect();

	// 手指按下时的Y坐标
	private float startY;
	//  滑动系数
	private float moveFactor = 0.5f;

	// 内容控件
	private View contentView;

	// 是否可以继续下拉
	private boolean canPullDown = false;
	// 是否可以继续上拉
	private boolean canPullUp = false;
	// 是否移动了布局
	private boolean isMoved = false;

	// 手指移动的最大距离
	private float maxMoveDistance = 0;

	//下拉的颜色
	private int topColor = 0xff5ad76f;
	//上拉的颜色
	private int bottomColor = 0xfff5f4f0;

	/**
	 * Reads duration, move factor, maximum distance and the two colours from XML; missing colours
	 * fall back to white, not the field defaults. Only the attribute constructors call this, so a
	 * view built in code keeps the field values.
	 */
	private void init(Context context, AttributeSet attrs) {

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ElasticScrollView);
		animationDuration = ta.getInteger(R.styleable.ElasticScrollView_android_duration, 300);
		moveFactor = ta.getFloat(R.styleable.ElasticScrollView_MoveFactor,0.5f);
		maxMoveDistance = ta.getDimension(R.styleable.ElasticScrollView_MaxMoveDistance,0);
		topColor = ta.getColor(R.styleable.ElasticScrollView_TopColor,getResources().getColor(android.R.color.white));
		bottomColor = ta.getColor(R.styleable.ElasticScrollView_BottomColor,getResources().getColor(android.R.color.white));

		ta.recycle();
	}

	public ElasticScrollView(Context context) {
		super(context);
	}

	public ElasticScrollView(Context context, AttributeSet attrs,
							 int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	/**
	 * 在布局加载完成后调用的方法
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// Only the first child is tracked; with no child, touch handling stays plain
			// ScrollView behaviour.
			contentView = getChildAt(0);
		}
	}

	/**
	 * 指定子view的布局位置
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The saved rect is the spring-back target and is refreshed on every layout pass.
		if (contentView == null) {
			return;
		}

		// 在这里保存内容控件的正常布局位置
		originalRect.set(contentView.getLeft(), contentView.getTop(),
				contentView.getRight(), contentView.getBottom());
	}


	/**
	 * 拦截触摸事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (contentView == null) {
			return super.dispatchTouchEvent(ev);
		}
		int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				canPullDown = isCanPullDown();
				canPullUp = isCanPullUp();
				startY = ev.getY();

				break;
			}

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// 如果布局发生了移动，则开始动画回到原位
				if (isMoved) {
					// 开启移动动画
					TranslateAnimation anim = new TranslateAnimation(
							0,0, contentView.getTop(), originalRect.top);
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setDuration(animationDuration);
					// The layout is reset at once below; the animation only draws the child easing
					// back over animationDuration.
					contentView.startAnimation(anim);
					// 设置回到正常的布局位置
					contentView.layout(originalRect.left, originalRect.top,
							originalRect.right, originalRect.bottom);

					canPullDown = false;
					canPullUp = false;
					isMoved = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// 在移动的过程中，既没有滚动到可以上拉的程度，也没有滚动到可以下拉的程度
				if (!canPullDown && !canPullUp) {
					// Moving startY while no edge is reached makes the drag distance count from
					// the moment an edge is hit, so the content does not jump by the distance
					// already scrolled.
					startY = ev.getY();
					canPullDown = isCanPullDown();
					canPullUp = isCanPullUp();
					break;

				}

				// 计算手指移动的距离
				float nowY = ev.getY();
				float deltaY = nowY - startY;

				boolean shouldMove = (canPullDown && deltaY > 0)// 可以下拉，并且手指向下移动
						|| (canPullUp && deltaY < 0)// 可以上拉，并且手指向上移动
						|| (canPullDown && canPullUp); // 既可以上拉也可以下拉（这种情况出现在刚开始滑动时）

				if (shouldMove) {
					// 计算偏移量
					int offset = (int) (deltaY *  moveFactor);

					// 随着手指的移动而移动
					if(deltaY>0){
						setBackgroundColor(topColor);
					}else{
						setBackgroundColor(bottomColor);
					}
					// A limit of 0 means no limit. For example, factor 0.5 and a 120 px drag give
					// offset 60; with a limit of 50 the child stays at its last position, though
					// the colour has already changed.
					if (maxMoveDistance != 0 && Math.abs(offset) > maxMoveDistance) {
						break;
					}

					contentView.layout(originalRect.left, originalRect.top
									+ offset, originalRect.right,
							originalRect.bottom + offset);

					isMoved = true; // 记录移动了布局
				}
				break;
		}
		// 调用父类的触摸事件
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
	}

	/**
	 * 判断是否滚动到顶部
	 */
	private boolean isCanPullDown() {
		// True at the top, or when the content is shorter than the view.
		return getScrollY() == 0 || getHeight() + getScrollY() > contentView.getHeight();

	}

	/**
	 * 判断是否滚动到底部
	 */
	private boolean isCanPullUp() {
		// True at the bottom, and also for content no taller than the view; in that case both
		// flags hold and either drag direction moves the child.
		return getHeight() + getScrollY() >= contentView.getHeight();
	}

}
