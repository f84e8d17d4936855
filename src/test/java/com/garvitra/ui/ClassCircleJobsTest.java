/*
 * Drives the class-circle screens against photos that @Before appends to the server's "photos"
 * list. The list screens show photos newest first: ids 13, 12, 11 appear as 运动会, 画画, 春游. Parents
 * see class 1 only, while the teacher sees both classes. The helpers read rows by building each
 * adapter position, tap a row by title, open the upload screen and pick an image, and reach the
 * reply page's WebView and its "app" script object. Through that object the tests call reply and
 * preview the way the page would.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import schoolserver.SchoolServer;

import static com.garvitra.ui.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The class circle: its list, uploading a photo, a photo's page with comments, the full-screen viewer. */
@RunWith(RobolectricTestRunner.class)
public class ClassCircleJobsTest {

	@Before
	public void startServer() {
		server();
		// Class 1: the teacher's (101) 春游 and 运动会 and 李小红's (child 2) 画画; class 2: the teacher's 手工.
		photo(11, 1, "2", 101, "春游");
		photo(12, 1, "1", 2, "画画");
		photo(13, 1, "2", 101, "运动会");
		photo(14, 2, "2", 101, "手工");
	}

	@Test
	public void classCircleFromEachHome() {
		KakaxiuActivity parents = circle("1", PARENT);
		// 手工 belongs to class 2, so the parent's list leaves it out.
		assertEquals(Arrays.asList("运动会", "画画", "春游"), titles(parents));
		tapRow(parents, "画画");
		Intent page = next(KakaxiuReplyActivity.class);
		// The row hands the photo's id to the reply page as a string extra.
		assertEquals("12", page.getStringExtra("id"));

		KakaxiuActivity teachers = circle("2", TEACHER);
		assertEquals(Arrays.asList("手工", "运动会", "画画", "春游"), titles(teachers));
		click(teachers, R.id.nav_btn_right);
		next(KakaxiuUploadActivity.class);
	}

	@Test
	public void uploadPhoto() throws Exception {
		click(circle("2", TEACHER), R.id.nav_btn_right);
		KakaxiuUploadActivity upload = open(next(KakaxiuUploadActivity.class));
		// The screen first fills in the first class and the first photo type, and both are changed
		// below.
		await(() -> text(upload, R.id.class_name).equals("一年级1班") && text(upload, R.id.photo_type_name).equals("班级活动"));
		click(upload, R.id.class_name);
		tap(upload.findViewById(R.id.class_listview), "二年级1班");
		click(upload, R.id.photo_type_name);
		tap(upload.findViewById(R.id.type_listview), "手工作品");
		type(upload, R.id.kakaxiu_title, "折纸");
		pick(upload);
		assertEquals("上传成功", toastOf(upload, R.id.nav_btn_right));
		KakaxiuActivity list = open(next(KakaxiuActivity.class));
		assertEquals("二年级1班", text(list, R.id.nav_title));
		// After uploading, the list switches to the chosen class, which now holds the new photo
		// and 手工.
		await(() -> titles(list).size() == 2);
		assertEquals(Arrays.asList("折纸", "手工"), titles(list));
		JsonObject sent = SchoolServer.get().find("photos", "content", "折纸");
		assertEquals("手工作品", sent.get("phototype").getAsString());
		assertEquals("张老师", sent.get("sender").getAsString());
		// The file stored at the sent url is not empty.
		assertTrue(SchoolServer.get().upload(sent.get("url").getAsString()).bytes.length > 0);
	}

	@Test
	public void uploadRules() throws Exception {
		login("1", PARENT, "123456");
		KakaxiuUploadActivity noTitle = upload();
		// On a parent's upload screen the send button is nav_btn_right2. The file is checked
		// before the title.
		assertEquals("请选择文件后再试", toastOf(noTitle, R.id.nav_btn_right2));
		pick(noTitle);
		assertEquals("请填写标题", toastOf(noTitle, R.id.nav_btn_right2));

		// An empty "photoTypes" leaves no type to choose.
		SchoolServer.get().data().add("photoTypes", new JsonArray());
		KakaxiuUploadActivity noType = upload();
		pick(noType);
		assertEquals("请选择相册类型", toastOf(noType, R.id.nav_btn_right2));

		login("2", TEACHER, "123456");
		JsonObject teacher = SchoolServer.get().find("teachers", "mobile", TEACHER);
		teacher.add("classes", new JsonArray());
		// No classes and headof 0 leave the teacher no class to pick; the teacher's send button is
		// nav_btn_right.
		teacher.addProperty("headof", 0);
		KakaxiuUploadActivity noClass = upload();
		pick(noClass);
		assertEquals("请选择班级", toastOf(noClass, R.id.nav_btn_right));
	}

