/*
 * Robolectric tests that run DbUtil against the test application's context. They check that
 * notification rows merge by type and contact, keep their unread counts and message type, contact
 * groups are replaced as a whole, and users and attachments are not duplicated. Each test uses the
 * item, group and user helpers to build records with fixed ids, so lookups in the assertions can
 * use those ids directly.
 */
package com.garvitra.data;

import com.garvitra.model.Attachment;
import com.garvitra.model.HomeWork;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The local store the message list and the contacts rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {

	private final DbUtil db = new DbUtil(RuntimeEnvironment.getApplication());

	/**
	 * Every item belongs to user 101 in role 2, and only type, count and content change, so two
	 * items of the same type compete for the same row.
	 */
	private static NotificationItem item(int type, int count, String content) {
		NotificationItem n = new NotificationItem();
		n.UserId = 101;
		n.RoleId = 2;
		n.Type = type;
		n.Count = count;
		n.Title = "学校通知";
		n.Content = content;
		n.LastSendDate = "2026-12-17 08:00:00";
		return n;
	}

	@Test
	public void messageRowIsUpsertedAndCountsUnread() {
		db.updateNotification(item(5, 1, "第一条"));
		db.updateNotification(item(5, 1, "第二条"));
		// The third argument picks a list; type 5 notices are read from list 2 here.
		List<NotificationItem> rows = db.getNotificationItemList(101, 2, 2);
		assertEquals(1, rows.size());
		assertEquals("第二条", rows.get(0).Content);
		// Two updates with count 1 leave a single row with the latest content and a count of 2.
		assertEquals(2, rows.get(0).Count);

		// A count other than 1 is the negated total to store (the homes pass -unread).
		db.updateNotification(item(5, -7, "第三条"));
		assertEquals(7, db.getNotificationItemList(101, 2, 2).get(0).Count);

		// Setting the count to 0 through the row's id is how a row is marked read, and the change
		// is checked by reading the same row back.
		db.updateNotificationItemCount(rows.get(0)._Id, 0);
		assertEquals(0, db.getNotificationItem(rows.get(0)._Id).Count);
	}

	@Test
	public void updatedMessageRowKeepsItsMessageType() {
		NotificationItem n = item(5, 1, "第一条");
		n.MsgType = 1;
		db.updateNotification(n);
		// The same object is written twice, so the second write updates the row instead of
		// inserting one, and the message type set before the first write survives.
		db.updateNotification(n);
		assertEquals(1, db.getNotificationItem(n._Id).MsgType);
	}

	@Test
	public void chatRowsAreKeptPerContactAndApartFromNotices() {
		NotificationItem a = item(1, 1, "你好");
		a.ContactRoleId = 1;
		a.ContactUserId = 1;
		NotificationItem b = item(1, 1, "在吗");
		b.ContactRoleId = 3;
		b.ContactUserId = 301;
		db.updateNotification(a);
		db.updateNotification(b);
		db.updateNotification(item(5, 1, "通知"));
		// Chats with different contacts stay as separate rows in list 1, while the type 5 notice
		// stays alone in list 2.
		assertEquals(2, db.getNotificationItemList(101, 2, 1).size());
		assertEquals(1, db.getNotificationItemList(101, 2, 2).size());

		// addNotification only inserts a row that is not there yet, with no unread count.
		db.addNotification(item(5, 1, "点击查看历史消息"));
		NotificationItem first = item(6, 1, "点击查看历史消息");
		db.addNotification(first);
		List<NotificationItem> notices = db.getNotificationItemList(101, 2, 2);
		assertEquals(2, notices.size());
		for (NotificationItem n : notices) {
			// The type 5 row keeps its earlier count of 1 despite the second add, and the new type
			// 6 row starts with a count of 0.
			assertEquals(n.Type == 5 ? 1 : 0, n.Count);
		}
	}

	@Test
	public void contactGroupsAreReplacedAndFoundByGroupIdAndContact() {
		db.addUserContact(Arrays.asList(group(1, "一年级1班", user(1, 1, "王小明")), group(4, "知心姐姐", user(3, 301, "陈姐姐"))));
		db.addUserContact(Arrays.asList(group(2, "教师组", user(2, 102, "刘校长")), group(4, "知心姐姐", user(3, 301, "陈姐姐"))));

		// Group ids are passed as one comma-separated string.
		List<UserContact> groups = db.getUserContact("2,4");
		assertEquals(2, groups.size());
		assertEquals(0, db.getUserContact("1").size());
		assertEquals("刘校长", db.getUserByContactId(2, 102).Name);
		assertEquals("陈姐姐", db.getUserContact(0).get(1).Users.get(0).Name);
		// A user who was removed with group 1 comes back as an object with a null Name, not as
		// null.
		assertNull(db.getUserByContactId(1, 1).Name);
	}

	@Test
	public void userIsUpdatedInPlaceWhenItsUserIdDiffersFromItsContactId() {
		User u = user(1, 1, "王小明");
		u.UserId = 11;
		db.updateUser(u);
		u.Name = "王小明妈妈";
		// The second write must update the row keyed by the user, not add one, even though UserId
		// 11 differs from ContactId 1.
		db.updateUser(u);
		// A search on the original name finds exactly one row after the rename.
		assertEquals(1, db.getUserByName("王小明", 0).size());
	}

	@Test
	public void everyAttachmentOfAHomeworkIsStoredOnce() {
		HomeWork hw = new HomeWork();
		hw._Id = 7;
		db.updateHomeWork(hw);
		// The third URL repeats the first, so storing three attachments must leave two.
		for (String url : new String[]{"/upload/7.amr", "/upload/7.jpg", "/upload/7.amr"}) {
			Attachment a = new Attachment();
			a.CategoryId = 1;
			a.NId = 7;
			a.Url = url;
			db.addAttachment(a);
		}
		assertEquals(2, db.getHomeWorkById(7).Attachments.size());
	}

	private static UserContact group(int id, String name, User... users) {
		UserContact c = new UserContact();
		c.GrpId = id;
		c.GrpName = name;
		c.Users = new ArrayList<User>(Arrays.asList(users));
		return c;
	}

	private static User user(int type, int contactId, String name) {
		User u = new User();
		u.TypeId = type;
		u.ContactId = contactId;
		// UserId defaults to the contact id, so tests that need them to differ set it themselves.
		u.UserId = contactId;
		u.Name = name;
		// The name is made distinct for each type and contact id pair.
		u.HXName = "13900000001" + type + contactId;
		return u;
	}
}
