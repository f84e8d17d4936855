/*
 * Checks what the app does with push messages. Each test starts the replacement server and logs a
 * user in, then builds a JSON pass-through message and broadcasts it through TestSupport.push. It
 * then checks the status-bar notices, the summary rows DbUtil stores per uid and role, the home's
 * message list, and the screen each notice's intent opens. Whether a notice appears depends on
 * whether the message's uid and role match the logged-in user and on that user's push switch.
 */
package com.garvitra.ui;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (NotificationReceiver, through the push SDK's receiver base class). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Added only to hot_recommend messages. It starts with a comma because it is spliced in after
	 * the role field. Its title is what getLatestNews answers in the type test.
	 */
	private static final String NEWS = ",\"news\":{\"id\":9,\"adddate\":\"2026-05-01\",\"newscategoryid\":1,"
			+ "\"imageurl\":\"/news/9.jpg\",\"source\":\"教育局\",\"readcount\":0,\"remark\":\"\",\"title\":\"暑期特惠\"}";

	/** The push service hands the app a message of that type for that user and role. */
	private static void push(String msgtype, int uid, int role) {
		// For example, push("leave", 101, 2) yields msgtype "leave", description "leave的内容", uid
		// 101 and type 2. The description is what the notice text and the list row show.
		String message = "{\"msgtype\":\"" + msgtype + "\",\"description\":\"" + msgtype + "的内容\","
				+ "\"date\":\"2026-05-01 08:00:00\",\"uid\":" + uid + ",\"type\":" + role
				+ ("hot_recommend".equals(msgtype) ? NEWS : "") + "}";
		TestSupport.push(message);
	}

	@Test
	public void pushReachesTheOpenHomeAndItsNoticeOpensTheScreen() {
		TestSupport.server();
		TeacherHomeActivity home = TestSupport.home("2", TestSupport.TEACHER);
		// The same message twice gives one status-bar notice and a count of 2 on the list row, so
		// the wait checks both conditions.
		push("leave", 101, 2);
		push("leave", 101, 2);
		TestSupport.await(() -> TestSupport.notifications().size() == 1 && TestSupport.texts(home.findViewById(R.id.message_list)).contains(" 2"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.msg_dot).getVisibility());
		// The first row is 请假信息 with a time token, the content and the count 2, followed by the
		// 学校通知 row.
		assertTrue(TestSupport.texts(home.findViewById(R.id.message_list)).matches("请假信息 \\S+ leave的内容 2 学校通知 .*"));

		Notification notice = TestSupport.notifications().get(0);
		assertEquals("请假信息 leave的内容", shadowOf(notice).getContentTitle() + " " + shadowOf(notice).getContentText());
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		// The notice's intent carries the stored summary row's _id for uid 101, role 2.
		assertEquals(new DbUtil(home).getNotificationItemList(101, 2, 0).get(0)._Id, tap.getIntExtra("_id", 0));
		ManagementForLeaveActivity screen = TestSupport.open(tap);
		assertTrue(screen.getWindow().getDecorView().isShown());
	}

	@Test
	public void eachMessageTypeIsStoredUnderItsTitleAndOpensItsScreen() {
		TestSupport.server();
		TestSupport.login("1", "13800000001", "123456"); // child 1, push on
		// Nine message types, each pushed for uid 1 and role 1, the logged-in parent, so each one
		// posts a notice.
		String[] types = {"behave", "vote", "homework", "notification", "menus", "sysnotification", "hot_recommend", "leave", "student_leave"};
		for (String type : types) {
			push(type, 1, 1);
		}
		TestSupport.await(() -> TestSupport.notifications().size() == types.length);
		// The TreeMap sorts by title and text, so the expected string does not depend on the order
		// in which notices were posted.
		TreeMap<String, String> screens = new TreeMap<>();
		for (Notification notice : TestSupport.notifications()) {
			screens.put(shadowOf(notice).getContentTitle() + " " + shadowOf(notice).getContentText(),
					shadowOf(notice.contentIntent).getSavedIntent().getComponent().getShortClassName());
		}
		assertEquals("{会员特惠 hot_recommend的内容=.HotNewsActivity, 学校表现 behave的内容=.SchoolPerformActivity, "
				+ "学校通知 notification的内容=.NotificationListActivity, 家庭作业 homework的内容=.HomeWorkListActivity, "
				+ "我的投票 vote的内容=.VoteListActivity, 每日餐单 menus的内容=.SendDailyMenuList, "
				+ "系统通知 sysnotification的内容=.SystemNotificationActivity, 请假信息 leave的内容=.ManagementForLeaveActivity, "
				+ "请假回复 student_leave的内容=.AskForLeaveActivity}", screens.toString());
		// Keyed by the stored Type number; each type's row has a count of 1 after a single push.
		TreeMap<Integer, String> rows = new TreeMap<>();
		for (NotificationItem row : new DbUtil(TestSupport.app()).getNotificationItemList(1, 1, 0)) {
			rows.put(row.Type, row.Title + " " + row.Count);
		}
		assertEquals("{3=家庭作业 1, 5=学校通知 1, 6=会员特惠 1, 7=系统通知 1, 8=我的投票 1, 9=每日餐单 1, "
				+ "10=学校表现 1, 11=请假信息 1, 12=请假回复 1}", rows.toString());
		assertEquals("暑期特惠", new DbUtil(TestSupport.app()).getLatestNews().Title);
	}

	@Test
	public void messageForAnotherUserIsStoredWithoutANotice() {
		TestSupport.server();
		TeacherHomeActivity home = TestSupport.home("2", TestSupport.TEACHER);
		push("notification", 1, 1);
		// The row is stored even though uid 1, role 1 is not the logged-in teacher, who receives
		// pushes as uid 101, role 2.
		TestSupport.await(() -> new DbUtil(home).getNotificationItemList(1, 1, 0) != null);
		assertTrue(TestSupport.notifications().isEmpty());
	}

	@Test
	public void withThePushSwitchOffTheMessageIsStoredWithoutANotice() {
		TestSupport.server();
		TeacherHomeActivity home = TestSupport.home("2", TestSupport.TEACHER);
		TestSupport.tab(home, "more");
		home.findViewById(R.id.more_pushmsg).performClick(); // toggles; a switch has no click listener
		DbUtil db = new DbUtil(home);
		// The push is sent only after the switch is stored as off, so the receiver reads the new
		// setting.
		TestSupport.await(() -> "off".equals(db.getLoginedTeacher(101).IsPush));
		push("notification", 101, 2);
		TestSupport.await(() -> TestSupport.texts(home.findViewById(R.id.message_list)).contains("notification的内容"));
		assertTrue(TestSupport.notifications().isEmpty());
	}
}
