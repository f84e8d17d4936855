/*
 * Shows an item's page in a JavaScript-enabled web view and reports the view to the server for
 * counting. onCreate reads the role, user id, name and token from the user_info preferences, loads
 * the path from the url extra under the fixed host, then posts those values with the item id as a
 * statistics request whose result and failure are both ignored. The title comes from the title
 * extra, and the role picks the navigation bar colour.
 */
package com.garvitra.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.widget.Button;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.ProgressWebView;
import com.garvitra.data.Constants;

public class AdViewer extends NavigationActivity {

	private ProgressWebView webView;
	private long id;
	private String roleId;
	private int userId = 0;
	public String mobile;
	public String access_token;
	private SharedPreferences preferences;
	public Button looks;
	
	@SuppressLint("SetJavaScriptEnabled") @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news_details1);
		
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		roleId = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_role", "1");

		//接收上个页面传過来的广告ID
		id = getIntent().getIntExtra("id", 0);
		
		// The page URL is only the host plus the url extra; the ids travel in the statistics
		// request instead.
		String url = "http://app.example/" + getIntent().getStringExtra("url");
		if("1".equals(roleId)){
			userId = (int) preferences.getLong("studentId", 0);
		}else{
			userId = preferences.getInt("teacherid",0);
		}
		
		
		mobile = preferences.getString("user_name", null);
		access_token = preferences.getString("user_token", null);
		
		looks = findViewById(R.id.looks);
		
		
		webView = findViewById(R.id.web_content);
		
		webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setPluginState(PluginState.ON);
		webView.loadUrl(url);
		
		//记录广告浏览次数
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("access_token", access_token);
		
		// type carries the role string, and uid carries the id chosen above from studentId or
		// teacherid.
		params.put("type", String.valueOf(roleId));
		params.put("uid", String.valueOf(userId));
		params.put("id", String.valueOf(id));
		doPost(Constants.getServiceUrl("send_notice_statistical_receipt"), params, new HttpCallback() {
			@Override
			public void onFailure() {
				
				
			}

			@Override
			public void onResponse(String response) {
			}
		});
	}
	
	@Override
	public void back(View view) {
		this.finish();
	}

	public void looks(View view) {
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setTitle(getIntent().getStringExtra("title"));
		// Role 1 uses blue, role 2 green and any other role pink.
		if ("1".equals(roleId)) {
			setNavigationBackground(R.color.nor_blue);
		} else if ("2".equals(roleId)) {
			setNavigationBackground(R.color.nor_green);
		} else {
			setNavigationBackground(R.color.nor_pink);
		}
	}
	
	/**
	 * webView 销毁前处理操作
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.stopLoading();
		webView.destroy();
	};
	
}
