/*
 * Drives the vote, news, hot-news and ad screens through the app against the in-process
 * SchoolServer. Each test seeds the server's "votes" or "news" list with JSON, opens a screen from
 * a home's module button, and checks titles, rows, toasts, started intents and what the server
 * then holds. Lists and dialogs fill in after the screen opens, so tests poll with await instead
 * of reading views at once. The helpers at the bottom pair a tap with the wait it needs.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veldeza.widget.ListLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The vote, news and article jobs, from the homes' module buttons. */
@RunWith(RobolectricTestRunner.class)
public class VoteNewsJobsTest {

	/** A vote 张老师 sent to class 1: choose at most two places. */
	private static final String VOTE = "{\"id\":700,\"senduserid\":101,\"sender\":\"张老师\",\"senddate\":\"2024-03-20 08:00:00\","
			+ "\"receivers\":[\"S1\",\"S2\"],\"receiver\":\"一年级1班\",\"title\":\"春游地点\",\"content\":\"选两个地方\","
			+ "\"starttime\":\"2024-3-20\",\"endtime\":\"2024-3-25\",\"adddate\":\"2024-03-20 08:00:00\",\"number\":2,"
			+ "\"options\":[{\"id\":701,\"title\":\"公园\",\"voteid\":700},{\"id\":702,\"title\":\"动物园\",\"voteid\":700},"
			+ "{\"id\":703,\"title\":\"科技馆\",\"voteid\":700}],\"ballots\":{\"S2\":[702]},\"result\":\"\",\"returns\":{}}";

	@Before
	public void startServer() {
		// Runs before each test so every screen here has a server to talk to;
		// newsPagesStayWhenAPullDownFails shuts it down and calls this again partway through.
		server();
	}

	@Test
	public void createVoteWithPreview() {
		// Role "2" with TEACHER opens a teacher's home; the parent tests use "1", and the article
		// URLs below carry the same values as roleId.
		AddVote form = module(home("2", TEACHER), "发起投票", AddVote.class);
		pickAllStudents(form);
		type(form, R.id.edit_title, "春游地点");
		date(form, R.id.vote_start_date, 2024, 3, 1);
		date(form, R.id.vote_end_date, 2024, 3, 5);
		ListLayout options = form.findViewById(R.id.listview);
		// Each pass fills the last row and taps its icon, which appends an empty row; four rows
		// after three places means the form opened with one, and the last is left blank.
		for (String place : new String[] {"公园", "动物园", "科技馆"}) {
			option(options, options.getChildCount() - 1, place);
			options.getChildAt(options.getChildCount() - 1).findViewById(R.id.ico).performClick();
		}
		assertEquals(4, options.getChildCount());
		options.getChildAt(1).findViewById(R.id.ico).performClick(); // 动物园 goes
		// On a row that is not the last, the icon removes it, so 公园, 科技馆 and the blank row remain
		// and the blank third row gets 博物馆.
		option(options, 2, "博物馆");
		// Row labels follow position, not entry order: after the removal the third row reads 选项3.
		assertEquals("选项3", text(options.getChildAt(2), R.id.edit_title));
		voteCount(form, 2);
		type(form, R.id.school_notif_content, "选两个地方");

		// Preview opens the detail screen for the unsaved vote; its dates keep the form's unpadded
		// month and day, and options are numbered from the rows left after the removal.
		tap(form, "预览");
		VoteDetailActivity preview = open(next(VoteDetailActivity.class));
		assertEquals("预览投票", text(preview, R.id.nav_title));
		assertEquals("投票日期：2024-3-1 至 2024-3-5", text(preview, R.id.vote_date));
		assertEquals(Arrays.asList("1、公园", "2、科技馆", "3、博物馆"), optionTitles(preview));

		// 发布 posts the vote, toasts, and then opens the teacher's own vote list.
		assertEquals("发布成功!", toastOfText(form, "发布"));
		VoteListActivity list = open(next(VoteListActivity.class));
		assertEquals("我发起的投票", text(list, R.id.nav_title));
		// The stored vote keeps the same unpadded start date, the chosen count, and only the three
		// remaining options in row order.
		JsonObject vote = SchoolServer.get().list("votes").get(0).getAsJsonObject();
		assertEquals("2024-3-1", vote.get("starttime").getAsString());
		assertEquals(2, vote.get("number").getAsInt());
		assertEquals(3, vote.getAsJsonArray("options").size());
		assertEquals("博物馆", vote.getAsJsonArray("options").get(2).getAsJsonObject().get("title").getAsString());
		PullToRefreshListView rows = list.findViewById(R.id.listview);
		// The list loads from the server after it opens, so its row count is polled; the new vote
		// has no published result yet.
		await(() -> count(rows) == 1);
		assertEquals("结果未发布", text(row(rows, 0), R.id.vote_state));
	}

