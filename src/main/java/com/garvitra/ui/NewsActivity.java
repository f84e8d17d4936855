/*
 * Shows news grouped by category as swipeable pages, one pull-to-refresh list per category, with a
 * row of tab buttons and a cursor image that slides under them. onCreate requests the category
 * list, and the response adds one tab button and one list page per category. Each page's tag is a
 * NewsHolder with that category's id, items, adapter and page counters. changeStyle highlights the
 * chosen tab, fills an empty list from the local database, then fetches page 1 through
 * getNewsFromNet, which saves each item to the database and replaces or extends the list. The
 * page-change listener moves the cursor, following the drag offset while isClick is false.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.NewsAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.News;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	教育资讯Activity
 */
public class NewsActivity extends NavigationActivity {
	/**
	 * Moved only by TranslateAnimation with fill-after, so its drawn position comes from the last
	 * animation rather than its layout.
	 */
	private ImageView cursorView;
	private LinearLayout tabLayout;
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	private List<View> viewList;
	private LayoutInflater inflater;
	private String roleId;
	private DbUtil dbUtil;
	/**
	 * A quarter of the screen width in pixels, so four tabs span the screen; the cursor offset for
	 * page n is tabWidth * n.
	 */
	private int tabWidth;
	/**
	 * X offset in pixels where the last cursor animation ended; each new animation starts from it
	 * so the cursor moves on from where it was drawn.
	 */
	private float curPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news_list);
		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		// With no stored role this defaults to "1"; it is read only by onStart to pick the
		// navigation color.
		roleId = sp.getString("user_role", "1");
		dbUtil = new DbUtil(this);
		tabLayout = findViewById(R.id.tab);
		cursorView = findViewById(R.id.cursor_ico);
		viewList = new ArrayList<View>();
		inflater = LayoutInflater.from(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Integer division drops any remainder: 1080 px gives 270 per tab, and 1082 px also gives
		// 270.
		tabWidth = dm.widthPixels / 4;
		LayoutParams params = cursorView.getLayoutParams();
		// The cursor gets the same width as one tab button.
		params.width = tabWidth;
		viewPager = findViewById(R.id.vPager);
		pagerAdapter = new ViewPageAdapter();
		// The adapter reads viewList, which stays empty until the category response fills it.
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(viewPageChangeListener);
		RequestParams params1 = new RequestParams();
		doPost(Constants.getServiceUrl("get_news_category"), params1, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，请检查您的网络状态哟");
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A status of "y" means success; any other status shows the server's info
                    // text.
                    if (json.getString("status").equals("y")) {
                        // Both are cleared together so the tab at index i always matches the page
                        // at index i.
                        tabLayout.removeAllViews();
                        viewList.clear();
                        JSONArray newsCategory = json.getJSONArray("newscategory");
                        for (int i = 0; i < newsCategory.length(); i++) {
                            JSONObject obj = newsCategory.getJSONObject(i);
                            // Inflated with no parent, so the width is set explicitly on the next
                            // line.
                            Button tabItem = (Button) inflater.inflate(R.layout.act_news_tab, null);
                            tabItem.setWidth(tabWidth);
                            tabItem.setText(obj.getString("name"));
                            // The tab's index, which the click listener reads back to select the
                            // matching page.
                            tabItem.setTag(i);
                            tabItem.setOnClickListener(listener);
                            tabLayout.addView(tabItem);
                            PullToRefreshListView pullView = (PullToRefreshListView) inflater.inflate(R.layout.act_pulltorefershlistview, null);
                            pullView.setOnRefreshListener(new NewsRefreshListener());
                            NewsHolder holder = new NewsHolder(obj.getInt("id"));
                            pullView.setAdapter(holder.newsAdapter);
                            // The holder travels with the view; NewsRefreshListener, changeStyle
                            // and getNewsFromNet recover it through getTag.
                            pullView.setTag(holder);
                            viewList.add(pullView);
                        }
                        pagerAdapter.notifyDataSetChanged();
                        // Selects the first category and starts its load. With an empty category
                        // array, viewList.get(0) in changeStyle throws, and the catch below shows
                        // the toast.
                        changeStyle(0);
                    } else {
                        showToast(json.getString("info"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("亲，数据塞车了");
                }
            }
        });
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag was set as an Integer index, so toString and parseInt give the same index
			// back.
			int index = Integer.parseInt(v.getTag().toString());
			// A smooth scroll to the page, which reaches the page-change listener below.
			viewPager.setCurrentItem(index, true);
		}
	};
	
	/**
	 * When true, onPageSelected moves the cursor in one 300 ms jump and onPageScrolled leaves it
	 * alone; it goes back to false once scrolling is idle.
	 */
	private boolean isClick = false;
	private ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (isClick) {
				// Animates from the last end point to the selected tab. With tabWidth 270 and
				// position 2, the cursor ends at 540 px.
				Animation animation = new TranslateAnimation(curPosition,
						tabWidth * position, 0, 0);
				animation.setDuration(300);
				// Fill-after keeps the cursor drawn at the end point, because the animation does
				// not move the view itself.
				animation.setFillAfter(true);
				cursorView.startAnimation(animation);
				curPosition = tabWidth * position;
			}
			// Runs on every selection, so each page change restyles the tabs and starts a fresh
			// page-1 request.
			changeStyle(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (!isClick) {
				// Fractional page position during a drag. Position 1 with offset 0.5 gives 1.5, or
				// 405 px when tabWidth is 270.
				float x = position + positionOffset;
				Animation animation = new TranslateAnimation(curPosition,
						tabWidth * x, 0, 0);
				animation.setFillAfter(true);
				// No duration is set, and each scroll callback starts a new animation from the
				// previous end point, so the cursor tracks the finger.
				cursorView.startAnimation(animation);
				curPosition = tabWidth * x;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				isClick = false;
			}
		}
	};
	
	/**
	 * index must be a valid position in viewList, because the page at that index is read after the
	 * tabs are restyled.
	 */
	public void changeStyle(int index) {
		int count = tabLayout.getChildCount();
		for (int i = 0; i < count; i ++) {
			Button tabItem = (Button) tabLayout.getChildAt(i);
			if (index == i) {
				// The selected tab gets the darker gray and all others the lighter one (ARGB
				// values).
				tabItem.setTextColor(0xff666666);
			} else {
				tabItem.setTextColor(0xff999999);
			}
		}
		PullToRefreshListView pullView = (PullToRefreshListView)viewList.get(index);
		NewsHolder holder = (NewsHolder) pullView.getTag();
		// The database cache is read only while the list is empty, so a revisited tab keeps what
		// it already shows.
		if (holder.newsList.size() == 0) {
			List<News> newsList = dbUtil.getNewsList(holder.newsCategoryId);
			holder.newsList.addAll(newsList);
			holder.newsAdapter.notifyDataSetChanged();
		}
		pullView.setRefreshing();
		// onPullDownToRefresh resets pageIndex to 1 before the request, so selecting a tab always
		// reloads from the first page.
		new NewsRefreshListener().onPullDownToRefresh(pullView); // this PullToRefresh's setRefreshing() only shows the indicator
	}
	
	/**
	 * Holds the paging state for one category. pageIndex starts at 1, and each request asks for
	 * pageSize (15) items. loadedPageIndex is the last page the list got from the server (0 while
	 * it shows only cached news); a failed request goes back to it.
	 */
	private class NewsHolder {
		int newsCategoryId;
		ArrayList<News> newsList;
		NewsAdapter newsAdapter;
		public int pageIndex = 1;
		public int pageSize = 15;
		public int loadedPageIndex = 0;
		
		NewsHolder(int newsCategoryId) {
			newsList = new ArrayList<News>();
			this.newsCategoryId = newsCategoryId;
			// The adapter wraps this same list instance, so changing newsList and calling
			// notifyDataSetChanged updates the page.
			newsAdapter = new NewsAdapter(NewsActivity.this, newsList);
		}
	}

	/**
	 * The page objects are the views in viewList themselves. instantiateItem adds a view to the
	 * container and returns it, destroyItem removes it, and isViewFromObject compares them by
	 * equals.
	 */
	private class ViewPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view.equals(o);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			// PagerAdapter's default returns POSITION_UNCHANGED, so notifyDataSetChanged picks up
			// a new count but never rebuilds existing pages.
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}

	/**
	 * Holds no state of its own: it takes the page's holder from the view tag, so one class serves
	 * every category.
	 */
	private class NewsRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			((NewsHolder)refreshView.getTag()).pageIndex = 1;
			getNewsFromNet(refreshView);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			((NewsHolder)refreshView.getTag()).pageIndex ++;
			getNewsFromNet(refreshView);
		}
	}
	
	/**
	 * Requests page pageIndex of holder's category, with pageSize items per page.
	 */
	private void getNewsFromNet(final PullToRefreshBase<ListView> refreshView){
		final NewsHolder holder = (NewsHolder) refreshView.getTag();
		RequestParams params = new RequestParams();
		params.put("ps", String.valueOf(holder.pageSize));
		params.put("pi", String.valueOf(holder.pageIndex));
		params.put("newscategoryid", String.valueOf(holder.newsCategoryId));
		doPost(Constants.getServiceUrl("get_news_list"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，请检查您的网络状态哟");
                refreshView.onRefreshComplete();
                // The page number was changed before the request, so it goes back to the last page
                // loaded and the same page can be retried.
                holder.pageIndex = holder.loadedPageIndex;
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if ("y".equals(json.getString("status"))) {
                        JSONArray newslist = json.getJSONArray("news");
                        List<News> tmp = new ArrayList<News>();
                        for (int i = 0; i < newslist.length(); i++) {
                            JSONObject newsJson = newslist.getJSONObject(i);
                            News news = new News();
                            news._Id = newsJson.getInt("id");
                            news.AddDate = newsJson.getString("adddate");
                            news.CategoryId = newsJson.getInt("newscategoryid");
                            news.ImageUrl = newsJson.getString("imageurl");
                            news.Source = newsJson.getString("source");
                            news.ReadCount = newsJson.getInt("readcount");
                            news.Remark = newsJson.getString("remark");
                            news.Title = newsJson.getString("title");
                            // Each item is saved to the database as it is parsed; this is the
                            // cache changeStyle reads for an empty list.
                            dbUtil.updateNews(news);
                            tmp.add(news);
                        }
                        // Page 1 replaces the list and later pages are appended. Pulling up from
                        // page 1 requests page 2 and adds its up to 15 items at the end.
                        if (holder.pageIndex == 1) {
                            holder.newsList.clear();
                        }
                        holder.newsList.addAll(tmp);
                        holder.newsAdapter.notifyDataSetChanged();
                        // Recorded only after a successful response, so each rollback below
                        // returns to the last page that actually loaded.
                        holder.loadedPageIndex = holder.pageIndex;
                    } else {
                        showToast(json.getString("info"));
                        holder.pageIndex = holder.loadedPageIndex;
                    }
                } catch(Exception e) {
                    showToast("亲，数据塞车了");
                    holder.pageIndex = holder.loadedPageIndex;
                } finally {
                	// Stops the refresh indicator whether parsing succeeded or threw; onFailure
                	// stops it itself.
                	refreshView.onRefreshComplete();
                }
            }
        });
	}
	
	@Override
	public void onStart() {
		super.onStart();
        // Role "1" gives blue, "2" gives green, and any other value gives pink.
        if ("1".equals(roleId)) {
        	setNavigationBackground(R.color.nor_blue);
        } else if ("2".equals(roleId)) {
        	setNavigationBackground(R.color.nor_green);
        } else {
        	setNavigationBackground(R.color.nor_pink);
        }
        setTitle("教育资讯");
	}
}
