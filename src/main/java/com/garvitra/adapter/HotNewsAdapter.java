/*
 * Binds News items to hot_news_item rows with date, title, remark text and an optional picture,
 * and each row opens WebViewer for its own news page. Rows reuse a ViewHolder kept in the view
 * tag, and the picture's visibility is set on every bind so a recycled row never keeps a stale
 * image. The screen density read at construction turns the picture's minimum height from dp into
 * pixels.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.util.ImageUtil;
import com.veldeza.widget.NewsTimeView;
import com.garvitra.model.News;
import com.garvitra.ui.R;
import com.garvitra.ui.WebViewer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class HotNewsAdapter extends BaseAdapter {
	private List<News> newsList;
	private Context mContext;
	private float density = 0.0f;
	private LayoutInflater inflater;
	private DisplayImageOptions displayImageoptions;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文参数
	 * @param newsList
	 *            列表集合
	 */
	@SuppressWarnings("deprecation")
	public HotNewsAdapter(Context context, List<News> newsList) {
		this.newsList = newsList;
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		// Shows the nopic drawable while loading, for an empty URI and on failure, caching images
		// in memory and on disk.
		displayImageoptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.nopic)
				.showImageForEmptyUri(R.drawable.nopic)
				.showImageOnFail(R.drawable.nopic)
				.cacheInMemory(true)
				.cacheOnDisc(true).build();
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 获取数量
	 */
	@Override
	public int getCount() {
		return newsList.size();
	}

	/**
	 * 获取项
	 */
	@Override
	public Object getItem(int i) {
		return newsList.get(i);
	}

	/**
	 * 获取项标识
	 */
	@Override
	public long getItemId(int position) {
		// Row ids are the item's _Id rather than its position.
		return ((News) getItem(position))._Id;
	}

	/**
	 * 获取视图
	 */
	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {
		ViewHolder holder = null;
		// A new row is inflated and its views looked up once; later binds reuse the holder from
		// the tag.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.hot_news_item, null);
			holder.titleView = convertView
					.findViewById(R.id.news_title);
			holder.imageView = convertView
					.findViewById(R.id.news_img);
			holder.newsDateView = convertView
					.findViewById(R.id.news_date);
			holder.descView = convertView
					.findViewById(R.id.news_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final News news = (News) getItem(i);

		holder.newsDateView.setText(news.AddDate);
		holder.titleView.setText(news.Title);
		// The full image path is the server address with ImageUrl appended, and both title and
		// path are logged for each bind.
		String path = "http://mobile.example" + news.ImageUrl;// 设置图片的连接与路径
		Log.i("title", news.Title);
		Log.i("image", path);
		// The picture shows only when ImageUrl is non-empty and the built path passes
		// URLUtil.isHttpUrl; otherwise the view is GONE and the row collapses.
		if (news.ImageUrl != null && !news.ImageUrl.isEmpty()
				&& URLUtil.isHttpUrl(path)) {
			holder.imageView.setVisibility(View.VISIBLE);
			// 250 dp in pixels, rounded: at density 2.0, (int)(500.0 + 0.5) gives 500.
			holder.imageView
					.setMinimumHeight((int) (250.0f * density + 0.5f));// 设置此控件的最小高度
			ImageUtil.displayImage(mContext, path, holder.imageView,
					displayImageoptions);
		} else {
			holder.imageView.setVisibility(View.GONE);
		}
		holder.descView.setText(news.Remark);
		// news is final so the listener can keep it; the tap opens WebViewer with the item's id,
		// the page news.aspx and a fixed title.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, WebViewer.class)
						.putExtra("id", news._Id).putExtra("url", "news.aspx")
						.putExtra("title", "会员特惠"));
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView titleView;
		TextView descView;
		ImageView imageView;
		NewsTimeView newsDateView;
	}

}
