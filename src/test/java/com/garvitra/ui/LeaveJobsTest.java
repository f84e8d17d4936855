/*
 * Robolectric tests cover leave requests against SchoolServer: the parent list's paging and status
 * words, a full form submission, viewing and cancelling, teacher approval, the standalone picker
 * activities and the form's check order. Most tests create the server and then a synced home for a
 * role. Requests are seeded by ask, which posts send_leave_for_student with the logged-in parent's
 * stored credentials instead of filling the form. pick, choose and newRequest drive dialogs and
 * pickers, and picker results are handed back to the form with receiveResult.
 */
package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garvitra.model.Asknotification;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veldeza.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import com.google.gson.JsonObject;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.await;
import static com.garvitra.ui.TestSupport.byText;
import static com.garvitra.ui.TestSupport.count;
import static com.garvitra.ui.TestSupport.idle;
import static com.garvitra.ui.TestSupport.loadedUrl;
import static com.garvitra.ui.TestSupport.module;
import static com.garvitra.ui.TestSupport.syncedHome;
import static com.garvitra.ui.TestSupport.tap;
import static com.garvitra.ui.TestSupport.text;
import static com.garvitra.ui.TestSupport.toastOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leave requests: the parent's list, a new request, viewing and cancelling it, the teacher's list
 * and approval, the two teacher pickers nothing starts; then the rules of the request form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // a tall screen shows several list rows at once
public class LeaveJobsTest {

	/** The pickers' value for 张老师 (101, the child's head teacher) and 刘校长 (102). */
	private static final String ZHANG = "{\"students\":\"\", \"teachers\":\"101\"}", LIU = ZHANG.replace("101", "102");

	// ------------------------------------------------------------------ jobs

