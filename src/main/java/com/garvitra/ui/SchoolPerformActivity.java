/*
 * Lists behaviour records page by page, showing the local database copy first and then server
 * data. getDataFromLocalDb loads cached rows and immediately triggers a first-page refresh. The
 * pull-down and pull-up handlers set pageIndex and call getDataFromNet. Its callback writes each
 * fetched page back to the database and merges it into behaveList, the list the adapter shows.
 * pageIndex is shared by all requests and is rolled back when a request fails.
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.PerformAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Behave;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolPerformActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private String roleId;
    private String mobile;
    private String accessToken;
    /**
     * The 1-based page number, sent as "pi". Pull-up increments it before the request and failures
     * decrement it, so after a failed request for page 3 the next pull-up asks for page 3 again.
     */
    private int pageIndex = 1;
    /**
     * Sent as "ps".
     */
    private int pageSize = 15;
    private PullToRefreshListView listView;
    private PerformAdapter adapter;
    private List<Behave> behaveList;
    private DbUtil dbUtil;
    private SharedPreferences preferences;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_school_perform);
        preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        mobile = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);
        roleId = preferences.getString("user_role", "1");
        // Role "1" reads studentId, which is stored as a long, and narrows it to int. Other roles
        // read teacherid.
        if("1".equals(roleId)) {
            userId = (int) preferences.getLong("studentId", 0);
        }else{
            userId = preferences.getInt("teacherid", 0);
        }
        dbUtil = new DbUtil(this);
        behaveList = new ArrayList<Behave>();
        // roleId must be a numeric string here and in getDataFromLocalDb, or Integer.parseInt
        // throws NumberFormatException.
        adapter = new PerformAdapter(this, behaveList, Integer.parseInt(roleId));
        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        getDataFromLocalDb();
    }

    private void getDataFromLocalDb(){
        // A null result leaves the list empty until the network answers.
        List<Behave> behaves = dbUtil.getBehaveList(userId, Integer.parseInt(roleId));
        if(behaves!=null){
            behaveList.addAll(behaves);
            adapter.notifyDataSetChanged();
        }
        listView.setRefreshing();
        onPullDownToRefresh(listView); // this PullToRefresh's setRefreshing() only shows the indicator
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle("在校表现");
        // Only role "1" changes the bar colour; other roles keep the default.
        if("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        }
    }

    private void getDataFromNet(){
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", accessToken);
        params.put("userid", String.valueOf(userId));
        params.put("type", roleId);
        params.put("pi", String.valueOf(pageIndex));
        params.put("ps", String.valueOf(pageSize));

        doPost(Constants.getServiceUrl("get_behave_list"), params,
                new HttpCallback() {

                    @Override
                    public void onFailure() {
                        showToast("亲，请检查您的网络状态哟");
                        pageIndex--;
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jObject = new JSONObject(s);
                            if ("y".equals(jObject.getString("status"))) {
                                JSONArray jsonArray = jObject.getJSONArray("behaves");
                                // An empty array only shows a toast and leaves the list untouched,
                                // so on page 1 the cached rows stay on screen.
                                if (jsonArray.length() != 0) {
                                    List<Behave> behaveListTemp = new ArrayList<Behave>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                                        Behave behave = new Behave();
                                        behave._Id = jsonObj.getInt("id");
                                        behave.Content = jsonObj.getString("content");
                                        behave.Receiver = jsonObj.getString("receiver");
                                        if("1".equals(roleId)) {
                                            // ReceiverUserId is set only for role "1". SendUserId
                                            // always comes from the teacherid preference, or 0
                                            // when it is absent.
                                            behave.ReceiverUserId = userId;
                                        }
                                        behave.SendDate = jsonObj.getString("senddate");
                                        behave.Type = jsonObj.getString("type");
                                        behave.Sender = jsonObj.getString("sender");
                                        behave.SendUserId = preferences.getInt("teacherid", 0);
                                        behaveListTemp.add(behave);
                                    }
                                    // Each page is stored before it is shown, so the next local
                                    // load includes it.
                                    dbUtil.updateBehave(behaveListTemp);
                                    // Clearing happens only for page 1 and only after a non-empty
                                    // reply, which swaps cached rows for fresh ones. Later pages
                                    // append.
                                    if(pageIndex==1){
                                        behaveList.clear();
                                    }
                                    behaveList.addAll(behaveListTemp);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    showToast("没有更多数据了");
                                }

                            } else {
                                // A non-"y" status rolls back the page number and shows the
                                // server's info text.
                                pageIndex--;
                                String info = jObject.getString("info");
                                showToast(info);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showToast("亲，数据塞车了");
                            pageIndex--;
                        }
                        finally {
                            // Stops the indicator after success, an error status or a parse
                            // failure alike; onFailure stops it separately.
                            listView.onRefreshComplete();
                        }
                    }
                });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always restarts from the first page.
        pageIndex=1;
        getDataFromNet();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        pageIndex++;
        getDataFromNet();
    }
}
