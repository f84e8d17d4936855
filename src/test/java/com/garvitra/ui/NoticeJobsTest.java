package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.garvitra.adapter.ViewSelectedImagePagerAdapter;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Notification;
import com.garvitra.service.SendNotificationService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notice jobs: compose and send, templates, the sent and received lists with receipts, system notices, share-in. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

	private static File file(String path, byte[] bytes) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	/** The teacher, from the home screen, opens the compose screen through the sent list. */
	private static SendNotificationActivity compose() {
		tap(module(home("2", TEACHER), "发送通知", SendNotificationListActivity.class), "发布通知");
		SendNotificationActivity compose = openNext();
		ShadowToast.reset();
		return compose;
	}

	/** On the picker the view opens (receivers or names), ticks one child of 一年级1班 and confirms. */
	private static void pick(Activity compose, int view, String child) {
		click(compose, view);
		forResult(compose, (StudentListActivity picker) -> {
			tap(picker, "一年级1班");
			tap(picker, child);
			click(picker, R.id.nav_btn_right);
		});
	}

	/** The status-bar notice of the last send. */
	private static android.app.Notification statusBar() {
		return notification(SendNotificationService.NID);
	}

	/** Runs the send service the compose screen started (the request goes to the server) and answers its status-bar text. */
	private static String runSendService() {
		runService(SendNotificationService.class);
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		return shadowOf(statusBar()).getContentText().toString();
	}

	private static String send(SendNotificationActivity compose) {
		click(compose, R.id.nav_btn_right);
		return runSendService();
	}

	/** The phone's pictures as the media store answers the gallery (DATA, _ID), oldest first. */
	public static class Gallery extends TestSupport.SharingApp {
		static String[] paths = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < paths.length; i++) c.addRow(new Object[]{paths[i], i + 1});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	/** A teacher picks a child, writes with its name put in, adds two pictures and drops one, records, asks for receipts and sends. */
	@Test
	public void teacherSendsNotice() throws Exception {
		SchoolServer server = server();
		String dcim = Environment.getExternalStorageDirectory() + "/DCIM/";
		Gallery.paths = new String[]{file(dcim + "a.jpg", new byte[]{1, 2, 3}).getPath(), file(dcim + "b.jpg", new byte[]{4, 5}).getPath()};
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		SendNotificationActivity compose = compose();
		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		assertEquals("王小明", text(compose, R.id.school_notif_rec_edit));
		type(compose, R.id.school_notif_content, "明天春游，请");
		pick(compose, R.id.txtAddStudentName, "王小明妈妈");
		((TextView) compose.findViewById(R.id.school_notif_content)).append("带好水杯。");

		ViewGroup images = compose.findViewById(R.id.images);
		images.getChildAt(0).performClick();
		forResult(compose, (ChooseImageActivity gallery) -> {
			ViewGroup grid = gallery.findViewById(R.id.gridview);
			await(() -> grid.getChildCount() == 3);
			grid.getChildAt(1).findViewById(R.id.thumbnail_cb).performClick();
			grid.getChildAt(2).findViewById(R.id.thumbnail_cb).performClick();
			tap(gallery, "完成(2/2)");
		});
		assertEquals(3, images.getChildCount());
		images.getChildAt(0).findViewById(R.id.image1).performClick();
		forResult(compose, (ViewSelectedImageActivity preview) -> {
			assertEquals("1/2", text(preview, R.id.nav_title));
			click(preview, R.id.nav_btn_right);
			assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick());
			click(preview, R.id.btn_back);
		});
		assertEquals(2, images.getChildCount());

		record(compose, 2100);
		assertEquals(View.VISIBLE, compose.findViewById(R.id.btn_play).getVisibility());
		compose.findViewById(R.id.is_return).performClick();
		tap(compose, "发布");
		assertTrue(compose.isFinishing());
		assertEquals("通知发布成功", runSendService());
		assertEquals("sendNotification", shadowOf(statusBar().contentIntent).getSavedIntent().getStringExtra("to"));

		JsonObject notice = server.list("notices").get(0).getAsJsonObject();
		assertEquals("明天春游，请王小明带好水杯。", notice.get("content").getAsString());
		assertEquals("[\"S1\"]", notice.get("receivers").toString());
		assertEquals("1", notice.get("need_return").getAsString());
		JsonArray files = notice.getAsJsonArray("attachments");
		assertEquals(3, files.get(0).getAsJsonObject().get("length").getAsInt());
		assertArrayEquals(new byte[]{1, 2, 3}, server.upload(files.get(1).getAsJsonObject().get("url").getAsString()).bytes);
		Notification stored = new DbUtil(app()).getNotificationById(notice.get("id").getAsInt());
		assertEquals(notice.get("title").getAsString(), stored.Title);
		assertEquals("张老师", stored.Sender);
	}

	/** An image dropped from the preview's pages leaves the pager, and the other image's page stays. */
	@Test
	public void droppedPreviewPageLeavesThePager() {
		View first = new View(app()), second = new View(app());
		List<View> pages = new ArrayList<>(Arrays.asList(first, second));
		ViewPager pager = new ViewPager(app());
		ViewSelectedImagePagerAdapter adapter = new ViewSelectedImagePagerAdapter(pages);
		pager.setAdapter(adapter);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager); // shown on a screen
		idle();
		assertEquals(2, pager.getChildCount());
		pages.remove(first);
		adapter.notifyDataSetChanged();
		assertEquals(1, pager.getChildCount());
		assertEquals(second, pager.getChildAt(0));
	}

	/** Compose refuses in order: no receivers, no title, no content; text stops at 180; a short clip is dropped; a pick emptied again is refused by the server. */
	@Test
	public void composeRules() throws Exception {
		server();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		SendNotificationActivity compose = compose();
		click(compose, R.id.nav_btn_right);
		assertEquals("请选择接收人", ShadowToast.getTextOfLatestToast());
		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		type(compose, R.id.edit_title, "");
		click(compose, R.id.nav_btn_right);
		assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
		type(compose, R.id.edit_title, "通知");
		click(compose, R.id.nav_btn_right);
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		assertEquals("请填写内容", toastOfText(compose, "存储为模板"));

		char[] text = new char[200];
		Arrays.fill(text, '字');
		type(compose, R.id.school_notif_content, new String(text));
		assertEquals(180, ((TextView) compose.findViewById(R.id.school_notif_content)).length());
		assertEquals("还可以输入0个字", text(compose, R.id.text_sts));
		record(compose, 100);
		assertEquals("录音太短", text(compose, R.id.btn_record));

		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		assertEquals("", text(compose, R.id.school_notif_rec_edit));
		assertEquals("请选择接收人", send(compose));
	}

	/** A server that answers an error page instead of JSON: the status bar tells it. */
	@Test
	public void serverErrorPageIsToldInTheStatusBar() {
		SchoolServer server = server();
		SendNotificationActivity compose = compose();
		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		type(compose, R.id.school_notif_content, "周五放假");
		server.failing.add("send_notice");
		assertEquals("亲，数据塞车了", send(compose));
	}

	/** Picks a template of a category through the two template screens; answers the content it puts in. */
	private static String template(SendNotificationActivity compose, String category, String template) {
		tap(compose, "选择模板");
		forResult(compose, (ChooseTemplateActivity categories) -> {
			tap(categories, category);
			forResult(categories, (TemplateListActivity templates) -> tap(templates, template));
		});
		return text(compose, R.id.school_notif_content);
	}

	/** A school template replaces the content; the content saved as a template is then one of the teacher's own. */
	@Test
	public void teacherUsesAndSavesTemplates() {
		server();
		SendNotificationActivity compose = compose();
		String meeting = "各位家长：本周五下午三点召开家长会，请准时参加。";
		type(compose, R.id.school_notif_content, "旧内容");
		assertEquals(meeting, template(compose, "家长会", meeting));
		type(compose, R.id.school_notif_content, "请家长签字后交回回执。");
		assertEquals("模板保存成功", toastOfText(compose, "存储为模板"));
		assertEquals("请家长签字后交回回执。", template(compose, "我的通知模板", "请家长签字后交回回执。"));
	}

	/** The sent list, opened from the status-bar notice of the send: the new notice first with its counts, then older pages. */
	@Test
	public void teacherPagesSentList() {
		SchoolServer server = server();
		SendNotificationActivity compose = compose();
		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		type(compose, R.id.school_notif_content, "周五放假");
		send(compose);
		JsonArray notices = server.list("notices");
		for (int i = 0; i < 15; i++) {
			JsonObject older = notices.get(0).getAsJsonObject().deepCopy();
			older.addProperty("id", 900 + i);
			notices.add(older);
		}

		open(shadowOf(statusBar().contentIntent).getSavedIntent());
		SendNotificationListActivity sent = openNext();
		PullToRefreshListView list = sent.findViewById(R.id.listview);
		await(sent, "共发：1");
		assertTrue(byText(list, "发送至 王小明") != null && byText(list, "签收：0") != null && byText(list, "周五放假") != null);
		assertEquals(15 + 2, list.getRefreshableView().getCount());
		assertEquals(null, pullUp(list));
		assertEquals(16 + 2, list.getRefreshableView().getCount());
		assertEquals("没有更多数据了", pullUp(list));
	}

	/** The parent finds the teacher's notice, opens it and signs it; the teacher's list counts the receipt and opens the receipt page. */
	@Test
	public void parentReadsNoticeTeacherSeesReceipt() {
		SchoolServer server = server();
		SendNotificationActivity compose = compose();
		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		type(compose, R.id.edit_title, "春游通知");
		type(compose, R.id.school_notif_content, "明天春游");
		compose.findViewById(R.id.is_return).performClick();
		send(compose);
		int id = server.list("notices").get(0).getAsJsonObject().get("id").getAsInt();

		StudentHomeActivity parent = home("1", PARENT);
		tap(parent, "学校通知");
		NotificationListActivity received = openNext();
		tap(received, "春游通知");
		LookAskForActivity look = openNext();
		assertEquals("http://school-app.example/notice.aspx?id=" + id + "&type=notice", loadedUrl(look));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		await(() -> server.find("notices", "id", id).getAsJsonObject("returns").has("S1"));

		SendNotificationListActivity sent = module(home("2", TEACHER), "发送通知", SendNotificationListActivity.class);
		await(sent, "签收：1");
		tap(sent, "春游通知");
		tap(openNext(), "查看回执");
		LookReturnActivity receipts = openNext();
		assertEquals("http://app.campus.example/ESApp_Leave/get_notice_statistical_receipt.aspx?id=" + id + "&mobile=13900000001", loadedUrl(receipts));
	}

	/** A notice to another child of the class does not reach this parent's list. */
	@Test
	public void noticeReachesOnlyItsReceivers() {
		server();
		SendNotificationActivity compose = compose();
		pick(compose, R.id.school_notif_rec_edit, "李小红");
		type(compose, R.id.school_notif_content, "请李小红家长来校");
		send(compose);
		StudentHomeActivity parent = home("1", PARENT);
		ShadowToast.reset();
		tap(parent, "学校通知");
		openNext();
		assertEquals("没有更多数据了", awaitToast());
	}

	/** The system notices, from the parent's home: every row from e校通. */
	@Test
	public void parentSeesSystemNotices() {
		server();
		SystemNotificationActivity system = module(home("1", PARENT), "系统通知", SystemNotificationActivity.class);
		await(system, "系统维护通知");
		assertTrue(byText(system, "欢迎使用e校通") != null);
		assertEquals("系统通知", text(system, R.id.nav_title));
		// Back on the home, the 消息 tab's summary row of the notices carries the same title.
		Activity home = open(new Intent(app(), StudentHomeActivity.class));
		tab(home, "message");
		View row = ((ViewGroup) home.findViewById(R.id.message_list)).getChildAt(0);
		assertEquals("系统通知 本周六22:00至24:00系统维护，期间暂停服务。", text(row, R.id.message_item_title) + " " + text(row, R.id.message_item_lastest_msg));
	}

	/** The detail screen, which nothing starts, shows a stored notice by its nid. */
	@Test
	public void detailShowsStoredNotice() {
		server();
		await(open(new Intent(app(), SystemNotificationActivity.class)), "系统维护通知");
		NotificationDetailActivity detail = open(new Intent(app(), NotificationDetailActivity.class).putExtra("nid", 602).putExtra("from", 3));
		View screen = detail.getWindow().getDecorView();
		assertTrue(byText(screen, "系统维护通知") != null && byText(screen, "来自 e校通") != null);
		assertTrue(byText(screen, "本周六22:00至24:00系统维护，期间暂停服务。") != null && byText(screen, "系统通知") != null);
	}

	/** Another app shares a file from its provider: logged out, the login opens; the teacher chooses 发布作业 or 发送通知 and the notice goes out with it; a parent is refused. */
	@Test
	public void sharedFileGoesOut() throws Exception {
		SchoolServer server = server();
		File pdf = file(Environment.getExternalStorageDirectory() + "/Download/课程表.pdf", new byte[]{7, 7});
		Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, TestSupport.SharingApp.share(pdf))
				.setClass(app(), ReceiveFileActivity.class);
		open(share);
		assertEquals(LoginActivity.class.getName(), awaitNextStarted().getComponent().getClassName());
		login("2", "13900000001", "123456");
		open(share);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(open(parcel(awaitNextStarted())), "课程表.pdf");
		open(share);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SendNotificationActivity compose = open(parcel(awaitNextStarted()));
		await(compose, "课程表.pdf");
		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		type(compose, R.id.school_notif_content, "新学期课程表");
		send(compose);
		JsonObject file = server.list("notices").get(0).getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject();
		assertArrayEquals(new byte[]{7, 7}, server.upload(file.get("url").getAsString()).bytes);

		login("1", "13800000001", "123456");
		ShadowToast.reset();
		assertTrue(open(share).isFinishing());
		assertEquals("您没有此权限！", ShadowToast.getTextOfLatestToast());
	}

	/** Without the record permission a press and release of 按住说话 keeps no clip. */
	@Test
	public void pressWithoutRecordPermissionKeepsNoClip() {
		server();
		SendNotificationActivity compose = compose();
		View button = compose.findViewById(R.id.btn_record);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, compose.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	/** A clip recorded within the 2 s that 录音太短 shows is kept with its controls. */
	@Test
	public void clipRecordedRightAfterAShortOneIsKept() throws Exception {
		server();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		SendNotificationActivity compose = compose();
		record(compose, 0);
		String clip = record(compose, 2100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the short press's reset is due
		assertEquals(View.VISIBLE, compose.findViewById(R.id.btn_play).getVisibility());
		assertTrue(new File(clip).exists());
	}

	/** The clip played to its end stops its progress timer. */
	@Test
	public void playedClipEndsItsProgressTimer() throws Exception {
		server();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		SendNotificationActivity compose = compose();
		String clip = record(compose, 2100);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Set<Thread> before = timerThreads();
		click(compose, R.id.btn_play);
		assertFalse(before.containsAll(timerThreads()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await(() -> before.containsAll(timerThreads()));
	}

	/** The gallery delivered again on coming back (as after the camera's permission question) lists each picture once and keeps the tick. */
	@Test
	public void galleryListedAgainOnResume() throws Exception {
		server();
		String dcim = Environment.getExternalStorageDirectory() + "/DCIM/";
		Gallery.paths = new String[]{file(dcim + "a.jpg", new byte[]{1}).getPath(), file(dcim + "b.jpg", new byte[]{2}).getPath()};
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityController<ChooseImageActivity> gallery = Robolectric.buildActivity(ChooseImageActivity.class).setup();
		GridView grid = gallery.get().findViewById(R.id.gridview);
		await(() -> grid.getChildCount() == 3);
		grid.getChildAt(1).findViewById(R.id.thumbnail_cb).performClick();
		gallery.pause().resume();
		idle();
		assertEquals(3, grid.getAdapter().getCount());
		tap(gallery.get(), "完成(1/2)");
		assertEquals(1, shadowOf(gallery.get()).getResultIntent().getStringArrayListExtra("urls").size());
	}
}
