/*
 * Opens a web page built from the "url" extra with id, role, user id and token in the query
 * string, and posts a receipt for the same id to the service. User data comes from the "user_info"
 * preferences, read the same way as on the vote screens. The title comes from the "title" extra
 * and the bar colour from the role, and the web view is stopped and destroyed when the activity
 * goes away.
 */
package com.garvitra.ui;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;

import com.veldeza.http.RequestParams;
import com.veldeza.widget.ProgressWebView;
import com.garvitra.data.Constants;

public class WebViewer extends NavigationActivity {

    private ProgressWebView webView;
    private int userId = 0;
    private String roleId;
    private SharedPreferences preferences;
    private long id;

    public Button looks;
    public String access_token;
    public String mobile;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_news_details1);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // Defaults to "1" when no role is stored.
        roleId = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_role", "1");
        // Read as an int extra and widened to long; an extra stored as a long would not be found
        // here and gives 0.
        id = getIntent().getIntExtra("id", 0);
        if ("1".equals(roleId)) {
            // The stored long student id is cast down to int.
            userId = (int) preferences.getLong("studentId", 0);
        } else {
            userId = preferences.getInt("teacherid", 0);
        }
        access_token = preferences.getString("user_token", null);
        // Appended to the fixed base address, for example "page.html" with id 5, role "1" and user
        // 7 gives "page.html?id=5&roleId=1&userId=7&token=" followed by the token.
        String urlpath = "http://portal.example/" + getIntent().getStringExtra("url") + "?id=" + id + "&roleId=" + roleId + "&userId=" + userId + "&token=" +  access_token;

        mobile = preferences.getString("user_name", null);

        looks = findViewById(R.id.looks);
        webView = findViewById(R.id.web_content);
        webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(urlpath);
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", access_token);
        params.put("type", String.valueOf(roleId));
        params.put("uid", String.valueOf(userId));
        params.put("id", String.valueOf(id));
        // A null callback means the response is ignored and nothing on screen depends on it.
        doPost(Constants.getServiceUrl("send_notice_statistical_receipt"), params, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getIntent().getStringExtra("title"));
        // Role "1" gets blue, "2" gets green and any other value gets pink.
        if ("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        } else if ("2".equals(roleId)) {
            setNavigationBackground(R.color.nor_green);
        } else {
            setNavigationBackground(R.color.nor_pink);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped before destroy.
        webView.stopLoading();
        webView.destroy();
    }

    public void looks(View view) {
    }
}
