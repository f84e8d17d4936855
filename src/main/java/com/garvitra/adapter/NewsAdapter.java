/*
 * Reuses HotNewsAdapter's rows for News items and replaces each row's click listener, so a tap
 * opens WebViewer on news.aspx with the item's id and the education news title.
 */
package com.garvitra.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garvitra.model.News;
import com.garvitra.ui.WebViewer;

import java.util.List;

/**
 * 教育资讯列表：与 HotNewsAdapter 同一种 News 行；行点击打开同一文章页，标题为教育资讯。
 */
public class NewsAdapter extends HotNewsAdapter {

	public NewsAdapter(Context context, List<News> newsList) {
		super(context, newsList);
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {
		View row = super.getView(i, convertView, viewgroup);
		final News news = (News) getItem(i);
		// Set on every getView call, so a recycled row never keeps the listener of the item it
		// showed before.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.getContext().startActivity(new Intent(v.getContext(), WebViewer.class)
						.putExtra("id", news._Id).putExtra("url", "news.aspx").putExtra("title", "教育资讯"));
			}
		});
		return row;
	}
}
