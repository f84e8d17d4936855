/*
 * Robolectric tests drive the homework screens end to end against the SchoolServer from
 * TestSupport. They cover the teacher's path through the assign screen, AssignHomeworkService's
 * upload, the stored JSON record and local database row, and then the teacher and parent lists,
 * voice-note playback and the detail pages. setUp hands bindService a real PlayService, so list
 * rows play through the same instance the assertions inspect. send expects a screen whose fields
 * pass validation, because it waits for a new server record and a success notice. The playback
 * tests register clip data on ShadowMediaPlayer before tapping, then advance the main looper to
 * move playback along.
 */
package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.garvitra.data.DbUtil;
import com.garvitra.service.AssignHomeworkService;
import com.garvitra.service.PlayService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homework: the teacher assigns it, both lists show it and play its voice note, the detail pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkJobsTest {

	/**
	 * The fake server that the tests read through list, find and upload; reset and failing make it
	 * refuse or fail requests.
	 */
	private SchoolServer server;
	/**
	 * Created directly rather than by the app, so tests can call isPlaying on the exact player the
	 * lists use.
	 */
	private PlayService player;

	@Before
	public void setUp() {
		// Obtained before any screen opens, so every login and assign request in the test reaches
		// this server.
		server = TestSupport.server();
		// The system's part: binding the lists to PlayService and the user's permissions.
		player = Robolectric.buildService(PlayService.class).create().get();
		// Any bindService for the PlayService component receives this instance's binder, so list
		// playback and the assertions share one player.
		shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
				new ComponentName(TestSupport.app(), PlayService.class), player.onBind(null));
		// Granted up front for the recording and file-reading steps the tests perform.
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Waits for the list row showing text and returns it. */
	private static View row(Activity a, String text) {
		// Rows live in the inner ListView of the pull-to-refresh wrapper, not in the wrapper
		// itself.
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
		// The list fills asynchronously, so this waits until some view carrying the text appears.
		TestSupport.await(() -> TestSupport.byText(list, text) != null);
		// From the matched text view, the loop climbs to the list's direct child, so callers can
		// find sibling views such as play_voice or user in the same row.
		View row = TestSupport.byText(list, text);
		while (row.getParent() != list) row = (View) row.getParent();
		return row;
	}

	/** Taps 发送 and waits until the service has told its success; returns what the server stored. */
	private JsonObject send(Activity screen) {
		// Counting first lets the wait spot the new record and get(before) pick it: with 0 records
		// stored, the new one is at index 0.
		int before = server.list("homeworks").size();
		// nav_btn_right is the send button; it queues AssignHomeworkService work, which runService
		// then executes.
		TestSupport.click(screen, R.id.nav_btn_right);
		TestSupport.runService(AssignHomeworkService.class);
		// Both conditions are needed: a stored record alone does not show that the service has
		// posted its success notice.
		TestSupport.await(() -> server.list("homeworks").size() > before && notice() != null && notice().contains("成功"));
		return server.list("homeworks").get(before).getAsJsonObject();
	}

	/**
	 * Text of the notification posted under AssignHomeworkService.HID, or null while none is
	 * posted; send and the failure tests poll it.
	 */
	private static String notice() {
		Notification n = TestSupport.notification(AssignHomeworkService.HID);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** The teacher's way to the assign screen: home → 布置作业 → the assigned list → 布置作业. */
	private static Activity assignScreen() {
		// Role "2" with TEACHER opens the teacher home, whose 布置作业 entry must lead to
		// AssignHomeWorkListActivity.
		Activity list = TestSupport.module(TestSupport.home("2", TestSupport.TEACHER), "布置作业", AssignHomeWorkListActivity.class);
		TestSupport.tap(list, "布置作业");
		// openNext opens the activity that the tap started.
		return TestSupport.openNext();
	}

	/** Job 1 with receivers, a voice note and content only; returns what the server stored. */
	private JsonObject assign(String content) throws Exception {
		// Skips the template, subject and photo, so the record keeps the form's default subject,
		// which the detail test reads back as 语文. The voice clip becomes attachment 0, whose url
		// later tests read.
		Activity screen = assignScreen();
		TestSupport.pickAllStudents(screen);
		TestSupport.record(screen, 2100);
		TestSupport.type(screen, R.id.school_notif_content, content);
		return send(screen);
	}

	@Test
	public void teacherAssignsHomework() throws Exception {
		Activity screen = assignScreen();
		TestSupport.pickAllStudents(screen);
		// Picking all students fills the receivers field with both class names, comma-separated.
		assertEquals("一年级1班,二年级1班", TestSupport.text(screen, R.id.school_notif_rec_edit));
		TestSupport.tap(screen, "选择模板");
		// The category list and then the template list each return their choice to the screen that
		// started them.
		TestSupport.forResult(screen, categories -> {
			TestSupport.tap(categories, "语文作业");
			TestSupport.forResult(categories, templates -> TestSupport.tap(templates, "朗读课文三遍，并背诵第二段。"));
		});
		// The student picker's answer appends the chosen names to the content, giving the template
		// text followed by 李小红、王小明.
		TestSupport.click(screen, R.id.txtAddStudentName);
		TestSupport.forResult(screen, TestSupport::allStudents);
		TestSupport.addPhoto(screen);
		TestSupport.record(screen, 2100);
		// rb2 is the subject stored as 数学.
		screen.findViewById(R.id.rb2).performClick();

		JsonObject hw = send(screen);
		// A successful send closes the assign screen.
		assertTrue(screen.isFinishing());
		assertEquals("作业发送成功", notice());
		assertEquals("数学", hw.get("subject").getAsString());
		assertEquals("朗读课文三遍，并背诵第二段。李小红、王小明", hw.get("content").getAsString());
		// Compared as exact JSON text, so the order of the student ids matters.
		assertEquals("[\"S2\",\"S1\",\"S3\"]", hw.get("receivers").toString());
		// The voice clip is attachment 0 with type 2; a 2100 ms recording is stored with length 3.
		// The photo follows as type 1.
		assertEquals(2, hw.getAsJsonArray("attachments").get(0).getAsJsonObject().get("type").getAsInt());
		assertEquals(3, hw.getAsJsonArray("attachments").get(0).getAsJsonObject().get("length").getAsInt());
		assertEquals(1, hw.getAsJsonArray("attachments").get(1).getAsJsonObject().get("type").getAsInt());
		// The local database also keeps the record under the id the server gave it.
		assertEquals("数学", new DbUtil(TestSupport.app()).getHomeWorkById(hw.get("id").getAsInt()).Subject);
	}

	@Test
	public void sharedFilesGoWithHomework() throws Exception {
		// Role "2" logs in as a teacher, which the receiving screen needs.
		TestSupport.login("2", "13900000001", "123456");
		// A real file on external storage gives one file Uri; SharingApp.share supplies a second
		// Uri for the same file, as another app would.
		File file = new File(Environment.getExternalStorageDirectory(), "作业说明.pdf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("%PDF-1.4".getBytes());
		}
		ArrayList<Uri> streams = new ArrayList<>();
		streams.add(Uri.fromFile(file));
		streams.add(TestSupport.SharingApp.share(file));
		// Two streams in one ACTION_SEND_MULTIPLE reach ReceiveFileActivity, which asks where to
		// send them.
		Robolectric.buildActivity(ReceiveFileActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
				.setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)).setup();
		// Item 1 of that dialog leads to the assign screen that the rest of the test fills and
		// sends.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Activity screen = TestSupport.openNext();
		// Both shared streams appear in the attachment list before sending.
		assertEquals(2, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		TestSupport.pickAllStudents(screen);
		TestSupport.type(screen, R.id.school_notif_content, "阅读附件");

		// Each shared file is uploaded as its own attachment of type 3, and the stored bytes must
		// equal the file's "%PDF-1.4" content.
		JsonArray attachments = send(screen).getAsJsonArray("attachments");
		assertEquals(2, attachments.size());
		for (JsonElement attachment : attachments) {
			assertEquals(3, attachment.getAsJsonObject().get("type").getAsInt());
			assertEquals("%PDF-1.4", new String(server.upload(attachment.getAsJsonObject().get("url").getAsString()).bytes));
		}
	}

	@Test
	public void teacherListPlaysTheVoiceNote() throws Exception {
		// Attachment 0 is the voice note; its url is relative to the server host.
		String url = assign("背诵古诗").getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
		// Tapping the status-bar notice opens the teacher's home, which opens the list.
		TestSupport.open(shadowOf(TestSupport.notification(AssignHomeworkService.HID).contentIntent).getSavedIntent());
		Activity list = TestSupport.openNext();
		View bar = row(list, "背诵古诗").findViewById(R.id.play_voice);
		// The teacher's row shows 发送至 followed by the receivers text.
		assertEquals("发送至 一年级1班,二年级1班", TestSupport.text(row(list, "背诵古诗"), R.id.user));

		// The host's media player knows the clip: 3 s long, ready after 0.1 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://app.example" + url), new ShadowMediaPlayer.MediaInfo(3000, 100));
		bar.performClick();
		// 200 ms passes the clip's 100 ms preparation delay, so playback has started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(player.isPlaying());
		// The duration is shown in whole seconds with a '' suffix: 3000 ms shows as 3''.
		assertEquals("3''", TestSupport.text(bar, R.id.play_time));
		assertEquals(R.drawable.all_phonetics_stop, shadowOf(((ImageView) bar.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());

		// 4 s passes the end of the 3 s clip, so completion fires and the icon returns to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.all_phonetics_play, shadowOf(((ImageView) bar.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void parentSeesTheChildsHomework() throws Exception {
		// The homework is assigned first, then role "1" logs in as the child's parent.
		assign("完成口算练习");
		ActivityController<StudentHomeActivity> home = Robolectric.buildActivity(StudentHomeActivity.class,
				TestSupport.login("1", "13800000001", "123456")).setup();
		TestSupport.tap(home.get(), "家庭作业");
		// Pausing the home while the list is open and resuming it afterwards mirrors leaving and
		// returning, after which the home's message list is checked.
		home.pause();
		Activity list = TestSupport.openNext();
		// The parent's row shows 发自 followed by the teacher's name.
		assertEquals("发自 张老师", TestSupport.text(row(list, "完成口算练习"), R.id.user));
		list.finish();
		home.resume();
		// Climbs from the 家庭作业 text to the v_id item container, which holds the latest-message
		// view.
		View message = TestSupport.byText(home.get().findViewById(R.id.message_list), "家庭作业");
		while (message.getId() != R.id.v_id) message = (View) message.getParent();
		assertEquals("完成口算练习", TestSupport.text(message, R.id.message_item_lastest_msg));
	}

	@Test
	public void detailPageSendsReceiptAndSavesTemplate() throws Exception {
		int id = assign("观察月亮并画下来").get("id").getAsInt();
		TestSupport.open(shadowOf(TestSupport.notification(AssignHomeworkService.HID).contentIntent).getSavedIntent());
		Activity list = TestSupport.openNext();
		TestSupport.tap(list, "观察月亮并画下来");
		Activity web = TestSupport.openNext();
		// The list row opens a web page addressed by the homework id with type=homework.
		assertEquals("http://esapp.example/notice.aspx?id=" + id + "&type=homework", TestSupport.loadedUrl(web));
		// Opening the page records a read receipt under T101 in the homework's returns.
		TestSupport.await(() -> server.find("homeworks", "id", id).getAsJsonObject("returns").has("T101"));

		// Saving from the web page stores the homework content as a template owned by T101.
		assertEquals("模板保存成功", TestSupport.toastOfText(web, "存储为模板"));
		JsonObject saved = server.find("templates", "Content", "观察月亮并画下来");
		assertEquals(7, saved.get("TemplateCategoryId").getAsInt());
		assertEquals("T101", saved.get("owner").getAsString());
	}

	@Test
	public void parentListWithNoOneLoggedInOnlyGoesToTheStart() {
		// No login is stored in this test, so the list finishes during setup.
		ActivityController<HomeWorkListActivity> list = Robolectric.buildActivity(HomeWorkListActivity.class).setup();
		assertTrue(list.get().isFinishing());
		assertTrue(shadowOf(TestSupport.app()).getBoundServiceConnections().isEmpty()); // nor asks the server
		list.destroy();
		// Destroying it unbinds nothing, since no bind was ever made.
		assertTrue(shadowOf(TestSupport.app()).getUnboundServiceConnections().isEmpty());
	}

	@Test
	public void detailActivityShowsTheStoredHomework() throws Exception {
		int id = assign("整理书包").get("id").getAsInt();
		// The detail screen loads the homework by the "hid" extra.
		Activity detail = Robolectric.buildActivity(HomeWorkDetailActivity.class,
				new Intent(TestSupport.app(), HomeWorkDetailActivity.class).putExtra("hid", id)).setup().get();
		// The title is the subject; assign leaves the default, 语文.
		assertEquals("语文", TestSupport.text(detail, R.id.title));
		assertEquals("发送至 一年级1班,二年级1班", TestSupport.text(detail, R.id.user));
		assertEquals("整理书包", TestSupport.text(detail, R.id.content));
	}

	@Test
	public void assignChecksItsFieldsAndDropsShortClips() throws Exception {
		Activity screen = assignScreen();
		// Validation runs in order (receivers, then subject, then content), and each failed send
		// leaves the screen open.
		TestSupport.click(screen, R.id.nav_btn_right);
		assertEquals("请选择接收人", ShadowToast.getTextOfLatestToast());
		TestSupport.pickAllStudents(screen);
		((RadioGroup) screen.findViewById(R.id.school_rg_subject)).clearCheck();
		TestSupport.click(screen, R.id.nav_btn_right);
		assertEquals("请选择科目", ShadowToast.getTextOfLatestToast());
		// rb3 is the subject stored as 英语.
		screen.findViewById(R.id.rb3).performClick();
		TestSupport.click(screen, R.id.nav_btn_right);
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// A 0 ms recording is rejected as too short, so no voice attachment is sent.
		TestSupport.record(screen, 0);
		assertEquals("录音太短", TestSupport.text(screen, R.id.btn_record));
		TestSupport.type(screen, R.id.school_notif_content, "预习第五课");
		JsonObject hw = send(screen);
		assertEquals("英语", hw.get("subject").getAsString());
		assertEquals(0, hw.getAsJsonArray("attachments").size());
	}

	@Test
	public void refusedHomeworkIsToldInTheNoticeAndNotStored() throws Exception {
		Activity screen = assignScreen();
		TestSupport.pickAllStudents(screen);
		TestSupport.type(screen, R.id.school_notif_content, "抄写生字");
		// After reset the server rejects the stored login, so the service posts the relogin
		// message instead of storing anything.
		server.reset(); // the login has expired on the server
		TestSupport.click(screen, R.id.nav_btn_right);
		TestSupport.runService(AssignHomeworkService.class);
		TestSupport.await(() -> "登录已失效，请重新登录".equals(notice()));
		assertEquals(0, server.list("homeworks").size());
		// The local database likewise holds no homework list for this query.
		assertNull(new DbUtil(TestSupport.app()).getHomeWorkList(101, 2));
	}

	@Test
	public void serverErrorPageIsToldInTheNotice() throws Exception {
		Activity screen = assignScreen();
		TestSupport.pickAllStudents(screen);
		TestSupport.type(screen, R.id.school_notif_content, "抄写生字");
		// Naming add_homework in failing makes that request fail, and the notice shows the
		// service's error text.
		server.failing.add("add_homework");
		TestSupport.click(screen, R.id.nav_btn_right);
		TestSupport.runService(AssignHomeworkService.class);
		assertEquals("亲，数据塞车了", notice());
	}

	@Test
	public void voiceBarTellsErrorsAndStopsOnSecondTap() throws Exception {
		String url = "http://app.example" + assign("听写词语").getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
		TestSupport.open(shadowOf(TestSupport.notification(AssignHomeworkService.HID).contentIntent).getSavedIntent());
		Activity list = TestSupport.openNext();
		View bar = row(list, "听写词语").findViewById(R.id.play_voice);
		// The player's data source then throws IOException, and the bar shows a playback-error
		// toast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("unreachable"));
		bar.performClick();
		assertEquals("播放错误!", ShadowToast.getTextOfLatestToast());

		// Clears the registered exception so the next registration for the same URL takes effect.
		ShadowMediaPlayer.resetStaticState();
		// A preparation delay of 0 lets playback start on the next looper pass.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		bar.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		// A second tap on the playing bar stops it and resets the icon.
		bar.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.all_phonetics_play, shadowOf(((ImageView) bar.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cameraAnswerLeavesTheReceivers() {
		AssignHomeWorkActivity screen = (AssignHomeWorkActivity) assignScreen();
		screen.Taking_Photo(null); // the photo popup's 拍照
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera wrote its picture to EXTRA_OUTPUT and answers without data.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Picking no receivers and answering with null data must leave the receivers field empty.
		assertEquals("", TestSupport.text(screen, R.id.school_notif_rec_edit));
	}

	@Test
	public void clipRecordedRightAfterAShortOneIsKept() throws Exception {
		Activity screen = assignScreen();
		// The short recording schedules a delayed reset.
		TestSupport.record(screen, 0);
		String clip = TestSupport.record(screen, 2100);
		// The 2 s idle runs that pending reset after the second clip exists; the play button and
		// the file must survive it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the short press's reset is due
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_play).getVisibility());
		assertTrue(new File(clip).exists());
	}

	@Test
	public void playedClipEndsItsProgressTimer() throws Exception {
		Activity screen = assignScreen();
		String clip = TestSupport.record(screen, 2100);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Snapshot of timer threads before play; starting play adds a new one.
		Set<Thread> before = TestSupport.timerThreads();
		TestSupport.click(screen, R.id.btn_play);
		assertFalse(before.containsAll(TestSupport.timerThreads()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Once the 3 s clip ends, the progress timer thread must exit, so the set shrinks back to
		// within the snapshot.
		TestSupport.await(() -> before.containsAll(TestSupport.timerThreads()));
	}

	@Test
	public void leavingTheListWhileItPlaysStopsTheProgress() throws Exception {
		String url = "http://app.example" + assign("朗读短文").getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
		// Built directly; it relies on the teacher login stored by assign.
		ActivityController<AssignHomeWorkListActivity> list = Robolectric.buildActivity(AssignHomeWorkListActivity.class).setup();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		row(list.get(), "朗读短文").findViewById(R.id.play_voice).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		// Tearing down while playing; the following idle runs any pending progress callbacks, and
		// the test passes as long as none throws.
		list.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
