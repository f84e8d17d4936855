/*
 * IndexActivity is launched under several stored login states, and each test checks which screen
 * it starts next. With nothing stored it opens login; after a teacher login, the teacher home; for
 * a parent with no studentId, the student chooser; and with the conflict extra,
 * AlertDialogActivity. launch builds IndexActivity and returns the short class name of the next
 * started activity, such as ".LoginActivity".
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the launcher routes by the stored login. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

	private static String launch(Intent intent) {
		Robolectric.buildActivity(IndexActivity.class, intent).setup();
		return shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getShortClassName();
	}

	private static String launch() {
		return launch(TestSupport.app().getPackageManager().getLaunchIntentForPackage("com.garvitra.ui"));
	}

	@Test
	public void routesByLoginAndRole() {
		assertEquals(".LoginActivity", launch());

		// The server must exist before login can reach it.
		TestSupport.server();
		assertEquals(".TeacherHomeActivity", TestSupport.login("2", "13900000001", "123456").getComponent().getShortClassName());
		assertEquals(".TeacherHomeActivity", launch());

		// A parent whose login answered no child yet (LoginActivity stores no studentId).
		TestSupport.app().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear()
				.putString("user_role", "1").putString("user_name", "13800000002").commit();
		assertEquals(".ChooseStudentActivity", launch());

		assertEquals(".AlertDialogActivity", launch(new Intent(TestSupport.app(), IndexActivity.class).putExtra("conflict", true)));
	}
}
