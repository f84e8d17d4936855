package com.garvitra.adapter;

import android.content.Context;
import android.content.Intent;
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

/**
 * 教育资讯列表。行点击自己处理：打开 WebViewer 显示 news.aspx 的这条资讯。
 */
public class NewsAdapter extends BaseAdapter {
	private List<News> newsList;
	private Context mContext;
	private float density = 0.0f;
	private LayoutInflater inflater;
	private DisplayImageOptions displayImageoptions;

	@SuppressWarnings("deprecation")
	public NewsAdapter(Context context, List<News> newsList) {
		this.newsList = newsList;
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		displayImageoptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.nopic)
				.showImageForEmptyUri(R.drawable.nopic)
				.showImageOnFail(R.drawable.nopic)
				.cacheInMemory(true)
				.cacheOnDisc(true).build();
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public Object getItem(int i) {
		return newsList.get(i);
	}

	@Override
	public long getItemId(int position) {
		return ((News) getItem(position))._Id;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.hot_news_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.news_title);
			holder.imageView = (ImageView) convertView.findViewById(R.id.news_img);
			holder.newsDateView = (NewsTimeView) convertView.findViewById(R.id.news_date);
			holder.descView = (TextView) convertView.findViewById(R.id.news_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final News news = (News) getItem(i);

		holder.newsDateView.setText(news.AddDate);
		holder.titleView.setText(news.Title);
		String path = "http://mobile.example" + news.ImageUrl;
		if (news.ImageUrl != null && !news.ImageUrl.isEmpty()
				&& URLUtil.isHttpUrl(path)) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setMinimumHeight((int) (250.0f * density + 0.5f));
			ImageUtil.displayImage(mContext, path, holder.imageView,
					displayImageoptions);
		} else {
			holder.imageView.setVisibility(View.GONE);
		}
		holder.descView.setText(news.Remark);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, WebViewer.class)
						.putExtra("id", news._Id).putExtra("url", "news.aspx")
						.putExtra("title", "教育资讯"));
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
