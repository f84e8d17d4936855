/*
 * Lists the parent's students in a grid and lets one be picked. onCreate reads the user_info token
 * and user name, binds StudentAdapter to studentList, and requests get_students. next posts
 * update_students with the same callback, so either reply goes through doPostResult, which refills
 * studentList and the local student table. Picking a student stores its id and records a
 * school-notification row. It then either returns the student's schoolId to the caller or opens
 * StudentHomeActivity, depending on the "from" extra.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.widget.PopupLayout;
import com.garvitra.adapter.StudentAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Student;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseStudentActivity extends NavigationActivity {

    /**
     * Local database handle, used to insert or update parsed students and to add notification
     * rows.
     */
    DbUtil dbUtil;

    SharedPreferences sp = null;

    BaseAdapter listAdapter;
    private String accessToken;
    private String mobile;
    private boolean returnsResult;
    /**
     * Passed to StudentAdapter, then cleared and refilled in place rather than reassigned.
     * onItemClick indexes it with the grid position.
     */
    List<Student> studentList = new ArrayList<Student>();
    private PopupLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_choose_student);

        String from = this.getIntent().getStringExtra("from");
        // returnsResult is true only when the "from" extra is "my". A pick then returns a result instead
        // of opening StudentHomeActivity.
        if (from != null && "my".equals(from)) {
            returnsResult = true;
        }

        dbUtil = new DbUtil(this);
        sp = this.getSharedPreferences("user_info", MODE_PRIVATE);
        accessToken = sp.getString("user_token", null);
        mobile = sp.getString("user_name", null);

        GridView gv_student_list = findViewById(R.id.gv_student_list);
        listAdapter = new StudentAdapter(this, studentList);
        gv_student_list.setAdapter(listAdapter);
        gv_student_list.setOnItemClickListener(itemClickListener);

        loadingView = findViewById(R.id.layoutLoading);

        getStudents();

    }

    @Override
    public void onStart() {
        super.onStart();
        mRightButton.setVisibility(View.VISIBLE);
        setTitle(R.string.choose_student);
        setNavigationBackground(R.color.nor_blue);
        mRightButton.setText(R.string.refresh);
        mRightButton.setTextColor(getResources().getColor(R.color.nor_blue_right_btn_text));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press (repeat count 0) cancels. Back returns true, so it never
        // reaches the default handling; other keys (volume, menu) do.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void getStudents() {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        params.put("mobile", mobile);

        // Shares callback with next, so a reply from either endpoint replaces the list the same
        // way.
        doPost(Constants.getServiceUrl("get_students"), params, callback);
    }

    @Override
    public void next(View v) {

        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        params.put("mobile", mobile);
        doPost(Constants.getServiceUrl("update_students"), params, callback);

    }

    /**
     * Same cancel path as the Back key in onKeyDown.
     */
    public void back_001(View v) {
        setResult(RESULT_CANCELED); // 设置结果并跳转
        finish();
    }

    HttpCallback callback = new HttpCallback() {
        @Override
        public void onFailure() {
            // On network failure only a toast is shown; studentList keeps whatever it held.
            showToast("亲，请检查您的网络状态哟");
        }

        @Override
        public void onResponse(String result) {
            // The loading view is shown and cancelled around the synchronous parse, all within
            // this one call.
            loadingView.show();
            doPostResult(result);
            loadingView.cancel();
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The adapter's item id is saved as studentId before anything else, so it is stored on
            // both the returnsResult and the StudentHomeActivity path. apply writes it
            // asynchronously.
            sp.edit().putLong("studentId", id).apply();
            // 为所选学生添加一条学校通知
            NotificationItem notificationItem = new NotificationItem();
            notificationItem.Content = "点击查看历史消息";
            notificationItem.LastSendDate = "";
            notificationItem.MsgType = 1;
            notificationItem.ContactUserId = 0;
            notificationItem.ContactRoleId = 0;
            notificationItem.Title = "学校通知";
            notificationItem.Type = 5;
            notificationItem.UserId = (int) id;
            notificationItem.RoleId = 1;
            // A row is added on every pick, with UserId set to the same item id and RoleId 1.
            dbUtil.addNotification(notificationItem);
            // position indexes studentList directly, which holds because the grid's adapter was
            // built on this list.
            Student currentStudent = studentList.get(position);
            String schoolId = currentStudent.SchoolId;
            if (returnsResult) {// 如果是从我的页面进入到这里，那么就直接返回即可
                Intent intent = new Intent();
                intent.putExtra("schoolId", schoolId);
                // The caller gets only schoolId; the student id travels through SharedPreferences
                // instead.
                setResult(RESULT_OK, intent); // 设置结果并返回
                finish();
            } else {
                // Here this activity is not finished, so Back from StudentHomeActivity returns to
                // the grid.
                Intent intent = new Intent(ChooseStudentActivity.this,
                        StudentHomeActivity.class);
                intent.putExtra("schoolId", schoolId);
                startActivity(intent);
            }

        }
    };

    /**
     * With status "y" the whole list is replaced. A missing key or non-integer id throws and is
     * shown as a toast. Rows parsed before that stay in studentList and the database, and the
     * grid is told of them.
     */
    protected void doPostResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if ("y".equals(status)) {
                // Re-read from user_name, the key the mobile field was loaded from; this local
                // name shadows that field.
                String mobile = sp.getString("user_name", null);
                // Cleared only once status is "y"; any other status keeps the old list and shows a
                // toast.
                studentList.clear();
                JSONArray studentsArray = jsonObject.getJSONArray("students");
                for (int i = 0; i < studentsArray.length(); i++) {
                    JSONObject jsonStudent = studentsArray.getJSONObject(i);
                    Student student = new Student();
                    student._Id = jsonStudent.getInt("id");
                    student.Mobile = mobile;
                    student.Name = jsonStudent.getString("name");
                    student.Avatar = jsonStudent.getString("avatar");
                    student.SchoolId = jsonStudent.getString("schoolid");
                    student.SchoolName = jsonStudent.getString("schoolname");
                    student.GradeId = jsonStudent.getString("gradeid");
                    student.GradeName = jsonStudent.getString("gradename");
                    student.ClassId = jsonStudent.getString("classid");
                    student.ClassName = jsonStudent.getString("classname");
                    student.RoleName = jsonStudent.getString("rolename");
                    student.IsPush = jsonStudent.getString("ispush");
                    student.CardId = jsonStudent.getString("cardid");
                    student.CardPwd = jsonStudent.getString("cardpassword");
                    student.HXName = jsonStudent.getString("hxname");
                    // Keyed on _Id: an id already stored updates that row, and a new id is
                    // inserted.
                    if (!dbUtil.hasStudent(student._Id)) {
                        dbUtil.addStudent(student);
                    } else {
                        dbUtil.updateStudent(student);
                    }
                    studentList.add(student);
                }

                listAdapter.notifyDataSetChanged();

            } else {
                showToast("对不起，没获取到您孩子的信息");
            }
        } catch (Exception e) {
            listAdapter.notifyDataSetChanged();
            showToast(e.getMessage());
        }
    }

    /**
     * Opens binding without expecting a result, and nothing in this class refetches when it
     * returns.
     */
    public void Bind_Student(View v) {
        Intent intent = new Intent(this, BindStudentActivity.class);
        startActivity(intent);
    }
}