	@Test
	public void commentOnPhoto() {
		KakaxiuActivity list = circle("1", PARENT);
		tapRow(list, "画画");
		KakaxiuReplyActivity page = open(next(KakaxiuReplyActivity.class));
		assertEquals("班级圈详细", text(page, R.id.nav_title));
		String url = shadowOf(web(page)).getLastLoadedUrl();
		// The address carries the photo id, the user and the mobile; the access token's value
		// varies, so only the prefix is compared.
		assertTrue(url, url.startsWith("http://app.example/kakaxiu/detail.aspx?id=12&type=1&userid=1&mobile=13800000001&access_token="));
		type(page, R.id.content, "画得真好");
		assertEquals("评论发表成功", toastOfText(page, "发送"));
		JsonObject c = SchoolServer.get().find("comments", "content", "画得真好");
		// The comment is tied to photo 12 through "photoshowid".
		assertEquals(12, c.get("photoshowid").getAsInt());
		assertEquals("王小明妈妈", c.get("sender").getAsString());
	}

	@Test
	public void commentRules() {
		login("2", TEACHER, "123456");
		KakaxiuReplyActivity page = open(new Intent(app(), KakaxiuReplyActivity.class).putExtra("id", "12"));
		assertEquals("请填写评论内容", toastOfText(page, "发送"));
		// The page's reply link answers a comment.
		type(page, R.id.content, "谢谢");
		toastOfText(page, "发送");
		String first = SchoolServer.get().find("comments", "content", "谢谢").get("id").getAsString();
		// reply takes the comment's id and the name to answer, and it opens the reply bar.
		script(page).reply(first, "张老师");
		await(() -> page.findViewById(R.id.comment).getVisibility() == View.VISIBLE);
		assertEquals("回复给  张老师", text(page, R.id.user_name));
		type(page, R.id.content, "不客气");
		assertEquals("评论发表成功", toastOfText(page, "发送"));
		// The answer stores the first comment's id in "pscommentid"; sending then hides the reply
		// bar.
		assertEquals(first, SchoolServer.get().find("comments", "content", "不客气").get("pscommentid").getAsString());
		assertEquals(View.GONE, page.findViewById(R.id.comment).getVisibility());
	}

