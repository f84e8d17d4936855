/*
 * Lists the notifications the user has sent, first from the local database and then from the
 * server page by page. Opening the screen shows the cached rows and starts a pull-down load of
 * page 1, which replaces them. Pull-up asks for the next page and appends it. Each server page is
 * parsed into notifications with attachments and written to the local database before the list
 * changes. The pageIndex and loadedPageIndex fields keep the paging state across these callbacks.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendNotificationListActivity extends NavigationActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView> {
    private DbUtil dbUtil;
    private List<Notification> notificationList;
    private NotificationAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * One-based page number, sent as "pi". Failure paths and empty pages set it back to
     * loadedPageIndex, so a failed pull-up retries the same page. Example: page 3, pull-up sets 4,
     * failure returns to 3; a failed pull-down after page 3 also returns to 3.
     */
    private int pageIndex = 1;
    /** The last page the list got from the server (0 while it shows only the local rows). */
    private int loadedPageIndex = 0;
    /**
     * Rows asked for per page, sent as "ps".
     */
    private int pageSize = 15;
    private SharedPreferences preferences;
    private int teacherId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_notification_list);
        listView = this.findViewById(R.id.listview);
        notificationList = new ArrayList<Notification>();
        // Mode 2 is passed to the adapter; the list object given here is the one later filled and
        // cleared in place, so notifyDataSetChanged is enough to show changes.
        adapter = new NotificationAdapter(this, notificationList, 2);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        preferences = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        teacherId = preferences.getInt("teacherid", 0);
        dbUtil = new DbUtil(this);
        getDataFromLocalDb();
    }

    /**
     * Posts the stored mobile and token with the current page and page size; the list, the
     * database and the paging state change only inside the callbacks.
     */
    public void getNotificationListFromNet() {
        RequestParams params = new RequestParams();
        params.put("mobile", preferences.getString("user_name", null));
        params.put("access_token", preferences.getString("user_token", null));
        params.put("pi", String.valueOf(pageIndex));
        params.put("ps", String.valueOf(pageSize));
        String url = Constants.getServiceUrl("get_sent_notification_list");
        doPost(url, params, new HttpCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject r = new JSONObject(result);
                    String status = r.getString("status");
                    // Status "y" means the body has a "notifications" array; any other status
                    // carries a message under "info", which is shown before the page number is
                    // rolled back.
                    if ("y".equals(status)) {
                        JSONArray items = r.getJSONArray("notifications");
                        // An empty array means there are no more pages: the toast is shown and
                        // pageIndex returns to the last loaded page, so the next pull-up asks for
                        // the same page again.
                        if (items.length() != 0) {
                            List<Notification> tempNotificationList = new ArrayList<Notification>();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                Notification notification = new Notification();
                                notification._Id = item.getInt("id");
                                notification.Content = item.getString("content");
                                notification.Receiver = item
                                        .getString("receiver");
                                notification.SendDate = item
                                        .getString("senddate");
                                notification.Title = item.getString("title");
                                notification.NotificationCategoryId = item
                                        .getInt("categoryid");
                                notification.Sender = item.getString("sender");
                                notification.SendUserId = item
                                        .getInt("senduserid");
                                notification.Total = item.getString("total");
                                notification.Read = item.getString("read");
                                notification.Is_Send_Return = item
                                        .getString("need_return");
                                // Every row from this list gets "2" here; it is not read from the
                                // response.
                                notification.Is_Return = "2";
                                // The notification is added before its attachments are read, but
                                // the same object is filled below, so the list ends up holding the
                                // attachments too.
                                tempNotificationList.add(notification);
                                // 附件数据
                                notification.Attachments = new ArrayList<Attachment>();
                                // Each attachment is stored with category 2 and the parent id as
                                // it is parsed, before the page's notifications are saved; if a
                                // later field throws, attachments already stored stay in the
                                // database while the page is dropped.
                                JSONArray items_a = item
                                        .getJSONArray("attachments");
                                for (int j = 0; j < items_a.length(); j++) {
                                    JSONObject item_a = items_a
                                            .getJSONObject(j);
                                    Attachment a = new Attachment();
                                    a.Type = item_a.getInt("type");
                                    a.Duration = item_a.getDouble("length");
                                    a.CategoryId = 2;
                                    a.NId = notification._Id;
                                    a.Url = item_a.getString("url");
                                    dbUtil.addAttachment(a);
                                    notification.Attachments.add(a);
                                }
                            }
                            // Saving the whole page first means the next opening of the screen can
                            // show these rows from the local database.
                            dbUtil.updateNotification(tempNotificationList);
                            // Page 1 replaces everything, including the cached local rows; later
                            // pages append. With 15 per page, pages 1 and 2 give up to 30 rows,
                            // and a new pull-down brings it back to at most 15.
                            if (pageIndex == 1) {
                                notificationList.clear();
                                notificationList.addAll(tempNotificationList);
                            } else {
                                notificationList.addAll(tempNotificationList);
                            }
                            adapter.notifyDataSetChanged();
                            // Set only when a non-empty page arrived, so failures and empty pages
                            // roll back to this value.
                            loadedPageIndex = pageIndex;
                        } else {
                            showToast("没有更多数据了");
                            pageIndex = loadedPageIndex;
                        }
                    } else {
                        String info = r.getString("info");
                        showToast(info);
                        pageIndex = loadedPageIndex;
                    }
                } catch (Exception ex) {
                    // Any parse error, such as a missing key, drops the whole page and rolls the
                    // page number back.
                    showToast("亲，数据塞车了");
                    System.out.println("ex=======" + ex);
                    pageIndex = loadedPageIndex;
                } finally {
                    // Runs after every parsed response, success or not, so the refresh spinner
                    // always stops.
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure() {
                // A network failure rolls the page back and stops the spinner just like a bad
                // response.
                showToast("亲，数据塞车了");
                pageIndex = loadedPageIndex;
                listView.onRefreshComplete();
            }
        });
    }

    public void getDataFromLocalDb() {
        // A null result leaves the list empty until the server answers.
        List<Notification> tempNotificationList = dbUtil.getNotificationList(
                teacherId, 2);
        if (tempNotificationList != null) {
            notificationList.addAll(tempNotificationList);
            adapter.notifyDataSetChanged();
        }
        // Entering the refreshing state shows the spinner; the pull-down handler then loads page 1
        // and replaces the cached rows with server data.
        listView.setRefreshing(true);
        onPullDownToRefresh(listView);

    }

    public void onStart() {
        super.onStart();
        setTitle(R.string.sent_notification);
    }

    /**
     * Returns to TeacherHomeActivity on tab 2 and finishes this screen so it is not left on the
     * back stack.
     */
    public void back3(View view) {
        startActivity(new Intent(this, TeacherHomeActivity.class).putExtra(
                "tab", 2));
        finish();
    }

    /**
     * Finishing here means going back from the composer does not return to this list.
     */
    public void sends(View view) {
        startActivity(new Intent(this, SendNotificationActivity.class));
        finish();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resetting to 1 makes the response replace the list instead of appending to it.
        pageIndex = 1;
        getNotificationListFromNet();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Incremented before the request; the callbacks undo this when the page is empty or fails.
        pageIndex++;
        getNotificationListFromNet();
    }
}
