/*
 * Shows a server page for one record in a WebView. When the isteacher extra is "1", it also shows
 * approve controls whose look reflects the record's reply state. The record id, page path, type,
 * title and chat details come from the launching intent, while credentials and the user id come
 * from the user_info preferences. onyes posts those values to the send_audit_leave_for_teacher
 * service and opens ManagementForLeaveActivity on success. onreturn opens ChatActivity for the
 * user named by the hxname extra.
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.ProgressWebView;
import com.garvitra.data.Constants;

import org.json.JSONObject;

public class ReturnAgreeActivity extends NavigationActivity {
    private SharedPreferences preferences;
    public Button looks,yes,nos;
    private int userId = 0;
    public String access_token;
    public String mobile;
    private long id;
    private String is_teacher;
    /**
     * Filled from the "is_reback" extra and compared against fixed status labels to style the yes
     * button.
     */
    public String is_back; //回复类型
    private String roleId;
    private ProgressWebView webView;
    private String hxname;           //环信ID
    private String avatar;           //头像路径
    private String username;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.returnagree);
        yes= findViewById(R.id.yes);
        nos=findViewById(R.id.nos);
        preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Defaults to "1" when no role is stored. That value selects studentId below and the blue
        // bar in onStart.
        roleId = preferences.getString("user_role", "1");

        //获取环信id
        hxname = getIntent().getStringExtra("hxname");
        //获取到头像
        avatar = getIntent().getStringExtra("avatar");

        //获取到用户名
        username = getIntent().getStringExtra("username");

        //获取到打开界面权限
        is_teacher=getIntent().getStringExtra("isteacher");

        //获取回复状态
        is_back=getIntent().getStringExtra("is_reback");
        // Both buttons appear only when the "isteacher" extra equals "1". Otherwise they are set
        // to GONE and take no layout space.
        if("1".equals(is_teacher)){
            yes.setVisibility(View.VISIBLE);
            nos.setVisibility(View.VISIBLE);
            // "已批准" relabels yes as "已同意", and "已取消" labels it "已取消"; both use center_btn3. Any
            // other or null state keeps center_btn and the layout's own text.
            if ("已批准".equals(is_back)){
                yes.setBackgroundResource(R.drawable.center_btn3);
                yes.setText("已同意");
            }else if("已取消".equals(is_back)){
                yes.setBackgroundResource(R.drawable.center_btn3);
                yes.setText("已取消");
            }else {
                yes.setBackgroundResource(R.drawable.center_btn);
            }

        }else{
            yes.setVisibility(View.GONE);
            nos.setVisibility(View.GONE);
        }


        // The extra is read as an int and widened into the long field; a missing extra gives 0.
        id=getIntent().getIntExtra("id", 0);
        String myurl=getIntent().getStringExtra("url");
        String mytype=getIntent().getStringExtra("type");
        String urlfinal="http://app.example/" + myurl+
                "?id="+id+"&type="+mytype;
        // Role "1" reads studentId, which is stored as a long, and narrows it to int. Other roles
        // read teacherid as an int, and 0 is used when the key is absent.
        if("1".equals(roleId)) {
            userId = (int)preferences.getLong("studentId", 0);
        }else{
            userId = preferences.getInt("teacherid", 0);
        }
        // 设置webview界面
        mobile=   preferences.getString("user_name", null);
        access_token = preferences.getString("user_token", null);
        looks = findViewById(R.id.looks);
        webView=findViewById(R.id.web_content);
        webView.setBackgroundColor(getResources().getColor(R.color.nor_bg));
        WebSettings ws = webView.getSettings();
        ws.setLoadWithOverviewMode(true);
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        // 载入网页
        webView.loadUrl(urlfinal);
    }


    @Override
    public void onStart() {
        super.onStart();
        setTitle(getIntent().getStringExtra("title"));
        System.out.println("获取到的用户名askfor.Student1="+getIntent().getStringExtra("title"));
        // The bar colour follows the role: "1" is blue, "2" is green and anything else is pink.
        if("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        }else if("2".equals(roleId)){
            setNavigationBackground(R.color.nor_green);
        }else{
            setNavigationBackground(R.color.nor_pink);
        }
    }


    public void onyes(View v) {
        try{
            RequestParams params = new RequestParams();
            params.put("mobile", mobile);
            params.put("access_token", access_token);
            // type carries the role string, uid the role-dependent user id and id the record id
            // from the intent.
            params.put("type", String.valueOf(roleId));
            params.put("uid", String.valueOf(userId));
            params.put("id",String.valueOf(id));

            doPost(Constants.getServiceUrl("send_audit_leave_for_teacher"), params,
                    new HttpCallback() {
                        @Override
                        public void onFailure() {
                            showToast("亲，请检查您的网络状态哟");
                        }
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject jObject = new JSONObject(s);
                                // Only status "y" counts as success. Any other status produces no
                                // visible result, and a parse error is only printed.
                                if ("y".equals(jObject.getString("status"))) {
                                    showToast("已同意");
                                    // getString throws when "nid" is absent, which skips opening
                                    // the management screen.
                                    jObject.getString("nid");
                                    Intent intent=new Intent(ReturnAgreeActivity.this,ManagementForLeaveActivity.class);
                                    startActivity(intent);

                                }
                            } catch (Exception ex) {
                                System.out.println("上传请假批准信息错误ex1="+ex);
                            }

                        }
                    }
            );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public void onreturn(View v) {
        Intent intent=new Intent(ReturnAgreeActivity.this,ChatActivity.class);
        // The hxname extra becomes the chat's userId, and username and avatar are passed along.
        intent.putExtra("userId", hxname);
        intent.putExtra("userName", username);
        intent.putExtra("avatar", avatar);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped before destroy releases the WebView; the view must not be touched
        // after this.
        webView.stopLoading();
        webView.destroy();
    }

    public void looks(View v) {

    }
}