	@Test
	public void voteFormChecks() {
		// Each 发布 tap reports only the first unmet rule in a fixed order: receivers, title, start,
		// end, start not after end, count, options filled, count within options, content. Filling
		// one field at a time walks that order.
		AddVote form = module(home("2", TEACHER), "发起投票", AddVote.class);
		assertEquals("请选择投票人", toastOfText(form, "发布"));
		pickAllStudents(form);
		assertEquals("请填写投票主题", toastOfText(form, "发布"));
		type(form, R.id.edit_title, "春游地点");
		assertEquals("请填写开始时间", toastOfText(form, "发布"));
		date(form, R.id.vote_start_date, 2024, 3, 5);
		assertEquals("请填写结束时间", toastOfText(form, "发布"));
		date(form, R.id.vote_end_date, 2024, 3, 1);
		// A 5 March start against a 1 March end.
		assertEquals("开始时间不能大于结束时间", toastOfText(form, "发布"));
		date(form, R.id.vote_end_date, 2024, 3, 5);
		assertEquals("请选择票数", toastOfText(form, "发布"));
		ListLayout options = form.findViewById(R.id.listview);
		// Tapping the only row's icon adds a second row, so the count list offers 1 and 2.
		options.getChildAt(0).findViewById(R.id.ico).performClick();
		voteCount(form, 2);
		assertEquals("请填写选项", toastOfText(form, "发布"));
		option(options, 0, "公园");
		option(options, 1, "动物园");
		// Row 0 is not the last row, so its icon removes 公园; one option is left against a count of
		// 2, hence 最多投1票.
		options.getChildAt(0).findViewById(R.id.ico).performClick();
		assertEquals("最多投1票", toastOfText(form, "发布"));
		voteCount(form, 1);
		assertEquals("请填写内容", toastOfText(form, "发布"));
		// 预览 applies the same checks as 发布.
		assertEquals("请填写内容", toastOfText(form, "预览"));
		// None of the refused taps stored a vote.
		assertEquals(0, SchoolServer.get().list("votes").size());
	}

	@Test
	public void voteListsOfTeacherAndParent() {
		// VOTE already holds one ballot, from S2; the parent here acts for S1, who has none.
		SchoolServer.get().list("votes").add(JsonParser.parseString(VOTE));
		// The teacher reaches the sent-vote list through the form's right nav button.
		VoteListActivity mine = open(nextOf(module(home("2", TEACHER), "发起投票", AddVote.class), R.id.nav_btn_right, VoteListActivity.class));
		assertEquals("我发起的投票", text(mine, R.id.nav_title));
		PullToRefreshListView sent = mine.findViewById(R.id.listview);
		await(() -> count(sent) == 1);
		assertEquals("春游地点", text(row(sent, 0), R.id.vote_title));
		// VOTE's result is empty, so the state reads 结果未发布.
		assertEquals("结果未发布", text(row(sent, 0), R.id.vote_state));

		VoteListActivity child = module(home("1", PARENT), "投票", VoteListActivity.class);
		assertEquals("我的投票", text(child, R.id.nav_title));
		PullToRefreshListView rows = child.findViewById(R.id.listview);
		await(() -> count(rows) == 1);
		// The child has not voted, so the parent sees 未投票; the dates are shown as stored.
		assertEquals("未投票", text(row(rows, 0), R.id.vote_state));
		assertEquals("投票日期：2024-3-20 至 2024-3-25", text(row(rows, 0), R.id.vote_date));
	}

