package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notice jobs: compose and send, templates, the sent and received lists with receipts, system notices, share-in. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

	/** The visible view showing exactly this text, or null. */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** Waits until the screen shows the text. */
	private static View await(Activity a, String text) {
		View[] v = new View[1];
		TestSupport.await(() -> (v[0] = find(a.getWindow().getDecorView(), text)) != null);
		return v[0];
	}

	/** Taps what shows the text: the view or row that handles the tap (a list row through its list). */
	private static void tap(Activity a, String text) {
		View v = await(a, text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.hasOnClickListeners()) {
			assertTrue(v.performClick());
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int p = list.getPositionForView(v);
			list.performItemClick(v, p, list.getItemIdAtPosition(p));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An intent as the system hands it from screen to screen: a copy through a Parcel. */
	private static Intent parcel(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Opens the screen the caller started for a result. */
	private static <T extends Activity> T forResult(Activity caller) {
		return open(parcel(shadowOf(caller).peekNextStartedActivityForResult().intent));
	}

	/** The screen started for a result hands it back to its caller. */
	private static void result(Activity from, Activity to) {
		Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), parcel(shadowOf(from).getResultIntent()));
	}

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
		TeacherHomeActivity home = open(login("2", "13900000001", "123456"));
		tap(home, "发送通知");
		tap(open(awaitNextStarted()), "发布通知");
		SendNotificationActivity compose = open(awaitNextStarted());
		ShadowToast.reset();
		return compose;
	}

	/** On the picker the view opens (receivers or names), ticks one child of 一年级1班 and confirms. */
	private static void pick(Activity compose, int view, String child) {
		click(compose, view);
		StudentListActivity picker = forResult(compose);
		tap(picker, "一年级1班");
		tap(picker, child);
		click(picker, R.id.nav_btn_right);
		result(picker, compose);
	}

	/** The status-bar notice of the last send. */
	private static android.app.Notification statusBar() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(SendNotificationService.NID);
	}

	/** Runs the send service the compose screen started (the request goes to the server) and answers its status-bar text. */
	private static String runService() {
		Robolectric.buildIntentService(SendNotificationService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		return shadowOf(statusBar()).getContentText().toString();
	}

	private static String send(SendNotificationActivity compose) {
		click(compose, R.id.nav_btn_right);
		return runService();
	}

	/** The phone's pictures as the media store answers the gallery (DATA, _ID), oldest first. */
	public static class Gallery extends ContentProvider {
		static String[] paths = {};

		@Override
		public boolean onCreate() {
			return true;
		}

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

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** An AMR-NB clip of the given seconds (50 frames of mode 7 a second), as the microphone would leave it. */
	private static byte[] amr(int seconds) {
		byte[] b = new byte[6 + seconds * 50 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
		for (int i = 6; i < b.length; i += 32) b[i] = 0x3c;
		return b;
	}

	private static void touch(View v, int action, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
	}

	/** Holds the record button for the time; Robolectric's recorder writes nothing, so the clip is put where the app named it. */
	private static void record(SendNotificationActivity compose, long millis, byte[] clip) throws Exception {
		View button = compose.findViewById(R.id.btn_record);
		touch(button, MotionEvent.ACTION_DOWN, 10);
		file(Environment.getExternalStorageDirectory() + "/_ESApp/video/" + ReflectionHelpers.getField(compose, "fileName"), clip);
		Thread.sleep(millis);
		touch(button, MotionEvent.ACTION_UP, 10);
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
		assertEquals("王小明", ((TextView) compose.findViewById(R.id.school_notif_rec_edit)).getText().toString());
		type(compose, R.id.school_notif_content, "明天春游，请");
		pick(compose, R.id.txtAddStudentName, "王小明妈妈");
		((TextView) compose.findViewById(R.id.school_notif_content)).append("带好水杯。");

		ViewGroup images = compose.findViewById(R.id.images);
		images.getChildAt(0).performClick();
		ChooseImageActivity gallery = forResult(compose);
		ViewGroup grid = gallery.findViewById(R.id.gridview);
		TestSupport.await(() -> grid.getChildCount() == 3);
		grid.getChildAt(1).findViewById(R.id.thumbnail_cb).performClick();
		grid.getChildAt(2).findViewById(R.id.thumbnail_cb).performClick();
		tap(gallery, "完成(2/2)");
		result(gallery, compose);
		assertEquals(3, images.getChildCount());
		images.getChildAt(0).findViewById(R.id.image1).performClick();
		ViewSelectedImageActivity preview = forResult(compose);
		assertEquals("1/2", ((TextView) preview.findViewById(R.id.nav_title)).getText().toString());
		click(preview, R.id.nav_btn_right);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick());
		click(preview, R.id.btn_back);
		result(preview, compose);
		assertEquals(2, images.getChildCount());

		record(compose, 2100, amr(3));
		assertEquals(View.VISIBLE, compose.findViewById(R.id.btn_play).getVisibility());
		compose.findViewById(R.id.is_return).performClick();
		tap(compose, "发布");
		assertTrue(compose.isFinishing());
		assertEquals("通知发布成功", runService());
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
		ShadowToast.reset();
		tap(compose, "存储为模板");
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());

		char[] text = new char[200];
		Arrays.fill(text, '字');
		type(compose, R.id.school_notif_content, new String(text));
		assertEquals(180, ((TextView) compose.findViewById(R.id.school_notif_content)).length());
		assertEquals("还可以输入0个字", ((TextView) compose.findViewById(R.id.text_sts)).getText().toString());
		record(compose, 100, amr(1));
		assertEquals("录音太短", ((TextView) compose.findViewById(R.id.btn_record)).getText().toString());

		pick(compose, R.id.school_notif_rec_edit, "王小明妈妈");
		assertEquals("", ((TextView) compose.findViewById(R.id.school_notif_rec_edit)).getText().toString());
		assertEquals("请选择接收人", send(compose));
	}

	/** Picks a template of a category through the two template screens; answers the content it puts in. */
	private static String template(SendNotificationActivity compose, String category, String template) {
		tap(compose, "选择模板");
		ChooseTemplateActivity categories = forResult(compose);
		tap(categories, category);
		TemplateListActivity templates = forResult(categories);
		tap(templates, template);
		result(templates, categories);
		result(categories, compose);
		return ((TextView) compose.findViewById(R.id.school_notif_content)).getText().toString();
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
		tap(compose, "存储为模板");
		assertEquals("模板保存成功", awaitToast());
		assertEquals("请家长签字后交回回执。", template(compose, "我的通知模板", "请家长签字后交回回执。"));
	}

	/** A finger drags the view by dy pixels (down > 0) and lets go. */
	private static void drag(View v, int dy) {
		touch(v, MotionEvent.ACTION_DOWN, 300);
		for (int i = 1; i <= 10; i++) touch(v, MotionEvent.ACTION_MOVE, 300 + dy * i / 10);
		touch(v, MotionEvent.ACTION_UP, 300 + dy);
	}

	/** Swipes up to the end of the list, where the last swipe asks for the next page; answers the toast, if any. */
	private static String pullUp(PullToRefreshListView list) {
		int rows = list.getRefreshableView().getCount();
		ShadowToast.reset();
		for (int i = 0; i < 30 && list.getRefreshableView().getCount() == rows && ShadowToast.getLatestToast() == null; i++) {
			drag(list, -300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			TestSupport.await(() -> !list.isRefreshing());
		}
		return ShadowToast.getTextOfLatestToast();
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
		SendNotificationListActivity sent = open(awaitNextStarted());
		PullToRefreshListView list = sent.findViewById(R.id.listview);
		await(sent, "共发：1");
		assertTrue(find(list, "发送至 王小明") != null && find(list, "签收：0") != null && find(list, "周五放假") != null);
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

		StudentHomeActivity parent = open(login("1", "13800000001", "123456"));
		tap(parent, "学校通知");
		NotificationListActivity received = open(awaitNextStarted());
		tap(received, "春游通知");
		LookAskForActivity look = open(awaitNextStarted());
		assertEquals("http://school-app.example/notice.aspx?id=" + id + "&type=notice",
				shadowOf((WebView) look.findViewById(R.id.web_content)).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestSupport.await(() -> server.find("notices", "id", id).getAsJsonObject("returns").has("S1"));

		TeacherHomeActivity home = open(login("2", "13900000001", "123456"));
		tap(home, "发送通知");
		SendNotificationListActivity sent = open(awaitNextStarted());
		await(sent, "签收：1");
		tap(sent, "春游通知");
		tap(open(awaitNextStarted()), "查看回执");
		LookReturnActivity receipts = open(awaitNextStarted());
		assertEquals("http://app.campus.example/ESApp_Leave/get_notice_statistical_receipt.aspx?id=" + id + "&mobile=13900000001",
				shadowOf((WebView) receipts.findViewById(R.id.web_content)).getLastLoadedUrl());
	}

	/** A notice to another child of the class does not reach this parent's list. */
	@Test
	public void noticeReachesOnlyItsReceivers() {
		server();
		SendNotificationActivity compose = compose();
		pick(compose, R.id.school_notif_rec_edit, "李小红");
		type(compose, R.id.school_notif_content, "请李小红家长来校");
		send(compose);
		StudentHomeActivity parent = open(login("1", "13800000001", "123456"));
		ShadowToast.reset();
		tap(parent, "学校通知");
		open(awaitNextStarted());
		assertEquals("没有更多数据了", awaitToast());
	}

	/** The system notices, from the parent's home: every row from e校通. */
	@Test
	public void parentSeesSystemNotices() {
		server();
		StudentHomeActivity home = open(login("1", "13800000001", "123456"));
		tap(home, "系统通知");
		SystemNotificationActivity system = open(awaitNextStarted());
		await(system, "系统维护通知");
		assertTrue(find(system.getWindow().getDecorView(), "欢迎使用e校通") != null);
		assertEquals("系统通知", ((TextView) system.findViewById(R.id.nav_title)).getText().toString());
	}

	/** The detail screen, which nothing starts, shows a stored notice by its nid. */
	@Test
	public void detailShowsStoredNotice() {
		server();
		await(open(new Intent(app(), SystemNotificationActivity.class)), "系统维护通知");
		NotificationDetailActivity detail = open(new Intent(app(), NotificationDetailActivity.class).putExtra("nid", 602).putExtra("from", 3));
		View screen = detail.getWindow().getDecorView();
		assertTrue(find(screen, "系统维护通知") != null && find(screen, "来自 e校通") != null);
		assertTrue(find(screen, "本周六22:00至24:00系统维护，期间暂停服务。") != null && find(screen, "系统通知") != null);
	}

	/** Another app shares a file: logged out, the login opens; the teacher chooses 发布作业 or 发送通知 and the notice goes out with it; a parent is refused. */
	@Test
	public void sharedFileGoesOut() throws Exception {
		SchoolServer server = server();
		File pdf = file(Environment.getExternalStorageDirectory() + "/Download/课程表.pdf", new byte[]{7, 7});
		Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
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
}
