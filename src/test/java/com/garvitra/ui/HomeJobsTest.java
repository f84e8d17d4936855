/*
 * Tests the teacher, leader, parent and staff homes, along with the jobs of their message and more
 * tabs. Before each test the server fixture is started. Tests then steer what the screens load by
 * editing server records through SchoolServer.get() and local ones through DbUtil. header and tabs
 * read the state of a home. modules taps every visible clickable view of the school tab and lists
 * the screens they open. pushed writes a notification row and sends the CHANGED broadcast, as
 * pushed data would arrive. start runs IndexActivity until the newest version is stored in
 * preferences. Most checks poll with TestSupport.await, because the server answers asynchronously.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.easemob.chat.EMChatManager;
import com.garvitra.adapter.NotificationItemAdapter1;
import com.garvitra.adapter.NotificationItemAdapter;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Student;
import com.garvitra.model.Teacher;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.garvitra.service.UpdateService;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.awaitContacts;
import static com.garvitra.ui.TestSupport.home;
import static com.garvitra.ui.TestSupport.tab;
import static com.garvitra.ui.TestSupport.tap;
import static com.garvitra.ui.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three home screens and their "more" tab, from the home the login opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	@Before
	public void startServer() {
		// Runs before every test, so a server is always up before any login.
		TestSupport.server();
	}

	private static String header(Activity a) {
		// Joins the name, role and school fields with spaces. For a parent the role field shows
		// the relation, e.g. 王小明 妈妈. A leader's shows a subject, e.g. 刘校长 数学.
		return text(a, R.id.message_user_name) + " " + text(a, R.id.message_user_role) + " " + text(a, R.id.message_user_school);
	}

	/** The tabs the home has (the host's TabHost keeps them by tag). */
	private static String tabs(Activity a) {
		StringBuilder tags = new StringBuilder();
		for (String t : new String[]{"school", "message", "contact", "more"}) {
			// getSpecByTag returns null for a tab the home lacks. That is how the staff home
			// yields "school message more".
			if (shadowOf((TabHost) a.findViewById(R.id.tabHost)).getSpecByTag(t) != null) tags.append(t).append(' ');
		}
		return tags.toString().trim();
	}

	private static JsonObject account(String collection, String mobile) {
		return SchoolServer.get().find(collection, "mobile", mobile);
	}

	private static DbUtil db() {
		return new DbUtil(TestSupport.app());
	}

	/** Taps every shown button of the school tab and names the screens they open (with a type extra), in order. */
	private static String modules(Activity a) {
		// Views are gathered depth-first in layout order, so the names come out in the order they
		// appear on screen. Each click is expected to start an activity.
		ArrayList<View> buttons = new ArrayList<>();
		collect(a.findViewById(R.id.school_view), buttons);
		StringBuilder opened = new StringBuilder();
		for (View b : buttons) {
			b.performClick();
			Intent next = TestSupport.awaitNextStarted();
			// The short class name starts with a dot, which substring(1) removes. Any type extra
			// is appended directly, so AttendanceStaticActivity started with type 5 reads
			// AttendanceStaticActivity5.
			opened.append(' ').append(next.getComponent().getShortClassName().substring(1));
			if (next.hasExtra("type")) opened.append(next.getExtras().get("type"));
		}
		return opened.toString().trim();
	}

	private static void collect(View v, ArrayList<View> out) {
		// Hidden subtrees are skipped entirely. The ad pager is also left out, because its slides
		// are tested separately.
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.fragment_cycle_viewpager_content) return;
		// A clickable group is still searched, so listeners nested inside it are counted too.
		if (v.hasOnClickListeners()) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void teacherAndLeaderHomesOpenTheirModules() {
		TeacherHomeActivity th = home("2", "13900000001");
		assertEquals("school message contact more", tabs(th));
		assertEquals("张老师 班主任 阳光实验小学", header(th));
		awaitContacts();
		assertEquals("SendNotificationListActivity SendAttendanceActivity1 ManagementForLeaveActivity AddVote SendDailyMenu CourseTableActivity"
				+ " SendSchoolPerformActivity KakaxiuActivity HotNewsActivity NewsActivity SystemNotificationActivity ContactListActivity"
				+ " ChatActivity AttendanceStaticActivity5 AttendanceStaticActivity6 AssignHomeWorkListActivity", modules(th));

		TeacherHomeActivity leader = home("2", "13900000002");
		assertEquals("刘校长 数学 阳光实验小学", header(leader));
		awaitContacts();
		// Compared with the class teacher, the leader gets AttendanceStaticActivity1 in place of
		// SendAttendanceActivity1, plus three more statistics screens at the end.
		assertEquals("SendNotificationListActivity AttendanceStaticActivity1 ManagementForLeaveActivity AddVote SendDailyMenu CourseTableActivity"
				+ " SendSchoolPerformActivity KakaxiuActivity HotNewsActivity NewsActivity SystemNotificationActivity ContactListActivity"
				+ " ChatActivity AttendanceStaticActivity5 AttendanceStaticActivity6 AttendanceStaticActivity3 AttendanceStaticActivity2"
				+ " AttendanceStaticActivity4", modules(leader));
		assertEquals(leader.getString(R.string.attendance_count), text(leader, R.id.manage_attendance));
		// performLongClick returns true only when a long-click listener handled the press. The
		// listener starts the attendance-taking screen with type 1.
		assertTrue(leader.findViewById(R.id.attendance).performLongClick()); // a leader also takes the attendance himself
		Intent take = TestSupport.awaitNextStarted();
		assertEquals(".SendAttendanceActivity1", take.getComponent().getShortClassName() + take.getStringExtra("type"));
	}

	@Test
	public void parentAndStaffHomesOpenTheirModules() {
		StudentHomeActivity sh = home("1", "13800000001");
		assertEquals("school message contact more", tabs(sh));
		// A parent's header shows the child's name and the parent's relation.
		assertEquals("王小明 妈妈 阳光实验小学", header(sh));
		awaitContacts();
		assertEquals("NotificationListActivity HomeWorkListActivity AskForLeaveActivity VoteListActivity SendDailyMenuList CourseTableActivity"
				+ " SchoolPerformActivity KakaxiuActivity HotNewsActivity NewsActivity SystemNotificationActivity ContactListActivity ChatActivity", modules(sh));

		SisterHomeActivity si = home("3", "13700000001");
		// The staff home has no contact tab, and it shows the user's name on the more tab.
		assertEquals("school message more", tabs(si));
		tab(si, "more");
		assertEquals("陈姐姐", text(si, R.id.setting_user_name));
		assertEquals("HotNewsActivity NewsActivity SystemNotificationActivity ChatActivity", modules(si));
	}

	/** A pushed message as the push receiver stores it (one more unread) and announces it. */
	private static void pushed(int userId, int roleId, int type, String title, String date) {
		// Each call adds one unread message. Two calls with the same user, role and type end up in
		// one row with count 2, as the message-tab test expects.
		NotificationItem n = new NotificationItem();
		n.UserId = userId;
		n.RoleId = roleId;
		n.Type = type;
		n.Title = title;
		n.Content = title + "已送达";
		n.LastSendDate = date;
		n.Count = 1;
		db().updateNotification(n);
		// The broadcast tells any open home to reload its rows and dot.
		TestSupport.app().sendBroadcast(new Intent("com.garvitra.ui.Notification.CHANGED"));
	}

	@Test
	public void messageTabListsUnreadOpensAndDeletes() {
		TeacherHomeActivity th = home("2", "13900000001");
		pushed(101, 2, 4, "发送通知", "2026-03-02 08:00:00");
		pushed(101, 2, 4, "发送通知", "2026-03-02 09:00:00");
		TestSupport.await(() -> th.findViewById(R.id.msg_dot).getVisibility() == View.VISIBLE);
		tab(th, "message");
		// Opening the message tab hides the dot as INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, th.findViewById(R.id.msg_dot).getVisibility());
		ViewGroup list = th.findViewById(R.id.message_list);
		assertEquals(2, list.getChildCount()); // with the 学校通知 row the login added
		View row = list.getChildAt(0);
		// The merged row shows the content and the count 2 from the two pushes.
		assertEquals("发送通知 发送通知已送达 2", text(row, R.id.message_item_title) + " " + text(row, R.id.message_item_lastest_msg) + " " + text(row, R.id.message_item_num));

		row.performClick();
		assertEquals(".SendNotificationListActivity", TestSupport.awaitNextStarted().getComponent().getShortClassName());
		// Opening the row resets its stored unread count to 0.
		assertEquals(0, db().getNotificationItemList(101, 2, 0).get(0).Count);

		// A long click reveals the row's delete button, which the next line presses.
		assertTrue(row.performLongClick());
		row.findViewById(R.id.btn_delete).performClick();
		assertEquals(1, list.getChildCount());
		assertEquals("学校通知", text(list.getChildAt(0), R.id.message_item_title));
		// After the delete, only the login's 学校通知 row remains for teacher 101 in role 2.
		assertEquals(1, db().getNotificationItemList(101, 2, 0).size());

		// The staff home pages its rows into a ListView; a delete reloads the first page.
		home("3", "13700000001");
		// Both rows are stored before the staff home opens, so its first page loads both.
		pushed(301, 3, 7, "系统通知", "2026-03-02 08:00:00");
		pushed(301, 3, 5, "学校通知", "2026-03-01 08:00:00");
		SisterHomeActivity si = TestSupport.open(new Intent(TestSupport.app(), SisterHomeActivity.class));
		ListView rows = si.findViewById(R.id.message_list);
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).performLongClick();
		rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		// The delete reloads the list asynchronously, so the test waits for the row count to drop.
		TestSupport.await(() -> rows.getChildCount() == 1);
		assertEquals("学校通知", text(rows.getChildAt(0), R.id.message_item_title));
	}

	/** Message rows of one type, as the message lists hold them. */
	private static ArrayList<NotificationItem> messages(int type, String... titles) {
		ArrayList<NotificationItem> items = new ArrayList<>();
		for (String title : titles) {
			NotificationItem n = new NotificationItem();
			n.Type = type;
			n.Title = title;
			n.Avatar = "";
			items.add(n);
		}
		return items;
	}

	@Test
	public void rowScrolledToAnotherMessageHidesTheDeleteButton() {
		NotificationItemAdapter adapter = new NotificationItemAdapter(messages(5, "学校通知", "系统通知"), TestSupport.app());
		ListView list = new ListView(TestSupport.app());
		View row = adapter.getView(0, null, list);
		assertTrue(row.performLongClick());
		// Reusing the long-pressed view for another item must hide the delete button it had shown.
		assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.btn_delete).getVisibility());
	}

	@Test
	public void chatRowIsReusedForTheNextChat() {
		NotificationItemAdapter1 adapter = new NotificationItemAdapter1(messages(1, "张老师", "刘校长"), TestSupport.app());
		ListView list = new ListView(TestSupport.app());
		View row = adapter.getView(0, null, list);
		// The chat adapter hands back the same view object it was given and rebinds its title to
		// the new item.
		assertSame(row, adapter.getView(1, row, list));
		assertEquals("刘校长", text(row, R.id.message_item_title));
	}

	@Test
	public void adSlideOpensItsPage() {
		TeacherHomeActivity th = home("2", "13900000001");
		ViewPager pager = th.findViewById(R.id.cycle_view_pager);
		TestSupport.await(() -> pager.getAdapter().getCount() == 4); // two slides and the copies that close the loop
		for (int i = 0; i < pager.getChildCount(); i++) pager.getChildAt(i).performClick(); // a slide with id 0 opens nothing
		Intent ad = TestSupport.awaitNextStarted();
		assertEquals(502, ad.getIntExtra("id", 0));
		// Only one slide started an activity, as the earlier clicks showed.
		assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
		AdActivity page = TestSupport.open(ad);
		// The ad page loads a URL built from the slide id 502 and the user's id 101 and role 2.
		assertTrue(TestSupport.loadedUrl(page).contains("news.aspx?id=502&userId=101&roleId=2"));
	}

	@Test
	public void contactsSyncFillsTheGroups() {
		home("1", "13800000001");
		awaitContacts();
		StringBuilder groups = new StringBuilder();
		for (UserContact c : db().getUserContact("1,2,3,4")) {
			groups.append(c.GrpName).append(':');
			for (User u : c.Users) groups.append(u.Name).append('=').append(u.HXName).append(' ');
		}
		// A parent's cache holds the class group without his own child, the teacher group and the
		// staff group. Each user is listed with their chat id.
		assertEquals("一年级1班:李小红=1380000000212 教师组:张老师=139000000012101 刘校长=139000000022102 知心姐姐:陈姐姐=137000000013301 ", groups.toString());

		home("2", "13900000001");
		// After the teacher logs in, the sync stores the teacher's groups. The test waits until
		// key 3 has been filled.
		TestSupport.await(() -> db().getUserContact("3").size() > 0);
		assertEquals("二年级1班", db().getUserContact("3").get(0).GrpName);
		assertEquals("刘校长", db().getUserContact("2").get(0).Users.get(0).Name);
	}

	@Test
	public void dailySignInAddsPoints() {
		StudentHomeActivity sh = home("1", "13800000001");
		tab(sh, "more");
		// The points come from the server, so the test waits until 20 is shown.
		TestSupport.await(() -> text(sh, R.id.more_jifen).equals("20"));
		assertEquals("签到", text(sh, R.id.btnSign));
		TestSupport.click(sh, R.id.btnSign);
		assertEquals("签到成功，积分+5", TestSupport.awaitToast());
		// A sign-in adds 5 points (20 + 5 = 25) and disables the button.
		assertEquals("今日已签到 25", text(sh, R.id.btnSign) + " " + text(sh, R.id.more_jifen));
		assertFalse(sh.findViewById(R.id.btnSign).isEnabled());
		// The new total is also written to the parent's server record.
		assertEquals(25, account("parents", "13800000001").get("credit").getAsInt());
	}

	@Test
	public void pushSwitchIsReadAndWritten() {
		TeacherHomeActivity th = home("2", "13900000001");
		Teacher me = db().getLoginedTeacher(101);
		me.IsPush = ""; // not known here: the more tab asks the server
		db().updateTeacher(me);
		tab(th, "more");
		CompoundButton push = th.findViewById(R.id.more_pushmsg);
		// The server reports push as on. The switch turns checked, and the value is cached
		// locally.
		TestSupport.await(() -> push.isChecked() && "on".equals(db().getLoginedTeacher(101).IsPush));
		push.performClick();
		TestSupport.await(() -> "off".equals(db().getLoginedTeacher(101).IsPush));
		assertEquals("off", account("teachers", "13900000001").get("ispush").getAsString());

		SisterHomeActivity si = home("3", "13700000001"); // the staff member's switch, off and on again
		tab(si, "more");
		CompoundButton staffPush = si.findViewById(R.id.more_pushmsg);
		TestSupport.await(() -> staffPush.isChecked() && "on".equals(db().getLoginedTeacher(301).IsPush)); // the tab's own query answered
		// Turns the switch off and then on again. Each time, the test checks both the local cache
		// and the server record.
		for (String state : new String[]{"off", "on"}) {
			staffPush.performClick();
			TestSupport.await(() -> state.equals(db().getLoginedTeacher(301).IsPush));
			assertEquals(state, account("teachers", "13700000001").get("ispush").getAsString());
		}

		// This home starts with push on, as left by the loop, so a single click turns it off.
		SisterHomeActivity2 si2 = TestSupport.open(new Intent(TestSupport.app(), SisterHomeActivity2.class)); // the other staff home's switch
		tab(si2, "more");
		CompoundButton push2 = si2.findViewById(R.id.more_pushmsg);
		push2.performClick();
		TestSupport.await(() -> "off".equals(db().getLoginedTeacher(301).IsPush));
		assertEquals("off", account("teachers", "13700000001").get("ispush").getAsString());
	}

	@Test
	public void subjectIsReadAndChosen() {
		TeacherHomeActivity th = home("2", "13900000001");
		Teacher me = db().getLoginedTeacher(101);
		me.SubjectId = ""; // not known here: the more tab asks the server
		db().updateTeacher(me);
		tab(th, "more");
		// The subject comes from the server's record because the local one was cleared.
		TestSupport.await(() -> text(th, R.id.more_nick).equals("语文"));
		tap(th.findViewById(R.id.more_view), "任教科目");
		View popup = th.findViewById(R.id.more_choose_subject);
		assertEquals(View.VISIBLE, popup.getVisibility());
		// The option tagged 2 stands for 数学. The name, not a number, is what gets stored on the
		// server and in SubjectId.
		popup.findViewWithTag("2").performClick();
		assertEquals("更改科目成功", TestSupport.awaitToast());
		assertEquals(View.GONE, popup.getVisibility());
		assertEquals("数学", text(th, R.id.more_nick));
		assertEquals("数学", account("teachers", "13900000001").get("subject").getAsString());
		assertEquals("数学", db().getLoginedTeacher(101).SubjectId);
	}

	@Test
	public void avatarIsUploadedFromTheGallery() throws Exception {
		TeacherHomeActivity th = home("2", "13900000001");
		tab(th, "more");
		TestSupport.click(th, R.id.setting_user_avatar);
		tap(th.findViewById(R.id.more_photo), "从相册选择");
		// The gallery result is delivered to the home, which then uploads the picture
		// asynchronously.
		TestSupport.galleryPick(th);
		TestSupport.await(() -> db().getLoginedTeacher(101).Avatar.startsWith("/upload/avatar/"));
		assertEquals("更新头像成功！", TestSupport.awaitToast());
		String url = account("teachers", "13900000001").get("avatar").getAsString();
		assertEquals(url, db().getLoginedTeacher(101).Avatar);
		// The server really holds the uploaded bytes under the stored path.
		assertTrue(SchoolServer.get().upload(url).bytes.length > 0);
	}

	@Test
	public void parentGetsTheCardPasswordAndSwitchesTheChild() {
		StudentHomeActivity sh = home("1", "13800000001");
		tab(sh, "more");
		// The card number appears in parentheses beside the current password.
		assertEquals("卡号 (20240001) 123456", text(sh, R.id.more_cardid) + " " + text(sh, R.id.more_cardpwd));
		SchoolServer.get().find("students", "id", 1).addProperty("cardpassword", "246810"); // the school changed it
		TestSupport.click(sh, R.id.more_card);
		// Tapping the card entry fetches the server's new password and shows it.
		assertEquals("卡号密码更新成功！", TestSupport.awaitToast());
		assertEquals("246810", text(sh, R.id.more_cardpwd));

		account("parents", "13800000001").getAsJsonArray("children").add(3); // a second child, bound earlier
		tap(sh.findViewById(R.id.more_view), "切换孩子");
		// The chooser is started for a result, so the test opens it by hand and later feeds its
		// result back to the home.
		IntentForResult choose = shadowOf(sh).getNextStartedActivityForResult();
		ChooseStudentActivity chooser = TestSupport.open(choose.intent);
		GridView grid = chooser.findViewById(R.id.gv_student_list);
		TestSupport.await(() -> grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		// The home receives the chosen child and finishes. It then starts a new home for that
		// child (张小刚).
		shadowOf(sh).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertTrue(sh.isFinishing());
		StudentHomeActivity other = TestSupport.openNext();
		assertEquals("张小刚", text(other, R.id.message_user_name));
	}

	@Test
	public void cacheIsClearedAndTheNewVersionDownloaded() throws Exception {
		// The server's version record is raised to 2 before start(2), so the app stores 2 as the
		// newest version.
		JsonObject version = SchoolServer.get().obj("version");
		version.addProperty("versioncode", 2);
		version.addProperty("versionname", "2.0");
		version.addProperty("downloadurl", "/upload/app/esapp_2.apk");
		start(2);
		TeacherHomeActivity th = home("2", "13900000001");
		File cached = new File(th.getCacheDir(), "page.html");
		// A 4096-byte cache file makes the shown size nonzero before clearing.
		Files.write(cached.toPath(), new byte[4096]);
		tab(th, "more");
		assertFalse(text(th, R.id.more_size).startsWith("0"));
		tap(th.findViewById(R.id.more_view), "清除缓存");
		assertEquals("清除缓存成功！", TestSupport.awaitToast());
		// After clearing, the size reads 0k and the file is gone.
		assertEquals("0k", text(th, R.id.more_size));
		assertFalse(cached.exists());

		assertEquals("最新版本： 2.0", text(th, R.id.more_version));
		assertEquals(View.VISIBLE, th.findViewById(R.id.more_new_icon).getVisibility());
		tap(th.findViewById(R.id.more_view), "检查更新");
		tap(th.findViewById(R.id.more_update), "立即更新");
		// The download service receives the version code, the version name and a full URL made
		// from the app's host and the download path.
		Intent download = shadowOf(TestSupport.app()).getNextStartedService();
		assertEquals("2 2.0 http://app.campus.example/upload/app/esapp_2.apk", download.getIntExtra("versionCode", 0) + " "
				+ download.getStringExtra("versionName") + " " + download.getStringExtra("url"));
		// The service downloads from the app's own host, which does not answer here.
		Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
		// The download cannot succeed here, so the test waits for the failure notice.
		TestSupport.await(() -> TestSupport.notification(UpdateService.FAIL) != null);
		assertEquals("下载失败", shadowOf(TestSupport.notification(UpdateService.FAIL)).getContentText());
	}

	@Test
	public void newVersionTheServerDoesNotHaveIsAFailedDownload() {
		Intent download = new Intent(TestSupport.app(), UpdateService.class).putExtra("versionCode", 2).putExtra("versionName", "2.0")
				.putExtra("url", SchoolServer.get().baseUrl() + "upload/app/esapp_2.apk"); // answered 404
		Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
		TestSupport.await(() -> TestSupport.notification(UpdateService.FAIL) != null);
		// A failed download opens no install screen.
		assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
	}

	@Test
	public void aboutOpens() {
		StudentHomeActivity sh = home("1", "13800000001");
		tab(sh, "more");
		tap(sh.findViewById(R.id.more_view), "关于");
		AboutActivity about = TestSupport.openNext();
		assertEquals("版本 1.0", text(about, R.id.about_version));
	}

	@Test
	public void unstartedSisterHome2OpensWithTheMessages() {
		home("3", "13700000001");
		pushed(301, 3, 7, "系统通知", "2026-03-02 08:00:00");
		// The staff home is opened directly after login, with one stored message.
		SisterHomeActivity2 si2 = TestSupport.open(new Intent(TestSupport.app(), SisterHomeActivity2.class));
		assertEquals(1, ((ListView) si2.findViewById(R.id.message_list)).getAdapter().getCount());
		tab(si2, "more");
		assertEquals("陈姐姐", text(si2, R.id.setting_user_name));
	}

	@Test
	public void staffHomesOpenedOnTheMoreTabFillIt() {
		home("3", "13700000001");
		// The tab extra 2 opens the home on its more tab, and the fields must be filled without
		// any tab switch.
		SisterHomeActivity si = TestSupport.open(new Intent(TestSupport.app(), SisterHomeActivity.class).putExtra("tab", 2));
		assertEquals("陈姐姐 当前版本： 1.0", text(si, R.id.setting_user_name) + " " + text(si, R.id.more_version));
		SisterHomeActivity2 si2 = TestSupport.open(new Intent(TestSupport.app(), SisterHomeActivity2.class).putExtra("tab", 2));
		assertEquals("陈姐姐 当前版本： 1.0", text(si2, R.id.setting_user_name) + " " + text(si2, R.id.more_version));
	}

	@Test
	public void staffHomesResumedKeepOneChatReceiver() {
		TestSupport.login("3", "13700000001", "123456");
		for (Class<? extends Activity> type : Arrays.asList(SisterHomeActivity.class, SisterHomeActivity2.class)) {
			// Repeated pause and resume followed by destroy must leave the chat receiver count
			// where it started. Otherwise registering and unregistering are out of balance.
			int before = chatReceivers();
			Robolectric.buildActivity(type).setup().pause().resume().pause().resume().pause().stop().destroy();
			assertEquals(before, chatReceivers());
		}
	}

	private static int chatReceivers() {
		// Counts the app's receivers that match the chat SDK's new-message action.
		return shadowOf(TestSupport.app()).getReceiversForIntent(new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction())).size();
	}

	// ------------------------------------------------------------------ rules the jobs rest on

	/** The app starts (IndexActivity) and its version query stores the server's newest version. */
	private static void start(int newest) {
		// IndexActivity asks the server for the version and stores the answer in the update_url
		// preferences.
		Robolectric.buildActivity(IndexActivity.class).setup();
		// Version_Code defaults to 0, so the wait ends only once the stored code equals newest.
		TestSupport.await(() -> TestSupport.app().getSharedPreferences("update_url", Context.MODE_PRIVATE).getInt("Version_Code", 0) == newest);
	}

	@Test
	public void homeTellsWhatIsDoneOrCurrent() {
		start(1);
		// Sets today's date as the sign-in date, by the device's clock.
		SchoolServer.get().find("teachers", "id", 101).addProperty("signdate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		TeacherHomeActivity th = home("2", "13900000001");
		// Signed in earlier today: the query at start already turns the button.
		TestSupport.await(() -> text(th, R.id.btnSign).equals("今日已签到"));
		tab(th, "more");
		assertEquals("当前版本： 1.0", text(th, R.id.more_version));
		tap(th.findViewById(R.id.more_view), "检查更新");
		// With no newer version, checking for updates only shows a toast and the update panel
		// stays GONE.
		assertEquals("已经是最新的版本啦", TestSupport.awaitToast());
		assertEquals(View.GONE, th.findViewById(R.id.more_update).getVisibility());
	}

	@Test
	public void parentHomeWithoutAStoredAvatar() {
		Intent home = TestSupport.login("1", "13800000001", "123456");
		Student child = db().getLoginedStudent(1);
		// A null avatar stored for the child must not stop the home from switching tabs and
		// showing the role.
		child.Avatar = null;
		db().updateStudent(child);
		StudentHomeActivity sh = TestSupport.open(home);
		tab(sh, "contact");
		tab(sh, "message");
		assertEquals("妈妈", text(sh, R.id.message_user_role));
	}
}
