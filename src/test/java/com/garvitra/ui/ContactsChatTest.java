/*
 * Tests the address book dialogs, contact lists and chat screens under Robolectric against the
 * SchoolServer fixture that each test starts with TestSupport.server(). The home helper logs a
 * role in and builds the home named by the login intent, then waits until the address book is
 * cached. The send helper plays a second phone: it logs that user in to the chat SDK, sends one
 * text and logs out, so the user under test receives the text later. Tests move from screen to
 * screen with TestSupport.openNext or awaitNextStarted, so each of those calls must come after the
 * tap that starts the next screen.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.garvitra.adapter.ContactGroupAdapter;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.UserContact;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.swipe;
import static com.garvitra.ui.TestSupport.tab;
import static com.garvitra.ui.TestSupport.tap;
import static com.garvitra.ui.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address book dialogs, the contact lists, chat and its notices. */
@RunWith(RobolectricTestRunner.class)
public class ContactsChatTest {

	/**
	 * Chat-network user ids that the tests send from or to. The last test expects the address book
	 * to give TEACHER role 2 and user 101, while the row for SERVICE carries 4 and 1.
	 */
	private static final String TEACHER = "139000000012101"; // 张老师
	private static final String PARENT = "1380000000111"; // 王小明's parent
	private static final String SERVICE = "1234567890141"; // customer service

	/**
	 * Ignores every outcome, so login and sendMessage report nothing back. Tests poll for the
	 * effects with TestSupport.await instead.
	 */
	private static final EMCallBack NONE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onError(int code, String error) {
		}

