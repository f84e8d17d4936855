/*
 * Shows one homework record read from the local database by the "hid" extra, filling in the title,
 * the date, the content and a from/to line. Role "2" sees the receiver, while other roles see the
 * sender, shown as a matching local contact's remark or name, else the sender name stored in the
 * record.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.veldeza.util.Utils;
import com.garvitra.data.DbUtil;
import com.garvitra.model.HomeWork;
import com.garvitra.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeWorkDetailActivity extends NavigationActivity {
	private DbUtil dbUtil;
	public TextView subjectTitle;
	public TextView sendDate;
	public TextView toUser;
	public TextView content;
	private int hid;

	private SharedPreferences sp = null;
	private String roleId = null;
	
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_home_work_detail);
		Intent intent = getIntent();
		sp = getSharedPreferences("user_info", MODE_PRIVATE);
		roleId = sp.getString("user_role", "");
		// Defaults to 0 when the extra is absent, and the lookup below uses that value as the
		// record id.
		hid = intent.getIntExtra("hid", 0);
		dbUtil = new DbUtil(this);
		HomeWork hw = dbUtil.getHomeWorkById(hid);
		subjectTitle = findViewById(R.id.title);
		sendDate = findViewById(R.id.date);
		toUser = findViewById(R.id.user);
		content = findViewById(R.id.content);

		if ("2".equals(roleId)) {
			toUser.setText("发送至 " + hw.Receiver);
		} else {
			User user = new DbUtil(HomeWorkDetailActivity.this)
					.getUserByContactId(2, hw.SendUserId);
			// A positive _Id means a local contact matched the sender id; the remark, when set,
			// replaces the contact's name.
			if (user._Id > 0) {
				String phone = user.Name;
				if (user.Remark != null)
					phone = user.Remark;
				toUser.setText("发自 " + phone);
			} else {
				toUser.setText("发自 " + hw.Sender);
			}
		}
		subjectTitle.setText(hw.Subject);
		try {
			// SendDate is expected in the pattern above; if parsing fails, the raw stored string
			// is shown instead.
			Date d = format.parse(hw.SendDate);
			sendDate.setText(Utils.format(d));
		} catch (ParseException e) {
			sendDate.setText(hw.SendDate);
		}
		content.setText(hw.Content);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.school_homework);
		// Only role "1" changes the navigation colour on this screen.
		if("1".equals(roleId)){
			setNavigationBackground(R.color.nor_blue);
		}
	}
}
