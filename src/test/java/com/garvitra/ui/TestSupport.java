package com.garvitra.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.FileUtils;
import com.veldeza.widget.CalendarView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests: the in-process replacement server, waiting for the server's
 * answer on the main looper, logging in through LoginActivity as a user does, and the user's
 * taps, swipes and picks on the screens.
 */
public final class TestSupport {

	/** Seed accounts: 王小明's mother and 张老师 (head teacher of 一年级1班); their password is 123456. */
	public static final String PARENT = "13800000001", TEACHER = "13900000001";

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

	/** Waits for the next screen the app starts and starts it. */
	public static <T extends Activity> T openNext() {
		return open(awaitNextStarted());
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

	/** Logs in and returns the screen the login opened (screens started before are left behind). */
	public static Intent login(String role, String mobile, String password) {
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// a screen started before this login
		}
		typeLogin(role, mobile, password);
		return awaitNextStarted();
	}

	/** Logs in with the seed password and opens the screen the login opened (the home). */
	public static <T extends Activity> T home(String role, String mobile) {
		return open(login(role, mobile, "123456"));
	}

	/**
	 * Waits for the home's contacts sync at start: the login empties the address book and the sync
	 * stores all its groups in one transaction.
	 */
	public static void awaitContacts() {
		await(() -> !new DbUtil(app()).getUserContact(0).isEmpty());
	}

	/** home(), once its contacts sync has stored the address book. */
	public static <T extends Activity> T syncedHome(String role, String mobile) {
		T home = home(role, mobile);
		awaitContacts();
		return home;
	}

	/** The user taps a tab at the bottom of a home (Robolectric's TabHost keeps its tabs out of the TabWidget: chosen as the tap would). */
	public static void tab(Activity home, String tag) {
		((TabHost) home.findViewById(R.id.tabHost)).setCurrentTabByTag(tag);
	}

	/** Taps a home's module button by its word and opens the screen of that class it starts. */
	public static <T extends Activity> T module(Activity home, String button, Class<T> screen) {
		tap(home, button);
		return open(next(screen));
	}