	@Test
	public void parentCastsVote() {
		SchoolServer.get().list("votes").add(JsonParser.parseString(VOTE));
		VoteDetailActivity detail = openVote(home("1", PARENT), "投票");
		assertEquals("投票", text(detail, R.id.nav_btn_right));
		// The total counts the one ballot S2 already cast.
		assertEquals("总计投 1 票", text(detail, R.id.vote_count));
		ListLayout options = detail.findViewById(R.id.option_listview);
		// Checks 公园 only, one of the two allowed.
		options.getChildAt(0).performClick();
		// One of two votes: the app asks whether to give up the other; 取消 keeps the ballot open.
		ShadowToast.reset();
		ask(detail).findViewById(R.id.dialog_negative).performClick();
		assertEquals("你取消了此次投票", awaitToast());
		// A second 投票 tap asks the same question, so the cancel left the single choice in place.
		Dialog ask = ask(detail);
		assertEquals("你的投票数不足最大票数，是否放弃其余票数？", text(ask.getWindow().getDecorView(), R.id.dialog_message));
		ShadowToast.reset();
		ask.findViewById(R.id.dialog_positive).performClick();
		assertEquals("投票成功", awaitToast());
		// The total rises to 2 once the detail reloads.
		await(() -> "总计投 2 票".equals(text(detail, R.id.vote_count)));
		assertFalse(detail.findViewById(R.id.nav_btn_right).isShown());
		// 公园 now has S1's ballot and 动物园 keeps S2's.
		assertEquals("1 票", text(options.getChildAt(0), R.id.option_count));
		assertEquals("1 票", text(options.getChildAt(1), R.id.option_count));
		// The server keeps the ballot under the child's key as a JSON array of option ids.
		assertEquals(JsonParser.parseString("[701]"), SchoolServer.get().find("votes", "id", 700).getAsJsonObject("ballots").get("S1"));
	}

	@Test
	public void parentChangesTheChoiceAfterCancelling() {
		SchoolServer.get().list("votes").add(JsonParser.parseString(VOTE));
		VoteDetailActivity detail = openVote(home("1", PARENT), "投票");
		ListLayout options = detail.findViewById(R.id.option_listview);
		options.getChildAt(0).performClick(); // 公园, then 取消
		ask(detail).findViewById(R.id.dialog_negative).performClick();
		options.getChildAt(0).performClick(); // 科技馆 in its place
		options.getChildAt(2).performClick();
		ShadowToast.reset();
		// With one choice of two the give-up dialog appears again, and accepting it submits.
		ask(detail).findViewById(R.id.dialog_positive).performClick();
		assertEquals("投票成功", awaitToast());
		// Only 703 is stored, so the second tap on row 0 unchecked 公园 rather than adding a choice.
		assertEquals(JsonParser.parseString("[703]"), SchoolServer.get().find("votes", "id", 700).getAsJsonObject("ballots").get("S1"));
	}

	@Test
	public void teacherPublishesResult() {
		SchoolServer.get().list("votes").add(JsonParser.parseString(VOTE));
		Activity home = home("2", TEACHER);
		VoteDetailActivity detail = open(nextOf(openVoteList(home), 0));
		// The teacher's detail shows the result form only once the vote has loaded.
		await(() -> detail.findViewById(R.id.result_submit).isShown());
		assertEquals("投票结果", text(detail, R.id.nav_title));
		// Submitting an empty result is refused with a toast.
		assertEquals("请填写投票结果", toastOf(detail, R.id.result_submit));
		type(detail, R.id.result_edit, "去动物园");
		assertEquals("发布成功", toastOf(detail, R.id.result_submit));
		assertEquals("投票结果：去动物园", text(detail, R.id.result));
		// After publishing, the input hides and the result text takes its place.
		assertFalse(detail.findViewById(R.id.result_edit).isShown());

		// The parent's detail shows the same published result.
		VoteDetailActivity child = openVote(home("1", PARENT), "投票");
		assertEquals("投票结果：去动物园", text(child, R.id.result));
	}

	@Test
	public void educationNewsTabsPagesAndArticle() {
		// Ids 511 to 524, all in category 1, dated later as i rises.
		for (int i = 1; i <= 14; i++) {
			SchoolServer.get().list("news").add(JsonParser.parseString("{\"id\":" + (510 + i) + ",\"newscategoryid\":1,\"title\":\"旧闻" + i
					+ "\",\"remark\":\"\",\"imageurl\":\"\",\"source\":\"教育周刊\",\"readcount\":0,\"adddate\":\"2024-01-" + (10 + i) + " 08:00:00\"}"));
		}
		NewsActivity news = module(home("1", PARENT), "教育资讯", NewsActivity.class);
		LinearLayout tabs = news.findViewById(R.id.tab);
		await(() -> tabs.getChildCount() == 2);
		assertEquals("校园动态", label(tabs.getChildAt(1)));
		PullToRefreshListView first = shownPage(news);
		// Fourteen seeded items give a first page of 15, so the server already held items here.
		// With 16 after one pull-up, it held exactly two, listed after the seeded ones.
		await(() -> count(first) == 15);
		// The highest seeded id, 524, comes first.
		assertEquals("旧闻14", text(row(first, 0), R.id.news_title));
		pullUp(first);
		await(() -> count(first) == 16);
		// Index 15 is the last of the two items the server held before seeding.
		assertEquals("新学期家庭教育十条建议", text(row(first, 15), R.id.news_title));

		// The second tab loads on its own page; the wait is for the pager to settle on a page
		// other than the first.
		tabs.getChildAt(1).performClick();
		await(() -> shownPage(news) != null && shownPage(news) != first);
		PullToRefreshListView second = shownPage(news);
		await(() -> count(second) == 1);
		View article = row(second, 0);
		assertEquals("我校春季运动会圆满结束", text(article, R.id.news_title));
		article.performClick();
		// The article opens a web page titled 教育资讯 whose URL carries article id 503 and the
		// parent's role and user ids; the token's value is not checked.
		WebViewer page = open(next(WebViewer.class));
		assertEquals("教育资讯", text(page, R.id.nav_title));
		assertTrue(loadedUrl(page).startsWith("http://portal.example/news.aspx?id=503&roleId=1&userId=1&token="));
	}

