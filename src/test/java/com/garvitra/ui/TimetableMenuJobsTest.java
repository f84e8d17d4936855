/*
 * Robolectric tests drive the timetable, daily-menu and school-performance screens from a parent
 * home ("1") or a teacher home ("2"), opening each screen by its module label. They seed or
 * inspect records on the in-process SchoolServer through SchoolServer.get(). Loads run
 * asynchronously, so tests wait with await before asserting on views or on the server's JSON
 * lists. The private steps at the end pick a class from the title pop-up and read the timetable
 * grid and the calendar's marked days, using reflection where the views expose nothing.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garvitra.model.CourseTable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veldeza.widget.CalendarView;
import com.veldeza.widget.CourseTableView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timetable, daily menu and school-performance jobs, from the homes' module buttons. */
@RunWith(RobolectricTestRunner.class)
public class TimetableMenuJobsTest {

	@Before
	public void startServer() {
		// Called before every test; each test then reaches the server's data through
		// SchoolServer.get().
		server();
	}

	@Test
	public void viewTimetables() {
		// The parent sees the child's class; the title opens nothing and there is no edit button.
		CourseTableActivity child = module(home("1", PARENT), "课程表", CourseTableActivity.class);
		// The title is filled only after the load finishes, so the tables are counted after it
		// appears.
		await(() -> "一年级1班".equals(text(child, R.id.nav_title)));
		// Class 1 has five CourseTable rows, while class 2 has one (see the teacher's check
		// below).
		assertEquals(5, tables(child).size());
		// periods gives ten strings for WeekId 1; the empty strings are periods seven to ten,
		// which have no subject.
		assertEquals(Arrays.asList("语文", "数学", "英语", "体育", "音乐", "美术", "", "", "", ""), periods(child, 1));
		assertFalse(child.findViewById(R.id.nav_btn_right).isShown());

		// The teacher heads class 1 and teaches class 2: the title lists both, a row switches.
		CourseTableActivity teacher = module(home("2", TEACHER), "课程表", CourseTableActivity.class);
		chooseClass(teacher, "二年级1班");
		assertEquals("二年级1班", text(teacher, R.id.nav_title));
		assertEquals(1, tables(teacher).size());
		assertEquals(Arrays.asList("数学", "语文", "英语", "科学", "体育", "", "", "", "", ""), periods(teacher, 1));
		chooseClass(teacher, "一年级1班");
		assertEquals(5, tables(teacher).size());
	}

	@Test
	public void editOneWeekday() {
		CourseTableActivity table = module(home("2", TEACHER), "课程表", CourseTableActivity.class);
		chooseClass(table, "一年级1班");
		assertEquals("编辑", text(table, R.id.nav_btn_right));
		click(table, R.id.nav_btn_right);
		// The started intent is kept so the editor's result can be handed back to this same
		// request further down.
		Intent request = next(CourseTableEditActivity.class);
		CourseTableEditActivity edit = open(request);
		assertEquals("一年级1班", text(edit, R.id.chooseClass));
		click(edit, R.id.chooseWeek);
		// The weekday list is tapped by its row text; Wednesday then loads that day's periods into
		// the form.
		tap(edit.findViewById(R.id.week_listview), "星期三");
		assertEquals("语文", text(edit, R.id.period_01));
		type(edit, R.id.period_05, "书法");
		type(edit, R.id.period_09, "晚自习");
		assertEquals("保存成功", toastOf(edit, R.id.nav_btn_right));
		assertTrue(edit.isFinishing());

		// The table activity is given the editor's result code by hand, with no data, which is
		// what makes it reload.
		shadowOf(table).receiveResult(request, shadowOf(edit).getResultCode(), null);
		await(() -> periods(table, 3).contains("书法"));
		// Wednesday is WeekId 3: only periods five and nine changed, and the count staying at five
		// shows the save replaced that day rather than adding one.
		assertEquals(Arrays.asList("语文", "英语", "数学", "音乐", "书法", "", "", "", "晚自习", ""), periods(table, 3));
		assertEquals(5, tables(table).size());
	}

	@Test
	public void noClassNoEdit() {
		JsonObject t = SchoolServer.get().find("teachers", "mobile", TEACHER);
		// With headof 0 and an empty classes array, the teacher has no class to show.
		t.addProperty("headof", 0);
		t.add("classes", new JsonArray());
		CourseTableActivity table = module(home("2", TEACHER), "课程表", CourseTableActivity.class);
		await(() -> "没有班级".equals(text(table, R.id.nav_title)));
		// With no class, the edit button shows this message instead of opening the editor.
		assertEquals("没有班级信息", toastOf(table, R.id.nav_btn_right));
	}

