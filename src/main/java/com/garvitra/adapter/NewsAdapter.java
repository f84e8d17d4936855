package com.garvitra.adapter;

import android.content.Context;

import com.garvitra.model.News;

import java.util.List;

/**
 * 教育资讯列表：与 HotNewsAdapter 同一种 News 行，行点击也由它处理。
 */
public class NewsAdapter extends HotNewsAdapter {

	public NewsAdapter(Context context, List<News> newsList) {
		super(context, newsList);
	}
}
