/*
 * Shows a paged list of votes, reloading from the first page on pull-down and loading the next
 * page on pull-up. Both gestures adjust pageIndex and call getDataFromNet, which posts the page
 * size and index and appends the parsed votes to the votes list behind VoteAdapter.
 * loadedPageIndex records the last page that loaded, so any failure rolls pageIndex back to it.
 * Tapping a row opens VoteDetailActivity with that row's id. The activity also resets a
 * notification count through DbUtil when it opens and on each matching broadcast while it exists.
 */
package com.garvitra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.VoteAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Vote;
import com.garvitra.model.VoteOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoteListActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private SharedPreferences preferences;
    private String roleId = "1";
    private PullToRefreshListView listView;
    private VoteAdapter voteAdapter;
    /**
     * Read from the intent; 1 gives one title and any other value gives the other.
     */
    private int flag = 1;
    private int pageSize = 15;
    private int pageIndex = 1;
    private int loadedPageIndex = 0; // the last page the list got; a failed request goes back to it
    private List<Vote> votes = new ArrayList<>();
    private String url;
    private String userId;
    private DbUtil dbUtil;
    /**
     * Each broadcast resets the count for the "_id" extra to 0; it is registered in onCreate and
     * unregistered in onDestroy, so it only runs while this screen exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dbUtil.updateNotificationItemCount(intent.getIntExtra("_id", 0), 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_vote_list);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        roleId = preferences.getString("user_role", roleId);
        flag = getIntent().getIntExtra("flag", flag);
        listView = findViewById(R.id.listview);
        listView.setOnRefreshListener(this);
        dbUtil = new DbUtil(this);
        // The stored role is parsed as an int here; a non-numeric value would throw
        // NumberFormatException.
        voteAdapter = new VoteAdapter(this, votes, Integer.parseInt(roleId));
        listView.setAdapter(voteAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's long id goes under "id", which VoteDetailActivity reads with
                // getLongExtra.
                startActivity(new Intent(VoteListActivity.this, VoteDetailActivity.class).putExtra("id", id));
            }
        });
        // Clears the count for the notification item passed as "_id" (0 if absent) when the list
        // opens.
        dbUtil.updateNotificationItemCount(getIntent().getIntExtra("_id", 0), 0);
        registerReceiver(receiver, new IntentFilter("com.garvitra.ui.Notification.CHANGED"));
        if ("1".equals(roleId)) {
            userId = String.valueOf(preferences.getLong("studentId", 0));
        } else {
            userId = String.valueOf(preferences.getInt("teacherid", 0));
        }
        // Both branches pick the same service name.
        if (flag == 1) url = "get_vote_list";
        else url = "get_vote_list";
        listView.setRefreshing();
        onPullDownToRefresh(listView); // this PullToRefresh's setRefreshing() only shows the indicator
    }

    @Override
    public void onStart() {
        super.onStart();
        if ("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        }
        if (flag == 1) {
            setTitle("我的投票");
        } else {
            setTitle("我发起的投票");
        }
    }

    /**
     * Options are parsed with only id, title and vote id; per-option counts are left out of list
     * items. A non-"y" status, a parse error or a failed request each set pageIndex back to
     * loadedPageIndex. Example: with page 2 loaded, a pull-up asks for 3; if it fails, pageIndex
     * returns to 2 and the next pull-up asks for 3 again.
     */
    private void getDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("type", roleId);
        params.put("userid", userId);
        params.put("access_token", preferences.getString("user_token", null));
        params.put("ps", String.valueOf(pageSize));
        params.put("pi", String.valueOf(pageIndex));
        doPost(Constants.getServiceUrl(url), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，请检查您的网络状态哟");
                listView.onRefreshComplete();
                pageIndex = loadedPageIndex;
            }

            @Override
            public void onResponse(String result) {
                try {
                    // Votes are gathered in pageVotes first, so an exception part way through the
                    // array leaves the shown list unchanged.
                    List<Vote> pageVotes = new ArrayList<>();
                    JSONObject obj = new JSONObject(result);
                    if (obj.getString("status").equals("y")) {
                        JSONArray jsonArr = obj.getJSONArray("votes");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            Vote vote = new Vote();
                            vote._Id = jsonObj.getInt("id");
                            vote.AddDate = jsonObj.getString("adddate");
                            vote.EndDate = jsonObj.getString("endtime");
                            vote.StartDate = jsonObj.getString("starttime");
                            vote.Sender = jsonObj.getString("sender");
                            vote.SendUserId = jsonObj.getInt("senderuserid");
                            vote.Title = jsonObj.getString("title");
                            vote.IsVote = jsonObj.getInt("isvote");
                            JSONArray jsonOptionArray = jsonObj.getJSONArray("options");
                            VoteOption option;
                            List<VoteOption> options = new ArrayList<>();
                            for (int j = 0; j < jsonOptionArray.length(); j++) {
                                JSONObject optionObj = jsonOptionArray.getJSONObject(j);
                                option = new VoteOption();
                                option._Id = optionObj.getInt("id");
                                option.Title = optionObj.getString("title");
                                option.VoteId = optionObj.getInt("voteid");
                                options.add(option);
                            }
                            vote.Options = options;
                            vote.Result = jsonObj.getString("result");
                            pageVotes.add(vote);
                        }
                        // Only page 1 replaces the list; later pages append, so the list grows one
                        // page at a time.
                        if (pageIndex == 1) votes.clear();
                        votes.addAll(pageVotes);
                        voteAdapter.notifyDataSetChanged();
                        loadedPageIndex = pageIndex;
                    } else {
                        showToast(obj.getString("info"));
                        pageIndex = loadedPageIndex;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("亲，数据塞车了");
                    pageIndex = loadedPageIndex;
                } finally {
                    // Runs on every response path so the indicator always stops.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        pageIndex = 1;
        getDataFromNet();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver doesn't outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        pageIndex += 1;
        getDataFromNet();
    }
}