	@Test
	public void publishDailyMenu() throws Exception {
		SendDailyMenu form = module(home("2", TEACHER), "每日食谱", SendDailyMenu.class);
		pickAllStudents(form);
		type(form, R.id.school_notif_content, "小米粥、鸡蛋");
		// Switching meal type clears the text box, so each type keeps its own text; the breakfast
		// text typed above is still sent.
		form.findViewById(R.id.rb2).performClick();
		assertEquals("", text(form, R.id.school_notif_content));
		type(form, R.id.school_notif_content, "米饭、番茄炒蛋");
		addPhoto(form);
		date(form, R.id.date, 2024, 3, 5);
		assertEquals("2024-03-05", text(form, R.id.date));
		assertEquals("餐单发布成功", toastOfText(form, "发布"));
		open(next(SendDailyMenuList.class));

		// One menu a meal type with text, for each child of class 1.
		JsonArray menus = SchoolServer.get().list("menus");
		assertEquals(2, menus.size());
		for (int i = 0; i < 2; i++) {
			JsonObject m = menus.get(i).getAsJsonObject();
			boolean lunch = "午餐".equals(m.get("datetype").getAsString());
			assertEquals(lunch ? "米饭、番茄炒蛋" : "小米粥、鸡蛋", m.get("content").getAsString());
			// The title is the date joined to the meal type, for example "2024-03-05午餐".
			assertEquals("2024-03-05" + m.get("datetype").getAsString(), m.get("title").getAsString());
			assertEquals("2024-03-05", m.get("daytime").getAsString());
			assertTrue(m.getAsJsonArray("receivers").contains(JsonParser.parseString("S1")));
			// The photo was added while lunch was selected, so only the lunch menu carries an
			// attachment.
			assertEquals(lunch ? 1 : 0, m.getAsJsonArray("attachments").size());
		}
	}

	@Test
	public void menuNeedsTextAndIsSentAgainAfterARefusal() {
		SendDailyMenu form = module(home("2", TEACHER), "每日食谱", SendDailyMenu.class);
		pickAllStudents(form);
		date(form, R.id.date, 2024, 3, 5);
		assertEquals("请填写内容", toastOfText(form, "发布"));
		type(form, R.id.school_notif_content, "小米粥、鸡蛋");
		// deepCopy keeps the tokens apart from the live object that is emptied next, so they can
		// be put back afterwards.
		JsonObject sessions = SchoolServer.get().obj("sessions"), kept = sessions.deepCopy();
		for (String token : kept.keySet()) sessions.remove(token); // the login expires on the server
		assertEquals("登录已失效，请重新登录", toastOfText(form, "发布"));
		for (String token : kept.keySet()) sessions.add(token, kept.get(token));
		// The same form, with unchanged text, succeeds once the tokens are restored.
		assertEquals("餐单发布成功", toastOfText(form, "发布"));
	}

	@Test
	public void browseMenusByDate() {
		Calendar day = Calendar.getInstance();
		// Picks the 1st of the month, or the 2nd when today is the 1st, so the tapped day is never
		// today.
		day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		SchoolServer.get().list("menus").add(JsonParser.parseString("{\"id\":900,\"senduserid\":101,\"sender\":\"张老师\","
				+ "\"senddate\":\"" + date + " 08:00:00\",\"receivers\":[\"S1\"],\"receiver\":\"一年级1班\",\"daytime\":\"" + date + "\","
				+ "\"title\":\"" + date + "午餐\",\"content\":\"米饭、番茄炒蛋\",\"datetype\":\"午餐\",\"attachments\":[]}"));

		SendDailyMenuList list = module(home("1", PARENT), "每日食谱", SendDailyMenuList.class);
		PullToRefreshListView rows = list.findViewById(R.id.listview);
		CalendarView calendar = list.findViewById(R.id.calendar);
		// Both conditions are needed: the list must finish refreshing, and the calendar must
		// already mark the seeded date.
		await(() -> !rows.isRefreshing() && highlighted(calendar).contains(date));
		click(list, R.id.nav_title);
		assertTrue(calendar.isShown());
		// The calendar is only laid out once it is shown, and tapping a day needs a real width.
		await(() -> calendar.getWidth() > 0);
		tapDay(calendar, day.get(Calendar.DAY_OF_MONTH));
		assertFalse(calendar.isShown());
		assertEquals(date + " 餐单", text(list, R.id.nav_title));
		await(() -> count(rows) == 1);
		View row = row(rows, 0);
		assertEquals(date + "午餐", text(row, R.id.title));
		assertEquals("发自 张老师", text(row, R.id.user));
		assertEquals("米饭、番茄炒蛋", text(row, R.id.content));
		row.performClick();
		WebViewertoMenu page = open(next(WebViewertoMenu.class));
		assertEquals(date + "午餐", text(page, R.id.nav_title));
		// id=900 comes from the seeded menu, and roleId=1 and userId=1 come from the parent home.
		assertTrue(loadedUrl(page)
				.startsWith("http://portal.example/notice.aspx?id=900&roleId=1&userId=1&token="));
	}

