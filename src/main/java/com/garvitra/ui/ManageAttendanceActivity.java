/*
 * Marks student attendance for one chosen day. Contacts come from the local database in group "1"
 * and fill an expandable list. Each User's isChecked flag is the shared state:
 * getAttendanceListFromNet sets it from the server, and ChangeAttendance sends it back.
 * currentDate, a year-month-day string, is the day both requests use. It changes through the popup
 * calendar, the month buttons or a picked date, and every change triggers a reload.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.CalendarView;
import com.veldeza.widget.PopupLayout2;
import com.garvitra.adapter.StudentListAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAttendanceActivity extends BaseActivity {

    private TextView dateView;
    private CalendarView calendar;
    private PopupLayout2 calendarView;
    private DbUtil dbUtil;
    private StudentListAdapter studentExpAdapter;
    /**
     * The same list object is given to the adapter, so changing its User flags and calling
     * notifyDataSetChanged redraws the rows.
     */
    private List<UserContact> contactList = new ArrayList<>();
    private ExpandableListView studentExpListView;
    /**
     * The pattern yields four-digit year, two-digit month and two-digit day. The server receives
     * this text as "daytime".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String currentDate;
    private String mobile;
    private String access_token;
    private SharedPreferences preferences;
    private ImageButton nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_attendance);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        mobile = preferences.getString("user_name", null);
        access_token = preferences.getString("user_token", null);
        currentDate = dateFormat.format(new Date());

        dateView = findViewById(R.id.nav_title);
        calendarView = findViewById(R.id.calendarView);
        calendar = findViewById(R.id.calendar);
        calendar.setOnItemClickListener(new calendarItemClickListener());
        dateView.setText(String.format("%s 考勤", currentDate));
        nextButton = findViewById(R.id.btn_next);

        studentExpListView = findViewById(R.id.manage_class_grp_el);

        dbUtil = new DbUtil(this);
        contactList = dbUtil.getUserContact("1");
        studentExpAdapter = new StudentListAdapter(this, contactList);
        studentExpListView.setAdapter(studentExpAdapter);

        // Returning true marks child clicks as handled, so the list does nothing with them by
        // default.
        studentExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                return true;
            }
        });

        // Loads the checked state for today right after the list is bound.
        getAttendanceListFromNet();

    }

    /**
     * The next-month button is visible only while the calendar popup is open.
     */
    public void toggleCalendar(View view) {
        if (calendarView.isShowing()) {
            calendarView.cancel();
            nextButton.setVisibility(View.GONE);
        } else {
            calendarView.show();
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    public void showNextMonth(View view) {
        calendar.clickRightMonth();
        // The new date is whatever the calendar reports as its selected start date after the month
        // move. The title and the server list then follow it.
        currentDate = dateFormat.format(calendar.getSelectedStartDate());
        dateView.setText(String.format("%s 考勤", currentDate));
        getAttendanceListFromNet();
    }

    /**
     * This button also acts as back: with the calendar closed it finishes the activity instead of
     * changing month.
     */
    public void showPrevMonth(View view) {
        if (calendarView.isShowing()) {
            calendar.clickLeftMonth();
            currentDate = dateFormat.format(calendar.getSelectedStartDate());
            dateView.setText(String.format("%s 考勤", currentDate));
            getAttendanceListFromNet();
        } else {
            finish();
        }
    }

    /**
     * Builds two comma-joined lists in the same user order, one of contact ids and one of "t"/"f"
     * flags. For example, user 7 checked and user 9 unchecked give students "7,9" and state "t,f".
     */
    public void ChangeAttendance(View view) {
        String student = "";
        String state = "";
        for (UserContact contact : contactList) {
            for (User user : contact.Users) {
                // An empty string marks the first element, so no leading comma is added. With no
                // contacts, both parameters are sent as empty strings.
                if ("".equals(student)) {
                    student = String.valueOf(user.ContactId);
                } else {
                    student += ("," + user.ContactId);
                }
                if (user.isChecked) {
                    if ("".equals(state)) {
                        state = "t";
                    } else {
                        state += ",t";
                    }
                } else {
                    if ("".equals(state)) {
                        state = "f";
                    } else {
                        state += ",f";
                    }
                }
            }
        }

        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", access_token);
        params.put("daytime", String.valueOf(currentDate));
        params.put("students", student);
        params.put("state", state);
        doPost(Constants.getServiceUrl("change_attendance"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，请检查您的网络状态哟");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any status other than "y" shows the server's "info" text. A missing key or
                    // invalid JSON falls into the catch.
                    if ("y".equals(jsonObject.getString("status"))) {
                        showToast("考勤修改成功");
                    } else {
                        String info = jsonObject.getString("info");
                        showToast("考勤修改失败：" + info);
                    }
                } catch (JSONException ex) {
                    showToast("亲，数据塞车了");
                }
            }
        });
    }

    public void getAttendanceListFromNet() {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", access_token);
        params.put("daytime", String.valueOf(currentDate));

        doPost(Constants.getServiceUrl("get_attendance_list"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("亲，请检查您的网络状态哟");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if ("y".equals(jsonObject.getString("status"))) {
                        String students = jsonObject.getString("students");
                        // The server returns checked ids as one comma-separated string. For
                        // example, "7,12" checks users 7 and 12 and unchecks user 9.
                        List<String> studentArr = Arrays.asList(students.split(","));
                        for (UserContact contact : contactList) {
                            for (User user : contact.Users) {
                                // Every user is overwritten, so anyone left out of the response
                                // becomes unchecked.
                                user.isChecked = studentArr.contains(String.valueOf(user.ContactId));
                            }
                        }
                    } else {
                        String info = jsonObject.getString("info");
                        showToast(info);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showToast("亲，数据塞车了");
                } finally {
                    // The adapter is refreshed after any response, including error statuses and
                    // parse failures. A network failure skips this.
                    studentExpAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Picking a day reloads that day's attendance and closes the popup, hiding the next-month
     * button again.
     */
    private class calendarItemClickListener implements CalendarView.OnItemClickListener {

        @Override
        public void OnItemClick(Date date) {
            currentDate = dateFormat.format(date);
            dateView.setText(String.format("%s 考勤", currentDate));
            getAttendanceListFromNet();
            calendarView.cancel();
            nextButton.setVisibility(View.GONE);
        }
    }
}