	/** Waits for the app to start the given screen (skipping any other it starts meanwhile). */
	public static Intent next(Class<? extends Activity> screen) {
		Intent[] found = {null};
		await(() -> {
			Intent i = shadowOf(app()).getNextStartedActivity();
			if (i != null && i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs what the main looper has due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ------------------------------------------------------------------ what the screen shows

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts the user sees in a view, in order. */
	public static String texts(View view) {
		StringBuilder s = new StringBuilder();
		collect(view, s);
		return s.toString().trim();
	}

	private static void collect(View view, StringBuilder s) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
			s.append(' ').append(((TextView) view).getText());
		}
		for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), s);
		}
	}

	/** The shown views under v that show the text (a TextView's whole text, or a view's description), in order. */
	private static void find(View v, String text, List<View> found) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.equals(v.getContentDescription())) && v.isShown()) {
			found.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), text, found);
		}
	}

	/** The first shown view under root that shows the text, or null. */
	public static View byText(View root, String text) {
		List<View> found = new ArrayList<>();
		find(root, text, found);
		return found.isEmpty() ? null : found.get(0);
	}

	public static View byText(Activity activity, String text) {
		return byText(activity.getWindow().getDecorView(), text);
	}

	/** Waits until the screen shows the text and returns the view that shows it. */
	public static View await(Activity activity, String text) {
		View[] v = {null};
		await(() -> (v[0] = byText(activity, text)) != null);
		return v[0];
	}

	/** The page the screen's web view (web_content) was last told to load. */
	public static String loadedUrl(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.web_content)).getLastLoadedUrl();
	}

	/** The status-bar notice the app posted under the id, or null. */
	public static Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** All the status-bar notices the app posted. */
	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The rows a pull-to-refresh list holds, without its header and footer. */
	public static int count(PullToRefreshListView list) {
		ListView l = list.getRefreshableView();
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** A row of a pull-to-refresh list as the list draws it. */
	public static View row(PullToRefreshListView list, int i) {
		ListView l = list.getRefreshableView();
		return l.getAdapter().getView(l.getHeaderViewsCount() + i, null, l);
	}

	// ------------------------------------------------------------------ what the user does

	/** What a finger on the text under root taps: the nearest view that handles a tap, or the list row the text sits in. */
	private static View target(View root, String text) {
		List<View> found = new ArrayList<>();
		find(root, text, found);
		for (View v : found) {
			while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Taps what shows the text under root once it shows, as a finger would: the nearest view that
	 * handles a tap, else the list row the text sits in (through its list); then runs what the tap posted.
	 */
	public static void tap(View root, String text) {
		View[] v = {null};
		await(() -> (v[0] = target(root, text)) != null);
		if (v[0].hasOnClickListeners()) {
			assertTrue(v[0].performClick());
		} else {
			AdapterView<?> list = (AdapterView<?>) v[0].getParent();
			int position = list.getPositionForView(v[0]);
			assertTrue(list.performItemClick(v[0], position, list.getItemIdAtPosition(position)));
		}
		idle();
	}

	public static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	/** Clicks the view and returns the text of the toast it brings. */
	public static String toastOf(Activity activity, int id) {
		ShadowToast.reset();
		click(activity, id);
		return awaitToast();
	}

	/** Taps what shows the text and returns the text of the toast it brings. */
	public static String toastOfText(Activity activity, String text) {
		ShadowToast.reset();
		tap(activity, text);
		return awaitToast();
	}

	/** A finger presses the view at (x, y), moves by (dx, dy) in ten steps 10 ms apart and lets go there. */
	public static void swipe(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Swipes up to the end of the list, where the last swipe asks for the next page; returns the toast it brought, if any. */
	public static String pullUp(PullToRefreshListView list) {
		int rows = list.getRefreshableView().getCount();
		ShadowToast.reset();
		for (int i = 0; i < 30 && list.getRefreshableView().getCount() == rows && ShadowToast.getLatestToast() == null; i++) {
			swipe(list, 100, 300, 0, -300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			await(() -> !list.isRefreshing());
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps a day of the month the calendar shows: seven columns, cells 0.8 as high as wide, under 70 dp of title and weekdays. */
	public static void tapDay(CalendarView calendar, int dayOfMonth) {
		Calendar month = Calendar.getInstance();
		month.setTime(calendar.getSelectedStartDate());
		month.set(Calendar.DAY_OF_MONTH, 1);
		int cell = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + dayOfMonth - 1;
		float w = calendar.getWidth() / 7f;
		float x = w * (cell % 7 + 0.5f), y = 70 * calendar.getResources().getDisplayMetrics().density + 0.8f * w * (cell / 7 + 0.5f);
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps a date field and sets the day in the date picker it opens. */
	public static void date(Activity form, int field, int year, int month, int day) {
		click(form, field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month - 1, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Holds 按住说话 for holdMillis; the host's recorder writes nothing, so a 3 s AMR clip is put where the screen's recorder was told (its path is answered). */
	public static String record(Activity screen, long holdMillis) throws Exception {
		View button = screen.findViewById(R.id.btn_record);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mSensor"), "mRecorder");
		File clip = new File(shadowOf(recorder).getOutputPath());
		clip.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write("#!AMR\n".getBytes());
			for (int i = 0; i < 150; i++) {
				out.write(0x3c); // a 12.2 kbit/s frame: 20 ms in 32 bytes
				out.write(new byte[31]);
			}
		}
		Thread.sleep(holdMillis);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		return clip.getAbsolutePath();
	}

	/** The threads of java.util.Timer (named Timer-N) now alive. */
	public static Set<Thread> timerThreads() {
		Set<Thread> timers = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-")) timers.add(t);
		}
		return timers;
	}

	// ------------------------------------------------------------------ screens for a result, services, the server

	/** An intent as the system hands it from screen to screen: a copy through a Parcel. */
	public static Intent parcel(Intent intent) {
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Opens the screen the caller started for a result, lets the user act on it and hands the result it finished with back. */
	public static <T extends Activity> void forResult(Activity caller, Consumer<T> step) {
		Intent request = awaitNextStarted();
		T screen = open(parcel(request));
		step.accept(screen);
		await(screen::isFinishing);
		Intent data = shadowOf(screen).getResultIntent();
		shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), data == null ? null : parcel(data));
	}

	/** In the receivers picker: waits for its list, 全选学生, then the bar's button. */
	public static void allStudents(Activity picker) {
		await(() -> !((SwipeRefreshLayout) picker.findViewById(R.id.swipeRefreshStuList)).isRefreshing());
		tap(picker, "全选学生");
		click(picker, R.id.nav_btn_right);
	}

	/** The form's receivers: all students, through the picker the field opens. */
	public static void pickAllStudents(Activity form) {
		click(form, R.id.school_notif_rec_edit);
		forResult(form, TestSupport::allStudents);
		assertFalse(text(form, R.id.school_notif_rec_edit).isEmpty());
	}

	/** Taps the form's add-image tile and answers as the image chooser does with one photo's path. */
	public static void addPhoto(Activity form) throws IOException {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ViewGroup images = form.findViewById(R.id.images);
		images.getChildAt(images.getChildCount() - 1).performClick();
		Intent request = next(ChooseImageActivity.class);
		File photo = new File(app().getExternalFilesDir(null), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(photo.getPath()))));
		assertEquals(2, images.getChildCount());
	}

	/** The gallery's part (the host's): answers the GET_CONTENT the screen started with a photo's Uri. */
	public static void galleryPick(Activity screen) throws IOException {
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		File file = File.createTempFile("gallery", ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Runs the IntentService of that class the app started, as the system would (here on the test's thread). */
	public static void runService(Class<? extends IntentService> type) {
		Intent intent;
		do {
			intent = shadowOf(app()).getNextStartedService();
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		Robolectric.buildIntentService(type, intent).create().handleIntent();
	}

	/** The push service hands a pass-through message (its JSON) to the app. */
	public static void push(String message) {
		app().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message", message));
	}

	/** Posts through the screen's doPost, the app's one road to the server; returns the answer ("failure" when none came). */
	public static String post(BaseActivity screen, String action, RequestParams params) {
		String[] answer = {null};
		screen.doPost(Constants.getServiceUrl(action), params, new HttpCallback() {
			@Override
			public void onResponse(String response) {
				answer[0] = response;
			}

			@Override
			public void onFailure() {
				answer[0] = "failure";
			}
		});
		await(() -> answer[0] != null);
		return answer[0];
	}

	/** Another app's provider: it shares a file as content://sharing.app/files/N, serving its bytes and its name. */
	public static class SharingApp extends ContentProvider {
		private static final List<File> shared = new ArrayList<>();

		public static Uri share(File file) {
			Robolectric.setupContentProvider(SharingApp.class, "sharing.app");
			shared.add(file);
			return Uri.parse("content://sharing.app/files/" + (shared.size() - 1));
		}

		private static File file(Uri uri) {
			return shared.get(Integer.parseInt(uri.getLastPathSegment()));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[]{file(uri).getName()});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
