/*
 * Composes a school behaviour report and posts it to the "send_behave" service. The user picks
 * receivers through StudentListActivity (request 1), a subject from the radio group and content of
 * at most 180 characters, and can insert student names into the content (request 5). send checks
 * each field, locks the button and posts the report; on success it saves a local Behave under the
 * id the server returns, opens SchoolPerformActivity and finishes. The content and subject fields
 * set in send are later read by saveToLocalDb.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Behave;
import com.garvitra.model.Teacher;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SendSchoolPerformActivity extends NavigationActivity {
    private Teacher teacher;
    private String content, subject;
    private DbUtil dbUtil;
    private EditText contentEdit;
    private Button sendBtn;
    private RadioGroup subjectGrp;
    private String accessToken;

    private String userName;
    SharedPreferences preferences;
    private TextView textSts;
    private int teacherId = 0;

    /** 定义接收人主键 */
    private String selectedValue;
    /** 接收人名称 文本 */
    private TextView receiverText;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_school_perform);
        receiverText = findViewById(R.id.school_notif_rec_edit);
        subjectGrp = findViewById(R.id.school_rg_subject);
        // Checking the first subject up front means a subject is selected unless the user clears
        // the group.
        subjectGrp.check(R.id.rb1);
        contentEdit = findViewById(R.id.school_notif_content);
        textSts = findViewById(R.id.text_sts);
        // 给内容控件添加事件 限制输入字数
        contentEdit.addTextChangedListener(new TextWatcher() {
            // Holds the latest text so afterTextChanged can measure the whole new text.
            private CharSequence temp;// 文本输入框监听
            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) {
                temp = s;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 显示文本情况
                textSts.setText(String.format("还可以输入%d个字",180 - s.toString().length()));
                // Pasting up to 185 characters first shows "-5", then deletes characters 180 to
                // 185; the setText call runs the watcher again at 180 characters, which shows 0,
                // and the cursor is put at the end.
                if (temp.length() > 180) {
                    s.delete(180, temp.length());
                    contentEdit.setText(s);
                    contentEdit.setSelection(180);
                }
            }

        });
        preferences = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        userName = preferences.getString("user_name", null);
        accessToken = preferences.getString("user_token", null);
        dbUtil = new DbUtil(this);
        teacherId = preferences.getInt("teacherid", 0);
        // The teacher loaded here supplies the sender name when the report is saved locally.
        teacher = dbUtil.getLoginedTeacher(teacherId);
        // 选择学生姓名，结果追加到内容中
        findViewById(R.id.txtAddStudentName).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the student list in name-choosing mode under request 5; the names
                        // it returns are appended to the content.
                        Intent intent = new Intent(
                                SendSchoolPerformActivity.this,
                                StudentListActivity.class);
                        intent.putExtra("title_type", "chooseStudentName");
                        intent.putExtra("type", "1");
                        startActivityForResult(intent, 5);
                    }
                });
    };

    public void onStart() {
        super.onStart();
        setTitle("学校表现");
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setText("管理");
    };

    /**
     * Opens SchoolPerformActivity without finishing this screen.
     */
    public void next(View view) {
        startActivity(new Intent(this, SchoolPerformActivity.class));
    }

    /**
     * Checks run in order receiver, subject, content; each failure shows a toast and returns
     * before the button is touched.
     */
    public void send(final View view) {
        if (selectedValue == null || selectedValue.isEmpty()) {
            showToast("请选择接收人");
            return;
        }
        int id = subjectGrp.getCheckedRadioButtonId();
        // -1 is the radio group's value when nothing is checked.
        if (id == -1) {
            showToast("请选择科目");
            return;
        }
        RadioButton radioButton = subjectGrp.findViewById(id);
        // The radio label itself is sent as "type" and stored as the Behave type.
        subject = radioButton.getText().toString();
        content = contentEdit.getText().toString();
        if (content.isEmpty()) {
            showToast("请填写内容");
            return;
        }

        // The button is disabled with a progress label while the request runs; both callbacks set
        // it back to enabled and to its normal label.
        sendBtn = (Button) view;
        sendBtn.setText("发布中...");
        sendBtn.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("mobile", userName);
        params.put("access_token", accessToken);
        params.put("type", subject);
        params.put("receivers", selectedValue);
        params.put("receiverNames", receiverText.getText().toString());
        params.put("receivers", selectedValue);
        params.put("content", contentEdit.getText().toString());
        String url = Constants.getServiceUrl("send_behave");
        doPost(url, params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("发布失败");
                showToast("亲，请检查您的网络状态哟");
                sendBtn.setEnabled(true);
                sendBtn.setText("发布");
            }
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if ("y".equals(status)) {
                        // The server's behaveid becomes the key of the local copy.
                        int behaveId = json.getInt("behaveid");
                        saveToLocalDb(behaveId);
                        startActivity(new Intent(SendSchoolPerformActivity.this,
                                SchoolPerformActivity.class));
                        showToast("发布成功");
                        finish();
                    } else {
                        showToast("发布失败");
                    }
                } catch (Exception e) {
                    showToast("发布失败");
                    sendBtn.setEnabled(true);
                } finally {
                    // Runs after success too, though by then finish has already been called.
                    sendBtn.setText("发布");
                    sendBtn.setEnabled(true);
                }
            }
        });
    }

    public void saveToLocalDb(int id) {
        // Reads the content and subject that send stored, so it must only run after send; the date
        // is the device's clock, formatted as yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Behave behave = new Behave();
        behave._Id = id;
        behave.Content = content;
        behave.Receiver = receiverText.getText().toString();
        behave.SendDate = sdf.format(new Date());
        behave.Sender = teacher.Name;
        behave.SendUserId = teacherId;
        behave.Type = subject;
        dbUtil.updateBehave(behave);
    }

    /**
     * Passes the current selection as "value", asks for types "1,3" and turns the teacher option
     * off; the picked receivers come back under request 1.
     */
    public void chooseReceiver(View view) {
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("value", selectedValue);
        intent.putExtra("type", "1,3");
        intent.putExtra("showSelectTeacher", false);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result leaves the receivers and the content as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                String receivers = data.getStringExtra("value");
                // An empty value keeps the earlier receivers and label.
                if (!receivers.isEmpty()) {
                    receiverText.setText(data.getStringExtra("text"));
                    selectedValue = data.getStringExtra("value");
                }
            }else if (requestCode == 5) {
				String names = data.getStringExtra("names");
				// The names go at the end of the content and still pass through the 180-character
				// watcher, so a long insert is cut down.
				if (contentEdit != null&& names != null) {
					contentEdit.append(names);
				}
			}
        }
    }
}
