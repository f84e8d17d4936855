/*
 * Collects the mobile number that starts either activation or a password reset, checks its length
 * and passes it on with the mode to the code-verification screen. The mode arrives as an intent
 * extra in onCreate and picks the title and hint visibility in onStart.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 验证手机连接界面
 */
public class ActivationMobileActivity extends NavigationActivity {
	
	public Button mOldLoginBtn;
	
	private String mobileString = null; 
	private EditText mobileEditText;
	
	private TextView hintTextView;
	
	private int mode; //1为激活，2为重置密码
	
	private static String warningStr = "您输入的手机号位数不正确";
	private int mobileLength = 11; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_activation_mobile);
		
		Intent intent = getIntent();
		// A missing extra means activation (1); any value other than 1 is treated as a reset in
		// onStart.
		mode = intent.getIntExtra("mode", 1);
		
		hintTextView = findViewById(R.id.hintView);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		mRightButton.setVisibility(View.VISIBLE);
		if(mode == 1)
		{
			setTitle(R.string.activation);
			hintTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			setTitle(R.string.login_find_password);
		}
		
		mRightButton.setText(R.string.next);
		
		mOldLoginBtn = findViewById(R.id.btn_old_login);
		
		mOldLoginBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		
		mobileEditText = findViewById(R.id.activation_mobile);
	}

	@Override
	public void next(View view) { //进入验证码页
		mobileString = mobileEditText.getText().toString().trim();
		
		// Only the trimmed length is checked: 11 characters pass, while 10 or 12 show the warning
		// and clear the field.
		if (mobileString.length() != mobileLength) { //检查手机号位数是否符合规范
			showToast(warningStr);
			
			mobileEditText.setText("");
			
		} else {
			
			Intent intent = new Intent();
			intent.putExtra("number", mobileString);
			intent.putExtra("mode", mode);
			intent.setClass(this, ActivationMobileCodeActivity.class);
			startActivity(intent);

		}
	}
	
	public void goToLogin(View view)
	{
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
