/*
 * Decides where the app goes on launch and then closes itself, so it never stays on the back
 * stack. First it starts a version query whose callback saves the server's answer for later. The
 * conflict extra sends the user to a notice and nothing else. Otherwise the stored user_name
 * chooses between the login screen and the home screen for the stored role. A parent with no
 * stored student is sent to choose one first.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.veldeza.http.HttpCallback;
import com.garvitra.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页：按登录状态和角色进入对应页面，并把服务器上的最新版本存入 update_url（首页"检查更新"读取）。
 * With the "conflict" extra (ESApplication restarts the app after the account logged in
 * elsewhere) the user is told so, and AlertDialogActivity then opens the login.
 */
public class IndexActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 查询最新版本；页面随即关闭，回调仍会保存结果
		doPost(Constants.getServiceUrl("get_version"), null, new HttpCallback() {

			@Override
			public void onFailure() {
			}

			@Override
			public void onResponse(String content) {
				try {
					JSONObject obj = new JSONObject(content);
					// The preferences are written only on status "y". Any other status, a JSON
					// error or a failed request leaves the previously stored version as it was.
					if (obj.getString("status").equals("y")) {
						getSharedPreferences("update_url", MODE_PRIVATE).edit()
								.putInt("Version_Code", obj.getInt("versioncode"))
								.putString("Version_Name", obj.getString("versionname"))
								.putString("Download_Url", obj.getString("downloadurl")).commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// This is checked before the login state. With the extra set, the activity ends at the
		// notice and never reaches a home screen.
		if (getIntent().getBooleanExtra("conflict", false)) {
			// 账号在其他设备登录
			startActivity(new Intent(this, AlertDialogActivity.class)
					.putExtra("title", "下线通知")
					.putExtra("msg", "您的账号已在其他设备登录，请重新登录"));
			finish();
			return;
		}

		SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
		if (sp.getString("user_name", null) == null) {
			// 未登录
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			// A missing role counts as "1". Any role other than "1" or "2" goes to
			// SisterHomeActivity.
			String roleId = sp.getString("user_role", "1");
			if ("1".equals(roleId)) {
				// 家长：没有选择学生时先选择学生
				if (sp.getLong("studentId", 0) == 0) {
					startActivity(new Intent(this, ChooseStudentActivity.class));
				} else {
					startActivity(new Intent(this, StudentHomeActivity.class));
				}
			} else if ("2".equals(roleId)) {
				startActivity(new Intent(this, TeacherHomeActivity.class));
			} else {
				startActivity(new Intent(this, SisterHomeActivity.class));
			}
		}
		finish();
	}
}
