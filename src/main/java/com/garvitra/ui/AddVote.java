/*
 * Builds a new vote from a form (title, start and end dates, body text, a receiver selection, a
 * per-person vote count and a list of option rows) and either previews it or posts it to the
 * send_vote service. The date fields share one DatePickerDialog: chooseDate records which TextView
 * was tapped, and the listener writes into that view. chooseType fills a popup with the numbers 1
 * to the current option count, and setVoteCount copies the chosen one back. The receiver selection
 * comes back from StudentListActivity through onActivityResult under request code 1.
 */
package com.garvitra.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.ListLayout;
import com.veldeza.widget.PopupLayout;
import com.garvitra.adapter.OptionAdapter;
import com.garvitra.data.Constants;
import com.garvitra.model.Vote;
import com.garvitra.model.VoteOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AddVote extends NavigationActivity {

    /**
     * Holds the option rows. The OptionAdapter gets this view in its constructor, alongside the
     * list of OptionItem.
     */
    private ListLayout listview;
    private OptionAdapter adapter;
    private Button btnSend;
    private TextView receiverText;
    private EditText titleEdit;
    private EditText contentEdit;
    /**
     * Receiver ids returned by StudentListActivity. send() refuses to post while this is null or
     * empty, and chooseReceiver passes it back so the earlier selection can be shown again.
     */
    private String selectedValue;

    /**
     * The date TextView that the next onDateSet writes into. chooseDate sets it before opening the
     * dialog, so one dialog can serve both the start and end fields.
     */
    private TextView chooseDateView;
    private TextView startDateView;
    private TextView endDateView;
    private PopupLayout popupLayout;
    private ListView optionTypeListView;
    private TextView voteCountText;
    private DatePickerDialog dateDilog;
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, hence the +1. Month and day are written without
            // leading zeros, and send() later parses this text with the yyyy-MM-dd pattern.
            chooseDateView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_vote);
        listview = this.findViewById(R.id.listview);
        receiverText = this.findViewById(R.id.school_notif_rec_edit);
        List<OptionItem> options = new ArrayList<>();
        // The form starts with one empty option row with id 1 and null content.
        options.add(new OptionItem(1, null));
        adapter = new OptionAdapter(this, options, listview);
        listview.setAdapter(adapter);

        popupLayout = this.findViewById(R.id.vote_choose_type);
        optionTypeListView = this.findViewById(R.id.vote_type_listview);
        voteCountText = this.findViewById(R.id.vote_count);
        titleEdit = this.findViewById(R.id.edit_title);
        contentEdit = this.findViewById(R.id.school_notif_content);
        startDateView = this.findViewById(R.id.vote_start_date);
        endDateView = this.findViewById(R.id.vote_end_date);
        //init date
        Calendar c = Calendar.getInstance();
        // The dialog opens on today's date. It is built once here and reused by every chooseDate
        // call, so no field keeps its own picker.
        dateDilog = new DatePickerDialog(this, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public void chooseDate(View view) {
        // Must run before show(), because the shared listener writes into chooseDateView.
        chooseDateView = (TextView) view;
        dateDilog.show();
    }

    /**
     * Offers vote counts from 1 up to the number of option rows. For example, with 3 rows the
     * popup lists 1, 2 and 3.
     */
    public void chooseType(View view) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); ) {
            // The pre-increment both advances the loop and makes the values 1-based. Three rows
            // give 1, 2, 3.
            values.add(++i);
        }
        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<>(this, R.layout.act_vote_type_item, values);
        optionTypeListView.setAdapter(arrayAdapter);
        popupLayout.show();
    }

    public void setVoteCount(View view) {
        // The tapped view is cast to Button, and its label becomes the vote count that send()
        // later parses as an integer.
        voteCountText.setText(((Button) view).getText());
        popupLayout.cancel();
    }

    @Override
    public void next(View view) {
        super.next(view);
        // Opens the vote list with flag 2, the same extra that the successful send uses.
        startActivity(new Intent(this, VoteListActivity.class).putExtra("flag", 2));
    }

    /**
     * Checks title, start date, end date and content in that order, stopping at the first empty
     * one. It then passes the Vote to VoteDetailActivity without any network call. Unlike send(),
     * empty option rows are skipped here rather than rejected.
     */
    public void preview(View view) {
        Vote vote = new Vote();
        if (titleEdit.getText().toString().isEmpty()) {
            showToast("请填写投票主题");
            return;
        }
        vote.Title = titleEdit.getText().toString();
        if (startDateView.getText().toString().isEmpty()) {
            showToast("请填写开始时间");
            return;
        }
        vote.StartDate = startDateView.getText().toString();
        if (endDateView.getText().toString().isEmpty()) {
            showToast("请填写结束时间");
            return;
        }
        vote.EndDate = endDateView.getText().toString();
        if (contentEdit.getText().toString().isEmpty()) {
            showToast("请填写内容");
            return;
        }
        vote.Content = contentEdit.getText().toString();
        vote.Options = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            OptionItem optionItem = (OptionItem) adapter.getItem(i);
            if (optionItem.Content == null || optionItem.Content.isEmpty())
                continue;
            VoteOption voteOption = new VoteOption();
            voteOption.Title = optionItem.Content.trim();
            vote.Options.add(voteOption);
        }
        Intent intent = new Intent(this, VoteDetailActivity.class);
        intent.putExtra("vote", vote);
        startActivity(intent);
    }

    /**
     * Validates the fields in a fixed order and stops at the first problem: receivers, title,
     * dates, start not after end, vote count, options, then content. The button stays disabled
     * while the post is in flight.
     */
    public void send(View view) {
        RequestParams p = new RequestParams();
        if (selectedValue == null || selectedValue.isEmpty()) {
            showToast("请选择投票人");
            return;
        }
        p.put("receivers", selectedValue);
        if (titleEdit.getText().toString().isEmpty()) {
            showToast("请填写投票主题");
            return;
        }
        p.put("title", titleEdit.getText().toString());
        if (startDateView.getText().toString().isEmpty()) {
            showToast("请填写开始时间");
            return;
        }
        p.put("starttime", startDateView.getText().toString());
        if (endDateView.getText().toString().isEmpty()) {
            showToast("请填写结束时间");
            return;
        }
        p.put("endtime", endDateView.getText().toString());

        //检测日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date s_date;
        Date e_date;
        try {
            s_date = sdf.parse(startDateView.getText().toString());
            e_date = sdf.parse(endDateView.getText().toString());
            // Equal start and end dates pass. Only a start date strictly later than the end date
            // is rejected.
            if (s_date.after(e_date)) {
                showToast("开始时间不能大于结束时间");
                return;
            }
        } catch (Exception e) {
            showToast("时间格式不正确");
            return;
        }

        if (voteCountText.getText().toString().isEmpty()) {
            showToast("请选择票数");
            return;
        }
        p.put("number", voteCountText.getText().toString());
        SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        p.put("mobile", preferences.getString("user_name", null));
        p.put("access_token", getSharedPreferences("user_info", MODE_PRIVATE).getString("user_token", null));
        // Stays null until the first option is appended. This lets the loop add a comma only
        // between items.
        StringBuilder options = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            OptionItem optionItem = (OptionItem) adapter.getItem(i);
            if (optionItem.Content == null || optionItem.Content.isEmpty()) {
                showToast("请填写选项");
                return;
            }
            if (options == null)
                options = new StringBuilder(optionItem.Content.trim());
            else {
                options.append(",").append(optionItem.Content.trim());
            }
        }
        // 判断选项数与投票数
        if (options == null||options.length()==0) {
            showToast("请添加选项");
            return;
        }else if(Integer.parseInt(voteCountText.getText().toString())>options.toString().split(",").length) {
            showToast("最多投" + options.toString().split(",").length + "票");
            return;
        }
        p.put("options", options.toString());
        if (contentEdit.getText().toString().isEmpty()) {
            showToast("请填写内容");
            return;
        }
        p.put("content", contentEdit.getText().toString());
        btnSend = (Button) view;
        // Disabled here so a second tap cannot post again. Both callbacks restore it.
        btnSend.setEnabled(false);
        btnSend.setText("发布中...");
        doPost(Constants.getServiceUrl("send_vote"), p, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，请检查您的网络状态哟");
                btnSend.setEnabled(true);
                btnSend.setText("发布");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("y")) {
                        showToast("发布成功!");
                        startActivity(new Intent(AddVote.this, VoteListActivity.class).putExtra("flag", 2));
                        finish();
                    } else
                        showToast("亲，数据塞车了");
                } catch (Exception e) {
                    showToast("亲，数据塞车了");
                }
                // This also runs after a successful send, once the list activity has been started
                // and finish() called.
                btnSend.setEnabled(true);
                btnSend.setText("发布");
            }
        });
    }

    /**
     * Row model for the option list. Content stays null until it is filled in, and both preview
     * and send check it for null or empty.
     */
    public static class OptionItem {
        public OptionItem(int id, String content) {
            this._Id = id;
            this.Content = content;
        }

        public int _Id;
        public String Content;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle("发布投票");
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setText("投票管理");
    }

    public void chooseReceiver(View view) {
        // Uses request code 1, which onActivityResult matches. The type extra 1,3 is passed
        // through to StudentListActivity unchanged.
        startActivityForResult(
                new Intent(this, StudentListActivity.class).putExtra("value", selectedValue).putExtra("type", "1,3"), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // An empty returned value leaves both the displayed receiver text and
                // selectedValue as they were.
                if (!data.getStringExtra("value").isEmpty()) {
                    receiverText.setText(data.getStringExtra("text"));
                    selectedValue = data.getStringExtra("value");
                }
            }
        }
    }
}
