/*
 * Shows one leave or notice record in a web view and lets the user view its receipts or cancel it.
 * onCreate builds the page URL from intent extras and reads the role, phone number and token from
 * the "user_info" preferences. It posts a receipt request as soon as the screen opens, then wires
 * two buttons that reuse the same id and credentials. The looks button opens LookReturnActivity.
 * The delete button posts a cancel request and, on success, opens AskForLeaveActivity. roleId also
 * picks the navigation colour in onStart.
 */
package com.garvitra.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.ProgressWebView;
import com.garvitra.data.Constants;
import com.garvitra.model.Student;

import org.json.JSONObject;

public class LookDataActivity extends NavigationActivity {
    private SharedPreferences preferences;
    private ProgressWebView webView;
    private String roleId;
    public String state;
    public String mobile;
    private int userId = 0;
    private long id;
    private Student student;
    public Button looks;
    public Button delete;
    public String reback;
    public String access_token;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_news_details);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        roleId = preferences.getString("user_role", "1");
        // The id arrives as an int extra and defaults to 0 when absent; it is widened to long and
        // reused in the URL, the receipt and cancel requests, and the extra passed to
        // LookReturnActivity.
        id = getIntent().getIntExtra("id", 0);
        reback = getIntent().getStringExtra("reback");
        // The URL is the base address, then the "url" extra, then the query. For example, id 42
        // and type "2" give "...?id=42&type=2".
        String url = String.format("%s%s?id=%s&type=%s", "http://app.campus.example/",
                getIntent().getStringExtra("url"), id, getIntent().getStringExtra("type"));
        System.out.println("id=" + id);
        System.out.println("type=" + getIntent().getStringExtra("type"));
        System.out.println("url=" + url);
        // Role "1" reads the student id, which is stored as a long and narrowed to int. Any other
        // role reads the int teacher id. A missing key gives 0.
        if ("1".equals(roleId)) {
            userId = (int) preferences.getLong("studentId", 0);
        } else {
            userId = preferences.getInt("teacherid", 0);
        }
        mobile = preferences.getString("user_name", null);
        access_token = preferences.getString("user_token", null);
        looks = findViewById(R.id.looks);
        delete = findViewById(com.garvitra.ui.R.id.delete1);
        webView = findViewById(R.id.web_content);
        webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);// 不加这句页面脚本失效
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);

        // The delete button shows only for the "待回复" label, which ManagementForLeaveActivity
        // assigns to server status "0". That branch is also the only place state is set.
        if (reback.equals("待回复")) {
            state = "2";
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }
        // The receipt request sends the role string as "type" and the role-dependent user id as
        // "uid".
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", access_token);
        params.put("type", String.valueOf(roleId));
        params.put("uid", String.valueOf(userId));
        params.put("id", String.valueOf(id));

        // A null callback is passed, so this screen does not react to the receipt's outcome.
        doPost(Constants.getServiceUrl("send_notice_statistical_receipt"), params, null);

        looks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LookDataActivity.this, LookReturnActivity.class);
                // The id goes out as a String because LookReturnActivity reads it with
                // getStringExtra. An int extra would not be found there.
                intent.putExtra("id", String.valueOf(id));
                System.out.println("传值id=" + id);
                intent.putExtra("mobile",mobile);
                intent.putExtra("url",
                        "ESApp_Leave/get_notice_statistical_receipt.aspx");
                startActivity(intent);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The parameters are the same five as the receipt request; only the service name
                // differs.
                RequestParams params=new RequestParams();
                params.put("mobile",mobile);
                params.put("access_token",access_token);
                params.put("type",String.valueOf(roleId));
                params.put("uid",String.valueOf(userId));
                params.put("id",String.valueOf(id));
                doPost(Constants.getServiceUrl("cancel_leave"), params, new HttpCallback() {

                    @Override
                    public void onFailure() {
                        showToast("失败");

                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            // Only status "y" gives feedback and navigation. Other statuses stay
                            // silent, and parse errors are only printed.
                            if(jsonObject.getString("status").equals("y")){
                                showToast("已取消");
                                // This activity is not finished here, so it stays on the back
                                // stack below the leave list.
                                Intent intent=new Intent(LookDataActivity.this,AskForLeaveActivity.class);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });

            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        // The title comes from the launching intent. Role "1" is blue, "2" is green and anything
        // else is pink.
        setTitle(getIntent().getStringExtra("title"));
        if ("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        } else if("2".equals(roleId)){
            setNavigationBackground(R.color.nor_green);
        }else{
            setNavigationBackground(R.color.nor_pink);
        }
    }

    /**
     * Goes back by opening AskForLeaveActivity explicitly and finishing this screen, rather than
     * just popping the stack.
     */
    public void back2(View view) {

        Intent intent = new Intent(LookDataActivity.this, AskForLeaveActivity.class);
        startActivity(intent);
        finish();
    }
    public void looks(View view){

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped before destroy so that the web view's resources are released after
        // any pending request ends.
        webView.stopLoading();
        webView.destroy();
    }

}
