/*
 * Shows class photos in a pull-to-refresh list backed by an in-memory list and an inner adapter.
 * onCreate calls onRefresh once for the first load, and every later pull runs the same request. A
 * successful reply replaces the list and notifies the adapter. Each row tap passes the photo's
 * server Id and the current classId to the reply page. The upload button hands off to the upload
 * page and closes this one.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.ImageUtil;
import com.garvitra.data.Constants;
import com.garvitra.model.KImage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级圈：班级的照片（get_photoshow_all），下拉刷新。
 * Extras (only from KakaxiuUploadActivity after an upload): classid (String), classname (CharSequence).
 * From the homes there is no classid: the server then answers the photos of the user's classes.
 * A row opens KakaxiuReplyActivity; "上传" opens KakaxiuUploadActivity.
 */
public class KakaxiuActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	private SharedPreferences preferences;
	private String roleId;
	/**
	 * This is null when the page is opened from a home screen, and it is passed unchanged to both
	 * the request and the reply page.
	 */
	private String classId;

	private PullToRefreshListView listView;
	private ArrayList<KImage> imageList = new ArrayList<KImage>();
	private ImageAdapter adapter = new ImageAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_kakaxiu);

		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		roleId = preferences.getString("user_role", "1");
		classId = getIntent().getStringExtra("classid");

		listView = findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id comes from ImageAdapter.getItemId, so it is the photo's server Id rather than
				// the row position.
				startActivity(new Intent(KakaxiuActivity.this, KakaxiuReplyActivity.class)
						.putExtra("id", String.valueOf(id)).putExtra("classid", classId));
			}
		});
		listView.setOnRefreshListener(this);
		// Calling it directly makes the first load happen on open, and it still ends with
		// onRefreshComplete like a pull does.
		onRefresh(listView);
	}

	@Override
	public void onStart() {
		super.onStart();
		CharSequence className = getIntent().getCharSequenceExtra("classname");
		setTitle(className != null ? className.toString() : "班级圈");
		// Only role "1" recolours the bar; other roles keep the NavigationActivity default.
		if ("1".equals(roleId)) {
			setNavigationBackground(R.color.nor_blue);
		}
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText("上传");
	}

	/**
	 * 上传照片；上传成功后上传页会重新打开班级圈
	 */
	@Override
	public void next(View view) {
		startActivity(new Intent(this, KakaxiuUploadActivity.class));
		// The upload page opens a new KakaxiuActivity when it is done, so this instance is closed
		// instead of being left beneath it.
		finish();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		RequestParams params = new RequestParams();
		params.put("mobile", preferences.getString("user_name", null));
		params.put("access_token", preferences.getString("user_token", null));
		params.put("type", roleId);
		// Parents send the stored studentId, a long, and everyone else sends the int teacherid. A
		// missing value goes out as "0".
		if ("1".equals(roleId)) { // 学生
			params.put("userid", String.valueOf(preferences.getLong("studentId", 0)));
		} else { // 教师
			params.put("userid", String.valueOf(preferences.getInt("teacherid", 0)));
		}
		// A null classId is dropped by RequestParams.put, so no classid key is sent at all.
		params.put("classid", classId);
		doPost(Constants.getServiceUrl("get_photoshow_all"), params, new HttpCallback() {
			@Override
			public void onFailure() {
				showToast("亲，请检查您的网络状态哟");
				// The spinner is stopped here too, so a network failure does not leave the list
				// stuck refreshing.
				listView.onRefreshComplete();
			}

			@Override
			public void onResponse(String body) {
				try {
					JSONObject object = new JSONObject(body);
					if (object.getString("status").equals("y")) {
						// The list is replaced only on status "y". With any other status the rows
						// already shown stay, and the server's info text is toasted.
						imageList.clear();
						JSONArray array = object.getJSONArray("photoshow");
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							KImage image = new KImage();
							image.Id = json.getInt("id");
							image.Title = json.getString("content");
							image.Url = json.getString("url");
							image.SendDate = json.getString("senddate");
							image.Sender = json.getString("sender");
							image.RaiseCount = json.getInt("raisecount");
							imageList.add(image);
						}
						adapter.notifyDataSetChanged();
					} else {
						showToast(object.getString("info"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("亲，数据塞车了");
				} finally {
					// This runs after success, a non-"y" status and a parse error alike.
					listView.onRefreshComplete();
				}
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return imageList.get(position).Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled completely below, so no image or text from its previous
			// photo is left showing.
			if (convertView == null) {
				convertView = LayoutInflater.from(KakaxiuActivity.this).inflate(R.layout.act_kakaxiu_item, null);
			}
			KImage image = imageList.get(position);
			// The server sends a relative path, which is appended to a fixed host prefix before
			// loading.
			ImageUtil.displayImage(KakaxiuActivity.this, "http://app.example" + image.Url,
					(ImageView) convertView.findViewById(R.id.image));
			((TextView) convertView.findViewById(R.id.title)).setText(image.Title);
			((TextView) convertView.findViewById(R.id.user)).setText(image.Sender + "  " + image.SendDate + "  赞 " + image.RaiseCount);
			return convertView;
		}
	}
}