	@Test
	public void newsPagesStayWhenAPullDownFails() {
		addNews(29); // 31 in 教育资讯: pages of 15, 15 and 1
		NewsActivity news = module(home("1", PARENT), "教育资讯", NewsActivity.class);
		LinearLayout tabs = news.findViewById(R.id.tab);
		await(() -> tabs.getChildCount() == 2);
		PullToRefreshListView first = shownPage(news);
		await(() -> count(first) == 15);
		pullUp(first);
		// Two pages of 15 are loaded; the third, with one item, is not.
		await(() -> count(first) == 30);
		SchoolServer.shutdown(); // back on the first tab, its refresh finds no server
		// Leaving and returning to the first tab refreshes it while no server is running.
		tabs.getChildAt(1).performClick();
		ShadowToast.reset();
		tabs.getChildAt(0).performClick();
		assertEquals("亲，请检查您的网络状态哟", awaitToast());
		// Waits for the failed refresh to end before the server comes back.
		await(() -> !first.isRefreshing());
		// The restarted server holds only its own two items, so the 29 are added again to make 31.
		server();
		addNews(29);
		pullUp(first);
		// Reaching 31 means the failed refresh kept the 30 loaded rows and the next-page position,
		// so the pull fetched page 3.
		await(() -> count(first) == 31);
	}

	@Test
	public void newsPageWithAnIncompleteItemSaysSo() {
		// The item has only an id, a category and a title.
		SchoolServer.get().list("news").add(JsonParser.parseString("{\"id\":530,\"newscategoryid\":1,\"title\":\"没有来源\"}"));
		Activity home = home("1", PARENT);
		// Resetting just before the module opens lets awaitToast see the toast this load raises.
		ShadowToast.reset();
		module(home, "教育资讯", NewsActivity.class);
		assertEquals("亲，数据塞车了", awaitToast());
	}

	@Test
	public void hotNewsFromPush() {
		Activity home = home("2", TEACHER);
		// Pushes a hot_recommend message carrying one news item; idle lets the app handle it
		// before the module opens.
		push("{\"msgtype\":\"hot_recommend\",\"description\":\"会员特惠上新\",\"date\":\"2024-03-10 09:00:00\",\"uid\":0,\"type\":2,"
				+ "\"news\":{\"id\":520,\"adddate\":\"2024-03-10 09:00:00\",\"newscategoryid\":3,\"imageurl\":\"/upload/news/520.jpg\","
				+ "\"source\":\"阳光书店\",\"readcount\":0,\"remark\":\"童书八折\",\"title\":\"春季童书特惠\"}}");
		idle();
		HotNewsActivity hot = module(home, "热点新闻", HotNewsActivity.class);
		// The list's one row comes from the pushed message.
		assertEquals("会员特惠", text(hot, R.id.nav_title));
		ListView list = hot.findViewById(R.id.listview);
		await(() -> list.getChildCount() == 1);
		assertEquals("春季童书特惠", text(list.getChildAt(0), R.id.news_title));
		assertEquals("童书八折", text(list.getChildAt(0), R.id.news_content));
		list.getChildAt(0).performClick();
		WebViewer page = open(next(WebViewer.class));
		assertEquals("会员特惠", text(page, R.id.nav_title));
		// The teacher's userId 101 and roleId 2 go into the article URL.
		assertTrue(loadedUrl(page).startsWith("http://portal.example/news.aspx?id=520&roleId=2&userId=101&token="));
	}

