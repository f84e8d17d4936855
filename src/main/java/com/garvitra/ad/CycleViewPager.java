/*
 * Fragment that shows a swiping banner of caller-made ImageViews with a row of dot indicators
 * below it. Callers inflate the fragment, call setCycle(true) if wanted, then setData with the
 * page views and the matching ADInfo list. setWheel(true) should come after setData, because a
 * tick that finds no data ends the loop. Page positions are mapped back to ADInfo indexes by
 * toInfoIndex, which the page-change listener, the click listeners and setData all share.
 * Auto-advance is a runnable that reposts itself on the handler, skips a turn while the user
 * drags, and is cancelled in onDestroyView.
 */
package com.garvitra.ad;

import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvitra.ui.R;

import java.util.List;

/**
 * 广告轮播。循环模式下 views 比 infos 多两张：首位是最后一张的副本，末位是第一张的副本，
 * 滑到副本上时无声地跳回对应的真图，看起来就是首尾相接。setWheel(true) 后每 time 毫秒翻一页。
 */
public class CycleViewPager extends Fragment {

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    /**
     * Pages in pager order; in cycle mode it must hold infos.size()+2 views, with the copies at
     * both ends, or toInfoIndex and the idle jump will not line up.
     */
    private List<ImageView> imageViews;
    private List<ADInfo> infos;
    private ImageCycleViewListener mImageCycleViewListener;
    private boolean isCycle = false;
    private boolean isWheel = false;
    private int time = 5000;
    /**
     * Derived from the scroll state, so the auto-advance tick skips its page turn while a finger
     * is on the pager.
     */
    private boolean isDragging = false;
    private CycleViewPagerHandler handler;

    /**
     * Returns without reposting once the activity is gone or no views are set, which ends the loop
     * until setWheel posts it again.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || imageViews == null) {
                return;
            }
            // 用户正在拖动时这一轮不翻页
            if (isWheel && !isDragging && infos.size() > 1) {
                // The modulo wraps past the end: with 5 views, page 4 goes to 0. In cycle mode the
                // last real page scrolls onto the end copy, and the idle handler then jumps to
                // page 1.
                int next = (viewPager.getCurrentItem() + 1) % imageViews.size();
                viewPager.setCurrentItem(next, true);
            }
            handler.postDelayed(this, time);
        }
    };

    public interface ImageCycleViewListener {
        void onImageClick(ADInfo info, int position, View imageView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cycle_viewpager, container, false);
        viewPager = view.findViewById(R.id.cycle_view_pager);
        indicatorLayout = view.findViewById(R.id.cycle_indicator);
        // The auto-advance runnable is posted on this handler, so setWheel works only after this
        // view has been created.
        handler = new CycleViewPagerHandler(getActivity());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Copy pages are also selected here; toInfoIndex maps them to the ad they
                // duplicate, so the right dot lights before the jump.
                setIndicator(toInfoIndex(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any other state, including settling after release, clears the flag.
                isDragging = state == ViewPager.SCROLL_STATE_DRAGGING;
                if (state == ViewPager.SCROLL_STATE_IDLE && isCycle && imageViews != null) {
                    // 停在副本上时跳到对应的真图
                    int current = viewPager.getCurrentItem();
                    // With 3 ads there are 5 views: idling on 0 jumps to 3, the real last ad, and
                    // idling on 4 jumps to 1, the real first ad. Passing false skips the
                    // animation, so the swap is not seen.
                    if (current == 0) {
                        viewPager.setCurrentItem(imageViews.size() - 2, false);
                    } else if (current == imageViews.size() - 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        });
        return view;
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public boolean isCycle() {
        return isCycle;
    }

    /**
     * 设置数据，可重复调用，每次都重建页面和指示点。循环模式要先 setCycle(true)。
     */
    public void setData(List<ImageView> views, List<ADInfo> list, ImageCycleViewListener listener) {
        // Click listeners are bound to list positions, so views must already be in pager order;
        // setOnClickListener replaces any listener from an earlier call.
        this.imageViews = views;
        this.infos = list;
        this.mImageCycleViewListener = listener;

        for (int i = 0; i < views.size(); i++) {
            final int position = i;
            views.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImageCycleViewListener != null) {
                        // The page position is converted when the click happens, so a tap on a
                        // copy reports the ad it duplicates.
                        int index = toInfoIndex(position);
                        mImageCycleViewListener.onImageClick(infos.get(index), index, v);
                    }
                }
            });
        }

        // Old dots are removed so repeated calls don't stack them; there is one dot per ad, not
        // per page.
        indicatorLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Rounds dp to pixels: at density 2.0, 7dp gives (int) 14.5 = 14 and 3dp gives (int) 6.5 =
        // 6.
        int size = (int) (7 * density + 0.5f);
        int margin = (int) (3 * density + 0.5f);
        for (int i = 0; i < list.size(); i++) {
            View dot = new View(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            indicatorLayout.addView(dot, lp);
        }

        // A new adapter on every call makes the pager drop old pages and read the new view list.
        viewPager.setAdapter(new ViewPagerAdapter());
        // Cycle mode starts on page 1, the first real image, because page 0 is the copy of the
        // last.
        int first = isCycle ? 1 : 0;
        viewPager.setCurrentItem(first, false);
        // Both starting pages map to ad 0, so the first dot is lit.
        setIndicator(toInfoIndex(first));
    }

    /**
     * 是否自动轮播
     */
    public void setWheel(boolean isWheel) {
        this.isWheel = isWheel;
        // Removing first leaves at most one pending tick, so repeated calls don't speed up the
        // rotation.
        handler.removeCallbacks(runnable);
        if (isWheel) {
            handler.postDelayed(runnable, time);
        }
    }

    /**
     * 轮播间隔（毫秒）
     */
    public void setTime(int time) {
        // Takes effect at the next repost; a tick already pending keeps its old delay.
        this.time = time;
    }

    /**
     * 指示点居中
     */
    public void setIndicatorCenter() {
        // The cast requires the indicator's parent to be a RelativeLayout. Clearing
        // ALIGN_PARENT_RIGHT (addRule with 0) and the right margin lets CENTER_HORIZONTAL take
        // over.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicatorLayout.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.rightMargin = 0;
        indicatorLayout.setLayoutParams(lp);
    }

    /**
     * 页面位置换成 infos 里的下标
     */
    private int toInfoIndex(int position) {
        // With 3 ads and 5 views: page 0 gives 2, page 4 gives 0, and pages 1 to 3 give 0 to 2.
        if (!isCycle) {
            return position;
        }
        if (position == 0) {
            return infos.size() - 1;
        }
        if (position == imageViews.size() - 1) {
            return 0;
        }
        return position - 1;
    }

    private void setIndicator(int index) {
        // Builds a new oval for each dot on every call: opaque white for the current ad and 0x80
        // alpha white for the rest. An index out of range leaves every dot dim.
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == index ? 0xffffffff : 0x80ffffff);
            indicatorLayout.getChildAt(i).setBackgroundDrawable(dot);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the auto-advance loop so it does not keep scrolling a pager whose view is gone.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    /**
     * Serves the caller's ImageView objects as pages. A view can have only one parent, so each
     * page, including both copies, needs its own ImageView instance.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView v = imageViews.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
