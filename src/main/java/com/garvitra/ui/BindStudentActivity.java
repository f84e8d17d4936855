/*
 * Reads the stored mobile and token when created, checks that both input fields are filled, and
 * posts them with the student number and password to the bind_student service. A "y" status opens
 * ChooseStudentActivity; any other status shows the server's info text.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class BindStudentActivity extends NavigationActivity{

    private EditText editText;
    private EditText pwdText;
    private String mobile=null;
    private String token=null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_bind_student);

		// Missing keys give empty strings rather than null, so the request always carries both
		// values, even if empty.
		SharedPreferences userPre = getSharedPreferences("user_info", MODE_PRIVATE);
		mobile = userPre.getString("user_name", "");
		token = userPre.getString("user_token", "");

		editText = findViewById(R.id.student_number);
		pwdText = findViewById(R.id.card_password);

	}

	/** Called when the activity is about to become visible. */
    @Override
    public void onStart() {
        super.onStart();

        // This runs on every onStart, so the right button's look is set again each time the screen
        // becomes visible.
        mRightButton.setVisibility(View.VISIBLE);
        setTitle(R.string.bind2);
        setNavigationBackground(R.color.nor_blue);
        mRightButton.setText(R.string.complete);
        mRightButton.setTextColor(getResources().getColor(R.color.nor_blue_right_btn_text));

    }

	@Override
	public void next(View v) {

		// Input is trimmed, so a field holding only spaces counts as empty and stops with a prompt
		// before any request is sent.
		String number = editText.getText().toString().trim();
		String pwd = pwdText.getText().toString().trim();
		
		if(number.equals("")){
			showToast("请您输入要绑定学生的学号");
			return;
		}
		if(pwd.equals("")){
			showToast("请您输入卡号密码");
			return;
		}

		RequestParams params = new RequestParams();
		// If a put throws, only the stack trace is printed and the post still goes out with the
		// values put so far.
		try {
			params.put("mobile", mobile);
			params.put("access_token", token);
			params.put("stu_num", number);
			params.put("password", pwd);
		} catch (Exception e) {
			e.printStackTrace();
		}

        doPost(Constants.getServiceUrl("bind_student"), params, new HttpCallback() {

			@Override
			public void onResponse(String data) {
				
				System.err.println("bind result:"+data);
				
				// A null or empty body is treated as a failed bind.
				if( TextUtils.isEmpty(data)){
					showToast("绑定失败");
					return;
				}

				try{
					JSONObject json = new JSONObject(data);
					// getString throws JSONException when either key is absent; that path only
					// prints the trace and shows no toast.
					String success = json.getString("status");
					String message = json.getString("info");
					
					// Only the exact string "y" counts as success.
					if("y".equals(success)){
						showToast("成功绑定学生!");

						Intent intent = new Intent(BindStudentActivity.this, ChooseStudentActivity.class);
						// This activity is not finished, so going back from the next screen
						// returns here.
						startActivity(intent);
					}
					else{
						showToast(message);
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure() {
                showToast("上传学号失败，请检查网络~");
			}
			

		});
		
		
	}
	

}
