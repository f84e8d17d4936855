package com.garvitra.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.garvitra.adapter.HotNewsAdapter;
import com.garvitra.data.DbUtil;
import com.garvitra.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员特惠：推送来的资讯（NotificationReceiver 存入本地数据库）。
 * The list is the category of the newest stored news; a row opens the article (HotNewsAdapter).
 * Extra "_id": the home's 会员特惠 row, whose unread count is cleared.
 */
public class HotNewsActivity extends NavigationActivity {

	private String roleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_hot_news);
		roleId = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_role", "1");

		DbUtil dbUtil = new DbUtil(this);
		List<News> newsList = new ArrayList<News>();
		News latest = dbUtil.getLatestNews();
		if (latest._Id > 0) {
			newsList.addAll(dbUtil.getNewsList(latest.CategoryId));
		}
		ListView listView = findViewById(R.id.listview);
		listView.setAdapter(new HotNewsAdapter(this, newsList));

		dbUtil.updateNotificationItemCount(getIntent().getIntExtra("_id", 0), 0);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle("会员特惠");
		if ("1".equals(roleId)) {
			setNavigationBackground(R.color.nor_blue);
		} else if ("2".equals(roleId)) {
			setNavigationBackground(R.color.nor_green);
		} else {
			setNavigationBackground(R.color.nor_pink);
		}
	}
}
