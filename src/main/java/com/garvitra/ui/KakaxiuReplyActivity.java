/*
 * Shows a photo post's detail page and comment thread inside a pull-to-refresh WebView, and posts
 * new comments or replies. The page URL is built once in onCreate from the intent's id and the
 * stored login values, and every refresh reloads it. Page script calls the "app" interface to
 * choose a comment to reply to, open KakaxiuPreviewActivity, show a toast or reload. Each of these
 * except the toast is posted through mHandler before touching views. toCommentId holds the reply
 * target from a reply() call until the next send outcome or cancelReply clears it.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.data.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONObject;

public class KakaxiuReplyActivity extends NavigationActivity implements PullToRefreshBase.OnRefreshListener<WebView> {

	/**
	 * toCommentId stays null for a top-level comment and is set by the page's reply() call.
	 */
	private String id, toCommentId;

	private PullToRefreshWebView webView;
	private WebView webView2;

	private SharedPreferences preferences;

	private String userId;
	private String roleId;
	private String mobile;
	private String access_token;

	private EditText contentView;

	private String classId;
	private Handler mHandler;

	private LinearLayout commentLayout;
	private TextView toUserNameView;

	private String url;

	private String photoType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_kakaxiu_comment);

		mHandler = new Handler();

		commentLayout = findViewById(R.id.comment);
		toUserNameView = findViewById(R.id.user_name);

		id = getIntent().getStringExtra("id");
		classId = getIntent().getStringExtra("classid");
		photoType = getIntent().getStringExtra("phototype");

		preferences = getSharedPreferences("user_info", MODE_PRIVATE);

		// Falls back to role "1" when no role is stored.
		roleId = preferences.getString("user_role", "1");
		if ("1".equals(roleId)) {
			// 学生
			userId = String.valueOf(preferences.getLong("studentId", 0));
		} else {
			// 教师
			userId = String.valueOf(preferences.getInt("teacherid", 0));
		}

		mobile = preferences.getString("user_name", null);
		access_token = preferences.getString("user_token", null);

		contentView = findViewById(R.id.content);
		webView = findViewById(R.id.webview);

		webView2 = webView.getRefreshableView();
		WebSettings settings = webView2.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("UTF8");
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView2.addJavascriptInterface(new WebJavaScriptInterface(), "app");
		webView.setOnRefreshListener(this);

		// Built only once, so later refreshes load this exact URL. Changes to the stored login
		// values take effect only when the activity is created again.
		url = "http://app.example/kakaxiu/detail.aspx?id=" + id + "&type=" + roleId + "&userid=" + userId
				+ "&mobile=" + mobile + "&access_token=" + access_token;
		webView.setRefreshing();
		onRefresh(webView); // setRefreshing() of this PullToRefresh only shows the spinner
	}

	@Override
	public void onStart() {
		super.onStart();

		setTitle("班级圈详细");

		if ("1".equals(roleId)) {
			setNavigationBackground(R.color.nor_blue);
		}
	}

	/**
	 * Whatever the outcome, the reply target, banner and input are reset so the next send starts
	 * as a plain comment. On success the page also reloads to show the new comment.
	 */
	HttpCallback callback = new HttpCallback() {

		@Override
		public void onResponse(String body) {
			try {
				JSONObject object = new JSONObject(body);
				if ("y".equals(object.getString("status"))) {
					showToast("评论发表成功");
					webView.setRefreshing();
					onRefresh(webView);
				} else {
					showToast(object.getString("info"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("评论发表失败");
			}

			toCommentId = null;
			commentLayout.setVisibility(View.GONE);
			toUserNameView.setText("");
			contentView.setText("");
		}

		@Override
		public void onFailure() {
			showToast("评论发表失败");
			toCommentId = null;
			commentLayout.setVisibility(View.GONE);
			toUserNameView.setText("");
			contentView.setText("");
		}
	};

	/**
	 * Only an empty string is rejected, so whitespace-only text is sent. pscommentid carries
	 * toCommentId, which is null for a top-level comment.
	 */
	public void sendComment(View view) {
		if (contentView.getText().toString().isEmpty()) {
			showToast("请填写评论内容");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("mobile", preferences.getString("user_name", null));
		params.put("access_token", preferences.getString("user_token", null));
		params.put("type", roleId);
		params.put("userid", userId);
		params.put("photoshowid", id);
		params.put("pscommentid", toCommentId);
		params.put("content", contentView.getText().toString());

		doPost(Constants.getServiceUrl("send_pscomment"), params, callback);
	}

	public void cancelReply(View view) {
		toCommentId = null;
		commentLayout.setVisibility(View.GONE);
		toUserNameView.setText("");
	}

	/**
	 * Serves both the pull gesture and the programmatic reloads in onCreate, the send callback and
	 * refresh().
	 */
	@Override
	public void onRefresh(PullToRefreshBase<WebView> refreshView) {
		webView2.loadUrl(url);
	}

	/**
	 * Page script calls these methods on a WebView background thread, not the UI thread. Methods
	 * that touch views therefore post to mHandler, which was created on the main thread in
	 * onCreate. showMsg calls showToast directly.
	 */
	public class WebJavaScriptInterface {
		@JavascriptInterface
		public void reply(final String commentid, final String username) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					commentLayout.setVisibility(View.VISIBLE);
					toCommentId = commentid;
					toUserNameView.setText("回复给  " + username);

					contentView.requestFocus();
				}
			});
		}

		@JavascriptInterface
		public void preview() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Sends the same id, classid and phototype extras to the preview and finishes
					// this screen, so the two activities replace each other instead of stacking.
					startActivity(new Intent(KakaxiuReplyActivity.this, KakaxiuPreviewActivity.class).putExtra("classid",
							classId).putExtra("id", id).putExtra("phototype", photoType));
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					finish();
				}
			});
		}

		@JavascriptInterface
		public void showMsg(final String msg) {
			showToast(msg);
		}

		@JavascriptInterface
		public void refresh() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					webView.setRefreshing();
					onRefresh(webView);
				}
			});
		}
	}

}
