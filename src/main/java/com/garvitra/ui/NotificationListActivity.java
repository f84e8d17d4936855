/*
 * Lists school notifications for the logged-in user with pull-to-refresh paging. onCreate returns
 * to the launch screen when no user_name is stored. Otherwise it picks the user id by role, sets
 * the count of the item named by the "_id" extra to 0, shows cached notifications, then starts a
 * page-1 request. Server results are saved to the database, along with their attachments and, on
 * page 1, a summary item built from the first notification; they then replace or extend the list.
 * pageIndex changes before each request, and loadedPageIndex holds the last page that loaded so
 * failures roll back to it.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.NotificationAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Attachment;
import com.garvitra.model.Notification;
import com.garvitra.model.NotificationItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListActivity extends NavigationActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView> {

	private PullToRefreshListView listView;
	private NotificationAdapter adapter;
	private List<Notification> notificationList;
	private SharedPreferences preferences;
	/**
	 * The 1-based page the next request asks for.
	 */
	private int pageIndex = 1;
	// The last page the list got from the server (0 while it shows only the local copy).
	private int loadedPageIndex = 0;
	/**
	 * Sent as "ps"; each page holds up to 15 notifications.
	 */
	private int pageSize = 15;
	/**
	 * The student id for role 1 and the teacher id for any other role; 0 when the preference is
	 * missing.
	 */
	private int userId = 0;
	private int roleId = 0;
	private DbUtil dbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notification_list);
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// A missing user_name means no one is logged in, so the app's launch activity is started
		// again and this screen closes.
		if (!preferences.contains("user_name")) {
			PackageManager pm = getBaseContext().getPackageManager();
			Intent i = pm.getLaunchIntentForPackage(getBaseContext()
					.getPackageName());
			if (i != null) {
				// CLEAR_TOP drops activities above an existing instance of the launch activity.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			finish();
			return;
		}
		// user_role is stored as a string; parseInt throws if it is not numeric.
		roleId = Integer.parseInt(preferences.getString("user_role", "1"));
		listView = findViewById(R.id.listview);
		notificationList = new ArrayList<Notification>();
		// The adapter wraps the same notificationList instance, so changing the list and calling
		// notifyDataSetChanged refreshes the view.
		adapter = new NotificationAdapter(this, notificationList, 1);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		if (roleId == 1) {
			// studentId is stored as a long and narrowed to int; values outside the int range
			// wrap.
			userId = (int) preferences.getLong("studentId", 0);
		} else {
			userId = preferences.getInt("teacherid", 0);
		}
		dbUtil = new DbUtil(this);
		int nid = getIntent().getIntExtra("_id", 0);
		// Sets the count of the notification item with id nid (0 when the extra is missing) to 0
		// in the database.
		dbUtil.updateNotificationItemCount(nid, 0);
		getDataFromLocalDb();
	}

	public void getNotificationListFromNet() {
		RequestParams params = new RequestParams();
		// user_name is known to exist because of the check in onCreate.
		params.put("mobile", preferences.getString("user_name", null));
		params.put("access_token", preferences.getString("user_token", null));
		params.put("pi", String.valueOf(pageIndex));
		params.put("ps", String.valueOf(pageSize));
		params.put("userid", String.valueOf(userId));
		// The role number is sent as the request type.
		params.put("type", String.valueOf(roleId));
		doPost(Constants.getServiceUrl("get_notification_list"), params,
				new HttpCallback() {
                    @Override
                    public void onFailure() {
                        showToast("亲，数据塞车了");
                        listView.onRefreshComplete();
                        // The page number was changed before the request, so it goes back to the
                        // last page loaded and the same page can be retried.
                        pageIndex = loadedPageIndex;
                    }

                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // 数据返回错误
                            if (!"y".equals(json.getString("status"))) {
                                String message = json.getString("info");
                                showToast(message);
                                System.out.println("教师端通知列表info====" + message);
                                pageIndex = loadedPageIndex;
                                return;
                            }
                            JSONArray notifications = json.getJSONArray("notifications");
                            // An empty page shows "no more data" and rolls back. After page 3
                            // loads, a pull-up asks for page 4; an empty reply puts pageIndex back
                            // to 3.
                            if (notifications.length() != 0) {
                                List<Notification> dataList = new ArrayList<Notification>();
                                for (int i = 0; i < notifications.length(); i++) {
                                    JSONObject obj = notifications.getJSONObject(i);
                                    Notification notify = new Notification();
                                    notify._Id = obj.getInt("id");
                                    notify.Content = obj.getString("content");
                                    notify.Receiver = obj.getString("receiver");
                                    // The receiver id is filled in only for role 1.
                                    if (roleId == 1) {
                                        notify.ReceiverUserId = userId;
                                    }
                                    notify.SendDate = obj.getString("senddate");
                                    notify.Title = obj.getString("title");
                                    notify.NotificationCategoryId = obj.getInt("categoryid");
                                    notify.SendUserId = obj.getInt("senduserid");
                                    notify.Sender = obj.getString("sender");
                                    int is_return = obj.getInt("is_return");
                                    notify.Is_Return = String.valueOf(is_return);
                                    String need_return = obj.getString("need_return");
                                    notify.Is_Send_Return = need_return;
                                    dataList.add(notify);
                                    // The attachment list is filled after the notification is
                                    // added to dataList; it is the same object, so the attachments
                                    // still reach it.
                                    notify.Attachments = new ArrayList<Attachment>();
                                    JSONArray attachments = obj.getJSONArray("attachments");
                                    for (int k = 0; k < attachments.length(); k++) {
                                        JSONObject att = attachments.getJSONObject(k);
                                        Attachment attachment = new Attachment();
                                        attachment.Type = att.getInt("type");
                                        attachment.Duration = att.getDouble("length");
                                        // Every attachment is stored with CategoryId 2 and linked
                                        // to its notification through NId.
                                        attachment.CategoryId = 2;
                                        attachment.NId = notify._Id;
                                        attachment.Url = att.getString("url");
                                        // Attachments are saved one by one while parsing, before
                                        // the page's notifications are saved in one call below.
                                        dbUtil.addAttachment(attachment);
                                        notify.Attachments.add(attachment);
                                    }
                                }
                                dbUtil.updateNotification(dataList);
                                // Only page 1 clears the list. It also saves a summary item from
                                // the first notification of the reply, with the title, type and a
                                // count of 0 set here.
                                if (pageIndex == 1) {
                                    notificationList.clear();
                                    if (dataList.size() > 0) {
                                        Notification notify = dataList.get(0);
                                        NotificationItem item = new NotificationItem();
                                        item.UserId = userId;
                                        item.RoleId = roleId;
                                        item.Content = notify.Content;
                                        item.LastSendDate = notify.SendDate;
                                        item.MsgType = 1;
                                        item.Title = "学校通知";
                                        item.Type = 5;
                                        item.ContactUserId = 0;
                                        item.ContactRoleId = 0;
                                        item.Count = 0;
                                        dbUtil.updateNotification(item);
                                    }

                                }
                                notificationList.addAll(dataList);
                                adapter.notifyDataSetChanged();
                                // Recorded only on success; the failure paths roll pageIndex back
                                // to it.
                                loadedPageIndex = pageIndex;
                            } else {
                                showToast("没有更多数据了");
                                pageIndex = loadedPageIndex;
                            }

                        } catch (Exception e) {
                            showToast("亲，数据塞车了");
                            pageIndex = loadedPageIndex;
                        } finally {
                            // Stops the refresh indicator on every path through onResponse,
                            // including the early return above.
                            listView.onRefreshComplete();
                        }
                    }

                });
	}

	/**
	 * Cached notifications are shown first. setRefreshing(true) then puts the list into the
	 * refreshing state while the network copy is fetched.
	 */
	public void getDataFromLocalDb() {
		List<Notification> dataList = dbUtil
				.getNotificationList(userId, roleId);
		// A null result from the cache adds nothing, and the network fetch still starts.
		if (dataList != null) {
			notificationList.addAll(dataList);
			adapter.notifyDataSetChanged();
		}
		listView.setRefreshing(true);
		// Resets pageIndex to 1 and sends the request; its reply clears the cached rows.
		onPullDownToRefresh(listView);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.school_notification);
		// Only role 1 changes the background.
		if (roleId == 1) {
			setNavigationBackground(R.color.nor_blue);
		}
	}

	/**
	 * 返回上一页
	 */
	public void back7(View v) {
		// Opens the home screen for the role: role 1 the student home on tab 2, role 2 the teacher
		// home on tab 2, and any other role the sister home on tab 1. This screen then finishes,
		// so it is not left on the back stack.
		if (roleId == 1) { // 学生返回上一页
			startActivity(new Intent(this, StudentHomeActivity.class)
					.putExtra("tab", 2));
			finish();
		} else if (roleId == 2) {
			startActivity(new Intent(this, TeacherHomeActivity.class).putExtra(
					"tab", 2));
			finish();
		} else {
			startActivity(new Intent(this, SisterHomeActivity.class).putExtra(
					"tab", 1));
			finish();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Page 1 makes the response replace the list instead of appending.
		pageIndex = 1;
		getNotificationListFromNet();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling up asks for the next page. Failure paths in getNotificationListFromNet set the
		// number back to the last page loaded.
		pageIndex++;
		getNotificationListFromNet();
	}
}
