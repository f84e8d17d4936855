package com.garvitra.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over a fixed list of views. A null list gives an empty pager.
 */
public class ViewSelectedImagePagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewSelectedImagePagerAdapter(List<View> views) {
        if (views == null) {
            this.views = new ArrayList<View>();
        } else {
            this.views = views;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Views no longer in the list return POSITION_NONE, so the pager drops them on
        // notifyDataSetChanged.
        if (views.contains(object)) {
            return views.indexOf(object);
        }

        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        // The view itself is the page key, which matches the identity check in isViewFromObject.
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's own view is removed: after the list shrinks, the view at its old position may
        // be another page's, or there may be none.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
}
