/*
 * Takes the new password twice, sends it hashed together with the number and mode to the server,
 * and on success either completes activation or returns to login. next validates and posts, and
 * the callback decides by the response status and by mode. In activation mode it stores the login
 * name and token in the user_info preferences, adds a welcome notification to the local database
 * and opens the student chooser.
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.MD5Crypt;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 设置密码界面
 */
public class ActivationPasswordActivity extends NavigationActivity {

	public Button mOldLoginBtn;

	private int mode; // 1为激活，2为重置密码

	private EditText pwdEditText;
	private EditText cfpwdEditText;

	private String pwd = null; // 新密码
	private String cfpwd = null; // 确认密码

	private String mobileString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_activation_set_password);

		pwdEditText = findViewById(R.id.activation_password);
		cfpwdEditText = findViewById(R.id.activation_cfpassword);

		Intent intent = getIntent();
		mobileString = intent.getStringExtra("number");

		mode = intent.getIntExtra("mode", 1);
	}

	@Override
	public void onStart() {
		super.onStart();

		mRightButton.setVisibility(View.VISIBLE);

		if (mode == 1) {
			setTitle(R.string.activation);
		} else {
			setTitle(R.string.login_find_password);
		}

		mRightButton.setText(R.string.complete);

		mOldLoginBtn = findViewById(R.id.btn_old_login);

		mOldLoginBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
	}

	@Override
	public void next(View view) { // 完成，提交密码
		pwd = pwdEditText.getText().toString().trim();
		cfpwd = cfpwdEditText.getText().toString().trim();

		// Both trimmed entries must match exactly before anything is sent.
		if (pwd.equals(cfpwd)) {
			RequestParams paras = new RequestParams();

			paras.put("mobile", mobileString);
			paras.put("mode", String.valueOf(mode));
			try {
				// The server receives MD5 applied twice to the typed password, not the password
				// itself.
				paras.put("password", MD5Crypt.md5(MD5Crypt.md5(pwd)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			doPost(Constants.getServiceUrl("set_password"), paras, callback);

		} else {
			showToast("两次输入的密码不一致");
		}
	}

	HttpCallback callback = new HttpCallback() {

		@Override
		public void onFailure() {
			showToast("激活失败");
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				// info is read before status, so a response without it falls into the catch and
				// shows the failure toast even when status is y.
				String info = json.getString("info");
				if ("y".equals(json.getString("status"))) {
					
					// Mode 1 is activation; any other mode is a completed reset and leads to the
					// login screen.
					if (mode == 1) {
						showToast("激活成功");
						String token = json.getString("token");
						// 把登录用户及token保存至用户信息
						SharedPreferences sharedPreferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
						Editor editor = sharedPreferences.edit();
						editor.putString("user_name", mobileString);
						editor.putString("user_token", token);
						// commit writes the name and token synchronously, before the notification
						// is added and the next screen opens.
						editor.commit();
						
						//插入欢迎通知
						NotificationItem notificationItem = new NotificationItem();
	            		notificationItem._Id = 0;
		            	notificationItem.ContactRoleId = 0;
		            	notificationItem.ContactUserId = 0;
		            	notificationItem.Content = "欢迎你使用e校通。我们用移动互联网思维重新定义了家校沟通方式，随时随地，自由沟通~";
		            	// Timestamp uses the device's local time in year-month-day
		            	// hour:minute:second form.
		            	notificationItem.LastSendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		            	notificationItem.MsgType = 1;
		            	notificationItem.RoleId = 0;
		            	notificationItem.Title = "系统通知";
		            	notificationItem.UserId = 0;
		            	notificationItem.Type = 7;
		            	
		            	DbUtil dbUtil = new DbUtil(ActivationPasswordActivity.this);
		            	dbUtil.addNotification(notificationItem);
		            	
	            		Intent intent = new Intent(ActivationPasswordActivity.this, ChooseStudentActivity.class);
	            		startActivity(intent);
						
					} 
					else {
						showToast("密码设置成功!");
						
						startActivity(new Intent(ActivationPasswordActivity.this, LoginActivity.class));
						
					}
				} else {
					// A status other than y shows the server's explanation text.
					showToast(info);
				}
			} catch (Exception e) {
				showToast("激活失败");
			}
		}
	};

	public void goToLogin(View view) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
