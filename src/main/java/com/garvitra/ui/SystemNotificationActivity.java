/*
 * Shows system notifications. Rows cached under category 2 in DbUtil appear first; then pages of
 * 15 are fetched from the server, page 1 on pull-down and the next page on pull-up. Each fetched
 * row is written to the database. The first row of page 1 also updates a summary NotificationItem
 * of type 7. pageIndex is shared by the pull handlers and the callback, which steps it back when a
 * request fails. While the activity exists, a type 7 broadcast appends the newest stored
 * notification.
 */
package com.garvitra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.NotificationAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Notification;
import com.garvitra.model.NotificationItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统通知
 */
public class SystemNotificationActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
    private DbUtil dbUtil;
    private NotificationAdapter adapter;

    /**
     * Role from the stored "user_role"; it only picks the navigation colour.
     */
    private String roleId = "1";

    /**
     * 1-based page number sent as "pi"; the callback clears the list only for page 1.
     */
    private int pageIndex = 1;
    private int pageSize = 15;
    private List<Notification> notificationList = new ArrayList<Notification>();

    private PullToRefreshListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_system_notification);

        SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        roleId = userInfo.getString("user_role", "1");

        dbUtil = new DbUtil(this);
        listView = findViewById(R.id.listview);
        listView.setOnRefreshListener(this);

        getDataFromLocalDb();

        // Resets the unread count of the list entry that opened this screen; 0 is used when no _id
        // was passed.
        dbUtil.updateNotificationItemCount(getIntent().getIntExtra("_id", 0), 0);

        // Registered here and unregistered in onDestroy, so broadcasts arrive only while this
        // activity exists.
        registerReceiver(receiver, new IntentFilter("com.garvitra.ui.Notification.CHANGED"));
    }

    public void getDataFromLocalDb() {

        notificationList = dbUtil.getNotificationList(2);
        if (notificationList == null) {
            notificationList = new ArrayList<Notification>();
        }
        adapter = new NotificationAdapter(SystemNotificationActivity.this, notificationList, 3);
        listView.setAdapter(adapter);

        // With cached rows, page 1 is fetched at once. With an empty cache, the refreshing header
        // is shown, and the pull-down handler sets pageIndex back to 1 before requesting.
        if (notificationList.size() > 0) {
            getDataFromNet();
        } else {
            pageIndex = 0;
            listView.setRefreshing(true);
            onPullDownToRefresh(listView);
        }
    }

    public void getDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("pi", String.valueOf(pageIndex));
        params.put("ps", String.valueOf(pageSize));

        String url = Constants.getServiceUrl("get_notification_list2");
        doPost(url, params, new HttpCallback() {

            @Override
            public void onFailure() {
                showToast("亲，数据塞车了");
                listView.onRefreshComplete();
                // Steps back so the same page is requested again. A pull-up from page 2 goes to 3,
                // fails and returns to 2, so the next pull-up requests 3 again.
                pageIndex--;
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if ("y".equals(jsonObject.getString("status"))) {
                        // Page 1 replaces the list; later pages append to it.
                        if (pageIndex == 1) {
                            notificationList.clear();
                        }
                        JSONArray nlist = jsonObject.getJSONArray("notifications");
                        for (int i = 0; i < nlist.length(); i++) {
                            JSONObject obj = nlist.getJSONObject(i);
                            Notification nobj = new Notification();

                            nobj._Id = obj.getInt("id");
                            nobj.Content = obj.getString("content");
                            nobj.SendDate = obj.getString("senddate");
                            nobj.Title = obj.getString("title");

                            // Category 2 matches the getNotificationList(2) query, so fetched rows
                            // show up in the local cache read.
                            nobj.NotificationCategoryId = 2;
                            nobj.SendUserId = 0;
                            nobj.Sender = "e\u0423\u0368";

                            // Each row is saved as soon as it is parsed, so earlier rows stay
                            // cached even if a later row throws.
                            dbUtil.updateNotification(nobj);

                            notificationList.add(nobj);
                        }

                        // The first row of page 1, in server order, supplies the content and date
                        // of the type 7 summary item, whose count is reset to 0.
                        if(pageIndex == 1 && notificationList.size() >0){
                            Notification noti = notificationList.get(0);
                            NotificationItem item = new NotificationItem();
                            item.UserId = 0;
                            item.RoleId = 0;
                            item.Content = noti.Content;
                            item.LastSendDate = noti.SendDate;
                            item.MsgType = 1;
                            item.Title = "系统通知";
                            item.Type = 7;
                            item.ContactUserId = 0;
                            item.ContactRoleId = 0;
                            item.Count = 0;

                            dbUtil.updateNotification(item);
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        showToast("亲，数据塞车了");
                        pageIndex--;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("亲，数据塞车了");
                    pageIndex--;
                } finally {
                    // Runs after success, server error and parse failure alike; onFailure ends the
                    // refresh on its own.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.school_system_notifications);
        mRightButton.setText(R.string.complete);
        // Role "1" is blue, "2" is green and any other value is pink.
        if ("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        } else if ("2".equals(roleId)) {
            setNavigationBackground(R.color.nor_green);
        } else {
            setNavigationBackground(R.color.nor_pink);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Type defaults to 1 and _id to 0 when the broadcast omits them. Only type 7 appends
            // the latest stored notification and scrolls to the last row. Every broadcast resets
            // the given item's count.
            int type = intent.getIntExtra("type", 1);
            int itemId = intent.getIntExtra("_id", 0);
            if (type == 7) {
                Notification latest = dbUtil.getLatestNotification();
                notificationList.add(latest);
                adapter.notifyDataSetChanged();
                listView.getRefreshableView().setSelection(notificationList.size() - 1);
            }

            dbUtil.updateNotificationItemCount(itemId, 0);
        }
    };

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always restarts at page 1, which also clears the 0 or negative pageIndex left
        // by a failed first load.
        pageIndex = 1;
        getDataFromNet();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up asks for the page after the last one requested; a failure steps pageIndex back.
        pageIndex += 1;
        getDataFromNet();
    }
}
