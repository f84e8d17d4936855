/*
 * Shows one vote with its options, lets a role "1" user cast a vote and lets a role "2" user
 * publish a result text. The vote either arrives whole as a Serializable "vote" extra, in which
 * case notifyUI draws it at once with no network call, or it is fetched by id through onRefresh
 * and getDataFromNet. getDataFromNet parses the JSON into Vote and VoteOption objects, totals the
 * option counts into count and then calls notifyUI. The navigation right button calls next, which
 * joins the checked option ids into options and hands them to sendVote; a successful send fetches
 * the vote again. userId, roleId, accessToken and voteId are set once in onCreate and reused by
 * every request.
 */
package com.garvitra.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.CustomDialog;
import com.veldeza.widget.ListLayout;
import com.garvitra.adapter.VoteOptionAdapter2;
import com.garvitra.data.Constants;
import com.garvitra.model.Vote;
import com.garvitra.model.VoteOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for the pull gesture on the scroll view so that pulling down fetches the vote again.
 */
public class VoteDetailActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<ScrollView> {

    private SharedPreferences preferences;
    private PullToRefreshScrollView scrollView;
    /**
     * Defaults to "1" when preferences hold no "user_role"; "1" selects the student id and blue
     * bar, and any other value selects the teacher id.
     */
    private String roleId = "1";
    private String userId;
    private String accessToken;
    private String voteId;

    private TextView voteTitle;
    private TextView voteContent;
    private ListLayout layout;
    private TextView dateView;
    private TextView countView;
    private Button submitBtn;
    private TextView resultView;
    private EditText resultEdit;

