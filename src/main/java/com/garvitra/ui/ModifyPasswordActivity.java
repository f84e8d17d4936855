/*
 * Lets the signed-in user change their password. onCreate reads the phone number, token and role
 * from the user_info preferences and finds the views. onStart colours the navigation bar by role.
 * next, which overrides the empty hook in NavigationActivity, checks the three fields and posts
 * double-MD5 hashes to the update_password service. On success it blanks the saved login password
 * and opens LoginActivity.
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.MD5Crypt;
import com.garvitra.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends NavigationActivity {
	private SharedPreferences preferences;
	private String mobile = null;
	private String token = null;
	private String roleid = null;
	private Button rightbutton;
	private EditText oldEditText;
	private EditText newEditText;
	private EditText newEditText2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		// Each value defaults to the empty string when absent, so a missing role falls through to
		// the default branch in onStart.
		preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);

		mobile = preferences.getString("user_name", "");
		token = preferences.getString("user_token", "");
		roleid = preferences.getString("user_role", "");

		oldEditText = findViewById(R.id.old_pwd);
		newEditText = findViewById(R.id.new_password);
		newEditText2 = findViewById(R.id.new_password2);
		// This is the same view id that NavigationActivity assigns to mRightButton2, but here it
		// is found in onCreate, before the parent's own lookup.
		rightbutton = findViewById(R.id.nav_btn_right2);
	}

	@Override
	public void onStart() {
		// Must run first, because super.onStart assigns navigationBar and mRightButton, which the
		// branches below use.
		super.onStart();
		switch (roleid) {
		// Role "1" styles the second right button (nav_btn_right2); every other role styles
		// mRightButton (nav_btn_right).
		case "1":
			setNavigationBackground(R.color.nor_blue);
			rightbutton.setTextColor(this.getResources().getColor(
					R.color.nor_blue_right_btn_text));
			rightbutton.setVisibility(View.VISIBLE);
			rightbutton.setText(R.string.complete);
			break;
		case "2":
			setNavigationBackground(R.color.nor_green);
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setText(R.string.complete);
			break;
		default:
			setNavigationBackground(R.color.nor_pink);
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setBackgroundColor(ContextCompat.getColor(this,R.color.nor_pink));
			mRightButton.setText(R.string.complete);
			break;
		}

		setTitle(R.string.title_activity_modify_password);
	}

	@Override
	public void next(View view) {
		// Input is trimmed, so a field of only spaces counts as empty.
		String oldpwd = oldEditText.getText().toString().trim();
		String newpwd = newEditText.getText().toString().trim();
		String newpwd2 = newEditText2.getText().toString().trim();
		if (oldpwd.equals("")) {
			showToast("原密码不能为空哦");
			return;
		}
		if (newpwd.equals("")) {
			showToast("新密码不能为空哦");
			return;
		}
		// The checks run in order (old, new, confirmation), and the first failure shows a toast
		// and returns before any request is built.
		if (!newpwd.equals(newpwd2) || newpwd2.equals("")) {
			showToast("两次输入的密码不一致哦");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("access_token", token);
		params.put("mobile", mobile);
		try {
			// Each password is hashed twice, as md5(md5(text)), before it is sent.
			params.put("oldpwd", MD5Crypt.md5(MD5Crypt.md5(oldpwd))); // 原密码
			params.put("newpwd", MD5Crypt.md5(MD5Crypt.md5(newpwd)));// 新密码
		} catch (Exception e) {
			e.printStackTrace();
		}
		doPost(Constants.getServiceUrl("update_password"), params,
				new HttpCallback() {
					@Override
					public void onFailure() {
						showToast("修改密码失败，请重试");
					}

					@Override
					public void onResponse(String responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo);
							String status = jsonObject.getString("status");
							// Only status "y" counts as success; any other status shows the
							// server's info text instead.
							if ("y".equals(status)) {
								showToast("修改密码成功！请重新登录");
								// Blanks the PASSWORD entry in Login_State, then opens
								// LoginActivity; this activity is not finished, so it stays on the
								// back stack.
								SharedPreferences preferences = getSharedPreferences("Login_State", Context.MODE_PRIVATE);
								preferences.edit().putString("PASSWORD", "").commit();
								Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
								startActivity(intent);
							} else {
								showToast(jsonObject.getString("info"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
