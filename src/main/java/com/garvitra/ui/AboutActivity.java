/*
 * Screen showing the installed package's version name, with the navigation bar colored by the user
 * role stored in the user_info preferences.
 */
package com.garvitra.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于：应用名称和版本号
 */
public class AboutActivity extends NavigationActivity {

	private String roleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		// With no stored role it defaults to 1, which gives the blue bar.
		roleId = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_role", "1");

		TextView versionView = findViewById(R.id.about_version);
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionView.setText("版本 " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the version text keeps whatever the layout holds.
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle("关于");
		// Role 1 gives blue, 2 gives green and any other value gives pink.
		if ("1".equals(roleId)) {
			setNavigationBackground(R.color.nor_blue);
		} else if ("2".equals(roleId)) {
			setNavigationBackground(R.color.nor_green);
		} else {
			setNavigationBackground(R.color.nor_pink);
		}
	}
}
