/*
 * Drives the app's account screens under Robolectric against the school server and checks two
 * things: what the screens show, and what the server's data holds afterwards. Each test builds or
 * opens an activity, types into fields and clicks buttons. It then reads either the toast or the
 * short class name of the next started activity. The step helpers at the end chain the phone,
 * SMS-code and password screens, and they read the SMS code out of the server's "codes" data. Role
 * ids "1", "2" and "3" lead to the student, teacher and "Sister" home screens in the login checks.
 */
package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: log in, activate, reset and change the password, help, choose or bind a child, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * NEW_PARENT starts out not activated and with no child bound, while PARENT is already
	 * activated. STAFF logs in with role "3" and lands on SisterHomeActivity.
	 */
	private static final String NEW_PARENT = "13800000002", STAFF = "13700000001";

	/**
	 * Runs before every test; tests then read and change the server's data through
	 * SchoolServer.get().
	 */
	@Before
	public void startServer() {
		server();
	}

	@Test
	public void logInForEachRoleCard() {
		// The teacher's card is chosen by swiping the cards to the left.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		swipe(login.findViewById(R.id.role_bg), 400, 100, -300, 0);
		// Confirms the flipper shows the teacher's card before the credentials are typed, so the
		// login below is made under that role.
		assertEquals("我是老师", ((TextView) ((ViewFlipper) login.findViewById(R.id.role_flipper)).getCurrentView()).getText());
		type(login, R.id.login_mobile, TEACHER);
		type(login, R.id.login_password, "123456");
		click(login, R.id.btn_login);
		assertEquals(".TeacherHomeActivity", screen(awaitNextStarted()));
		assertEquals("860000000000001", SchoolServer.get().find("teachers", "mobile", TEACHER).getAsJsonObject("device").get("deviceNumber").getAsString());

		// login returns the intent of the screen it led to, so each role's home screen can be
		// compared by name.
		assertEquals(".StudentHomeActivity", screen(login("1", PARENT, "123456")));
		assertEquals(".SisterHomeActivity", screen(login("3", STAFF, "123456")));
	}

	@Test
	public void loginRules() {
		// The mobile is checked before the password: with the mobile empty, the toast asks for the
		// mobile even though a password is typed.
		LoginActivity login = typeLogin("1", "", "123456");
		assertEquals("亲，手机号或学号呢", awaitToast());
		type(login, R.id.login_mobile, PARENT);
		type(login, R.id.login_password, "");
		assertEquals("密码不要忘记哦", toastOf(login, R.id.btn_login));
	}

	@Test
	public void activateParentAccount() {
		assertEquals("激活成功", throughPasswordScreens(R.id.btn_new_activation, NEW_PARENT, "654321"));
		assertEquals(".ChooseStudentActivity", screen(awaitNextStarted()));
		// Activation is recorded on the parent's server record, not only on the device.
		assertTrue(SchoolServer.get().find("parents", "mobile", NEW_PARENT).get("activated").getAsBoolean());
		// The new password logs in; with no child bound yet the child chooser opens.
		assertEquals(".ChooseStudentActivity", screen(login("1", NEW_PARENT, "654321")));
	}

	@Test
	public void activationRules() {
		// Mode 1 is the activation path, as in codeScreen.
		Activity phone = Robolectric.buildActivity(ActivationMobileActivity.class, new Intent().putExtra("mode", 1)).setup().get();
		type(phone, R.id.activation_mobile, "1380000");
		assertEquals("您输入的手机号位数不正确", toastOf(phone, R.id.nav_btn_right));
		assertEquals("", text(phone, R.id.activation_mobile));

		// Clears earlier toasts so awaitToast reads the one raised when the code screen opens.
		ShadowToast.reset();
		// PARENT is already activated, so the code screen refuses it and its button turns into
		// "已激活".
		Activity used = codeScreen(PARENT);
		assertEquals("该手机号已激活，请直接登录", awaitToast());
		assertEquals("已激活", text(used, R.id.nav_btn_right));

		Activity code = codeScreen(NEW_PARENT);
		await(() -> code.findViewById(R.id.nav_btn_right).isEnabled());
		// Appending "1" to the real code makes it one digit too long, so it cannot match.
		type(code, R.id.activation_mobile_code, sms(NEW_PARENT) + "1");
		assertEquals("您输入的验证码不正确", toastOf(code, R.id.nav_btn_right));

		Activity pwd = Robolectric.buildActivity(ActivationPasswordActivity.class,
				new Intent().putExtra("number", NEW_PARENT).putExtra("mode", 1)).setup().get();
		type(pwd, R.id.activation_password, "654321");
		// The confirmation differs only in its last digit.
		type(pwd, R.id.activation_cfpassword, "654322");
		assertEquals("两次输入的密码不一致", toastOf(pwd, R.id.nav_btn_right));
	}

	@Test
	public void resetForgottenPassword() {
		// The forgotten-password button runs the same three screens as activation but ends in a
		// different toast, and then the app returns to login.
		assertEquals("密码设置成功!", throughPasswordScreens(R.id.btn_find_password, PARENT, "654321"));
		assertEquals(".LoginActivity", screen(awaitNextStarted()));
		// Drops the reset's success toast so the next awaitToast reads the login's answer.
		ShadowToast.reset();
		typeLogin("1", PARENT, "123456");
		assertEquals("用户名或密码错误", awaitToast());
		assertEquals(".StudentHomeActivity", screen(login("1", PARENT, "654321")));
	}

	@Test
	public void changePasswordFromMoreTab() {
		more(home("3", STAFF), "修改密码");
		Activity modify = open(next(ModifyPasswordActivity.class));
		type(modify, R.id.old_pwd, "123456");
		type(modify, R.id.new_password, "654321");
		type(modify, R.id.new_password2, "654321");
		// The confirm button must be visible before it is clicked.
		assertTrue(modify.findViewById(R.id.nav_btn_right).isShown());
		assertEquals("修改密码成功！请重新登录", toastOf(modify, R.id.nav_btn_right));
		assertEquals(".LoginActivity", screen(awaitNextStarted()));
		assertEquals(".SisterHomeActivity", screen(login("3", STAFF, "654321")));
	}

	@Test
	public void changePasswordRules() {
		// Logs the teacher in first, so the modify screen below acts for an account whose old
		// password the server can check.
		login("2", TEACHER, "123456");
		Activity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		// The checks run in order: old password empty, new password empty, the two new passwords
		// differ (the still-empty second one counts as different), and only then the server's
		// check of the old password, where "111111" is wrong.
		assertEquals("原密码不能为空哦", toastOf(modify, R.id.nav_btn_right));
		type(modify, R.id.old_pwd, "111111");
		assertEquals("新密码不能为空哦", toastOf(modify, R.id.nav_btn_right));
		type(modify, R.id.new_password, "654321");
		assertEquals("两次输入的密码不一致哦", toastOf(modify, R.id.nav_btn_right));
		type(modify, R.id.new_password2, "654321");
		assertEquals("原密码不正确", toastOf(modify, R.id.nav_btn_right));
	}

	@Test
	public void readHelp() {
		more(home("1", PARENT), "使用帮助");
		HelpActivity help = open(next(HelpActivity.class));
		ExpandableListView list = help.findViewById(R.id.help_list);
		// Three collapsed groups give three child views; expanding the first adds its content row,
		// making four.
		await(() -> list.getChildCount() == 3);
		assertEquals("如何激活账号", text(list.getChildAt(0), R.id.help_grp_name));
		list.performItemClick(list.getChildAt(0), 0, 0);
		await(() -> list.getChildCount() == 4);
		// The expanded group's content is the row at index 1, right after its header.
		WebView page = list.getChildAt(1).findViewById(R.id.help_web);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("新用户激活"));
	}

	@Test
	public void chooseAndBindChild() {
		// 李小红's parent, activated, with no child bound yet.
		JsonObject parent = SchoolServer.get().find("parents", "mobile", NEW_PARENT);
		// Marks NEW_PARENT activated and copies PARENT's stored password value, so NEW_PARENT logs
		// in with the same password PARENT uses.
		parent.addProperty("activated", true);
		parent.add("password", SchoolServer.get().find("parents", "mobile", PARENT).get("password"));
		tap(home("1", NEW_PARENT), "绑定学生");
		Activity bind = open(next(BindStudentActivity.class));
		// Student number 20240003 with card password 123456 binds 张小刚, as the chooser shows next.
		type(bind, R.id.student_number, "20240003");
		type(bind, R.id.card_password, "123456");
		assertEquals("成功绑定学生!", toastOf(bind, R.id.nav_btn_right));
		ChooseStudentActivity again = open(next(ChooseStudentActivity.class));
		GridView grid = again.findViewById(R.id.gv_student_list);
		await(() -> grid.getCount() == 1);
		assertEquals(Arrays.asList("张小刚"), names(grid));
		// Before the refresh the chooser holds only the bound child; after it, 李小红 joins as the
		// second entry.
		click(again, R.id.nav_btn_right); // 刷新: adds the children the school lists under this mobile
		await(() -> grid.getCount() == 2);
		assertEquals(Arrays.asList("张小刚", "李小红"), names(grid));
		// Builds the row for position 1 and clicks it with that position and its item id, which
		// chooses 李小红.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getItemIdAtPosition(1));
		assertEquals(".StudentHomeActivity", screen(awaitNextStarted()));
		// The chosen child's id, 2, is kept in "user_info" as a long; 0 is only the default
		// returned when the key is absent.
		assertEquals(2, app().getSharedPreferences("user_info", Context.MODE_PRIVATE).getLong("studentId", 0));
	}

	@Test
	public void bindChildRules() {
		login("1", PARENT, "123456");
		Activity bind = Robolectric.buildActivity(BindStudentActivity.class).setup().get();
		// The checks run in order: the student number is missing, then the card password is
		// missing, then the server rejects the wrong card password "654321".
		assertEquals("请您输入要绑定学生的学号", toastOf(bind, R.id.nav_btn_right));
		type(bind, R.id.student_number, "20240003");
		assertEquals("请您输入卡号密码", toastOf(bind, R.id.nav_btn_right));
		type(bind, R.id.card_password, "654321");
		assertEquals("学号或卡号密码不正确", toastOf(bind, R.id.nav_btn_right));
	}

	@Test
	public void logOutFromEachHome() {
		// Each pair is a role id and a mobile.
		for (String[] account : new String[][] {{"1", PARENT}, {"2", TEACHER}, {"3", STAFF}}) {
			more(home(account[0], account[1]), "退出登录");
			// Logging out starts IndexActivity; opening it clears the stored user name and leads
			// on to LoginActivity.
			open(next(IndexActivity.class));
			assertFalse(app().getSharedPreferences("user_info", Context.MODE_PRIVATE).contains("user_name"));
			assertEquals(".LoginActivity", screen(awaitNextStarted()));
		}
	}

	// ------------------------------------------------------------------ steps

	/** From the login screen through phone, SMS code and the new password twice; answers the last toast. */
	private static String throughPasswordScreens(int loginButton, String mobile, String password) {
		// Each screen starts the next one, and openNext opens whatever was started last; the order
		// of the three screens therefore matters.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, loginButton);
		Activity phone = openNext();
		type(phone, R.id.activation_mobile, mobile);
		click(phone, R.id.nav_btn_right);
		Activity code = openNext();
		// The code is typed only once the screen's confirm button is enabled.
		await(() -> code.findViewById(R.id.nav_btn_right).isEnabled());
		// The code is read from the server's data rather than from an SMS, keyed by the mobile it
		// was sent to.
		type(code, R.id.activation_mobile_code, sms(mobile));
		click(code, R.id.nav_btn_right);
		Activity pwd = openNext();
		type(pwd, R.id.activation_password, password);
		type(pwd, R.id.activation_cfpassword, password);
		return toastOf(pwd, R.id.nav_btn_right);
	}

	/** The code screen as the phone screen opens it for activation. */
	private static Activity codeScreen(String mobile) {
		return Robolectric.buildActivity(ActivationMobileCodeActivity.class,
				new Intent().putExtra("number", mobile).putExtra("mode", 1)).setup().get();
	}

	/** The code the server sent to the phone by SMS. */
	private static String sms(String mobile) {
		return SchoolServer.get().data().getAsJsonObject("codes").getAsJsonObject(mobile).get("code").getAsString();
	}

	private static String screen(Intent intent) {
		// getShortClassName gives the name relative to the package, with a leading dot, for
		// example ".LoginActivity".
		return intent.getComponent().getShortClassName();
	}

	/** The children's names as the chooser's grid shows them. */
	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row for each position, so
			// the names come out even for rows that are not on screen.
			names.add(text(grid.getAdapter().getView(i, null, grid), R.id.student_name));
		}
		return names;
	}

	/** Opens a home's "more" tab and taps the row of that text. */
	private static void more(Activity home, String row) {
		tab(home, "more");
		tap(home, row);
	}
}