	@Test
	public void adViewerLoadsItsPage() {
		// Nothing starts AdViewer: its page has no query, and its title comes from the caller.
		AdViewer viewer = Robolectric.buildActivity(AdViewer.class,
				new Intent().putExtra("id", 502).putExtra("url", "news.aspx").putExtra("title", "广告")).setup().get();
		assertEquals("广告", text(viewer, R.id.nav_title));
		// The URL is the url extra on the app host with no query; the id extra does not appear in
		// it.
		assertEquals("http://app.example/news.aspx", loadedUrl(viewer));
	}

	// ------------------------------------------------------------------ steps

	/** Taps 投票; the dialog it opens. */
	private static Dialog ask(VoteDetailActivity detail) {
		// 投票 is the right nav button, and the dialog it shows is the newest one.
		click(detail, R.id.nav_btn_right);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types into the edit box of the given option row.
	 */
	private static void option(ListLayout options, int row, String text) {
		((EditText) options.getChildAt(row).findViewById(R.id.edit_box)).setText(text);
	}

	/** 可投票数: the list of 1 to the option count, then a row. */
	private static void voteCount(AddVote form, int n) {
		click(form, R.id.vote_count);
		ListView counts = form.findViewById(R.id.vote_type_listview);
		// Polls until every count row is laid out so getChildAt(n - 1) exists; row n - 1 holds
		// count n, so n = 2 taps the second row.
		await(() -> counts.getChildCount() == counts.getCount());
		counts.getChildAt(n - 1).performClick();
		assertEquals(String.valueOf(n), text(form, R.id.vote_count));
	}

	/**
	 * Reads each option row's title in display order.
	 */
	private static List<String> optionTitles(VoteDetailActivity detail) {
		ListLayout options = detail.findViewById(R.id.option_listview);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < options.getChildCount(); i++) {
			l.add(text(options.getChildAt(i), R.id.option_title));
		}
		return l;
	}

	/** Taps a view and waits for the screen it starts. */
	private static Intent nextOf(Activity screen, int id, Class<? extends Activity> next) {
		// Returns the started screen's intent for open.
		click(screen, id);
		return next(next);
	}

	/** Taps a row of the vote list and waits for the vote's detail. */
	private static Intent nextOf(VoteListActivity list, int i) {
		PullToRefreshListView rows = list.findViewById(R.id.listview);
		// Waits until the list holds row i.
		await(() -> count(rows) > i);
		ListView lv = rows.getRefreshableView();
		// Item positions include the list's header views, so with one header, row 0 is position 1.
		int pos = lv.getHeaderViewsCount() + i;
		lv.performItemClick(row(rows, i), pos, lv.getItemIdAtPosition(pos));
		return next(VoteDetailActivity.class);
	}

	private static VoteListActivity openVoteList(Activity teacherHome) {
		// The teacher's sent votes sit behind the vote form's right nav button.
		return open(nextOf(module(teacherHome, "发起投票", AddVote.class), R.id.nav_btn_right, VoteListActivity.class));
	}

	/** From a parent's home: the vote list, then its first vote, loaded. */
	private static VoteDetailActivity openVote(Activity home, String button) {
		VoteDetailActivity detail = open(nextOf(module(home, button, VoteListActivity.class), 0));
		// An option row appears only once the vote has loaded.
		await(() -> ((ListLayout) detail.findViewById(R.id.option_listview)).getChildCount() > 0);
		return detail;
	}

	/** n more news in 教育资讯, ids 511 on (the server lists the highest ids first). */
	private static void addNews(int n) {
		// Ids run 511 to 510 + n, all with one shared date.
		for (int i = 1; i <= n; i++) {
			SchoolServer.get().list("news").add(JsonParser.parseString("{\"id\":" + (510 + i) + ",\"newscategoryid\":1,\"title\":\"旧闻" + i
					+ "\",\"remark\":\"\",\"imageurl\":\"\",\"source\":\"教育周刊\",\"readcount\":0,\"adddate\":\"2024-01-01 08:00:00\"}"));
		}
	}

	/** The news page the pager shows. */
	private static PullToRefreshListView shownPage(NewsActivity news) {
		// Null while the pager has no width or is between pages.
		return (PullToRefreshListView) shown(news.findViewById(R.id.vPager));
	}

	/** The page a pager shows, once its scroll has settled (each frame's draw moves the scroll on). */
	private static View shown(ViewPager pager) {
		// computeScroll first moves a running page scroll on, as a draw would.
		pager.computeScroll();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the scroll offset, for example
			// left 700 when scrolled one 700 px page. The width test gives null before layout,
			// when every child and the scroll sit at 0.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getWidth() > 0) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static String label(View view) {
		// Tab children are plain TextViews.
		return ((android.widget.TextView) view).getText().toString();
	}
}
