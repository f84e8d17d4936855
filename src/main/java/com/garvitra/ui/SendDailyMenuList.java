/*
 * Shows the menus sent for a single day and lets the user switch days through a calendar popup. On
 * create it reads the role (user_role, default "1") to choose which stored id identifies the user.
 * It also zeroes the notification count for the launching item and fetches both today's menu list
 * and the dates that have menus, which the calendar highlights. A calendar tap or a month button
 * updates currentDate and the title and calls onRefresh. That posts get_menus_list, and the reply
 * replaces menuList, stores attachments and menus through DbUtil and redraws the adapter.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.CalendarView;
import com.veldeza.widget.PopupLayout2;
import com.garvitra.adapter.DailyMenuAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Attachment;
import com.garvitra.model.DailyMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendDailyMenuList extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener<ListView> {

    private ImageButton nextButton;
    private PopupLayout2 calendarView;
    private PullToRefreshListView listView;
    private DailyMenuAdapter adapter;
    private DbUtil dbUtil;
    private TextView dateView;
    private CalendarView calendar;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private List<DailyMenu> menuList = new ArrayList<DailyMenu>();
    /**
     * The shown day as yyyy-MM-dd; it is the daytime sent with each list request and is stamped as
     * SendDate on every parsed menu.
     */
    private String currentDate;
    /**
     * Role string from preferences: "1" selects the student id and the blue navigation bar, any
     * other value the teacher id; it is also parsed as an int for the adapter, so it must be
     * numeric.
     */
    private String typeId;
    private RelativeLayout navigationBar;

    private SharedPreferences preferences;
    private String userId;
    private String mobile;
    private String access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_daily_menu_list);
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        mobile = preferences.getString("user_name", null);
        access_token = preferences.getString("user_token", null);
        typeId = preferences.getString("user_role", "1");
        if (typeId.equals("1")) {
            userId = String.valueOf(preferences.getLong("studentId", 0));
            navigationBar = findViewById(R.id.navigation);
            navigationBar.setBackgroundResource(R.color.nor_blue);
        } else {
            userId = String.valueOf(preferences.getInt("teacherid", 0));
        }
        dbUtil = new DbUtil(this);
        adapter = new DailyMenuAdapter(this, menuList, Integer.parseInt(typeId));
        // The launching intent's "_id" (0 when absent) has its notification count set to 0.
        int notificationId = getIntent().getIntExtra("_id", 0);
        dbUtil.updateNotificationItemCount(notificationId, 0);

        currentDate = dateFormat.format(new Date());
        dateView = findViewById(R.id.nav_title);
        calendarView = findViewById(R.id.calendarView);
        calendar = findViewById(R.id.calendar);
        calendar.setOnItemClickListener(new calendarItemClickListener());
        dateView.setText(currentDate + " 餐单");
        nextButton = findViewById(R.id.btn_next);
        listView = findViewById(R.id.listview);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        listView.setRefreshing();
        onRefresh(listView); // this PullToRefresh's setRefreshing() only shows the indicator
        // Fetched separately from the list, so the highlights may arrive before or after the
        // menus.
        getMenuDayTimes();
    }

    /**
     * Asks for every day that has a menu for this user and role; each DayTime is parsed and
     * re-formatted as yyyy-MM-dd, so any text after the date part is dropped. One malformed entry
     * aborts the loop, so no highlights are set, and a failed request is ignored.
     */
    private void getMenuDayTimes() {
        RequestParams param = new RequestParams();
        param.put("mobile", mobile);
        param.put("access_token", access_token);
        param.put("userid", userId);
        param.put("type", typeId);

        doPost(Constants.getServiceUrl("get_menu_date"), param,
                new HttpCallback() {

                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject obj = new JSONObject(s);
                            if (obj.getString("status").equals("y")) {
                                JSONArray array = obj.getJSONArray("daytimes");
                                ArrayList<String> dateTimes = new ArrayList<String>();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                for (int i = 0; i < array.length(); i++) {
                                    dateTimes.add(formatter.format(formatter.parse(array.getJSONObject(i).getString("DayTime"))));
                                }
                                calendar.setHighLightDateList(dateTimes);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });

    }



    /**
     * Opens or closes the popup, showing the next-month button only while it is open.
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

    /**
     * 显示下一个月
     *
     * @param view
     */
    public void showNextMonth(View view) {
        // Moves the calendar forward a month, then takes its selected start date as the shown day
        // and reloads the list.
        calendar.clickRightMonth();
        currentDate = dateFormat.format(calendar.getSelectedStartDate());
        dateView.setText(currentDate + " 餐单");
        listView.setRefreshing();
        onRefresh(listView);
    }

    /**
     * 显示前一个月
     *
     * @param view
     */
    public void showPrevMonth(View view) {
        // The back button works as previous-month while the calendar is open and closes the screen
        // otherwise.
        if (calendarView.isShowing()) {
            calendar.clickLeftMonth();
            currentDate = dateFormat.format(calendar.getSelectedStartDate());
            dateView.setText(currentDate + " 餐单");
            listView.setRefreshing();
            onRefresh(listView);
        } else
            finish();
    }

    private class calendarItemClickListener implements
            CalendarView.OnItemClickListener {

        @Override
        public void OnItemClick(Date date) {

            // A tapped day becomes the shown day, reloads the list and closes the popup along with
            // the next-month button.
            currentDate = dateFormat.format(date);
            dateView.setText(currentDate + " 餐单");
            listView.setRefreshing();
            onRefresh(listView);
            calendarView.cancel();
            nextButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        getDailyMenuListFromNet();
    }

    /**
     * Posts the current day, role and user id; mobile and token are read from preferences again
     * here rather than from the fields set in onCreate.
     */
    public void getDailyMenuListFromNet() {
        RequestParams params = new RequestParams();
        params.put("mobile", preferences.getString("user_name", null));
        params.put("access_token", preferences.getString("user_token", null));
        params.put("daytime", String.valueOf(currentDate));
        params.put("type", String.valueOf(typeId));
        params.put("userid", userId);
        doPost(Constants.getServiceUrl("get_menus_list"), params,
                new HttpCallback() {

                    // On network failure the previous menuList is kept and only the refresh
                    // indicator is stopped.
                    @Override
                    public void onFailure() {
                        showToast("亲，请检查您的网络状态哟");
                        listView.onRefreshComplete();

                    }

                    @Override
                    public void onResponse(String s) {

                        // The list is emptied before parsing, so a refusal or parse error leaves
                        // it empty, and the finally block then shows an empty list.
                        menuList.clear();
                        try {
                            JSONObject obj = new JSONObject(s);
                            if ("y".equals(obj.getString("status"))) {

                                JSONArray jsonArray = obj.getJSONArray("menus");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject sub = jsonArray.getJSONObject(i);
                                    DailyMenu item = new DailyMenu();


                                    item._Id = sub.getInt("id");
                                    item.Content = sub.getString("content");
                                    item.DateType = sub.getString("datetype");
                                    item.Title = sub.getString("title");
                                    item.Sender = sub.getString("sender");
                                    item.Receiver = sub
                                            .getString("receiver");
                                    item.SendDate = currentDate;
                                    item.Attachments = new ArrayList<Attachment>();

                                    // Each attachment is stored as soon as it is parsed, with
                                    // category 3, the menu id as NId and the JSON "length" as
                                    // Duration.
                                    JSONArray jArray = sub.getJSONArray("attachments");
                                    for (int j = 0; j < jArray.length(); j++) {
                                        JSONObject jArrObj = jArray.getJSONObject(j);
                                        Attachment att = new Attachment();
                                        att.Type = jArrObj.getInt("type");
                                        att.Duration = jArrObj.getDouble("length");
                                        att.CategoryId = 3;
                                        att.NId = item._Id;
                                        att.Url = jArrObj.getString("url");
                                        item.Attachments.add(att);
                                        dbUtil.addAttachment(att);
                                    }

                                    menuList.add(item);
                                }
                                // The whole list goes to updateMenu only after every item has
                                // parsed; an error partway leaves earlier attachments stored but
                                // skips this call.
                                dbUtil.updateMenu(menuList);

                            } else {
                                String info = obj.getString("info");
                                showToast(info);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showToast("亲，数据塞车了");
                        } finally {
                            // Runs on every reply path, so the adapter redraws and the pull
                            // indicator stops even after an exception.
                            adapter.notifyDataSetChanged();
                            listView.onRefreshComplete();
                        }
                    }

                });
    }
}
