/*
 * Shows a server page for one item in a web view and posts a read receipt for it, with the URL
 * built from the intent's "url", "id" and "type" extras. The navigation colour and the save button
 * depend on the stored role, and role "1" hides the save button. The same intent's "content" extra
 * can be stored as a template through saveTemplate1, whose button stays disabled until the shared
 * callback re-enables it.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.ProgressWebView;
import com.garvitra.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkWeb extends NavigationActivity {

	private SharedPreferences preferences;
	public String mobile;
	public String access_token;
	private ProgressWebView webView;
	private String roleId;
	private int userId=0;
	private long id;
	public Button looks;
	private Button is_save;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_work_web);		
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// Defaults to "1", so roleId is never null and the switch in onStart is always safe to run
		// on it.
		roleId = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_role", "1");
		// Read as an int extra with 0 as the default, then widened into the long field.
		id=getIntent().getIntExtra("id", 0);
		content1=getIntent().getStringExtra("content");
		is_save=findViewById(R.id.school_btn_save_temp);
		// Missing "url" or "type" extras are concatenated as the text "null".
		String url="http://esapp.example/"+getIntent().getStringExtra("url")+"?id="+id+"&type="+getIntent().getStringExtra("type");
		
		if ("1".equals(roleId)) {
			// Role "1" uses the stored studentId and every other role uses teacherid, which is
			// sent as uid in the receipt below.
			userId = (int) preferences.getLong("studentId", 0);
		} else {
			userId = preferences.getInt("teacherid", 0);
		}
		mobile = preferences.getString("user_name", null);
		access_token = preferences.getString("user_token", null);
		looks = findViewById(R.id.looks);
		webView = findViewById(R.id.web_content);
		webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));
		WebSettings webSettings = webView.getSettings(); 
		webSettings.setLoadWithOverviewMode(true);
		// JavaScript and opening windows from scripts are enabled so the loaded page can run its
		// scripts.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON); 
		webView.loadUrl(url);
		System.err.println("url:"+url);
		
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("type", String.valueOf(roleId));
		params.put("uid", String.valueOf(userId));
		params.put("id", String.valueOf(id));
		// A null callback means the receipt's response is not handled here.
		doPost(Constants.getServiceUrl("send_notice_statistical_receipt"), params, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(getIntent().getStringExtra("title"));
		switch (roleId) {
		case "1":
			setNavigationBackground(R.color.nor_blue);
			// Role "1" cannot save templates, so its save button is hidden.
			is_save.setVisibility(View.GONE);
			break;
		case "2":
			setNavigationBackground(R.color.nor_green);
			break;
		default:
			setNavigationBackground(R.color.nor_pink);
			break;
		}
	}

	public void back10(View view) {
		finish();
	}
	
	private Button saveTemplateBtn;
	
	public void looks(View view){}
	
	/**
	 * Shared by every save request; it reads saveTemplateBtn, which saveTemplate1 sets before
	 * posting.
	 */
	HttpCallback callback = new HttpCallback() {

		@Override
		public void onResponse(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				String status = jsonObject.getString("status");
				if ("y".equals(status)) {
					showToast("模板保存成功");
				} else {
					String msg = jsonObject.getString("info");
					showToast(msg);
				}
			} catch (JSONException e) {
				showToast("亲，数据塞车了");
			}finally{
				// Runs on success, server error and JSON failure alike, so the button always
				// returns to its normal label.
				saveTemplateBtn.setEnabled(true);
				saveTemplateBtn.setText("存储为模板");
			}

		}

		@Override
		public void onFailure() {
			showToast("亲，数据塞车了");
			saveTemplateBtn.setEnabled(true);
			saveTemplateBtn.setText("存储为模板");
		}
	};
	public void saveTemplate1(View view) {
		String messageContent = content1;
		// A null or empty content is rejected before the button changes, so no request is sent.
		if(messageContent == null || messageContent.isEmpty()){
			showToast("请填写内容");
			return;
		}
		saveTemplateBtn = (Button) view;
		saveTemplateBtn.setText("正在存储...");
		// The button stays disabled until the callback answers, which blocks repeat submissions.
		saveTemplateBtn.setEnabled(false);

		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		params.put("content", messageContent);
		// The template is always saved under the fixed category id "7".
		params.put("category_id", "7");
		doPost(Constants.getServiceUrl("save_template"), params, callback);
	}
	private String content1;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loading is stopped before destroy so the web view is not torn down mid-load.
		webView.stopLoading();
		webView.destroy();
	}
}
