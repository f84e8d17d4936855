/*
 * Starts two screens directly through Robolectric, since nothing in the app opens them. The
 * student message screen must show its window. On the role chooser, a tap on the teacher row must
 * start the login screen with roleId 2 once 1.2 s of main-looper time has passed.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens that nothing in the app starts open when started. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

	@Test
	public void studentMessageAndChooseRoleOpen() {
		assertTrue(Robolectric.buildActivity(StudentMessageActivity.class).setup().get().getWindow().getDecorView().isShown());

		ChooseRoleActivity role = Robolectric.buildActivity(ChooseRoleActivity.class).setup().get();
		assertEquals("选择角色", TestSupport.text(role, R.id.nav_title));
		TestSupport.click(role, R.id.layout_role_teacher);
		// Moving the main looper's clock 1200 ms lets any start the tap posts with a delay of up
		// to that long run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		Intent login = shadowOf(TestSupport.app()).getNextStartedActivity();
		// Joining the class name and roleId lets one assertion check both; a missing extra would
		// read 0.
		assertEquals(".LoginActivity 2", login.getComponent().getShortClassName() + " " + login.getIntExtra("roleId", 0));
	}
}
