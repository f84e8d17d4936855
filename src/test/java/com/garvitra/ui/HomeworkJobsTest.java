package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvitra.data.DbUtil;
import com.garvitra.service.AssignHomeworkService;
import com.garvitra.service.PlayService;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homework: the teacher assigns it, both lists show it and play its voice note, the detail pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkJobsTest {

	private SchoolServer server;
	private PlayService player;

	@Before
	public void setUp() {
		server = TestSupport.server();
		// The system's part: binding the lists to PlayService and the user's permissions.
		player = Robolectric.buildService(PlayService.class).create().get();
		shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
				new ComponentName(TestSupport.app(), PlayService.class), player.onBind(null));
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private static void find(View v, String text, List<View> found) {
		if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.equals(v.getContentDescription())) && v.isShown()) found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), text, found);
	}

	static View byText(View v, String text) {
		List<View> found = new ArrayList<>();
		find(v, text, found);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The view with a click handler that a view showing text sits in, or else its list row. */
	private static View target(Activity a, String text) {
		List<View> found = new ArrayList<>();
		find(a.getWindow().getDecorView(), text, found);
		for (View v : found) {
			while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
			if (v != null) return v;
		}
		return null;
	}

	/** Taps what shows text (or is described so), as a user's finger would. */
	static void tap(Activity a, String text) {
		TestSupport.await(() -> target(a, text) != null);
		View v = target(a, text);
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
	}

	/** Waits for the list row showing text and returns it. */
	private static View row(Activity a, String text) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		TestSupport.await(() -> byText(list, text) != null);
		View row = byText(list, text);
		while (row.getParent() != list) row = (View) row.getParent();
		return row;
	}

	private interface Step {
		void on(Activity screen);
	}

	/** Opens the screen the caller started for a result, lets the user act on it, hands its result back. */
	private static void forResult(Activity caller, Step step) {
		Intent request = TestSupport.awaitNextStarted();
		Activity screen = TestSupport.open(request);
		step.on(screen);
		TestSupport.await(screen::isFinishing);
		shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** In the receivers picker: all students, 确定. */
	private static void allStudents(Activity picker) {
		TestSupport.await(() -> !((SwipeRefreshLayout) picker.findViewById(R.id.swipeRefreshStuList)).isRefreshing());
		tap(picker, "全选学生");
		TestSupport.click(picker, R.id.nav_btn_right);
	}

	/** Holds 按住说话; the host's microphone writes an AMR clip of about 3 s where the recorder was told. */
	private static void record(Activity screen, long holdMillis) throws Exception {
		View button = screen.findViewById(R.id.btn_record);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mSensor"), "mRecorder");
		try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
			out.write("#!AMR\n".getBytes());
			for (int i = 0; i < 150; i++) {
				out.write(0x3c); // a 12.2 kbit/s frame: 20 ms in 32 bytes
				out.write(new byte[31]);
			}
		}
		Thread.sleep(holdMillis);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Runs the IntentService the screen started, as the system would (on the service's own thread). */
	private static void runService() {
		Intent intent;
		do intent = shadowOf(TestSupport.app()).getNextStartedService();
		while (!AssignHomeworkService.class.getName().equals(intent.getComponent().getClassName()));
		Robolectric.buildIntentService(AssignHomeworkService.class, intent).create().startCommand(0, 1);
	}

	/** Taps 发送 and waits until the service has told its success; returns what the server stored. */
	private JsonObject send(Activity screen) {
		int before = server.list("homeworks").size();
		TestSupport.click(screen, R.id.nav_btn_right);
		runService();
		TestSupport.await(() -> server.list("homeworks").size() > before && notice() != null && notice().contains("成功"));
		return server.list("homeworks").get(before).getAsJsonObject();
	}

	private static Notification lastNotification() {
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(AssignHomeworkService.HID);
	}

	private static String notice() {
		Notification n = lastNotification();
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** The teacher's way to the assign screen: home → 布置作业 → the assigned list → 布置作业. */
	private static Activity assignScreen() {
		Activity home = TestSupport.open(TestSupport.login("2", "13900000001", "123456"));
		tap(home, "布置作业");
		Activity list = TestSupport.open(TestSupport.awaitNextStarted());
		tap(list, "布置作业");
		return TestSupport.open(TestSupport.awaitNextStarted());
	}

	/** Job 1 with receivers, a voice note and content only; returns what the server stored. */
	private JsonObject assign(String content) throws Exception {
		Activity screen = assignScreen();
		TestSupport.click(screen, R.id.school_notif_rec_edit);
		forResult(screen, HomeworkJobsTest::allStudents);
		record(screen, 2100);
		TestSupport.type(screen, R.id.school_notif_content, content);
		return send(screen);
	}

	@Test
	public void teacherAssignsHomework() throws Exception {
		Activity screen = assignScreen();
		TestSupport.click(screen, R.id.school_notif_rec_edit);
		forResult(screen, HomeworkJobsTest::allStudents);
		assertEquals("一年级1班,二年级1班", ((TextView) screen.findViewById(R.id.school_notif_rec_edit)).getText().toString());
		tap(screen, "选择模板");
		forResult(screen, categories -> {
			tap(categories, "语文作业");
			forResult(categories, templates -> tap(templates, "朗读课文三遍，并背诵第二段。"));
		});
		TestSupport.click(screen, R.id.txtAddStudentName);
		forResult(screen, HomeworkJobsTest::allStudents);
		// The image picker's part: it hands back the path of a photo on the device.
		File photo = new File(screen.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		((ViewGroup) screen.findViewById(R.id.images)).getChildAt(0).performClick();
		ArrayList<String> urls = new ArrayList<>();
		urls.add(photo.getPath());
		shadowOf(screen).receiveResult(TestSupport.awaitNextStarted(), Activity.RESULT_OK, new Intent().putStringArrayListExtra("urls", urls));
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.images)).getChildCount());
		record(screen, 2100);
		screen.findViewById(R.id.rb2).performClick();

		JsonObject hw = send(screen);
		assertTrue(screen.isFinishing());
		assertEquals("作业发送成功", notice());
		assertEquals("数学", hw.get("subject").getAsString());
		assertEquals("朗读课文三遍，并背诵第二段。李小红、王小明", hw.get("content").getAsString());
		assertEquals("[\"S2\",\"S1\",\"S3\"]", hw.get("receivers").toString());
		assertEquals(2, hw.getAsJsonArray("attachments").get(0).getAsJsonObject().get("type").getAsInt());
		assertEquals(3, hw.getAsJsonArray("attachments").get(0).getAsJsonObject().get("length").getAsInt());
		assertEquals(1, hw.getAsJsonArray("attachments").get(1).getAsJsonObject().get("type").getAsInt());
		assertEquals("数学", new DbUtil(TestSupport.app()).getHomeWorkById(hw.get("id").getAsInt()).Subject);
	}

	@Test
	public void sharedFilesGoWithHomework() throws Exception {
		TestSupport.login("2", "13900000001", "123456");
		File file = new File(TestSupport.app().getCacheDir(), "作业说明.pdf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("%PDF-1.4".getBytes());
		}
		ArrayList<Uri> streams = new ArrayList<>();
		streams.add(Uri.fromFile(file));
		Robolectric.buildActivity(ReceiveFileActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)).setup();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Activity screen = TestSupport.open(TestSupport.awaitNextStarted());
		assertEquals(1, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		TestSupport.click(screen, R.id.school_notif_rec_edit);
		forResult(screen, HomeworkJobsTest::allStudents);
		TestSupport.type(screen, R.id.school_notif_content, "阅读附件");

		JsonObject attachment = send(screen).getAsJsonArray("attachments").get(0).getAsJsonObject();
		assertEquals(3, attachment.get("type").getAsInt());
		assertEquals("%PDF-1.4", new String(server.upload(attachment.get("url").getAsString()).bytes));
	}

	@Test
	public void teacherListPlaysTheVoiceNote() throws Exception {
		String url = assign("背诵古诗").getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
		// Tapping the status-bar notice opens the teacher's home, which opens the list.
		TestSupport.open(shadowOf(lastNotification().contentIntent).getSavedIntent());
		Activity list = TestSupport.open(TestSupport.awaitNextStarted());
		View bar = row(list, "背诵古诗").findViewById(R.id.play_voice);
		assertEquals("发送至 一年级1班,二年级1班", ((TextView) row(list, "背诵古诗").findViewById(R.id.user)).getText().toString());

		// The host's media player knows the clip: 3 s long, ready after 0.1 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://app.example" + url), new ShadowMediaPlayer.MediaInfo(3000, 100));
		bar.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(player.isPlaying());
		assertEquals("3''", ((TextView) bar.findViewById(R.id.play_time)).getText().toString());
		assertEquals(R.drawable.all_phonetics_stop, shadowOf(((ImageView) bar.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.all_phonetics_play, shadowOf(((ImageView) bar.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void parentSeesTheChildsHomework() throws Exception {
		assign("完成口算练习");
		ActivityController<StudentHomeActivity> home = Robolectric.buildActivity(StudentHomeActivity.class,
				TestSupport.login("1", "13800000001", "123456")).setup();
		tap(home.get(), "家庭作业");
		home.pause();
		Activity list = TestSupport.open(TestSupport.awaitNextStarted());
		assertEquals("发自 张老师", ((TextView) row(list, "完成口算练习").findViewById(R.id.user)).getText().toString());
		list.finish();
		home.resume();
		View message = byText(home.get().findViewById(R.id.message_list), "家庭作业");
		while (message.getId() != R.id.v_id) message = (View) message.getParent();
		assertEquals("完成口算练习", ((TextView) message.findViewById(R.id.message_item_lastest_msg)).getText().toString());
	}

	@Test
	public void detailPageSendsReceiptAndSavesTemplate() throws Exception {
		int id = assign("观察月亮并画下来").get("id").getAsInt();
		TestSupport.open(shadowOf(lastNotification().contentIntent).getSavedIntent());
		Activity list = TestSupport.open(TestSupport.awaitNextStarted());
		tap(list, "观察月亮并画下来");
		Activity web = TestSupport.open(TestSupport.awaitNextStarted());
		assertEquals("http://esapp.example/notice.aspx?id=" + id + "&type=homework",
				shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl());
		TestSupport.await(() -> server.find("homeworks", "id", id).getAsJsonObject("returns").has("T101"));

		ShadowToast.reset();
		tap(web, "存储为模板");
		assertEquals("模板保存成功", TestSupport.awaitToast());
		JsonObject saved = server.find("templates", "Content", "观察月亮并画下来");
		assertEquals(7, saved.get("TemplateCategoryId").getAsInt());
		assertEquals("T101", saved.get("owner").getAsString());
	}

	@Test
	public void detailActivityShowsTheStoredHomework() throws Exception {
		int id = assign("整理书包").get("id").getAsInt();
		Activity detail = Robolectric.buildActivity(HomeWorkDetailActivity.class,
				new Intent(TestSupport.app(), HomeWorkDetailActivity.class).putExtra("hid", id)).setup().get();
		assertEquals("语文", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("发送至 一年级1班,二年级1班", ((TextView) detail.findViewById(R.id.user)).getText().toString());
		assertEquals("整理书包", ((TextView) detail.findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void assignChecksItsFieldsAndDropsShortClips() throws Exception {
		Activity screen = assignScreen();
		TestSupport.click(screen, R.id.nav_btn_right);
		assertEquals("请选择接收人", ShadowToast.getTextOfLatestToast());
		TestSupport.click(screen, R.id.school_notif_rec_edit);
		forResult(screen, HomeworkJobsTest::allStudents);
		((RadioGroup) screen.findViewById(R.id.school_rg_subject)).clearCheck();
		TestSupport.click(screen, R.id.nav_btn_right);
		assertEquals("请选择科目", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.rb3).performClick();
		TestSupport.click(screen, R.id.nav_btn_right);
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		record(screen, 0);
		assertEquals("录音太短", ((TextView) screen.findViewById(R.id.btn_record)).getText().toString());
		TestSupport.type(screen, R.id.school_notif_content, "预习第五课");
		JsonObject hw = send(screen);
		assertEquals("英语", hw.get("subject").getAsString());
		assertEquals(0, hw.getAsJsonArray("attachments").size());
	}

	@Test
	public void refusedHomeworkIsToldInTheNoticeAndNotStored() throws Exception {
		Activity screen = assignScreen();
		TestSupport.click(screen, R.id.school_notif_rec_edit);
		forResult(screen, HomeworkJobsTest::allStudents);
		TestSupport.type(screen, R.id.school_notif_content, "抄写生字");
		server.reset(); // the login has expired on the server
		TestSupport.click(screen, R.id.nav_btn_right);
		runService();
		TestSupport.await(() -> "登录已失效，请重新登录".equals(notice()));
		assertEquals(0, server.list("homeworks").size());
		assertNull(new DbUtil(TestSupport.app()).getHomeWorkList(101, 2));
	}

	@Test
	public void voiceBarTellsErrorsAndStopsOnSecondTap() throws Exception {
		String url = "http://app.example" + assign("听写词语").getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
		TestSupport.open(shadowOf(lastNotification().contentIntent).getSavedIntent());
		Activity list = TestSupport.open(TestSupport.awaitNextStarted());
		View bar = row(list, "听写词语").findViewById(R.id.play_voice);
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("unreachable"));
		bar.performClick();
		assertEquals("播放错误!", ShadowToast.getTextOfLatestToast());

		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		bar.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		bar.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.all_phonetics_play, shadowOf(((ImageView) bar.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());
	}
}
