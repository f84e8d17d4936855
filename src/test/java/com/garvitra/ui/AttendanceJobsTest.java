/*
 * Exercises the attendance screens. The head teacher publishes today's attendance for a class,
 * changes a day on the manage screen and moves through its calendar; a leader's statistics pages
 * and a teacher's points pages load their web addresses. setUp keeps the server so tests can read
 * "attendance", keyed by the date in the yyyy-MM-dd form, where each day maps the ids "1" and "2"
 * to true or false. The checked helper climbs from a name's view to its list row to read the row's
 * check box, and title reads the screen's navigation title, which carries the shown day.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garvitra.data.DbUtil;
import com.google.gson.JsonObject;
import com.veldeza.widget.CalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.tap;
import static com.garvitra.ui.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attendance: publish today's, view and change a day's, the leader's statistics and the points pages. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

	/**
	 * The same pattern keys the server's attendance days and begins the manage screen's title.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	private SchoolServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	/** The head teacher's way: home → 考勤管理 → the class expanded. */
	private static Activity sendScreen(Activity home) {
		TestSupport.click(home, R.id.attendance);
		Activity send = TestSupport.openNext();
		// Expands the class group so its members' rows exist to be tapped.
		tap(send, "一年级1班");
		return send;
	}

	private static boolean checked(Activity a, String name) {
		View row = TestSupport.await(a, name);
		while (!(row.getParent() instanceof ExpandableListView)) row = (View) row.getParent();
		return ((CheckBox) row.findViewById(R.id.contact_cb)).isChecked();
	}

	private static String title(Activity a) {
		return text(a, R.id.nav_title);
	}

	private static JsonObject day(SchoolServer server, String date) {
		return server.data().getAsJsonObject("attendance").getAsJsonObject(date);
	}

	@Test
	public void teacherPublishesAttendance() {
		Activity send = sendScreen(TestSupport.syncedHome("2", TestSupport.TEACHER));
		// Tapping a name toggles its check box.
		tap(send, "王小明妈妈");
		assertTrue(checked(send, "王小明妈妈"));
		tap(send, "发布考勤");
		assertEquals("考勤发布成功", TestSupport.awaitToast());
		// Only the tapped member, id 1, is stored as true.
		assertEquals("{\"1\":true,\"2\":false}", day(server, DAY.format(new Date())).toString());
	}

	@Test
	public void classComesFromTheServerWhenNothingIsStored() {
		Activity home = TestSupport.syncedHome("2", TestSupport.TEACHER);
		// Empties the stored contacts, so the send screen must load the class from the server and
		// still publish.
		new DbUtil(home).deleteAll("usercontact");
		Activity send = sendScreen(home);
		tap(send, "王小明妈妈");
		tap(send, "发布考勤");
		assertEquals("考勤发布成功", TestSupport.awaitToast());
	}

	@Test
	public void teacherViewsAndChangesADay() {
		String today = DAY.format(new Date());
		Activity send = sendScreen(TestSupport.syncedHome("2", TestSupport.TEACHER));
		tap(send, "王小明妈妈");
		tap(send, "发布考勤");
		TestSupport.awaitToast();
		TestSupport.click(send, R.id.nav_btn_right);
		Activity manage = TestSupport.openNext();
		assertEquals(today + " 考勤", title(manage));
		tap(manage, "一年级1班");
		assertTrue(checked(manage, "王小明妈妈"));
		assertFalse(checked(manage, "李小红"));

		// Both taps flip both marks, so id 1 becomes false and id 2 true, as the server then
		// shows.
		tap(manage, "王小明妈妈");
		tap(manage, "李小红");
		assertEquals("考勤修改成功", TestSupport.toastOfText(manage, "修改考勤"));
		assertEquals("{\"1\":false,\"2\":true}", day(server, today).toString());

		// Next month has no record; back in this month the change is loaded again.
		tap(manage, today + " 考勤");
		TestSupport.click(manage, R.id.btn_next);
		Calendar next = Calendar.getInstance();
		// Calendar.add keeps the day of month unless the next month is shorter, in which case it
		// clamps to that month's last day (for example the 31st becomes the 30th). The expected
		// title follows the same rule.
		next.add(Calendar.MONTH, 1);
		assertEquals(DAY.format(next.getTime()) + " 考勤", title(manage));
		TestSupport.await(() -> !checked(manage, "李小红"));
		tap(manage, "返回");
		assertEquals(today + " 考勤", title(manage));
		TestSupport.await(() -> checked(manage, "李小红"));
		assertFalse(checked(manage, "王小明妈妈"));

		// Picking another day loads that day and closes the calendar.
		CalendarView calendar = manage.findViewById(R.id.calendar);
		// Picks a day other than today: the 1st, or the 2nd when today is the 1st.
		int other = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		TestSupport.tapDay(calendar, other);
		assertEquals(View.GONE, manage.findViewById(R.id.calendarView).getVisibility());
		// substring(0, 8) keeps "yyyy-MM-" and the day is zero-padded, so day 1 becomes "01".
		assertEquals(today.substring(0, 8) + (other < 10 ? "0" : "") + other + " 考勤", title(manage));
		TestSupport.await(() -> !checked(manage, "李小红"));
	}

	@Test
	public void statisticsAndPointsPages() {
		Activity leader = TestSupport.syncedHome("2", "13900000002");
		// Each row holds the home's label, the address the web view must load and the title the
		// page shows.
		String[][] pages = {
				{"考勤统计", "http://app.example/leader_file/kaoqin_tongji.aspx?school_id=1", "考勤统计"},
				{"通知情况", "http://app.example/leader_file/leader_noticelist.aspx?school_id=1", "班级通知"},
				{"作业情况", "http://app.example/leader_file/leader_homeworklist.aspx?school_id=1", "班级作业"},
				{"考勤列表", "http://app.example/leader_file/kaoqin_list.aspx?school_id=1", "考勤查询"}};
		for (String[] page : pages) {
			tap(leader, page[0]);
			Activity web = TestSupport.openNext();
			assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.attendance_content)).getLastLoadedUrl());
			assertEquals(page[2], title(web));
		}

		Activity teacher = TestSupport.syncedHome("2", TestSupport.TEACHER);
		tap(teacher, "积分商城");
		Activity shop = TestSupport.openNext();
		assertEquals("e积分", title(shop));
		WebView web = shop.findViewById(R.id.attendance_content);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://app.example/app_web/socreshop_list.aspx?user_id=101", url);
		// The host's web engine starts the page it was asked to load.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		TextView score = shop.findViewById(R.id.txtMyScore);
		// The score becomes visible only after the page has started.
		TestSupport.await(() -> score.isShown());
		assertEquals("当前积分:10", score.getText().toString());

		tap(teacher, "我的积分");
		Activity mine = TestSupport.openNext();
		web = mine.findViewById(R.id.attendance_content);
		url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://app.example/app_web/socreshop_socredetail.aspx?user_id=101", url);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// The question mark loads the rules page into the same web view.
		TestSupport.click(mine, R.id.imgQuestionMark);
		assertEquals("http://app.example/app_web/socreshop_rules.aspx", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void closedShopAndRefusalsAreTold() {
		// Closing the first module makes the shop refuse to open with a toast.
		server.data().getAsJsonArray("modules").get(0).getAsJsonObject().addProperty("open", false);
		Activity home = TestSupport.syncedHome("2", TestSupport.TEACHER);
		tap(home, "积分商城");
		assertEquals("假期维护中，积分暂未开启，敬请期待！", TestSupport.awaitToast());

		Activity send = sendScreen(home);
		TestSupport.click(send, R.id.nav_btn_right);
		Activity manage = TestSupport.openNext();
		server.reset(); // the login has expired on the server
		// After the server's reset, both publishing and changing attendance report the expired
		// login; the change screen prefixes its failure text.
		assertEquals("登录已失效，请重新登录", TestSupport.toastOfText(send, "发布考勤"));
		assertEquals("考勤修改失败：登录已失效，请重新登录", TestSupport.toastOfText(manage, "修改考勤"));
	}
}
