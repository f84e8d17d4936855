package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.veldeza.util.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests: the in-process replacement server, waiting for the server's
 * answer on the main looper, and logging in through LoginActivity as a user does.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Starts the replacement server (once per JVM) with its seed data. Each test runs on a fresh
	 * device whose storage root differs from the last test's, while the app's FileUtils and the
	 * FileProvider compute their roots once per process: they start again from this device's root.
	 */
	public static SchoolServer server() {
		FileUtils.BasePath = Environment.getExternalStorageDirectory().getPath() + "/";
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		SchoolServer server = SchoolServer.start();
		server.reset();
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper with its clock moving on (20 ms a turn, in a bounded loop) until done holds:
	 * screens with timed scrolls or animations (the pull-to-refresh lists start their refresh at the
	 * end of a scroll animation) finish only when time passes.
	 */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		boolean ok;
		while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out waiting", ok);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next screen the app starts and returns its intent. */
	public static Intent awaitNextStarted() {
		final Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for a toast and returns its text. */
	public static String awaitToast() {
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Starts the screen of an intent the app fired. */
	public static <T extends Activity> T open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.performClick());
	}

	/**
	 * Opens the login screen on the role card last chosen (as LoginActivity remembers it), types
	 * the phone and password and taps 登录. The host's device id is granted, as a user would.
	 */
	public static LoginActivity typeLogin(String role, String mobile, String password) {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		app().getSharedPreferences("Login_State", Context.MODE_PRIVATE).edit().putString("ROLE", role).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		type(login, R.id.login_mobile, mobile);
		type(login, R.id.login_password, password);
		click(login, R.id.btn_login);
		return login;
	}

	/** Logs in and returns the screen the login opened. */
	public static Intent login(String role, String mobile, String password) {
		typeLogin(role, mobile, password);
		return awaitNextStarted();
	}
}