	@Test
	public void parentListShowsStatusWordsAndPages() throws Exception {
		// Created first, so the synced home logs in against it.
		TestSupport.server();
		Activity home = syncedHome("1", "13800000001");
		// Sixteen requests, while one page holds 15: the first load shows 请假15 down to 请假1, and
		// the second page brings 请假0.
		for (int i = 0; i < 16; i++) ask(home, ZHANG, "请假" + i);
		// Status "1" shows as 已批准 and "2" as 已取消; untouched requests show 待回复.
		SchoolServer.get().find("leaves", "content", "请假14").addProperty("status", "1");
		SchoolServer.get().find("leaves", "content", "请假13").addProperty("status", "2");
		AskForLeaveActivity list = module(home, "请假", AskForLeaveActivity.class);
		await(list, "请假15");
		assertEquals(15, rows(list));
		TextView pending = (TextView) byText(list, "待回复");
		assertEquals(Color.parseColor("#06c1ae"), pending.getCurrentTextColor());
		// Only pending rows offer the delete button.
		assertEquals(View.VISIBLE, ((View) pending.getParent()).findViewById(R.id.delete).getVisibility());
		assertEquals(View.GONE, ((View) byText(list, "已批准").getParent()).findViewById(R.id.delete).getVisibility());
		assertTrue(byText(list, "已取消") != null);
		assertEquals(View.GONE, ((View) byText(list, "张老师").getParent().getParent()).findViewById(R.id.left).getVisibility());

		// Calling the pull-up handler directly loads the next page.
		list.onPullUpToRefresh(null); // the list pulled up past its end
		await(() -> rows(list) == 16);
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.list_ask)).getRefreshableView();
		// Header views come first, so header count + 15 is the 16th row, the oldest request.
		assertEquals("请假0", ((Asknotification) lv.getItemAtPosition(lv.getHeaderViewsCount() + 15)).Content);
		ShadowToast.reset();
		// With no more pages, a second pull-up only shows a toast.
		list.onPullUpToRefresh(null);
		assertEquals("没有更多数据了", TestSupport.awaitToast());
	}

	@Test
	public void listWithNoOneLoggedInGoesToTheStart() {
		TestSupport.server();
		// With no login stored, the list finishes and starts IndexActivity.
		AskForLeaveActivity list = TestSupport.open(new Intent(TestSupport.app(), AskForLeaveActivity.class));
		assertTrue(list.isFinishing());
		assertEquals(".IndexActivity", TestSupport.awaitNextStarted().getComponent().getShortClassName());
	}

	@Test
	public void parentSendsRequestWithAllDayTypeRecipientsAndImage() throws Exception {
		TestSupport.server();
		NewAskForActivity form = newRequest(syncedHome("1", "13800000001"));
		assertEquals("王小明", text(form, R.id.student_name));
		// Switching to all day before picking makes the date pickers date-only, so the fields show
		// yyyy-MM-dd.
		form.findViewById(R.id.is_allday).performClick();
		pick(form, R.id.start_day, 2030, 3, 5, 0, 0);
		pick(form, R.id.end_day, 2030, 3, 6, 0, 0);
		assertEquals("2030-03-05", text(form, R.id.start_day)); // the date-only picker
		// The type dialog's item 1 is 事假, applied by its positive button.
		TestSupport.click(form, R.id.bingjia);
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(types).clickOnItem(1);
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("事假", text(form, R.id.bingjia));
		choose(form, R.id.send2, "张老师");
		choose(form, R.id.send4, "刘校长");
		TestSupport.type(form, R.id.message, "发烧，在家休息");
		File image = new File(form.getCacheDir(), "note.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(new byte[]{1, 2, 3});
		}
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ViewGroup images = form.findViewById(R.id.images);
		// The last child of images starts ChooseImageActivity; returning the image's file Uri adds
		// the picture to the row.
		assertTrue(images.getChildAt(images.getChildCount() - 1).performClick());
		Intent chooser = TestSupport.awaitNextStarted();
		assertEquals(ChooseImageActivity.class.getName(), chooser.getComponent().getClassName());
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(2, images.getChildCount());

		assertEquals("提交成功", toastOf(form, R.id.new_askfor));
		JsonObject stored = SchoolServer.get().find("leaves", "content", "发烧，在家休息");
		// All day stores the start as a bare date; send2 fills tea_one and send4 fills tea_zero
		// with the chosen teacher ids.
		assertEquals("2030-03-05", stored.get("start_time").getAsString());
		assertEquals("1", stored.get("is_all_day").getAsString());
		assertEquals("事假", stored.get("leave_type").getAsString());
		assertEquals("[101]", stored.get("tea_one").toString());
		assertEquals("[102]", stored.get("tea_zero").toString());
		assertEquals(1, stored.getAsJsonArray("attachments").size());
		// After submitting, the list reopens with the new pending row and the copied 刘校长.
		AskForLeaveActivity list = TestSupport.openNext();
		await(list, "待回复");
		assertTrue(byText(list, "刘校长") != null);
	}

	@Test
	public void parentViewsRequestAndCancelsItThereOrFromTheRow() throws Exception {
		TestSupport.server();
		Activity home = syncedHome("1", "13800000001");
		ask(home, ZHANG, "第一次");
		ask(home, ZHANG, "第二次");
		AskForLeaveActivity list = module(home, "请假", AskForLeaveActivity.class);
		await(list, "第二次");
		tap(list, "第二次");
		Intent look = TestSupport.awaitNextStarted();
		LookDataActivity page = TestSupport.open(look);
		// The leave id travels as an int extra to the detail page.
		int id = look.getIntExtra("id", 0);
		assertEquals("王小明", text(page, R.id.nav_title));
		assertEquals("http://app.campus.example/ESApp_Leave/teacher_audit_leave.aspx?id=" + id + "&type=notice", loadedUrl(page));
		// Opening the page records a read receipt from S1 in the request's returns.
		await(() -> SchoolServer.get().find("leaves", "id", id).getAsJsonObject("returns").has("S1"));
		TestSupport.click(page, R.id.looks);
		Intent receipts = TestSupport.awaitNextStarted();
		assertEquals(LookReturnActivity.class.getName(), receipts.getComponent().getClassName());
		// LookReturnActivity receives the same id as a String extra.
		assertEquals(String.valueOf(id), receipts.getStringExtra("id"));

		// Cancelling from the page sets status "2" and reopens the list.
		assertEquals("已取消", toastOf(page, R.id.delete1));
		list = TestSupport.openNext();
		await(list, "已取消");
		assertEquals("2", SchoolServer.get().find("leaves", "id", id).get("status").getAsString());

		ShadowToast.reset();
		// The remaining pending row's own delete button cancels it too, then finishes and reopens
		// the list.
		assertTrue(((View) byText(list, "待回复").getParent()).findViewById(R.id.delete).performClick());
		assertEquals("已取消", TestSupport.awaitToast());
		assertTrue(list.isFinishing());
		list = TestSupport.openNext();
		await(list, "已取消");
		assertNull(byText(list, "待回复"));
	}

	@Test
	public void teacherSeesRequestApprovesItAndRepliesInChat() throws Exception {
		TestSupport.server();
		ask(syncedHome("1", "13800000001"), ZHANG, "发烧");
		ManagementForLeaveActivity list = module(syncedHome("2", "13900000001"), "请假管理", ManagementForLeaveActivity.class);
		await(list, "发烧");
		assertTrue(byText(list, "王小明") != null);
		// Tapping a pending row opens the approval screen for that request.
		tap(list, "待回复");
		ReturnAgreeActivity review = TestSupport.openNext();
		assertEquals("王小明", text(review, R.id.nav_title));
		assertEquals(View.VISIBLE, review.findViewById(R.id.yes).getVisibility());
		// Approving shows 已同意 and starts the management list; the parent's list later shows 已批准.
		TestSupport.click(review, R.id.yes);
		assertEquals("已同意", TestSupport.awaitToast());
		assertEquals(ManagementForLeaveActivity.class.getName(), TestSupport.awaitNextStarted().getComponent().getClassName());
		// Rejecting opens chat with the parent's account for that child instead.
		TestSupport.click(review, R.id.nos);
		Intent chat = TestSupport.awaitNextStarted();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1380000000111", chat.getStringExtra("userId")); // the parent's chat account for the child
		assertEquals("王小明妈妈", chat.getStringExtra("userName"));

		AskForLeaveActivity mine = module(syncedHome("1", "13800000001"), "请假", AskForLeaveActivity.class);
		await(mine, "已批准");
	}

	@Test
	public void orphanTeacherPickersHandTheirChoiceToTheForm() throws Exception {
		TestSupport.server();
		syncedHome("1", "13800000001");
		// The form's draft is kept in these preferences; the pickers are started here without a
		// form.
		TestSupport.app().getSharedPreferences("school_id", Context.MODE_PRIVATE).edit() // a draft of the form
				.putString("student_name", "王小明").putString("start_day", "2030-03-05").putString("end_day", "2030-03-05")
				.putString("bingjia", "事假").putString("message", "家中有事").commit();
		SendForTeacherActivity send = TestSupport.open(new Intent(TestSupport.app(), SendForTeacherActivity.class));
		// Choosing a teacher starts NewAskForActivity with the teacher in uId and rId.
		tap(send.findViewById(R.id.contact_lv), "张老师");
		Intent form = TestSupport.awaitNextStarted();
		assertEquals(101, form.getIntExtra("uId", 0));
		assertEquals(2, form.getIntExtra("rId", 0));
		NewAskForActivity ask = TestSupport.open(form);
		// The form fills send2 from those extras asynchronously, hence the wait.
		await(() -> "张老师".equals(text(ask, R.id.send2)));
		assertEquals("王小明", text(ask, R.id.student_name)); // the draft's child stays
		assertEquals("提交成功", toastOf(ask, R.id.new_askfor));
		assertEquals("[101]", SchoolServer.get().find("leaves", "content", "家中有事").get("tea_one").toString());

		// The copy picker passes its choice in uId1 and rId1 instead.
		ChaoForTeacherActivity copy = TestSupport.open(new Intent(TestSupport.app(), ChaoForTeacherActivity.class));
		tap(copy.findViewById(R.id.contact_lv), "刘校长");
		form = TestSupport.awaitNextStarted();
		assertEquals(NewAskForActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(102, form.getIntExtra("uId1", 0));
		assertEquals(2, form.getIntExtra("rId1", 0));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void formChecksFieldsInOrderAndDates() throws Exception {
		TestSupport.server();
		NewAskForActivity form = newRequest(syncedHome("1", "13800000001"));
		// Each failed submit names the first missing field: reason, start date, end date,
		// recipient, then type.
		assertEquals("请填写请假理由", toastOf(form, R.id.new_askfor));
		TestSupport.type(form, R.id.message, "看病");
		assertEquals("请填写请假开始日期", toastOf(form, R.id.new_askfor));
		assertEquals("填写请假时间", toastOf(form, R.id.send2)); // the recipient picker wants the dates first
		// Without all day the picker includes a time, shown as yyyy-MM-dd HH:mm.
		pick(form, R.id.start_day, 2030, 3, 6, 8, 30);
		assertEquals("2030-03-06 08:30", text(form, R.id.start_day));
		assertEquals("请填写请假结束日期", toastOf(form, R.id.new_askfor));
		// The end is set before the start: submit still reports the missing recipient first, the
		// recipient row reports the bad start, and no picker opens.
		pick(form, R.id.end_day, 2030, 3, 5, 17, 0);
		assertEquals("请填写请假信息接收人", toastOf(form, R.id.new_askfor));
		assertEquals("开始时间不正确", toastOf(form, R.id.send2));
		assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

		form.findViewById(R.id.is_allday).performClick(); // all day: the times are cut off
		assertTrue(text(form, R.id.start_day).trim().equals("2030-03-06"));
		assertTrue(text(form, R.id.end_day).trim().equals("2030-03-05"));
		form.findViewById(R.id.is_allday).performClick(); // and back: both dates are cleared
		assertEquals("", text(form, R.id.start_day) + text(form, R.id.end_day));

		// With valid dates and a recipient, only the type remains missing.
		pick(form, R.id.start_day, 2030, 3, 5, 8, 30);
		pick(form, R.id.end_day, 2030, 3, 5, 17, 0);
		choose(form, R.id.send2, "张老师");
		assertEquals("请填写请假类型", toastOf(form, R.id.new_askfor));
	}

	@Test
	public void copiedTeacherSeesRequestButCannotApproveIt() throws Exception {
		TestSupport.server();
		// 张老师 is the main recipient and 刘校长 is copied.
		ask(syncedHome("1", "13800000001"), ZHANG, "发烧", LIU);
		// Logged in as the second teacher account, whose review screen hides both approve and
		// reject.
		ManagementForLeaveActivity list = module(syncedHome("2", "13900000002"), "请假管理", ManagementForLeaveActivity.class);
		await(list, "发烧");
		tap(list, "待回复");
		ReturnAgreeActivity review = TestSupport.openNext();
		assertEquals(View.GONE, review.findViewById(R.id.yes).getVisibility());
		assertEquals(View.GONE, review.findViewById(R.id.nos).getVisibility());
	}

	// ------------------------------------------------------------------ steps

	/** From the home: the leave list, 我要请假, the form. */
	private static NewAskForActivity newRequest(Activity home) {
		AskForLeaveActivity list = module(home, "请假", AskForLeaveActivity.class);
		tap(list, "我要请假");
		return TestSupport.openNext();
	}

	/** A request the parent logged in on this screen sends to the replacement server. */
	private static void ask(Activity screen, String to, String content, String... copy) {
		// Credentials come from the preferences of the screen's login; uid is the stored
		// studentId, 0 when absent.
		SharedPreferences p = screen.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		RequestParams params = new RequestParams();
		params.put("mobile", p.getString("user_name", null));
		params.put("access_token", p.getString("user_token", null));
		params.put("type", "1");
		params.put("uid", String.valueOf(p.getLong("studentId", 0)));
		params.put("start_time", "2030-03-05 08:30");
		params.put("end_time", "2030-03-05 17:00");
		params.put("tea_one", to);
		// tea_zero stays null unless a copy recipient is given.
		params.put("tea_zero", copy.length > 0 ? copy[0] : null);
		params.put("student_name", "王小明");
		params.put("leave_type", "病假");
		params.put("content", content);
		params.put("is_all_day", "0");
		String answer = TestSupport.post((BaseActivity) screen, "send_leave_for_student", params);
		// A successful answer contains "y"; otherwise the answer text becomes the failure message.
		assertTrue(answer, answer.contains("\"y\""));
	}

	/** Opens a teacher picker from a form row, checks one teacher and taps 确定. */
	private static void choose(NewAskForActivity form, int row, String teacher) {
		TestSupport.click(form, row);
		Intent pick = TestSupport.awaitNextStarted();
		Activity picker = TestSupport.open(pick);
		// Group 0 is expanded so its teacher rows exist to be tapped.
		ExpandableListView groups = ((PullToRefreshExpandableListView) picker.findViewById(R.id.student_grp_el)).getRefreshableView();
		groups.expandGroup(0);
		idle();
		tap(picker, teacher);
		TestSupport.click(picker, R.id.nav_btn_right2);
		// The picker's result intent is delivered to the form by hand, and the row must then show
		// the teacher.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(teacher, text(form, row));
	}

	/** Taps a date field and sets its picker's date (and time, when it shows one). */
	private static void pick(Activity form, int field, int y, int m, int d, int h, int min) {
		TestSupport.click(form, field);
		// DatePicker months start at 0, so m - 1 maps month 3 to March.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(y, m - 1, d);
		TimePicker time = dialog.findViewById(R.id.timepicker);
		time.setHour(h);
		time.setMinute(min);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's callback update the field before the caller reads it.
		idle();
	}

	private static int rows(AskForLeaveActivity list) {
		// Counts the rows currently shown in the list_ask view.
		return count(list.findViewById(R.id.list_ask));
	}
}
