/*
 * Shows one of several server web pages in a ProgressWebView, chosen by the "type" extra, and adds
 * a rules button and a current-score label on the score-shop pages. onCreate builds the URL from
 * the type plus the school_id or user_id extra, configures and loads the WebView, and installs a
 * WebViewClient. The client's onPageStarted toggles the question-mark button and, on the score
 * list page, fetches the score on a worker thread. The worker hands the score to the main-thread
 * Handler as message 1. Both back actions step through WebView history before leaving the screen.
 */
package com.garvitra.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.veldeza.widget.ProgressWebView;
import com.garvitra.data.Constants;
import com.garvitra.model.GetScoreRes;
import com.garvitra.utils.HttpUtils;
import com.google.gson.Gson;

public class AttendanceStaticActivity extends NavigationActivity {

    private ProgressWebView webView;
    private String url = null;
    private int type;
    private TextView txtMyScore;

    /**
     * Created on the main thread, so messages posted from the worker thread are handled where
     * views may be changed. Only what == 1 is handled, and the label appears only when the status
     * is "1".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                GetScoreRes myScore = (GetScoreRes) msg.obj;
                if ("1".equals(myScore.getStatus())) {
                    String score = "当前积分:" + myScore.getScore();
                    txtMyScore.setText(score);
                    txtMyScore.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_static);
        final View imgQuestionMark = findViewById(R.id.imgQuestionMark);
        txtMyScore = findViewById(R.id.txtMyScore);

        // Type defaults to 1. Types 1 to 4 build the URL from school_id, and types 5 and 6 from
        // user_id, which defaults to 0. Any other type leaves url null.
        type = getIntent().getIntExtra("type", 1);
        String schoolId = getIntent().getStringExtra("school_id");

        int id = getIntent().getIntExtra("user_id", 0);

        if (type == 1) {
            url = "http://app.example/leader_file/kaoqin_tongji.aspx?school_id=" + schoolId;
        } else if (type == 2) {
            url = "http://app.example/leader_file/leader_noticelist.aspx?school_id=" + schoolId;
        } else if (type == 3) {
            url = "http://app.example/leader_file/leader_homeworklist.aspx?school_id=" + schoolId;
        } else if (type == 4) {
            url = "http://app.example/leader_file/kaoqin_list.aspx?school_id=" + schoolId;
        } else if (type == 5 || type == 6) {
            if (type == 5) {
                url = "http://app.example/app_web/socreshop_list.aspx?user_id=" + id;
            } else {
                url = "http://app.example/app_web/socreshop_socredetail.aspx?user_id=" + id;
            }
        }

        webView = findViewById(R.id.attendance_content);
        webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));

        WebSettings webSettings = webView.getSettings();
        // Page scripts are allowed to run and to open windows. A wide viewport, overview mode and
        // an initial scale of 100 fit each page to the screen in a single column.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setInitialScale(100);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(url);



        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The question mark appears only on the score detail page. Tapping it loads the
                // rules page, whose URL lacks that text, so the button hides again.
                if (url != null && url.contains("socreshop_socredetail")) {
                    imgQuestionMark.setVisibility(View.VISIBLE);
                } else {
                    imgQuestionMark.setVisibility(View.GONE);
                }

                // A new fetch thread starts every time the list page begins loading. On every
                // other page the score label is hidden.
                if (url != null && url.contains("/socreshop_list.aspx")) {
                    // Fetch the current score off the UI thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = Constants.getServiceUrl("get_scoreshop_nowscore");
                            String scoreJson = HttpUtils.sendGet(url + "?user_id=" + id);
                            GetScoreRes myScore;
                            Gson gson = new Gson();
                            myScore = gson.fromJson(scoreJson, GetScoreRes.class);
                            // Only the parsed result crosses back to the main thread, through the
                            // handler message.
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = myScore;
                            handler.sendMessage(msg);
                        }
                    }).start();
                } else {
                    txtMyScore.setVisibility(View.GONE);
                }
            }
        });

        imgQuestionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("http://app.example/app_web/socreshop_rules.aspx");
            }
        });
    }


    @Override
    public void back(View v) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.back(v);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Type 6 sets no title here.
        if (type == 1) {
            setTitle("考勤统计");
        } else if (type == 2) {
            setTitle("班级通知");
        } else if (type == 3) {
            setTitle("班级作业");
        } else if (type == 4) {
            setTitle("考勤查询");
        } else if (type == 5) {
            setTitle("e积分");
        }
        setNavigationBackground(R.color.nor_green);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped before the WebView is destroyed.
        webView.stopLoading();
        webView.destroy();
    }
}
