/*
 * Handles sign-in. The user swipes between role cards, enters a mobile number or other ID and a
 * password, and the credentials are posted to the login2 service along with a device ID and two
 * IDs read from the default preferences. Opening the screen wipes the previous session's user_info
 * preferences and local user tables, while Login_State keeps the last username, password and role
 * to prefill the form. doPostResult parses the response, stores a student or teacher row locally,
 * seeds a notification through initDatabase and opens the home screen for the role. Horizontal
 * flings on the background layout go through a GestureDetector to flip the role cards.
 */
package com.garvitra.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.MD5Crypt;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Student;
import com.garvitra.model.Teacher;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	// 定义变量
	private Button mLoginBtn;
	TextView mUserNameTv, mPasswordTv;
	Button mActivationBtn, mFindPwdBtn;
	ViewFlipper roleBgFlipper, roleFlipper;
	RelativeLayout loginLayout;
	/**
	 * login() sets these, and doPostResult and redirectActivity read them again when the
	 * asynchronous response arrives, so they describe the attempt in flight; roleId is the tag of
	 * the role card shown when login was pressed.
	 */
	String mobile, roleId;

	GestureDetector detector;

	/**
	 * loginSP (Login_State) outlives sessions and remembers the form, while sp (user_info) holds
	 * the current session and is emptied each time onCreate runs.
	 */
	SharedPreferences sp, loginSP;
	DbUtil dbUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);

		// The activity is its own OnGestureListener; onTouch feeds it the background layout's
		// events so that onFling can switch roles.
		detector = new GestureDetector(this);

		dbUtil = new DbUtil(this);
		mLoginBtn = findViewById(R.id.btn_login);
		mUserNameTv = findViewById(R.id.login_mobile);
		mPasswordTv = findViewById(R.id.login_password);

		loginSP = getSharedPreferences("Login_State", Context.MODE_PRIVATE);
		// Prefills the form from the last accepted login, because doPostResult writes these keys
		// only when the status is y.
		mUserNameTv.setText(loginSP.getString("USERNAME", ""));
		mPasswordTv.setText(loginSP.getString("PASSWORD", ""));

		sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// Every creation of this screen drops the previous session by clearing user_info and the
		// user tables first, so studentId and teacherid read as 0 until a new login writes them.
		sp.edit().clear().apply();
		// 清除本地数据库中的用户数据
		dbUtil.deleteAll("usercontact");
		dbUtil.deleteAll("user");
		dbUtil.deleteAll("teacher");
		dbUtil.deleteAll("student");

		roleBgFlipper = findViewById(R.id.role_bg_flipper);
		roleFlipper = findViewById(R.id.role_flipper);

		// 读取上次选择的角色
		String role = loginSP.getString("ROLE", "");
		// Both flippers always step together so the background and the role card stay on matching
		// children. Role 2 is one step back, wrapping to the last child, and role 3 is one step
		// forward; any other saved value, including the empty default, leaves the first child
		// showing.
		if ("2".equals(role)) {
			roleBgFlipper.showPrevious();
			roleFlipper.showPrevious();
		} else if (role.equals("3")) {
			roleBgFlipper.showNext();
			roleFlipper.showNext();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mActivationBtn = findViewById(R.id.btn_new_activation);
		mActivationBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mFindPwdBtn = findViewById(R.id.btn_find_password);
		mFindPwdBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		loginLayout = findViewById(R.id.role_bg);
		// onTouch returns false on touch-down because onDown does, so being long-clickable lets
		// the layout consume the down event itself, and the later move and up events that fling
		// detection needs still arrive.
		loginLayout.setLongClickable(true);
		loginLayout.setOnTouchListener(this);
	}

	/**
	 * 校验用户输入并提交登录请求
	 */
	public void login() {
		// The tag of the visible role card becomes the role ID sent to the server, later compared
		// against 1 and 2.
		roleId = roleFlipper.getCurrentView().getTag().toString();// 当前选择的角色
		mobile = mUserNameTv.getText().toString().trim();
		String password = mPasswordTv.getText().toString().trim();

		// 判断手机号
		if (mobile.equals("")) {
			showToast("亲，手机号或学号呢");
			return;
		}
		if (password.equals("")) {
			showToast("密码不要忘记哦");
			return;
		}

		// 获取设备号
		String deviceNumberString = null;
		// A null ID, returned when hasPermission fails or the device reports none, aborts the
		// login with no toast from this method.
		if ((deviceNumberString = getDeviceNumber()) == null) {
			return;
		}

		// 设置请求参数
		RequestParams params = new RequestParams();
		try {
			params.put("mobile", mobile); // 手机号
			// Only the md5 digest of the md5 digest of the trimmed password is sent, never the
			// typed text.
			params.put("password", MD5Crypt.md5(MD5Crypt.md5(password))); // 密码
			params.put("roleId", roleId); // 角色
			params.put("deviceNumber", deviceNumberString);// 设备号
			params.put("deviceType", "android"); // 设备种类
			// Since onCreate cleared user_info, this is normally 0 on this screen.
			params.put("studentid", String.valueOf(sp.getLong("studentId", 0)));
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			params.put("userId", prefs.getString("bdpush_userid", null)); // 用户id
			params.put("channelId", prefs.getString("bdpush_channelid", null));// 设备id
			System.out.println("登陆获取的channelid=="
					+ prefs.getString("bdpush_channelid", null));
			doPost(Constants.getServiceUrl("login2"), params, callback);
			// The button stays disabled until a failure, a rejected response, a parse error or
			// redirectActivity re-enables it; the student home path finishes the activity instead.
			mLoginBtn.setEnabled(false);
			mLoginBtn.setText(R.string.logining);

		} catch (Exception e) {
			e.printStackTrace();
			showToast("登录失败");
			mLoginBtn.setEnabled(true);
			mLoginBtn.setText(R.string.login);
		}
	}

	/**
	 * Transport failures re-enable the button, and any response body is handed to doPostResult for
	 * parsing.
	 */
	HttpCallback callback = new HttpCallback() {
		@Override
		public void onFailure() {
			showToast("登录失败");
			// 恢复头按钮
			mLoginBtn.setEnabled(true);
			mLoginBtn.setText(R.string.login);
		}

		@Override
		public void onResponse(String response) {
			doPostResult(response);
		}
	};

	/**
	 * 登录按钮事件
	 *
	 * @param view
	 */
	public void Login(View view) {
		login();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults) {
		// Only denials are handled; a grant does nothing here, so the user must press login again.
		// Request code 4 is the one getDeviceNumber passes to hasPermission, and other codes get
		// no toast.
		if (grantResults.length <= 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			// Permission Denied
			System.err.println("***permission denied.");
			String permissionName = null;
			switch (requestCode) {
			case 4:
				permissionName = "获取手机识别码";
				break;
			}
			if (permissionName != null) {
				showToast("应用需要" + permissionName + "权限，请在系统设置中开启权限");
			}
		}
	}

	/**
	 * 获取设备号
	 *
	 * @return
	 */
	private String getDeviceNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceNumber = null;
		// 获取设备号
		if (hasPermission(Manifest.permission.READ_PHONE_STATE, 4)) {
			deviceNumber = telephonyManager.getDeviceId();
		}
		return deviceNumber;
	}

	/**
	 * 处理登录结果并保存用户数据
	 */
	public void doPostResult(String res) {
		try {
			JSONObject jsonObject = new JSONObject(res);
			// 判断登录
			if ("y".equals(jsonObject.getString("status"))) {
				// Credentials are remembered only after the server accepts them, and onCreate uses
				// these keys to prefill the form.
				loginSP.edit()
						.putString("USERNAME", mUserNameTv.getText().toString())
						.putString("PASSWORD", mPasswordTv.getText().toString())
						.putString("ROLE", roleId).apply();

				// All session keys go through this one editor, so nothing reaches user_info until
				// a branch commits or applies it, and each branch does so before initDatabase
				// reads studentId or teacherid.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("user_role", roleId);
				editor.putString("user_name", jsonObject.getString("mobile"));
				editor.putString("user_token", jsonObject.getString("token"));

				// Role 1 reads the first entry of the student array; every other role, including
				// 3, goes through the teacher branch below.
				if ("1".equals(roleId)) {
					if (jsonObject.getString("type").equals("code")) {
						editor.putString("user_cardid", mobile);
					}

					JSONObject subJsonObject = jsonObject.getJSONArray(
							"student").getJSONObject(0);

					Student student = new Student();
					student._Id = subJsonObject.getInt("id");
					// With id 0 the other student fields are not read: the session keys are saved
					// and redirectActivity opens ChooseStudentActivity without storing a student
					// row.
					if (student._Id == 0) {
						editor.commit();
						redirectActivity();

					} else {
						student.Mobile = jsonObject.getString("mobile");
						student.Name = subJsonObject.getString("name");
						student.Avatar = subJsonObject.getString("avatar");
						student.SchoolId = subJsonObject.getString("schoolid");
						student.SchoolName = subJsonObject
								.getString("schoolname");
						student.GradeId = subJsonObject.getString("gradeid");
						student.GradeName = subJsonObject
								.getString("gradename");
						student.ClassId = subJsonObject.getString("classid");
						student.ClassName = subJsonObject
								.getString("classname");
						student.RoleName = subJsonObject.getString("rolename");
						student.IsPush = subJsonObject.getString("ispush");
						student.CardId = subJsonObject.getString("cardid");
						student.CardPwd = subJsonObject
								.getString("cardpassword");
						// e校通环信账号
						student.HXName = subJsonObject.getString("hxname");
						student.HXPwd = subJsonObject.getString("hxpwd");

						// 本地数据库添加数据
						if (!dbUtil.hasStudent(student._Id)) {
							dbUtil.addStudent(student);
						} else {
							dbUtil.updateStudent(student);
						}

						// apply() also writes the role, name, token and any card ID put on this
						// editor above. Example: id 57 is stored as studentId 57, which
						// initDatabase reads back as the notification's UserId.
						editor.putLong("studentId", student._Id)
								.putString("hxname", student.HXName).apply();
						initDatabase(roleId);// 初始化数据库

						// This path finishes the activity directly and does not re-enable the
						// login button.
						startActivity(new Intent(this,
								StudentHomeActivity.class));
						finish();
					}
				} else {
					// user_name is overwritten with the typed identifier, replacing the server's
					// mobile written above.
					editor.putString("user_name", mobile);
					editor.putString("user_token", jsonObject.getString("token"));

					// 本地数据库
					dbUtil.deleteAll("teacher");
					JSONObject subJsonObject = jsonObject.getJSONArray(
							"teacher").getJSONObject(0);

					Teacher t = new Teacher();
					t._Id = subJsonObject.getInt("id");
					t.Mobile = mobile;
					t.Name = subJsonObject.getString("name");
					t.Avatar = subJsonObject.getString("avatar");
					t.SchoolId = subJsonObject.getString("schoolid");
					t.SchoolName = subJsonObject.getString("schoolname");
					t.UserId = subJsonObject.getString("userid");
					t.SubjectId = subJsonObject.getString("subject");
					t.TypeId = subJsonObject.getString("typeid");
					t.IsPush = subJsonObject.getString("ispush");
					t.HXName = subJsonObject.getString("hxname");
					t.HXPwd = subJsonObject.getString("hxpwd");

					if (!dbUtil.hasTeacher(t._Id)) {
						dbUtil.addTeacher(t);
					} else {
						dbUtil.updateTeacher(t);
					}

					// commit() finishes before initDatabase runs, so teacherid is already in
					// user_info when it is read there.
					editor.putInt("is_leader", subJsonObject.getInt("isleader"));
					editor.putString("school_id",
							subJsonObject.getString("schoolid"));
					editor.putInt("teacherid", t._Id)
							.putString("hxname", t.HXName).commit();
					initDatabase(roleId);// 初始化数据库

					redirectActivity();
				}
			} else {
				showToast(jsonObject.getString("info"));
				System.out.println("对不起，未能成功登陆");
				// 恢复头按钮
				mLoginBtn.setEnabled(true);
				mLoginBtn.setText(R.string.login);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showToast("登录失败catch json");
			// 恢复头按钮
			mLoginBtn.setEnabled(true);
			mLoginBtn.setText(R.string.login);

		}
	}

	/**
	 * Re-enables the button because this path does not finish the activity, so coming back shows a
	 * usable form. Role 1 goes to ChooseStudentActivity, role 2 to TeacherHomeActivity after one
	 * more initDatabase call, and any other role to SisterHomeActivity.
	 */
	public void redirectActivity() {
		// 恢复头按钮
		mLoginBtn.setEnabled(true);
		mLoginBtn.setText(R.string.login);

		if ("1".equals(roleId)) {
			startActivity(new Intent(this, ChooseStudentActivity.class));
		} else if ("2".equals(roleId)) {
			initDatabase(roleId);
			startActivity(new Intent(this, TeacherHomeActivity.class));
		} else {
			startActivity(new Intent(this, SisterHomeActivity.class));
		}
	}

	/**
	 * 初始化数据库
	 */
	public void initDatabase(String role_Id) {
		// Builds one notification row of Type 5 and MsgType 1 with no contact for the logged-in
		// user. For role 1 the UserId is the stored studentId narrowed to int, for role 2 it is
		// the stored teacherid, and for any other role nothing is added.
		NotificationItem item = new NotificationItem();
		item.Content = "点击查看历史消息";
		item.LastSendDate = "";
		item.MsgType = 1;
		item.ContactUserId = 0;
		item.ContactRoleId = 0;

		if ("1".equals(role_Id)) {
			item.UserId = (int) sp.getLong("studentId", 0);
			item.RoleId = 1;
			item.Title = "学校通知";
			item.Type = 5;
			dbUtil.addNotification(item);
		} else if ("2".equals(role_Id)) {
			item.UserId = sp.getInt("teacherid", 0);
			item.RoleId = Integer.parseInt(role_Id);
			item.Title = "学校通知";
			item.Type = 5;
			dbUtil.addNotification(item);
		}
	
	}

	/**
	 * 新生激活按钮事件
	 *
	 * @param view
	 */
	public void goToActivationActivity(View view) {
		// goToActivationActivity and Reset_Password open the same screen and differ only in the
		// mode extra, 1 here and 2 there.
		Intent i = new Intent();
		// 传递参数到下一个activity
		i.putExtra("mode", 1);
		i.setClass(this, ActivationMobileActivity.class);
		startActivity(i);
	}

	/**
	 * 重新设置密码按钮事件
	 * 
	 * @param view
	 */
	public void Reset_Password(View view) {
		Intent i = new Intent();
		// 传递参数到下一个activity
		i.putExtra("mode", 2);
		i.setClass(this, ActivationMobileActivity.class);
		startActivity(i);
	}

	// 捕捉返回键动作，使应用程序退到后台
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing, so this screen stays
		// in place.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Distances are in pixels from start to end of the fling. Example: a start x of 400 and an
		// end x of 250 give 150, more than 100, so a leftward swipe steps back; 250 to 400 gives
		// -150 and steps forward; anything within 100 either way is ignored. The flippers move as
		// a pair here too.
		if (e1.getX() - e2.getX() > 100) {
			roleBgFlipper.showPrevious();
			roleFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.rotate_right_in));
			roleFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.rotate_left_out));
			roleFlipper.showPrevious();
		} else if (e1.getX() - e2.getX() < -100) {
			roleBgFlipper.showNext();

			roleFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.rotate_left_in));
			roleFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.rotate_right_out));
			roleFlipper.showNext();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent me) {
		return detector.onTouchEvent(me);
	}
}
