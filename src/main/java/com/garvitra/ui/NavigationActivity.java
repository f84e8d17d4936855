/*
 * Base screen for a shared navigation bar. onStart finds the bar, back button, title and two right
 * buttons, and the setters act on those fields, so subclasses must call super.onStart before using
 * them.
 */
package com.garvitra.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class NavigationActivity extends BaseActivity {
	public View			navigationBar;
	public ImageButton	mBackButton;
	public TextView		mTitle;
	public Button		mRightButton;
	public Button		mRightButton2;

	@Override
	public void onStart() {
		super.onStart();
		navigationBar = findViewById(R.id.navigation);
		mBackButton = findViewById(R.id.btn_back);
		mTitle = findViewById(R.id.nav_title);
		mRightButton = findViewById(R.id.nav_btn_right);
		mRightButton2 = findViewById(R.id.nav_btn_right2);
	}

	public void back(View v) {
		finish();
	}

	@Override
	public void setTitle(int resId) {
		mTitle.setText(resId);
	}

	public void setTitle(String tt) {
		mTitle.setText(tt);
	}

	public void setNavigationBackground(int resId) {
		navigationBar.setBackgroundDrawable(getResources().getDrawable(resId));
	}

	/**
	 * Empty hook that subclasses override with their submit action.
	 */
	public void next(View view) {
	}
}
