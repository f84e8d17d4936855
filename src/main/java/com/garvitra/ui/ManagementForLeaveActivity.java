/*
 * Lists the user's leave requests page by page in a pull-to-refresh list. Pull-down sets pageIndex
 * to 1 and replaces the list. Pull-up increments pageIndex and appends the next page. pageIndex is
 * the page being asked for, and loadedPageIndex is the last page that brought data. Every failure,
 * error status or empty page resets pageIndex to loadedPageIndex. Without a stored user name, the
 * app's launch screen is reopened instead.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.AskForLeaveAdapter1;
import com.garvitra.data.Constants;
import com.garvitra.model.Asknotification1;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementForLeaveActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private SharedPreferences preferences;
    private AskForLeaveAdapter1 adapter;
    private PullToRefreshListView listView;
    private List<Asknotification1> notificationList;
    /**
     * pageIndex is 1-based and sent as "pi". pageSize goes out as "ps". roleId holds the parsed
     * role.
     */
    private int pageIndex = 1, pageSize = 15, userId = 0, roleId = 0;
    // The last page the list got from the server; failed requests and empty pages go back to it.
    private int loadedPageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.management_forleave);

        preferences = getSharedPreferences("user_info", MODE_PRIVATE);

        // With no stored login, the package's launch intent is started with CLEAR_TOP and this
        // screen ends before any views are used.
        if (!preferences.contains("user_name")) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext()
                    .getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // The stored role must be a numeric string, because it is parsed to decide the user id
        // source and colour.
        roleId = Integer.parseInt(preferences.getString("user_role", "1"));
        listView = findViewById(R.id.list_ask);
        listView.onRefreshComplete();
        notificationList = new ArrayList<Asknotification1>();
        adapter = new AskForLeaveAdapter1(this, notificationList);
        // Shows the refresh indicator for the first load. The finally block in onResponse, or
        // onFailure, ends it.
        listView.setRefreshing(true);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        if (roleId == 1) {
            userId = (int) preferences.getLong("studentId", 0);
        } else {
            userId = preferences.getInt("teacherid", 0);
        }
        getNotificationListFromNet();

    }

    public void getNotificationListFromNet() {
        RequestParams params = new RequestParams();
        params.put("mobile", preferences.getString("user_name", null));
        params.put("access_token", preferences.getString("user_token", null));
        params.put("pi", String.valueOf(pageIndex));
        params.put("ps", String.valueOf(pageSize));
        params.put("userid", String.valueOf(userId));
        params.put("type", String.valueOf(roleId));
        doPost(Constants.getServiceUrl("get_leave_list"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，数据塞车了");
                listView.onRefreshComplete();
                // Rolling back lets the next pull-up ask for the same page again. For example,
                // with page 2 loaded, a pull-up asks for 3; if that fails, pageIndex returns to 2
                // and the next pull-up retries 3.
                pageIndex = loadedPageIndex;
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if ("y".equals(jsonObject.getString("status"))) {
                        JSONArray jsonArray = jsonObject.getJSONArray("leave");
                        if (jsonArray.length() != 0) {
                            // Items are gathered in a separate list and merged only after the
                            // whole array parses. A missing field throws, so no part of that page
                            // is added.
                            List<Asknotification1> ask = new ArrayList<Asknotification1>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Asknotification1 leave = new Asknotification1();
                                leave._Id = object.getInt("id");
                                leave.Time = object.getString("add_date");
                                leave.Theacer1 = object.getString("tea_one");
                                leave.Theacher2 = object.getString("tea_zero");
                                leave.Fromday = object.getString("start_time");
                                leave.Today = object.getString("end_time");
                                leave.Line = object.getString("leave_type");
                                leave.Content = object.getString("content");
                                leave.Student = object.getString("student_name");
                                leave.IsTeacher = object.getString("is_teacher");
                                leave.HXname = object.getString("hxname");
                                leave.Avatar = object.getString("avatar");
                                leave.Username = object.getString("username");
                                // Status "1" maps to "已批准", "0" to "待回复", and any other value to
                                // "已取消". LookDataActivity tests for "待回复".
                                String reback = object.getString("status");
                                if (reback.equals("1")) {
                                    leave.Reback = "已批准";
                                } else if (reback.equals("0")) {
                                    leave.Reback = "待回复";
                                } else {
                                    leave.Reback = "已取消";
                                }
                                // Uname takes the same student_name value as Student.
                                leave.Uname = object.getString("student_name");
                                ask.add(leave);


                            }
                            // Page 1 replaces the list and later pages append. If a pull-down gets
                            // an empty page 1, the old rows stay and pageIndex returns, for
                            // example, from 1 to 3 when page 3 was loaded.
                            if (pageIndex == 1) {
                                notificationList.clear();
                                notificationList.addAll(ask);
                            } else {
                                notificationList.addAll(ask);
                            }
                            adapter.notifyDataSetChanged();
                            // loadedPageIndex advances only when a non-empty page is merged.
                            loadedPageIndex = pageIndex;
                        } else {
                            showToast("没有更多数据了");
                            pageIndex = loadedPageIndex;
                        }
                    } else {
                        String info = jsonObject.getString("info");
                        showToast(info);
                        pageIndex = loadedPageIndex;
                    }
                } catch (Exception ex) {
                    showToast("亲，数据塞车了");
                    pageIndex = loadedPageIndex;
                } finally {
                    // The refresh indicator is ended after every response, whatever its outcome.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    public void nextgo1(View view) {


    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.management);
        // Only role 1 changes the navigation colour here.
        if (roleId == 1) {
            setNavigationBackground(R.color.nor_green);
        }

    }

    public void back6(View view) {
        // The "tab" extra 2 asks TeacherHomeActivity for a specific tab, and finishing keeps this
        // screen off the back stack.
        Intent intent = new Intent(ManagementForLeaveActivity.this, TeacherHomeActivity.class).putExtra("tab", 2);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        pageIndex = 1;
        getNotificationListFromNet();

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        pageIndex++;
        getNotificationListFromNet();
    }

}
