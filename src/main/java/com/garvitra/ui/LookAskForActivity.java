/*
 * Shows one notice in a web view, at a page path and id taken from the launching intent, and
 * reports it as read to send_notice_statistical_receipt without handling the reply. The role
 * stored in user_info decides which header buttons appear: a confirmation dialog, a button for
 * role 2 that opens LookReturnActivity, and a save-as-template button. onCreate sets visibility
 * once and onStart sets it again on every start, so the onStart rules win. saveTemplate1 posts the
 * intent's content, and the shared callback restores its button.
 */
package com.garvitra.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.ProgressWebView;
import com.garvitra.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class LookAskForActivity extends NavigationActivity {

	private ProgressWebView webView;
	private SharedPreferences preferences;
	private String roleId;
	private String content1;
	private int userId = 0;
	public String mobile, access_token;
	private Button saveTemplateBtn;
	private long id;
	private String is_save;
	public Button looks, looks1;
	private Button save_temp;
	private String is_return;
	private String send_return;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.look_askfor);
		preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		roleId = getSharedPreferences("user_info", Context.MODE_PRIVATE)
				.getString("user_role", "1");
		is_return = getIntent().getStringExtra("is_return"); // 做按钮记住状态
		// The id arrives as an int extra with default 0 and is widened to long here.
		id = getIntent().getIntExtra("id", 0);
		content1 = getIntent().getStringExtra("content");
		send_return = getIntent().getStringExtra("send_return");
		// 获取传递过来的的参数，构建url
		String url = "http://school-app.example/" + getIntent().getStringExtra("url") + "?id=" + id + "&type="
				+ getIntent().getStringExtra("type");

		if ("1".equals(roleId)) {
			// Role 1 users are keyed by studentId, stored as a long and narrowed to int; all
			// others are keyed by teacherid, stored as an int.
			userId = (int) preferences.getLong("studentId", 0);
		} else {
			userId = preferences.getInt("teacherid", 0);
		}
		// 获取用户信息
		mobile = preferences.getString("user_name", null);
		access_token = preferences.getString("user_token", null);

		looks = findViewById(R.id.looks);
		looks1 = findViewById(R.id.looks1);
		save_temp = findViewById(R.id.school_btn_save_temp);

		webView = findViewById(R.id.web_content);
		webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));

		// 设置webview加载网页的一些属性
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// The role 1 and role 2 paths call equals on send_return and is_return directly, so
		// callers must supply both extras.
		if ("1".equals(roleId)) {
			if (send_return.equals("1")) {
				if (getIntent().getStringExtra("is_return").equals("0")) {

					View dialogView = getLayoutInflater().inflate(
							R.layout.dialogs, null);
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);// 创建AlertDialog
					dialog.setView(dialogView);
					// With a null listener the confirm button only dismisses the dialog.
					dialog.setPositiveButton("确认", null);
					dialog.create().show();

				}
			}
			save_temp.setVisibility(View.GONE);
		} else if ("2".equals(roleId)) {
			// is_return 2 shows the save button, though the send_return 1 branch below hides it
			// again.
			if (getIntent().getStringExtra("is_return").equals("2")) {
				save_temp.setVisibility(View.VISIBLE);
			} else {
				save_temp.setVisibility(View.GONE);
			}
			if (send_return.equals("1")) {
				if (getIntent().getStringExtra("is_return").equals("0")) {

					View dialogView = getLayoutInflater().inflate(
							R.layout.dialogs, null);

					AlertDialog.Builder dialog = new AlertDialog.Builder(this);

					dialog.setView(dialogView);
					dialog.setPositiveButton("确认", null);
					dialog.create().show();

				}
				save_temp.setVisibility(View.GONE);
				looks.setBackgroundResource(R.drawable.top_right_btn_bg);
				looks.setVisibility(View.VISIBLE);
			}
		}

		System.err.println("url:" + url);
		webView.loadUrl(url);
		// 记录文章读取情况
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("type", String.valueOf(roleId));
		params.put("uid", String.valueOf(userId));
		params.put("id", String.valueOf(id));
		// 记录学生回执信息(记录已读状态)
		doPost(Constants.getServiceUrl("send_notice_statistical_receipt"), params, null);

		if ("2".equals(roleId)) {
			if (send_return.equals("1")) {
				looks.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 获取选中的通知ID
						Intent i1 = new Intent(LookAskForActivity.this,
								LookReturnActivity.class);
						// The id goes to LookReturnActivity as a String, not as the long stored
						// here.
						i1.putExtra("id", String.valueOf(id));
						System.out.println("传值id=" + id);
						i1.putExtra("mobile", mobile);
						i1.putExtra("url",
								"ESApp_Leave/get_notice_statistical_receipt.aspx");
						startActivity(i1);
					}
				});
				// looks1 gets the same handler as looks, but onStart always hides looks1.
				looks1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 获取选中的通知ID
						Intent i1 = new Intent(LookAskForActivity.this,
								LookReturnActivity.class);
						i1.putExtra("id", String.valueOf(id));
						System.out.println("传值id=" + id);
						i1.putExtra("mobile", mobile);
						i1.putExtra("url",
								"ESApp_Leave/get_notice_statistical_receipt.aspx");
						startActivity(i1);
					}
				});

			}
		}
	}

	/**
	 * 设置界面内容
	 */
	@Override
	public void onStart() {
		super.onStart();

		//获取传参,设置标题
		String title = getIntent().getStringExtra("title");
		setTitle(title);

		// Example for role 2 with send_return 1 and is_return 2: onCreate ends with save_temp
		// hidden, but here both save_temp and looks are shown.
		switch (roleId) {
		case "1":
			setNavigationBackground(R.color.nor_blue);
			looks1.setVisibility(View.GONE);
			looks.setVisibility(View.GONE);
			save_temp.setVisibility(View.GONE);
			break;
		case "2":
			looks1.setVisibility(View.GONE);
			if (send_return.equals("1")) {
				looks.setVisibility(View.VISIBLE);
			} else {
				looks.setVisibility(View.GONE);
			}

			if (is_return.equals("2")) {
				save_temp.setVisibility(View.VISIBLE);
			} else {
				save_temp.setVisibility(View.GONE);
			}
			setNavigationBackground(R.color.nor_green);
			break;
		// Role 3 and unknown roles leave save_temp as onCreate set it.
		case "3":
		default:
			setNavigationBackground(R.color.nor_pink);
			looks1.setVisibility(View.GONE);
			looks.setVisibility(View.GONE);
			break;
		}
	}

	public void back1(View v) {
		// Role 2 with is_return 2 opens SendNotificationListActivity and keeps this activity,
		// while the other role 1 and 2 cases finish it; any other role does nothing.
		if ("1".equals(roleId)) {
			startActivity(new Intent(this, NotificationListActivity.class));
			finish();
		} else if ("2".equals(roleId)) {
			if (getIntent().getStringExtra("is_return").equals("2")) {
				startActivity(new Intent(this,
						SendNotificationListActivity.class));
			} else {
				startActivity(new Intent(this, NotificationListActivity.class));
				finish();
			}
		}
	}

	/**
	 * 保存模板
	 *
	 * @param view
	 */
	public void saveTemplate1(View view) {
		String con = content1;
		// content1 comes from the content extra, and empty text stops before the button is
		// touched.
		if (con.isEmpty()) {
			showToast("请填写内容");
			return;
		}

		// The clicked button is kept so the shared callback can restore it.
		saveTemplateBtn = (Button) view;
		saveTemplateBtn.setText("正在存储...");
		saveTemplateBtn.setEnabled(false);

		// doPost
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("content", con);
		// Templates are always saved under category 6.
		params.put("category_id", "6");

		doPost(Constants.getServiceUrl("save_template"), params, callback);
	}

	/**
	 * Both outcomes re-enable saveTemplateBtn; onResponse does so in finally, so success, a server
	 * error and bad JSON all restore the label.
	 */
	HttpCallback callback = new HttpCallback() {
		@Override
		public void onFailure() {
			showToast("亲，数据塞车了");
			saveTemplateBtn.setEnabled(true);
			saveTemplateBtn.setText("存储为模板");
		}

		@Override
		public void onResponse(String res) {
			try {
				JSONObject jsonObject = new JSONObject(res);
				if ("y".equals(jsonObject.getString("status"))) {
					showToast("模板保存成功");
				} else {
					String info = jsonObject.getString("info");
					showToast(info);
				}
			} catch (JSONException e) {
				showToast("亲，数据塞车了");
			} finally {
				saveTemplateBtn.setEnabled(true);
				saveTemplateBtn.setText("存储为模板");
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loading is stopped before the web view is destroyed as the activity goes away.
		webView.stopLoading();
		webView.destroy();
	}

	public void looks(View view) {
	}
}
