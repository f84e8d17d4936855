/*
 * Loads one contact's profile from get_user_info as soon as it is created, sending the uId and rId
 * extras as contactid and type. It fills the text views and avatar from the reply. The reply also
 * primes the two buttons: the contact's mobile is stored as the call button's tag, which call()
 * reads. The user field gets the chat name, display name and avatar that sendMsg passes to
 * ChatActivity. The message button is made visible only after that field is set.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.ImageUtil;
import com.veldeza.widget.UserAvatar;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;

import org.json.JSONObject;

/**
 * Shows a contact's school, grade, class, name, role and avatar from get_user_info, and keeps its
 * mobile for 打电话. The uId and rId extras choose the contact.
 */
public class ContactDetailActivity extends NavigationActivity {
    private UserAvatar userAvatar;

    private TextView contactName;
    private TextView contactRoleName;

    private TextView schoolName;
    private TextView gradeName;
    private TextView className;
    private View callButton;
    private View msgButton;

    private DbUtil dbUtil;

    private SharedPreferences preferences;
    private String roleId = "1";

    /**
     * Null until a "y" reply arrives; sendMsg reads it.
     */
    private User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contact_detail2);
        userAvatar = findViewById(R.id.message_user_avatar);
        contactName = findViewById(R.id.message_user_name);
        contactRoleName = findViewById(R.id.message_user_role);

        schoolName = findViewById(R.id.school_name);
        gradeName = findViewById(R.id.grade_name);
        className = findViewById(R.id.class_name);
        callButton = findViewById(R.id.contact_btn_call);
        msgButton = findViewById(R.id.contact_btn_msg);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);

        // Credentials and role come from the same user_info preferences the other screens read.
        roleId = preferences.getString("user_role", "1");

        RequestParams params = new RequestParams();
        params.put("mobile", preferences.getString("user_name", null));
        params.put("access_token", preferences.getString("user_token", null));
        // getIntExtra yields 0 when an extra is absent, so a missing uId or rId is sent as "0".
        params.put("contactid", String.valueOf(getIntent().getIntExtra("uId", 0)));
        params.put("type", String.valueOf(getIntent().getIntExtra("rId", 0)));

        doPost(Constants.getServiceUrl("get_user_info"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("获取个人信息失败");
            }

            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Any non-"y" status or parse error shows the same failure toast and leaves
                    // the views as laid out.
                    if (jsonObject.getString("status").equals("y")) {

                        user = new User();
                        schoolName.setText(jsonObject.getString("schoolname"));
                        gradeName.setText(jsonObject.getString("gradename"));
                        className.setText(jsonObject.getString("classname"));
                        contactName.setText(jsonObject.getString("username"));

                        user.HXName = jsonObject.getString("hxname");
                        user.Avatar = jsonObject.getString("avatar");
                        user.Name = jsonObject.getString("username");

                        contactRoleName.setText(jsonObject.getString("rolename"));
                        // call() reads the tag from the view passed to it, so the number reaches
                        // the dialer when that view is this button.
                        callButton.setTag(jsonObject.getString("mobile"));

                        // The avatar value is a path, appended to a fixed image host before
                        // loading.
                        ImageUtil.displayImage(ContactDetailActivity.this, "http://images.example" + jsonObject.getString("avatar"), userAvatar);
                        // Revealed here, after user has been assigned above.
                        findViewById(R.id.contact_btn_msg).setVisibility(View.VISIBLE);

                    } else {
                        showToast("获取个人信息失败");
                    }
                } catch (Exception e) {
                    showToast("获取个人信息失败");
                }
            }
        });

    }


    public void call(View v){
        Uri callUri = null;
        if(v.getTag() == null){
            callUri = Uri.parse("tel:" + "没有手机号码");
        }
        else{
            callUri = Uri.parse("tel:" + v.getTag().toString());
        }
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent call = new Intent(Intent.ACTION_DIAL, callUri);
        startActivity(call);
    }

    public void sendMsg(View v){
        Intent intent = new Intent(this, ChatActivity.class);
        // The chat is keyed by the contact's HXName, not by uId.
        intent.putExtra("userId", user.HXName);
        intent.putExtra("userName", user.Name);
        intent.putExtra("avatar", user.Avatar);
        startActivity(intent);
    }


    @Override
    public void onStart(){
        super.onStart();
        setTitle(R.string.contact_detail);
    }
}
