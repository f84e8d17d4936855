package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.ImageUtil;
import com.veldeza.widget.PopupLayout;
import com.garvitra.adapter.ClassAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.KImage;
import com.garvitra.model.Student;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级圈：一个班级一个相册类型的照片。
 * Extras (optional, from KakaxiuUploadActivity): classid (String), classname (CharSequence).
 * A student's class comes from the local database; a teacher picks one of get_userclass_list (the
 * first is preselected). A row opens KakaxiuReplyActivity; "上传" opens KakaxiuUploadActivity.
 */
public class KakaxiuActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	private SharedPreferences preferences;
	private String roleId;
	private String userId;
	private String mobile;
	private String access_token;

	private String classId; // 当前班级
	private String photoType; // 当前相册类型

	private TextView classView;
	private TextView photoTypeView;
	private PopupLayout classPopupLayout;
	private PopupLayout typePopupLayout;
	private ListView typeListView;
	private ArrayList<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();
	private ClassAdapter classAdapter;

	private PullToRefreshListView listView;
	private ArrayList<KImage> imageList = new ArrayList<KImage>();
	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_kakaxiu);

		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		roleId = preferences.getString("user_role", "1");
		mobile = preferences.getString("user_name", null);
		access_token = preferences.getString("user_token", null);

		classView = (TextView) findViewById(R.id.class_name);
		photoTypeView = (TextView) findViewById(R.id.photo_type_name);
		classPopupLayout = (PopupLayout) findViewById(R.id.act_select_class);
		typePopupLayout = (PopupLayout) findViewById(R.id.act_choose_type);
		typeListView = (ListView) findViewById(R.id.type_listview);
		classAdapter = new ClassAdapter(this, mapList);
		((ListView) findViewById(R.id.class_listview)).setAdapter(classAdapter);

		listView = (PullToRefreshListView) findViewById(R.id.listview);
		adapter = new ImageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(KakaxiuActivity.this, KakaxiuReplyActivity.class)
						.putExtra("id", String.valueOf(id)).putExtra("classid", classId)
						.putExtra("phototype", photoType));
			}
		});
		listView.setOnRefreshListener(this);

		// 上传后回到此页时带着上传的班级
		classId = getIntent().getStringExtra("classid");
		if (classId != null) {
			classView.setText(getIntent().getCharSequenceExtra("classname"));
		}

		if ("1".equals(roleId)) { // 学生
			userId = String.valueOf(preferences.getLong("studentId", 0));
			Student student = new DbUtil(this).getLoginedStudent((int) preferences.getLong("studentId", 0));
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("classid", student.ClassId);
			map.put("classname", student.ClassName);
			mapList.add(map);
			classAdapter.notifyDataSetChanged();
			classView.setText(student.ClassName);
			classId = student.ClassId;
		} else { // 教师
			userId = String.valueOf(preferences.getInt("teacherid", 0));
			getClasses();
		}
		getType();
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle("班级圈");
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
		finish();
	}

	public void selectClass(View view) {
		classPopupLayout.show();
	}

	public void selectPhotoType(View view) {
		typePopupLayout.show();
	}

	/**
	 * 选择班级（ClassAdapter 的按钮：文字是班级名，tag 是班级编号）
	 */
	public void setClass(View view) {
		classView.setText(((Button) view).getText().toString());
		classId = view.getTag().toString();
		classPopupLayout.cancel();
		listView.setRefreshing();
	}

	public void setType(View view) {
		photoType = ((Button) view).getText().toString();
		photoTypeView.setText(photoType);
		typePopupLayout.cancel();
		listView.setRefreshing();
	}

	/**
	 * 获取教师的班级列表
	 */
	private void getClasses() {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("userid", userId);
		doPost(Constants.getServiceUrl("get_userclass_list"), params, new HttpCallback() {
			@Override
			public void onFailure() {
				showToast("获取班级失败");
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getString("status").equals("y")) {
						JSONArray array = json.getJSONArray("class");
						for (int i = 0; i < array.length(); i++) {
							JSONObject classObject = array.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("classid", classObject.getString("classid"));
							map.put("classname", classObject.getString("classname"));
							mapList.add(map);
						}
						classAdapter.notifyDataSetChanged();
						// 默认第一个班级
						if (classId == null && mapList.size() > 0) {
							classId = mapList.get(0).get("classid");
							classView.setText(mapList.get(0).get("classname"));
							listView.setRefreshing();
						}
					} else {
						showToast(json.getString("info"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("获取班级失败");
				}
			}
		});
	}

	/**
	 * 获取相册类型
	 */
	private void getType() {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		doPost(Constants.getServiceUrl("get_phototype_list"), params, new HttpCallback() {
			@Override
			public void onFailure() {
				showToast("获取相册类型失败");
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getString("status").equals("y")) {
						String[] arr = json.getString("phototype").split(",");
						typeListView.setAdapter(new ArrayAdapter<String>(KakaxiuActivity.this, R.layout.act_type_item, arr));
						// 默认第一个类型
						photoType = arr[0];
						photoTypeView.setText(photoType);
						listView.setRefreshing();
					} else {
						showToast(json.getString("info"));
					}
				} catch (Exception e) {
					showToast("获取相册类型失败");
				}
			}
		});
	}

	/**
	 * 下拉刷新：获取当前班级、相册类型的照片
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (classId == null || photoType == null) {
			listView.onRefreshComplete();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("type", roleId);
		params.put("userid", userId);
		params.put("classid", classId);
		params.put("phototype", photoType);
		doPost(Constants.getServiceUrl("get_photoshow_all"), params, new HttpCallback() {
			@Override
			public void onFailure() {
				showToast("亲，请检查您的网络状态哟");
				listView.onRefreshComplete();
			}

			@Override
			public void onResponse(String body) {
				try {
					JSONObject object = new JSONObject(body);
					if (object.getString("status").equals("y")) {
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
			if (convertView == null) {
				convertView = LayoutInflater.from(KakaxiuActivity.this).inflate(R.layout.act_kakaxiu_item, null);
			}
			KImage image = imageList.get(position);
			ImageUtil.displayImage(KakaxiuActivity.this, "http://app.example" + image.Url,
					(ImageView) convertView.findViewById(R.id.image));
			((TextView) convertView.findViewById(R.id.title)).setText(image.Title);
			((TextView) convertView.findViewById(R.id.user)).setText(image.Sender + "  " + image.SendDate + "  赞 " + image.RaiseCount);
			return convertView;
		}
	}
}
