/*
 * Asks the server to send a verification code to the number from the previous screen, then lets
 * the user go on once the typed code matches the one the server returned. onCreate posts the
 * request and starts a 60-second countdown that keeps the resend button disabled, and the shared
 * callback stores the returned code in codeString and enables the next button. do_Resend repeats
 * the request and restarts the countdown, and next forwards the number and mode to the password
 * screen.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求验证码界面
 */
public class ActivationMobileCodeActivity extends NavigationActivity {
	public Button mOldLoginBtn;
	public Button mResend;	
	
	private EditText codeEditText; 
	
	private TimerUtil resendTimer;
	private String codeString = null;
	private String mobileString = null; //用户输入的手机号
	private String inputCodeString = null; //用户输入的验证码
	
	private String ErrorToast = "您输入的验证码不正确";
	private String Resend_OK = "新的验证码已发送至您的手机，请注意查收";
	private long ResendTime = 60000; //60s
		
	private int mode; //1为激活，2为重置密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_activation_mobile_code);
		
		Intent intent = getIntent();
		mobileString = intent.getStringExtra("number");//获取用户输入的手机号
		
		codeEditText = findViewById(R.id.activation_mobile_code);
		mResend = findViewById(R.id.btn_resend);
		
		mResend.setEnabled(false);
		resendTimer = new TimerUtil(ResendTime, 1000);
		resendTimer.start();
		
		mode = intent.getIntExtra("mode", 1);
		
		//手机绑定
		RequestParams params = new RequestParams();
		params.put("mobile", mobileString);
		params.put("deviceType", "android");
		params.put("mode", String.valueOf(mode));
		
		
		doPost(Constants.getServiceUrl("verify_mobile"), params, callback);

	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		mRightButton.setVisibility(View.VISIBLE);
		// Until a code has arrived the next button stays disabled and shows the verifying label,
		// so next is not reached while codeString is still null.
		if (codeString == null || codeString.isEmpty()) { //验证码未返回前禁用下一步
			mRightButton.setEnabled(false);
		}
		mBackButton.setVisibility(View.INVISIBLE); // 隐藏后退按钮
		
		
		if(mode == 1)
		{
			setTitle(R.string.activation);
		}
		else
		{
			setTitle(R.string.login_find_password);
		}
		
		if (codeString == null || codeString.isEmpty()) {
			mRightButton.setText("验证中");
		}else{
			mRightButton.setText(R.string.next);
		}
		
		mOldLoginBtn = findViewById(R.id.btn_old_login);
		
		mOldLoginBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
	}
	

	/**
	 * Countdown for the resend button: it ticks once a second and re-enables the button when the
	 * time runs out.
	 */
	class TimerUtil extends CountDownTimer {    
	    public TimerUtil(long millisInFuture, long countDownInterval) {    
	          super(millisInFuture, countDownInterval);    
	    }

		@Override
		public void onFinish() {
			mResend.setText(R.string.resend);
			mResend.setEnabled(true);
			resendTimer.cancel();
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, truncated: 59400 ms remaining displays 59.
			mResend.setText(String.format("请等待60秒(%ds)...", millisUntilFinished / 1000));
		}    
	} 

	@Override
	public void next(View view) { //进入密码设置页面
			inputCodeString = codeEditText.getText().toString().trim();
			// The typed code must equal the server's code exactly after trimming; on a match this
			// screen finishes, so going back does not return to it.
			if (inputCodeString.equals(codeString)) { // 判断输入的验证码是否匹配
			Intent intent = new Intent();
			intent.putExtra("number", mobileString);
			intent.putExtra("mode", mode);
			intent.setClass(this, ActivationPasswordActivity.class);
			startActivity(intent);
			
			finish();
			
		} else {
			showToast(ErrorToast);
		}
		
	}
	
	HttpCallback callback = new HttpCallback() {

		@Override
		public void onFailure() {
			showToast("亲，请检查您的网络状态哟");//网络连接失败,重新获取验证码！
			mRightButton.setText("请重发");
		}

		@Override
		public void onResponse(String response) {
			doWithResult(response);
		}
	
	};
	
	
	public void doWithResult(String _response) { //处理返回的验证码
		try {
			JSONObject json = new JSONObject(_response);
			String status = json.getString("status");
			// A status of y carries the code; any other status shows the server's info text
			// instead. A missing key throws JSONException and ends in the catch below.
			if ("y".equals(status)) {
				showToast(Resend_OK);
				mRightButton.setText(R.string.next);
				mRightButton.setEnabled(true);
				
				codeString = json.getString("code");
			} else {
				showToast(json.getString("info"));
				mRightButton.setText("已激活");
				return;
			}

				
		} catch (JSONException e) {
			showToast("激活失败");
			mRightButton.setText("请重发");
		}
	}
	
	
	public void do_Resend(View view) { //重新发送验证码
		
		//验证码获取
		mResend.setEnabled(false);
		// Replaces the timer field with a fresh 60-second countdown.
		resendTimer = new TimerUtil(ResendTime, 1000);
		resendTimer.start();
		
		RequestParams params = new RequestParams();
		params.put("mobile", mobileString);
		params.put("mode", String.valueOf(mode));
		doPost(Constants.getServiceUrl("verify_mobile"), params, callback);
	}
	
	public void goToLogin(View view) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
