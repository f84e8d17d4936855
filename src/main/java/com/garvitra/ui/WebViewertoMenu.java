package com.garvitra.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import com.veldeza.widget.ProgressWebView;

/**
 * 餐单详情网页。
 * Extras from DailyMenuAdapter: id (int, the menu), title, url ("notice.aspx"), type ("menus").
 */
public class WebViewertoMenu extends NavigationActivity {

    private ProgressWebView webView;
    private String roleId;
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_news_details1);
        roleId = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_role", "1");
        id = getIntent().getIntExtra("id", 0);
        String urlpath = "http://esapp.example/" + getIntent().getStringExtra("url") + "?id=" + id + "&type=" + getIntent().getStringExtra("type");

        webView = (ProgressWebView) findViewById(R.id.web_content);
        webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(urlpath);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getIntent().getStringExtra("title"));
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
        webView.stopLoading();
        webView.destroy();
    }

    public void looks(View view) {
    }
}
