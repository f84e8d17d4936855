/*
 * Drives widgets built in code. A CalendarView laid out 700 px wide takes a day tap and month
 * changes. An ElasticScrollView is dragged and then has its touch cancelled. A VoteDetailActivity
 * fed a Vote extra, with no server, checks option toggling and the count rules at submit.
 */
package com.veldeza.widget;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garvitra.model.Vote;
import com.garvitra.model.VoteOption;
import com.garvitra.ui.R;
import com.garvitra.ui.TestSupport;
import com.garvitra.ui.VoteDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the new widgets hold: the calendar's day tap and month change, the vote options' check, the elastic scroll's return. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	private static String day(Date date) {
		// Compares by calendar day only, so times of day do not matter.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	@Test
	public void dayTapAndMonthChange() {
		CalendarView view = new CalendarView(RuntimeEnvironment.getApplication(), null);
		// The width is fixed at 700 px and the height is left to the view.
		view.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 700, view.getMeasuredHeight());
		Calendar month = Calendar.getInstance();
		// Steps forward until the selection is in January, which has a 31st and is followed by a
		// shorter month; month tracks the selection.
		while (month.get(Calendar.MONTH) != Calendar.JANUARY) {
			view.clickRightMonth();
			month.setTime(view.getSelectedStartDate());
		}
		List<Date> taps = new ArrayList<>();
		// Records each date the day-tap listener receives.
		view.setOnItemClickListener(taps::add);
		TestSupport.tapDay(view, 31); // cells 100 px wide, 80 px high
		// January 31 of the selected year is the expected tap result.
		month.set(Calendar.DAY_OF_MONTH, 31);
		assertEquals(1, taps.size());
		assertEquals(day(month.getTime()), day(taps.get(0)));
		assertEquals(day(month.getTime()), day(view.getSelectedStartDate()));

		// February has no 31st: the selection moves to its last day, and back in January stays on that day.
		view.clickRightMonth();
		// Calendar.add clamps, so Jan 31 plus one month is Feb 28 (29 in a leap year), where the
		// view's selection must move.
		month.add(Calendar.MONTH, 1);
		assertEquals(day(month.getTime()), day(view.getSelectedStartDate()));
		view.clickLeftMonth();
		// Back one month from Feb 28 gives Jan 28, not 31, matching a view that keeps the clamped
		// day.
		month.add(Calendar.MONTH, -1);
		assertEquals(day(month.getTime()), day(view.getSelectedStartDate()));
	}

	@Test
	public void pulledContentReturnsWhenTheTouchIsCancelled() {
		ElasticScrollView view = new ElasticScrollView(RuntimeEnvironment.getApplication());
		View content = new View(RuntimeEnvironment.getApplication());
		view.addView(content, new ViewGroup.LayoutParams(700, 200));
		// The view is built in code rather than inflated, so its inflate hook is called by hand
		// after the child is added.
		view.onFinishInflate();
		view.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		view.layout(0, 0, 700, 400);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// A 100 px drag down moves the content 50 px, half the finger's travel.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		assertEquals(50, content.getTop());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 100, 200, 0));
		// Read right after the cancel, with no looper idle in between.
		assertEquals(0, content.getTop());
	}

	@Test
	public void voteOptionTapTogglesAndSubmitHoldsTheLimit() {
		// Stores role "1", the value the other tests use for a parent, in the user_info
		// preferences before the screen starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("user_role", "1").commit();
		Vote vote = new Vote();
		vote.Title = "春游地点";
		vote.StartDate = "2024-03-01";
		vote.EndDate = "2024-03-08";
		// One choice is allowed from two options.
		vote.Number = 1;
		vote.Options = new ArrayList<>();
		for (String title : new String[] {"公园", "动物园"}) {
			VoteOption option = new VoteOption();
			option.Title = title;
			vote.Options.add(option);
		}
		VoteDetailActivity activity = Robolectric.buildActivity(VoteDetailActivity.class, new Intent().putExtra("vote", vote)).setup().get();
		ListLayout options = activity.findViewById(R.id.option_listview);
		options.getChildAt(0).performClick();
		options.getChildAt(1).performClick();
		// Taps do not enforce the limit, so both options stay checked.
		assertTrue(((CheckBox) options.getChildAt(0).findViewById(R.id.option_cb)).isChecked());
		assertTrue(((CheckBox) options.getChildAt(1).findViewById(R.id.option_cb)).isChecked());
		View submit = activity.findViewById(R.id.nav_btn_right);
		submit.performClick();
		// The limit is enforced at submit instead.
		assertEquals("此次投票最多投1票", ShadowToast.getTextOfLatestToast());

		options.getChildAt(0).performClick();
		options.getChildAt(1).performClick();
		// A second tap unchecks each option, leaving none.
		assertFalse(((CheckBox) options.getChildAt(1).findViewById(R.id.option_cb)).isChecked());
		submit.performClick();
		// With nothing chosen, submit asks for at least one.
		assertEquals("您至少要选择一项哦", ShadowToast.getTextOfLatestToast());
	}
}
