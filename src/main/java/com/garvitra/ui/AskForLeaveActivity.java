/*
 * Shows a paged, pull-to-refresh list of leave requests loaded from the get_leave_list service,
 * for either a student or a teacher depending on the stored role. Pull-down resets pageIndex to 1
 * and the results replace the list. Pull-up advances pageIndex and the results are appended. Each
 * failure path restores pageIndex from loadedPageIndex. nextgo looks up the current user's
 * username from get_user_info and opens NewAskForActivity with it.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.AskForLeaveAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Asknotification;
import com.garvitra.model.Students;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskForLeaveActivity extends NavigationActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView> {

	private AskForLeaveAdapter adapter;
	private PullToRefreshListView listView;
	private List<Asknotification> notificationList;
	private List<Students> students;
	/**
	 * The page number the next request will ask for, sent as pi. Refresh handlers change it before
	 * calling getNotificationListFromNet.
	 */
	private int pageIndex = 1;
	// The last page the list got from the server; failed requests and empty pages go back to it.
	private int loadedPageIndex = 0;

	/**
	 * Rows per page, sent as ps.
	 */
	private int pageSize = 15;
	private DbUtil dbUtil;
	private Students user;
	private int userId = 0;
	private int roleId = 0;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askforleave);
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// Without a stored user_name the launcher activity is started with CLEAR_TOP and this
		// screen closes.
		if(!preferences.contains("user_name")) {
			Intent intent = getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			startActivity(intent);
			finish();
			return;
		}
		// The role defaults to 1 when it is not stored. Role 1 is treated as a student both here
		// and in onStart.
		roleId = Integer.parseInt(preferences.getString("user_role", "1"));

		listView = this
				.findViewById(R.id.list_ask);
		notificationList = new ArrayList<>();
		adapter = new AskForLeaveAdapter(this, notificationList);
		// Shows the refresh indicator until the first request finishes. onRefreshComplete is
		// called on every outcome.
		listView.setRefreshing(true);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		if (roleId == 1) {
			// Students have a long studentId and other roles an int teacherid. Both are stored as
			// ints and sent as userid, and nextgo sends the same value as contactid.
			userId = (int) preferences.getLong("studentId", 0);
		} else {
			userId = preferences.getInt("teacherid", 0);
		}

		// 读取请假消息
		dbUtil = new DbUtil(this);
		// Called with the _id extra, which is 0 when the intent has none, before the first load.
		dbUtil.updateNotificationItemCount(getIntent().getIntExtra("_id", 0), 0);
		getNotificationListFromNet();

	}
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};

	//获取请假消息列表
	public void getNotificationListFromNet() {

		// 调用接口
		RequestParams p = new RequestParams();
		p.put("mobile", preferences.getString("user_name", null));
		p.put("access_token", preferences.getString("user_token", null));

		// pi and ps are sent as strings. The request always carries the current pageIndex, which
		// the caller has already set.
		p.put("pi", String.valueOf(pageIndex));
		p.put("ps", String.valueOf(pageSize));

		p.put("userid", String.valueOf(userId));

		p.put("type", String.valueOf(roleId));

		doPost(Constants.getServiceUrl("get_leave_list"), p, new HttpCallback() {
			@Override
			public void onFailure() {
				showToast("亲，数据塞车了");
				listView.onRefreshComplete();
				// Undoes the change made by onPullUpToRefresh or onPullDownToRefresh, so the next
				// pull-up asks for the same page again.
				pageIndex = loadedPageIndex;

			}

			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if ("y".equals(json.getString("status"))) {

						JSONArray array = json.getJSONArray("leave");

						// An empty page leaves the list untouched and takes pageIndex back, so the
						// next pull-up asks for that page again.
						if (array.length() != 0) {

							List<Asknotification> tmp = new ArrayList<>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array.getJSONObject(i);
								Asknotification asknotification = new Asknotification();
								asknotification._Id = jsonObject.getInt("id");
								asknotification.Time = jsonObject.getString("add_date");// 时间
								asknotification.Theacer1 = jsonObject.getString("tea_one");// 发送人
								asknotification.Theacher2 = jsonObject.getString("tea_zero");
								asknotification.Fromday = jsonObject.getString("start_time");// 开始时间
								asknotification.Today = jsonObject.getString("end_time");// 结束时间
								asknotification.Line = jsonObject.getString("leave_type");// 请假类型
								asknotification.Content = jsonObject
										.getString("content");// 请假原由

								// Student and Uname are both filled from student_name.
								asknotification.Student = jsonObject
										.getString("student_name");

								asknotification.Uname = jsonObject
										.getString("student_name");

								// Maps the status code to a label: 0 is awaiting a reply, 1 is
								// approved, and any other value, including unexpected ones, counts
								// as cancelled.
								switch (jsonObject.getString("status")) {// 是否回复
									case "0":
										asknotification.Reback = "待回复";
										break;
									case "1":
										asknotification.Reback = "已批准";
										break;
									default:
										asknotification.Reback = "已取消";
										break;

								}
								tmp.add(asknotification);

								System.out.println("时间"
										+ jsonObject.getString("add_date"));
								System.out.println("发送人"
										+ jsonObject.getString("tea_one"));
								System.out.println("开始时间"
										+ jsonObject.getString("start_time"));
								System.out.println("结束时间"
										+ jsonObject.getString("end_time"));
								System.out.println("请假类型"
										+ jsonObject.getString("leave_type"));
								System.out.println("请假原由"
										+ jsonObject.getString("content"));
								System.out.println("是否回复"
										+ jsonObject.getString("status"));
								System.out
										.println("请假人"
												+ jsonObject
												.getString("student_name"));

							}

							// Page 1 replaces the whole list, which is how a pull-down refresh
							// drops stale rows. Later pages are appended.
							if (pageIndex == 1) {
								notificationList.clear();
								notificationList.addAll(tmp);
							} else {
								notificationList.addAll(tmp);
							}
							adapter.notifyDataSetChanged();
							// Recorded only after rows were actually added, so it always names a
							// page whose data is shown.
							loadedPageIndex = pageIndex;

						} else {

							showToast("没有更多数据了");
							pageIndex = loadedPageIndex;
						}
					} else {
						// A non-y status shows the server's info text.
						showToast(json.getString("info"));
						pageIndex = loadedPageIndex;
					}
				} catch (Exception e) {
					showToast("亲，数据塞车了");
					pageIndex = loadedPageIndex;
				} finally {
					listView.onRefreshComplete();
				}
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.askfor);
		// Only the student role gets the blue navigation bar.
		if(roleId==1){
			setNavigationBackground(R.color.nor_blue);	
		}
	}

	public void backs(View view) {

	}
	/**
	 * Opens StudentHomeActivity on tab 2 and closes this screen.
	 */
	public void back5(View view) {

		Intent intent = new Intent(this, StudentHomeActivity.class);

		intent.putExtra("tab", 2);
		this.startActivity(intent);

		finish();
	}

	/**
	 * Fetches the username for the current userid and role, then passes it to NewAskForActivity as
	 * the uId extra. A non-y status or bad JSON only shows a toast.
	 */
	public void nextgo(View view) {
		try {
			RequestParams p = new RequestParams();
			p.put("mobile", preferences.getString("user_name", null));
			p.put("access_token", preferences.getString("user_token", null));
			p.put("contactid", String.valueOf(userId));
			System.out.println("提交的userid=="+String.valueOf(userId));
			p.put("type", String.valueOf(roleId));
			doPost(Constants.getServiceUrl("get_user_info"), p,
					new HttpCallback() {

						@Override
						public void onFailure() {
							showToast("获取失败3");
						}

						@Override
						public void onResponse(String response) {
							try {
								JSONObject json;

								json = new JSONObject(response);

								if ("y".equals(json.getString("status"))) {

									String username = json.getString("username");
									System.out.println("获取用户名==="+username);


									Intent intent = new Intent(AskForLeaveActivity.this,NewAskForActivity.class);
									intent.putExtra("uId",username);
									AskForLeaveActivity.this.startActivity(intent);
								}else{
									showToast("获取失败");
								}
							} catch (JSONException e) {
								showToast("获取失败");
								e.printStackTrace();
							}
						}
					});

		} catch (Exception e) {

			e.printStackTrace();
			showToast("提交失败");
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resetting to page 1 makes the response replace the list rather than append to it.
		pageIndex = 1;
		getNotificationListFromNet();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The page is advanced before the request. The failure paths take it back again.
		pageIndex++;
		getNotificationListFromNet();
	}

}
