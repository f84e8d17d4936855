/*
 * Shows the receipt-statistics page for one record in a web view. The URL is the base address plus
 * the "url" extra, with the "id" and "mobile" extras as query values. Both extras are read as
 * Strings, matching how LookDataActivity sends them. The role from the "user_info" preferences
 * picks the navigation colour, and the web view is stopped and destroyed with the activity.
 */
package com.garvitra.ui;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.veldeza.widget.ProgressWebView;

public class LookReturnActivity extends NavigationActivity {

    private SharedPreferences preferences;
    private ProgressWebView webView;
    private String roleId;
    private String id;
    public String mobile;
    private int userId = 0;
    public String access_token;
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_looks);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        roleId = preferences.getString("user_role", "1");
        id = getIntent().getStringExtra("id");
        mobile=getIntent().getStringExtra("mobile");
        access_token=preferences.getString("user_token",null);
        // For example, id "42" and mobile "m" give "...?id=42&mobile=m" after the page path taken
        // from the extra.
        String url = String.format("%s%s?id=%s&mobile=%s", "http://app.campus.example/",
                getIntent().getStringExtra("url"),id,getIntent().getStringExtra("mobile"));

        // Same rule as LookDataActivity: role "1" narrows the long student id, and other roles
        // read the int teacher id.
        if ("1".equals(roleId)) {
            userId = (int) preferences.getLong("studentId", 0);
        } else {
            userId = preferences.getInt("teacherid", 0);
        }
        webView = findViewById(R.id.web_content);
        webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);// 不加这句页面脚本失效
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is fixed here, unlike LookDataActivity, which takes it from the intent.
        setTitle("回执查看");
        if ("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        } else if("2".equals(roleId)){
            setNavigationBackground(R.color.nor_green);
        }else{
            setNavigationBackground(R.color.nor_pink);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading stops before destroy so the web view does not keep working after the activity is
        // gone.
        webView.stopLoading();
        webView.destroy();
    }
}