    private VoteOptionAdapter2 adapter;
    private Vote vote;
    /**
     * Comma-joined ids of the checked options, built by next and posted by sendVote; it is reset
     * to "" whenever a send is rejected or fails.
     */
    private String options = "";
    /**
     * Sum of VoteCount over all options, reset at the start of every response; it stays 0 when the
     * vote came from the intent. Example: option counts 3, 5 and 0 give 8 in countView.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_vote_detail);
        // Role "1" reads the id from the long "studentId" key and other roles from the int
        // "teacherid" key; a missing key becomes the string "0".
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        roleId = preferences.getString("user_role", roleId);
        if ("1".equals(roleId)) {
            userId = String.valueOf(preferences.getLong("studentId", 0));
        } else {
            userId = String.valueOf(preferences.getInt("teacherid", 0));
        }

        voteTitle = findViewById(R.id.news_title);
        voteContent = findViewById(R.id.content);
        layout = findViewById(R.id.option_listview);
        dateView = findViewById(R.id.vote_date);
        countView = findViewById(R.id.vote_count);
        submitBtn = findViewById(R.id.result_submit);
        resultView = findViewById(R.id.result);
        resultEdit = findViewById(R.id.result_edit);
        // With a "vote" extra the screen only previews: no refresh listener is set and voteId and
        // accessToken stay null.
        vote = (Vote) getIntent().getSerializableExtra("vote");
        if (vote == null) {
            scrollView = findViewById(R.id.scrollview);
            scrollView.setOnRefreshListener(this);
            // Read as a long extra, matching the long row id VoteListActivity puts under "id"; a
            // missing extra gives "0".
            voteId = String.valueOf(getIntent().getLongExtra("id", 0));
            accessToken = preferences.getString("user_token", null);
            scrollView.setRefreshing();
            onRefresh(scrollView); // this PullToRefresh's setRefreshing() only shows the indicator
        } else {
            notifyUI();
        }
    }

    /**
     * Posts user, role, token and vote id, then rebuilds vote from scratch out of the "vote"
     * object. Every path stops the refresh indicator, and a failed request, a non-"y" status or a
     * parse error hides the right button.
     */
    public void getDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("userid", userId);
        params.put("type", roleId);
        params.put("access_token", accessToken);
        params.put("voteid", voteId);
        doPost(Constants.getServiceUrl("get_vote_list_detail"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                mRightButton.setVisibility(View.GONE);
                showToast("亲，请检查您的网络状态哟");
                scrollView.onRefreshComplete();
            }

            @Override
            public void onResponse(String result) {
                // Cleared first so repeated refreshes don't add onto the previous total.
                count = 0;
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getString("status").equals("y")) {
                        JSONObject voteObj = obj.getJSONObject("vote");
                        vote = new Vote();
                        vote._Id = voteObj.getInt("id");
                        vote.Title = voteObj.getString("title");
                        vote.Content = voteObj.getString("content");
                        vote.AddDate = voteObj.getString("adddate");
                        vote.EndDate = voteObj.getString("endtime");
                        vote.StartDate = voteObj.getString("starttime");
                        vote.Sender = voteObj.getString("sender");
                        vote.Number = voteObj.getInt("number");
                        vote.IsVote = voteObj.getInt("isvote");
                        // The right button only becomes visible here, for a role "1" user who has
                        // not voted yet; the other paths only hide it.
                        if (vote.IsVote == 0 && "1".equals(roleId)) {
                            mRightButton.setVisibility(View.VISIBLE);
                        }
                        vote.Result = voteObj.getString("result");
                        vote.SendUserId = voteObj.getInt("senderuserid");
                        JSONArray jsonArr = voteObj.getJSONArray("options");
                        VoteOption vo;
                        List<VoteOption> voteOptions = new ArrayList<VoteOption>();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            vo = new VoteOption();
                            vo._Id = jsonObj.getInt("id");
                            vo.Title = jsonObj.getString("title");
                            vo.VoteId = jsonObj.getInt("voteid");
                            vo.VoteCount = jsonObj.getInt("countvote");
                            // An option-level "isvote" of 1 marks it checked, and next reads
                            // IsChecked as the current selection.
                            vo.IsChecked = jsonObj.getInt("isvote") == 1;
                            count += vo.VoteCount;
                            voteOptions.add(vo);
                        }
                        vote.Options = voteOptions;
                        notifyUI();
                    } else {
                        showToast(obj.getString("info"));
                        mRightButton.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("亲，数据塞车了");
                    mRightButton.setVisibility(View.GONE);
                } finally {
                    scrollView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Role "1" gets an adapter that is editable only while IsVote is 0 and also sees the total
     * count; other roles get a read-only adapter. For the result area, a non-empty published
     * result wins; otherwise role "2" gets the publish editor when IsVote is 1, and everyone else
     * sees a not-published label.
     */
    public void notifyUI() {
        dateView.setText("投票日期：" + vote.StartDate + " 至 " + vote.EndDate);
        if ("1".equals(roleId)) {
            adapter = new VoteOptionAdapter2(this, vote, vote.IsVote == 0, layout, countView, 1);
            countView.setVisibility(View.VISIBLE);
            countView.setText("总计投 " + count + " 票");
        } else {
            adapter = new VoteOptionAdapter2(this, vote, false, layout, countView, 2);
        }
        layout.setAdapter(adapter);
        voteTitle.setText(vote.Title);
        voteContent.setText(vote.Content);
        if (vote.Result != null && !vote.Result.isEmpty()) {
            resultView.setText("投票结果：" + vote.Result);
        } else if ("2".equals(roleId) && vote.IsVote == 1) {
            submitBtn.setVisibility(View.VISIBLE);
            resultEdit.setVisibility(View.VISIBLE);
            resultView.setText("发布投票结果");
        } else {
            resultView.setText("投票结果未发布");
        }
    }

    /**
     * Sets bar colour and right-button label by role, and the title by role and by whether a
     * "vote" extra was passed; the button's visibility is left to getDataFromNet.
     */
    @Override
    public void onStart() {
        super.onStart();
        if ("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
            mRightButton.setText("投票");
        } else {
            setNavigationBackground(R.color.nor_green);
        }
        if (getIntent().getSerializableExtra("vote") == null) {
            if ("1".equals(roleId)) setTitle("我的投票");
            else setTitle("投票结果");
        } else {
            setTitle("预览投票");
        }
    }

    /**
     * vote is null until the first response arrives, so presses before then do nothing. Checked
     * options are counted and compared with vote.Number. Example with Number 3: none checked or 4
     * checked is rejected with a toast, 2 checked asks for confirmation first, 3 checked sends at
     * once.
     */
    @Override
    public void next(View view) {
        super.next(view);
        if (vote != null) {
            options = "";
            int checkedCount = 0;
            for (VoteOption vo : vote.Options) {
                if (vo.IsChecked) {
                    // The first id goes in without a leading comma, so ids 4 and 9 give "4,9".
                    if (options == "") {
                        options = String.valueOf(vo._Id);
                    } else {
                        options += "," + String.valueOf(vo._Id);
                    }
                    checkedCount += 1;
                }
            }
            if (checkedCount == 0) {
                showToast("您至少要选择一项哦");
                options = "";
                return;
            }
            // Each reject path clears options so a later press starts from an empty list.
            if (checkedCount > vote.Number) {
                showToast("此次投票最多投" + vote.Number + "票");
                options = "";
                return;
            }
            if (checkedCount < vote.Number) {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage("你的投票数不足最大票数，是否放弃其余票数？");

                builder.setTitle("投票提示");
                // Only the positive button sends; the negative one just closes the dialog and
                // leaves options as built.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        sendVote();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        showToast("你取消了此次投票");
                    }
                });
                Dialog alertDialog = builder.create();
                // An outside touch can't close the dialog, so the user has to pick one of the two
                // buttons.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else {
                sendVote();
            }
        }
    }

    /**
     * The button is disabled and relabelled before validation to block repeat presses, and the
     * empty-text check puts it back. The request sends "user_name" as mobile and reads the token
     * straight from preferences instead of using accessToken.
     */
    public void publish(View view) {
        submitBtn.setEnabled(false);
        submitBtn.setText("发布中...");
        if (resultEdit.getText().toString().isEmpty()) {
            showToast("请填写投票结果");
            submitBtn.setEnabled(true);
            submitBtn.setText("发布");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("mobile", preferences.getString("user_name", null));
        params.put("access_token", preferences.getString("user_token", null));
        params.put("voteid", voteId);
        params.put("result", resultEdit.getText().toString());
        doPost(Constants.getServiceUrl("send_vote_result"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("发布失败");
                submitBtn.setEnabled(true);
                submitBtn.setText("发布");
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if ("y".equals(obj.getString("status"))) {
                        showToast("发布成功");
                        submitBtn.setVisibility(View.GONE);
                        resultEdit.setVisibility(View.GONE);
                        resultView.setText("投票结果：" + resultEdit.getText());
                    } else {
                        showToast("发布失败");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("发布失败");
                } finally {
                    submitBtn.setEnabled(true);
                    submitBtn.setText("发布");
                }
            }
        });
    }

    private void sendVote() {
        // Disabled while the request is in flight; it is re-enabled on every failure path and
        // hidden after a successful vote.
        mRightButton.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("userid", userId);
        params.put("type", roleId);
        params.put("access_token", accessToken);
        params.put("voteid", voteId);
        params.put("optionids", options);
        doPost(Constants.getServiceUrl("get_vote"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，请检查您的网络状态哟");
                options = "";
                mRightButton.setEnabled(true);
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // The server's "info" message is shown for both success and rejection.
                    showToast(obj.getString("info"));
                    if (obj.getString("status").equals("y")) {
                        // Fetching again replaces the local selection with the server's counts and
                        // checked state.
                        scrollView.setRefreshing();
                        onRefresh(scrollView);
                        mRightButton.setVisibility(View.GONE);
                    } else {
                        options = "";
                        mRightButton.setEnabled(true);
                    }
                } catch (Exception ex) {
                    showToast("投票失败!");
                    options = "";
                    mRightButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Called by the pull gesture and directly from onCreate and sendVote.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        getDataFromNet();
    }
}
