/*
 * Lets the user pick students from grouped contacts and post their contact ids as attendance.
 * Contacts come from the local database for the "type" extra and are fetched from the server only
 * when that lookup yields nothing. The fetched list keeps only group 1, and contactList is handed
 * to an expandable list adapter. Submit_Attendance later walks the same contactList and reads each
 * user's isChecked flag to build the receiver list. next opens the attendance management screen.
 */
package com.garvitra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.adapter.StudentListAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAttendanceActivity extends NavigationActivity{
    private DbUtil dbUtil;
    private String mobile;
    private String accessToken;
    /**
     * Starts empty. It is then replaced by the database result, or cleared and refilled in place
     * by getContacts, which creates a new list if it finds null.
     */
    private List<UserContact> contactList=new ArrayList<>();
    private StudentListAdapter studentExpAdapter;
    private ExpandableListView studentExpListView;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_attendance);

        preferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        mobile = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);

        studentExpListView = findViewById(R.id.class_grp_el);

        dbUtil = new DbUtil(this);
        String mytype=getIntent().getStringExtra("type");
        // If the lookup gives null or an empty list, the network is fetched instead, and the
        // adapter is attached only after that fetch succeeds.
        contactList = dbUtil.getUserContact(mytype);
        if(contactList==null||contactList.isEmpty()){
            getContacts();
        }else{
            studentExpAdapter = new StudentListAdapter(
                    this, contactList);
            studentExpListView.setAdapter(studentExpAdapter);
            studentExpListView
                    .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        // Returning true consumes child taps, so ExpandableListView does no
                        // default handling for them.
                        public boolean onChildClick(ExpandableListView parent,
                                                    View v, int groupPosition,
                                                    int childPosition, long id) {
                            return true;
                        }
                    });
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // The right navigation button is shown with the attendance management label; next,
        // overridden below, opens ManageAttendanceActivity.
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setText(R.string.attendance_managment);
        setTitle(R.string.PublishAttendance);
    }
    @Override
    public void next(View v) {
        Intent intent = new Intent(SendAttendanceActivity.this,
                ManageAttendanceActivity.class);
        startActivity(intent);
    }

    public void Submit_Attendance(View v) {
        // Joins the ContactId of each checked user whose TypeId is 1. For example, checked
        // contacts 12 and 34 give "12,34". With nothing selected, an empty string is sent.
        String receivers = "";
        for (UserContact uc : contactList) {
            for (User u : uc.Users) {
                if (u.isChecked&&u.TypeId==1) {
                    // Testing for an empty string keeps a comma from being placed before the first
                    // id.
                    if ("".equals(receivers)) {
                        receivers = String.valueOf(u.ContactId);
                    } else {
                        receivers = receivers + "," + String.valueOf(u.ContactId);
                    }
                }
            }
        }
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("access_token", accessToken);
        params.put("receivers", receivers);

        // Success only shows a toast; the list and its selections are left as they are.
        doPost(Constants.getServiceUrl("send_attendance"), params,
                new HttpCallback() {
                    @Override
                    public void onFailure() {
                        showToast("亲，请检查您的网络状态哟");
                    }
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jObject = new JSONObject(s);
                            if ("y".equals(jObject.getString("status"))) {
                                showToast("考勤发布成功");
                            } else {
                                String info = jObject.getString("info");
                                showToast(info);
                            }
                        } catch (JSONException e) {
                            showToast("亲，数据塞车了");
                        }
                    }
                });
    }

    public void getContacts() {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // This endpoint receives the token under "token", not under "access_token".
        params.put("token", accessToken);

        doPost(Constants.getServiceUrl("get_teacher_contacts"), params,
                new HttpCallback() {

                    @Override
                    public void onFailure() {
                        showToast("亲，数据塞车了");
                    }
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jObject = new JSONObject(s);
                            if (jObject.getString("status").equals("y")) {
                                JSONArray jsonArray = jObject
                                        .getJSONArray("contacts");
                                // Clearing in place keeps the same list instance that an adapter
                                // bound earlier still references.
                                if (contactList != null)
                                    contactList.clear();
                                else
                                    contactList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                                    UserContact uc = new UserContact();
                                    uc.GrpId = jsonObj.getInt("groupid");
                                    uc.GrpName = jsonObj.getString("groupname");

                                    JSONArray ary = jsonObj.getJSONArray("users");
                                    // Users is created only when the group has members; an empty
                                    // group keeps the UserContact default.
                                    if (ary.length() > 0)
                                        uc.Users = new ArrayList<>();
                                    for (int u = 0; u < ary.length(); u++) {
                                        JSONObject jsonUsrs = ary.getJSONObject(u);
                                        User user = new User();
                                        user.Avatar = jsonUsrs.getString("avatar");
                                        user.ContactId = jsonUsrs.getInt("contactid");
                                        user.TypeId = jsonUsrs.getInt("type");
                                        user.Name = jsonUsrs.getString("name");
                                        user.RoleName = jsonUsrs.getString("rolename");
                                        user.UserId = jsonUsrs.getInt("userid");
                                        user.HXName = jsonUsrs.getString("hxname");
                                        // remark is optional. The other user fields are required,
                                        // and a missing one throws JSONException, which the catch
                                        // below turns into a toast.
                                        if (jsonUsrs.has("remark")) {
                                            user.Remark = jsonUsrs.getString("remark");
                                        }
                                        uc.Users.add(user);
                                    }
                                    // Every group is parsed, but only groupid 1 is kept.
                                    if(uc.GrpId==1){
                                        contactList.add(uc);
                                    }
                                }
                                // A fresh adapter is built on each successful fetch.
                                if (!contactList.isEmpty()){
                                    studentExpAdapter = new StudentListAdapter(
                                            SendAttendanceActivity.this, contactList);
                                    studentExpListView.setAdapter(studentExpAdapter);
                                    studentExpListView
                                            .setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                                public boolean onChildClick(ExpandableListView parent,
                                                                            View v, int groupPosition,
                                                                            int childPosition, long id) {
                                                    return true;
                                                }
                                            });
                                }else{
                                    // The reply succeeded but contained no group 1.
                                    showToast("抱歉，您还没有班级，请联系客服。");
                                }
                            } else {
                                String info = jObject.getString("info");
                                showToast(info);
                            }
                        } catch (Exception ex) {
                            showToast("亲，数据塞车了");
                        }
                    }
                });
    }
}