	@Test
	public void viewerSwipesDeletesAndHides() {
		tapRow(circle("2", TEACHER), "画画");
		KakaxiuReplyActivity page = open(next(KakaxiuReplyActivity.class));
		script(page).preview();
		KakaxiuPreviewActivity viewer = open(next(KakaxiuPreviewActivity.class));
		await(() -> text(viewer, R.id.title).equals("画画"));
		// 画画 was sent by child 2, so the teacher cannot delete it but can hide it.
		assertEquals(View.GONE, viewer.findViewById(R.id.btn_delete).getVisibility());
		assertEquals("屏蔽", text(viewer, R.id.btn_pingbi));
		click(viewer, R.id.btn_pingbi);
		await(() -> text(viewer, R.id.btn_pingbi).equals("取消屏蔽"));
		assertEquals(0, SchoolServer.get().find("photos", "id", 12).get("isshow").getAsInt());

		// Swiping left moves to the older photo, 春游, which the teacher (101) sent.
		swipe(viewer.findViewById(R.id.mImageViewPager), 300, 200, -250, 0); // on to the oldest, the teacher's own
		// Runs the pending tasks so the page change is handled before the title is read.
		idle();
		assertEquals("春游", text(viewer, R.id.title));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.btn_delete).getVisibility());
		assertEquals("删除成功", toastOf(viewer, R.id.btn_delete));
		assertNull(SchoolServer.get().find("photos", "id", 11));
		// After the delete the viewer falls back to 画画, which is still hidden.
		assertEquals("画画", text(viewer, R.id.title));
		assertEquals("取消屏蔽", text(viewer, R.id.btn_pingbi));

		// A parent's list leaves out what a teacher hid.
		assertEquals(Arrays.asList("运动会"), titles(circle("1", PARENT)));
	}

	@Test
	public void viewerRules() {
		// A teacher shows a hidden photo again; back goes to the page of the photo shown.
		SchoolServer.get().find("photos", "id", 12).addProperty("isshow", 0);
		login("2", TEACHER, "123456");
		KakaxiuPreviewActivity viewer = open(new Intent(app(), KakaxiuPreviewActivity.class).putExtra("id", "12"));
		await(() -> text(viewer, R.id.btn_pingbi).equals("取消屏蔽"));
		click(viewer, R.id.btn_pingbi);
		await(() -> text(viewer, R.id.btn_pingbi).equals("屏蔽"));
		assertEquals(1, SchoolServer.get().find("photos", "id", 12).get("isshow").getAsInt());
		// Going back starts the reply page for the photo being shown.
		viewer.onBackPressed();
		assertEquals("12", next(KakaxiuReplyActivity.class).getStringExtra("id"));

		// A parent can neither hide nor delete what others sent.
		login("1", PARENT, "123456");
		KakaxiuPreviewActivity parents = open(new Intent(app(), KakaxiuPreviewActivity.class).putExtra("id", "13"));
		await(() -> text(parents, R.id.title).equals("运动会"));
		// A parent gets neither button for a photo the teacher sent.
		assertEquals(View.GONE, parents.findViewById(R.id.btn_pingbi).getVisibility());
		assertEquals(View.GONE, parents.findViewById(R.id.btn_delete).getVisibility());
	}

	// ------------------------------------------------------------------ steps

	private static void photo(int id, int classid, String type, int userid, String title) {
		JsonObject p = new JsonObject();
		p.addProperty("id", id);
		p.addProperty("classid", classid);
		p.addProperty("phototype", "班级活动");
		p.addProperty("content", title);
		p.addProperty("url", "/upload/photo/" + id + ".jpg");
		// The day of month is id − 10, so id 11 gets day "01"; the form only works for ids 11 to
		// 19.
		p.addProperty("senddate", "2024-03-0" + (id - 10) + " 10:00:00");
		p.addProperty("sendertype", type);
		p.addProperty("senduserid", userid);
		p.addProperty("sender", "1".equals(type) ? "李小红" : "张老师");
		p.addProperty("raisecount", 0);
		p.addProperty("isshow", 1);
		SchoolServer.get().list("photos").add(p);
	}

	/** Logs in, taps 咔咔秀 on the home and waits for the class circle's rows. */
	private static KakaxiuActivity circle(String role, String mobile) {
		KakaxiuActivity list = module(home(role, mobile), "咔咔秀", KakaxiuActivity.class);
		// Waits until the list has rows, since they arrive after the server answers.
		await(() -> !titles(list).isEmpty());
		return list;
	}

	private static ListView rows(KakaxiuActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
	}

	private static List<String> titles(KakaxiuActivity list) {
		List<String> titles = new ArrayList<>();
		ListAdapter a = rows(list).getAdapter();
		// The adapter may still be null before the first answer; rows with no title view are
		// skipped.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			TextView title = a.getView(i, null, rows(list)).findViewById(R.id.title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** Taps the row of that title (the list's rows as its adapter draws them, shown or not). */
	private static void tapRow(KakaxiuActivity list, String title) {
		ListView lv = rows(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView t = row.findViewById(R.id.title);
			if (t != null && t.getText().toString().equals(title)) {
				lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The upload screen as the class circle's 上传 opens it. */
	private static KakaxiuUploadActivity upload() {
		KakaxiuUploadActivity upload = Robolectric.buildActivity(KakaxiuUploadActivity.class).setup().get();
		// Waits until the photo types have filled their list, because the upload rules depend on
		// them.
		await(() -> ((ListView) upload.findViewById(R.id.type_listview)).getAdapter() != null);
		return upload;
	}

	/** Picks an image from the album: the gallery's part is the host's. */
	private static void pick(KakaxiuUploadActivity upload) throws Exception {
		click(upload, R.id.image);
		tap(upload, "从相册选择");
		galleryPick(upload);
	}

	private static WebView web(KakaxiuReplyActivity page) {
		return ((PullToRefreshWebView) page.findViewById(R.id.webview)).getRefreshableView();
	}

	/** The page's script object, as the page calls it. */
	private static KakaxiuReplyActivity.WebJavaScriptInterface script(KakaxiuReplyActivity page) {
		// The page's scripts reach this object under the name "app".
		return (KakaxiuReplyActivity.WebJavaScriptInterface) shadowOf(web(page)).getJavascriptInterface("app");
	}

	@Test
	public void viewerDeletesTheLastPhotoLeft() {
		login("2", TEACHER, "123456");
		// Photo 14 is the only photo in class 2.
		KakaxiuPreviewActivity viewer = open(new Intent(app(), KakaxiuPreviewActivity.class).putExtra("id", "14").putExtra("classid", "2"));
		await(() -> text(viewer, R.id.title).equals("手工"));
		assertEquals("删除成功", toastOf(viewer, R.id.btn_delete));
		// Once the last photo is deleted, the delete button is hidden.
		assertEquals(View.GONE, viewer.findViewById(R.id.btn_delete).getVisibility());
	}
}