		public void onProgress(int progress, String status) {
		}
	};

	/** Logs in and starts the home the login opened, once its address book is cached. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> home(String role, String mobile) throws Exception {
		// All accounts share the password 123456. The home class is loaded by the name the login
		// intent carries, so the caller's type argument must match the role. If it does not, the
		// unchecked cast fails only where the caller uses get().
		Intent intent = TestSupport.login(role, mobile, "123456");
		ActivityController<T> home = Robolectric.buildActivity(
				(Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		// Waiting after setup ensures the contacts cache is filled before any test opens the
		// dialogs or reads the groups.
		TestSupport.awaitContacts();
		return home;
	}

	/** Another user's phone sends a text through the chat network. */
	private static void send(String from, String to, String name, String text) {
		EMChatManager chat = EMChatManager.getInstance();
		// Logging in as the sender takes over the chat session. The logout at the end leaves no
		// user logged in, which is why tests log the receiver in again after calling send.
		chat.login(from, "123456", NONE);
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(to);
		if (name != null) {
			// Set only when a name is given. Passing null lets the last test check how a row is
			// named when the message carries no name.
			message.setAttribute("userName", name);
		}
		chat.sendMessage(message, NONE);
		chat.logout();
	}

	private static String chatRows(Activity home, int list) {
		// The contact tab is selected first because the chat row lists are read from it.
		tab(home, "contact");
		return texts(home.findViewById(list));
	}

	@Test
	public void teacherDialogShowsServerGroupsAndFindsAContact() throws Exception {
		TestSupport.server();
		TeacherHomeActivity home = ContactsChatTest.<TeacherHomeActivity>home("2", "13900000001").get();
		// Changed after login but before the dialog opens. The cache still holds the old class
		// count, so the expected 3 proves the dialog used the server's answer.
		SchoolServer.get().find("students", "id", 3).addProperty("classid", "1"); // 张小刚 moves into 一年级1班
		TestSupport.click(home, R.id.contacts);
		DialogActivity dialog = TestSupport.openNext();
		View groups = dialog.findViewById(R.id.contact_lv2);
		// The dialog can show the cached groups first, so the exact check waits for the server's
		// count.
		TestSupport.await(() -> texts(groups).contains("一年级1班 3人"));
		assertEquals("搜索 一年级1班 3人 教师组 1人", texts(groups));

		tap(dialog, "搜索联系人");
		TestSupport.type(dialog, R.id.contact_search_edit, "王");
		ListView found = dialog.findViewById(R.id.student_search_lv);
		// A single child view means that 王 matches only one contact.
		TestSupport.await(() -> found.getChildCount() == 1);
		tap(found, "王小明妈妈");
		ContactDetailActivity detail = TestSupport.openNext();
		TestSupport.await(() -> detail.findViewById(R.id.contact_btn_msg).isShown());
		assertEquals("联系人详情 王小明 妈妈 学校 阳光实验小学 年级 一年级 班级 一年级1班 打电话 发消息",
				texts(detail.findViewById(android.R.id.content)));
		TestSupport.click(detail, R.id.contact_btn_msg);
		Intent chat = TestSupport.awaitNextStarted();
		assertEquals(".ChatActivity", chat.getComponent().getShortClassName());
		// The chat is addressed to the parent's chat id, but it is titled with the child's name,
		// not the list label 王小明妈妈.
		assertEquals(PARENT + " 王小明", chat.getStringExtra("userId") + " " + chat.getStringExtra("userName"));
		// Dialing from the same detail page gives the parent's mobile.
		assertEquals("tel:13800000001", dialed(detail));
	}

	/** Taps 打电话 on a contact's page and gives the number the dialer opens with. */
	private static String dialed(ContactDetailActivity detail) {
		// ACTION_DIAL only opens the dialer with the number filled in. The helper returns the tel:
		// URI it carries.
		TestSupport.click(detail, R.id.contact_btn_call);
		Intent dial = TestSupport.awaitNextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		return dial.getDataString();
	}

	@Test
	public void parentDialogShowsCachedGroupsThenTheServerOnes() throws Exception {
		TestSupport.server();
		StudentHomeActivity home = ContactsChatTest.<StudentHomeActivity>home("1", "13800000001").get();
		// The leader leaves the class on the server only, so the cache still counts two teachers
		// while the server now counts one.
		SchoolServer.get().find("teachers", "id", 102).getAsJsonArray("classes").remove(0); // 刘校长 leaves 一年级1班
		TestSupport.click(home, R.id.contacts);
		DialogActivity1 dialog = TestSupport.openNext();
		PullToRefreshListView groups = dialog.findViewById(R.id.contact_lv2);
		// No wait is needed here, because the cached groups are already shown when the dialog
		// opens.
		assertEquals("搜索 教师组 2人", texts(groups)); // the cache, the classmates' group left out
		swipe(groups, 100, 10, 0, 400); // pulled down and let go
		TestSupport.await(() -> texts(groups).equals("搜索 教师组 1人"));
		tap(groups.getRefreshableView(), "教师组");
		// Tapping a group starts its member list, with the group name passed as an extra.
		assertEquals("教师组", TestSupport.awaitNextStarted().getStringExtra("groupname"));
	}

	@Test
	public void parentDialogWithNothingCachedAsksTheServer() throws Exception {
		TestSupport.server();
		StudentHomeActivity home = ContactsChatTest.<StudentHomeActivity>home("1", "13800000001").get();
		// Emptying the usercontact table leaves nothing cached, so the groups shown can only come
		// from the server.
		new DbUtil(home).deleteAll("usercontact");
		TestSupport.click(home, R.id.contacts);
		DialogActivity1 dialog = TestSupport.openNext();
		TestSupport.await(() -> texts(dialog.findViewById(R.id.contact_lv2)).equals("搜索 教师组 2人"));
		tap(dialog, "搜索联系人");
		TestSupport.type(dialog, R.id.contact_search_edit, "张");
		ListView found = dialog.findViewById(R.id.student_search_lv);
		TestSupport.await(() -> found.getChildCount() == 1);
		tap(found, "张老师");
		ContactDetailActivity detail = TestSupport.openNext();
		TestSupport.await(() -> detail.findViewById(R.id.contact_btn_msg).isShown());
		assertEquals("tel:13900000001", dialed(detail));
	}

	@Test
	public void groupListLeavesOutEveryStaffGroup() {
		List<UserContact> groups = new ArrayList<>();
		// Two groups with GrpId 4 and one with GrpId 2. A count of 2 (the search row plus group 2)
		// shows that both id-4 entries are dropped, duplicates included.
		for (int id : new int[]{4, 4, 2}) {
			UserContact group = new UserContact();
			group.GrpId = id;
			groups.add(group);
		}
		assertEquals(2, new ContactGroupAdapter(TestSupport.app(), groups).getCount()); // the search row and group 2
	}

	@Test
	public void sisterEntriesOfTheHomesListTheStaffAndOpenTheirChat() throws Exception {
		TestSupport.server();
		ActivityController<TeacherHomeActivity> teacher = home("2", "13900000001");
		tap(teacher.get(), "知心姐姐");
		ContactListActivity sisters = TestSupport.openNext();
		assertEquals("知心姐姐 搜索联系人 搜索 陈姐姐", texts(sisters.findViewById(android.R.id.content)));
		tap(sisters.findViewById(R.id.contact_lv), "陈姐姐");
		Intent chat = TestSupport.awaitNextStarted();
		assertEquals(".ChatActivity 137000000013301 陈姐姐", chat.getComponent().getShortClassName() + " "
				+ chat.getStringExtra("userId") + " " + chat.getStringExtra("userName"));
		// The teacher's home is torn down before the parent logs in, so only one home is alive at
		// a time.
		teacher.pause().stop().destroy();

		StudentHomeActivity parent = ContactsChatTest.<StudentHomeActivity>home("1", "13800000001").get();
		tap(parent, "知心姐姐");
		sisters = TestSupport.openNext();
		assertEquals("知心姐姐 搜索联系人 搜索 陈姐姐", texts(sisters.findViewById(android.R.id.content)));
	}

	@Test
	public void textSentToAContactShowsInTheChatAndBothHomes() throws Exception {
		TestSupport.server();
		ActivityController<TeacherHomeActivity> teacher = home("2", "13900000001");
		TestSupport.click(teacher.get(), R.id.contacts);
		DialogActivity dialog = TestSupport.openNext();
		PullToRefreshListView groups = dialog.findViewById(R.id.contact_lv2);
		TestSupport.await(() -> texts(groups).contains("一年级1班"));
		tap(groups.getRefreshableView(), "一年级1班");
		ContactListActivity list = TestSupport.openNext();
		// The class list shows each member's label, followed by their relation (妈妈) where there is
		// one.
		assertEquals("一年级1班 搜索联系人 搜索 李小红 王小明妈妈 妈妈", texts(list.findViewById(android.R.id.content)));
		tap(list.findViewById(R.id.contact_lv), "王小明妈妈");
		ChatActivity chat = TestSupport.openNext();
		TestSupport.type(chat, R.id.edit_chatmsg, "明天开家长会");
		tap(chat, "发送");
		// Sending is asynchronous, so the exact check waits until the chat list shows something.
		TestSupport.await(() -> texts(chat.findViewById(R.id.chat_list)).length() > 0);
		assertEquals("王小明 我：明天开家长会 语音 发送 更多", texts(chat.findViewById(android.R.id.content)));
		chat.finish();
		// Pausing and resuming the home makes it reread its chat rows before the contact tab is
		// read.
		teacher.pause().resume();
		String row = chatRows(teacher.get(), R.id.e_message_list1);
		assertTrue(row, row.startsWith("王小明 ") && row.endsWith("明天开家长会"));

		tap(teacher.get(), "在线客服");
		ChatActivity service = TestSupport.openNext();
		// The 在线客服 entry opens a chat titled with the service's name.
		assertEquals("e校通客服", TestSupport.text(service, R.id.nav_title));
		teacher.pause().stop().destroy();

		// The parent logs in: the text arrives while his home listens, and he answers from its row.
		ActivityController<StudentHomeActivity> parent = home("1", "13800000001");
		// The teacher's text is still unread when the parent's home starts, so the chat dot shows.
		assertEquals(View.VISIBLE, parent.get().findViewById(R.id.chat_dot).getVisibility());
		row = chatRows(parent.get(), R.id.e_message_list3);
		// The parent's row ends with the unread count 1.
		assertTrue(row, row.startsWith("张老师 ") && row.endsWith("明天开家长会 1"));
		tap(parent.get().findViewById(R.id.e_message_list3), "明天开家长会");
		ChatActivity answer = TestSupport.openNext();
		TestSupport.type(answer, R.id.edit_chatmsg, "收到");
		tap(answer, "发送");
		parent.pause().stop().destroy();
		// Logging the teacher in again shows the parent's answer as one unread message.
		row = chatRows(ContactsChatTest.<TeacherHomeActivity>home("2", "13900000001").get(), R.id.e_message_list1);
		assertTrue(row, row.startsWith("王小明 ") && row.endsWith("收到 1"));
	}

	@Test
	public void chatRowIsStoredWhenNoHomeListensAndTheNoticeOpensTheChat() throws Exception {
		TestSupport.server();
		// Only logs in. No home exists yet, so no activity is listening when the text arrives.
		Intent home = TestSupport.login("1", "13800000001", "123456");
		send(TEACHER, PARENT, "张老师", "请带水彩笔");
		EMChatManager.getInstance().login(PARENT, "123456", NONE); // the chat SDK logs in by itself
		DbUtil db = new DbUtil(TestSupport.app());
		// The row is written asynchronously after the chat login, so the test polls until the list
		// exists.
		TestSupport.await(() -> db.getNotificationItemList(1, 1, 1) != null);
		NotificationItem row = db.getNotificationItemList(1, 1, 1).get(0);
		assertEquals("张老师 请带水彩笔 1 " + TEACHER, row.Title + " " + row.Content + " " + row.Count + " " + row.HXName);

		TestSupport.await(() -> !TestSupport.notifications().isEmpty());
		Notification notice = TestSupport.notifications().get(0);
		assertEquals("校园通 张老师发来了一条消息哦", shadowOf(notice).getContentTitle() + " " + shadowOf(notice).getContentText());
		// Opening the intent saved in the notice starts the chat, which shows the stored text.
		ChatActivity chat = TestSupport.open(shadowOf(notice.contentIntent).getSavedIntent());
		assertEquals("张老师 张老师：请带水彩笔 语音 发送 更多", texts(chat.findViewById(android.R.id.content)));

		chat.finish();
		StudentHomeActivity parent = Robolectric.buildActivity(StudentHomeActivity.class, home).setup().get();
		// Building the home removes the pending notices.
		assertTrue(TestSupport.notifications().isEmpty());
		chatRows(parent, R.id.e_message_list3);
		tap(parent.findViewById(R.id.e_message_list3), "请带水彩笔");
		assertEquals(TEACHER, TestSupport.awaitNextStarted().getStringExtra("userId"));

		// An incoming voice call broadcast is only written to the log under the VoiceCallReceiver
		// tag.
		TestSupport.app().sendBroadcast(new Intent(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction()).putExtra("from", TEACHER));
		TestSupport.await(() -> !ShadowLog.getLogsForTag("VoiceCallReceiver").isEmpty());
		assertEquals("incoming voice call from " + TEACHER, ShadowLog.getLogsForTag("VoiceCallReceiver").get(0).msg);
	}

	@Test
	public void chatRowNamesTheSenderFromTheAddressBookElseFromTheMessage() throws Exception {
		TestSupport.server();
		ActivityController<StudentHomeActivity> first = home("1", "13800000001");
		first.pause().stop().destroy(); // logs out of chat; the address book stays cached
		send(TEACHER, PARENT, "老张", "收到");
		send(SERVICE, PARENT, null, "您好");
		EMChatManager.getInstance().login(PARENT, "123456", NONE);
		DbUtil db = new DbUtil(TestSupport.app());
		// Waits for exactly two rows, one for each sender.
		TestSupport.await(() -> db.getNotificationItemList(1, 1, 1) != null && db.getNotificationItemList(1, 1, 1).size() == 2);
		String rows = "";
		for (NotificationItem row : db.getNotificationItemList(1, 1, 1)) {
			rows += row.Title + " " + row.ContactRoleId + " " + row.ContactUserId + "; ";
		}
		// The teacher's row takes its title from the address book (张老师, not the 老张 sent) along
		// with role 2 and user 101. The service row, which was sent without a name, is titled with
		// its chat id.
		assertTrue(rows, rows.contains("张老师 2 101; ") && rows.contains(SERVICE + " 4 1; "));
		TestSupport.await(() -> !TestSupport.notifications().isEmpty());
		// Both messages are announced together in one notice that counts the senders and the
		// messages.
		assertEquals("2个联系人，发来了2条消息", shadowOf(TestSupport.notifications().get(0)).getContentText());

		StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class, first.getIntent()).setup().get();
		String shown = chatRows(home, R.id.e_message_list3);
		// The home names the service row e校通客服, even though the stored title is the chat id.
		assertTrue(shown, shown.contains("e校通客服") && shown.contains("张老师"));
	}
}