	@Test
	public void publishNoteAndParentSeesIt() {
		SendSchoolPerformActivity form = module(home("2", TEACHER), "在校表现", SendSchoolPerformActivity.class);
		pickAllStudents(form);
		form.findViewById(R.id.rb2).performClick();
		type(form, R.id.school_notif_content, "今天数学课积极发言。");
		assertEquals("发布成功", toastOfText(form, "发布"));
		SchoolPerformActivity sent = open(next(SchoolPerformActivity.class));
		// Index 0 is the note just sent; choosing rb2 makes its type 数学.
		JsonObject note = SchoolServer.get().list("behaves").get(0).getAsJsonObject();
		assertEquals("数学", note.get("type").getAsString());
		assertTrue(note.getAsJsonArray("receivers").contains(JsonParser.parseString("S1")));
		PullToRefreshListView mine = sent.findViewById(R.id.listview);
		await(() -> !mine.isRefreshing() && count(mine) == 1);

		SchoolPerformActivity child = module(home("1", PARENT), "在校表现", SchoolPerformActivity.class);
		PullToRefreshListView rows = child.findViewById(R.id.listview);
		await(() -> count(rows) == 1);
		View row = row(rows, 0);
		assertEquals("数学", text(row, R.id.title));
		assertEquals("今天数学课积极发言。", text(row, R.id.content));
		assertEquals("发自 张老师", text(row, R.id.user));
	}

	@Test
	public void notesPageByFifteen() {
		// Sixteen notes, ids 801 to 816, with contents 第1条 to 第16条, are one more than a page.
		for (int i = 1; i <= 16; i++) {
			SchoolServer.get().list("behaves").add(JsonParser.parseString("{\"id\":" + (800 + i) + ",\"senduserid\":101,\"sender\":\"张老师\","
					+ "\"senddate\":\"2024-03-01 08:00:00\",\"receivers\":[\"S1\"],\"receiver\":\"王小明\",\"type\":\"语文\",\"content\":\"第" + i + "条\"}"));
		}
		SchoolPerformActivity child = module(home("1", PARENT), "在校表现", SchoolPerformActivity.class);
		PullToRefreshListView rows = child.findViewById(R.id.listview);
		await(() -> !rows.isRefreshing() && count(rows) == 15);
		// The first page holds fifteen rows, newest first, so row 0 is note 16.
		assertEquals("第16条", text(row(rows, 0), R.id.content));
		child.onPullUpToRefresh(rows); // the list pulled up past its end
		await(() -> !rows.isRefreshing() && count(rows) == 16);
		// The second pull adds the one oldest note, as row 15.
		assertEquals("第1条", text(row(rows, 15), R.id.content));
		// Clears earlier toasts so awaitToast returns only the one from the next pull.
		ShadowToast.reset();
		child.onPullUpToRefresh(rows);
		assertEquals("没有更多数据了", awaitToast());
		// When there is no more data, the count stays at sixteen.
		assertEquals(16, count(rows));
	}

	@Test
	public void formsNeedReceivers() {
		Activity home = home("2", TEACHER);
		// Receivers are checked before content: an empty form reports the missing receivers first,
		// and after students are picked it asks for the text.
		assertEquals("请选择接收人", toastOfText(module(home, "每日食谱", SendDailyMenu.class), "发布"));
		SendSchoolPerformActivity note = module(home, "在校表现", SendSchoolPerformActivity.class);
		assertEquals("请选择接收人", toastOfText(note, "发布"));
		pickAllStudents(note);
		assertEquals("请填写内容", toastOfText(note, "发布"));
	}

	// ------------------------------------------------------------------ steps

	/** Waits for the classes, opens the list from the title and taps the class. */
	private static void chooseClass(CourseTableActivity table, String name) {
		ListView classes = table.findViewById(R.id.listview);
		// The adapter appears only after the classes load, and tapping earlier would find no row.
		await(() -> classes.getAdapter() != null);
		click(table, R.id.nav_title);
		// The title click opens the class pop-up, and picking a row closes it again.
		assertTrue(table.findViewById(R.id.pop_layout).isShown());
		tap(classes, name);
		assertFalse(table.findViewById(R.id.pop_layout).isShown());
	}

	private static List<CourseTable> tables(CourseTableActivity table) {
		return ((CourseTableView) table.findViewById(R.id.courseTableView)).getTables();
	}

	/** The ten periods of a weekday as the grid holds them. */
	private static List<String> periods(CourseTableActivity table, int week) {
		List<String> l = new ArrayList<>();
		for (CourseTable t : tables(table)) {
			// Putting the WeekId test in the loop condition skips tables for other days, so a
			// single matching table gives ten entries and no match gives an empty list.
			for (int k = 1; t.WeekId == week && k <= 10; k++) {
				try {
					// Fields Period_1 to Period_10 are read by name; getField only finds public
					// fields.
					l.add((String) CourseTable.class.getField("Period_" + k).get(t));
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		return l;
	}

	/** The days the calendar marks (it keeps them in a field and draws a dot under each). */
	@SuppressWarnings("unchecked")
	private static List<String> highlighted(CalendarView calendar) {
		try {
			Field f = CalendarView.class.getDeclaredField("highLightDateList");
			f.setAccessible(true);
			List<String> l = (List<String>) f.get(calendar);
			// A null list is treated as empty, so the await in browseMenusByDate can poll this
			// before the calendar has any marks.
			return l == null ? new ArrayList<>() : l;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
