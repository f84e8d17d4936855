/*
 * Shows one notification loaded from the local database by the "nid" extra. The "from" extra
 * chooses the sender/recipient line: 2 shows the receiver, 1 looks the sender up among contacts
 * and prefers a remark over the name, and any other value shows fixed text. The category id
 * chooses the icon in onCreate and the title in onStart, so onStart relies on the notification
 * that onCreate loaded.
 */
package com.garvitra.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldeza.util.Utils;
import com.garvitra.data.DbUtil;
import com.garvitra.model.Notification;
import com.garvitra.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>描述:通知详情</p>
 */
public class NotificationDetailActivity extends NavigationActivity {
    public TextView subjectTitle;
    public ImageView ico;
    public TextView sendDate;
    public TextView toUser;
    public TextView content;
    private int nid;
    Notification notification;
    private DbUtil dbUtil;
    private String roleId;
    /**
     * Pattern of the stored SendDate strings; a string that fails to parse is shown as it is.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SharedPreferences sp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notification_detail);
        Intent intent = getIntent();
        // 0 when the intent has no "nid" extra.
        nid = intent.getIntExtra("nid", 0);
        sp = getSharedPreferences("user_info", MODE_PRIVATE);
        roleId = sp.getString("user_role", "");
        // A missing "from" extra counts as 1, the sender path.
        int from = intent.getIntExtra("from", 1);
        dbUtil = new DbUtil(this);
        subjectTitle = findViewById(R.id.title);
        ico = findViewById(R.id.ico);
        sendDate = findViewById(R.id.date);
        toUser = findViewById(R.id.user);
        content = findViewById(R.id.content);
        notification = dbUtil.getNotificationById(nid);
        if (from == 2) {
            toUser.setText("发送至 " + notification.Receiver);
        } else if (from == 1) {
            User user = dbUtil.getUserByContactId(2, notification.SendUserId);
            // An id above 0 counts as a found contact; otherwise the sender name stored with the
            // notification is shown.
            if (user._Id > 0) {
                String name = user.Name;
                // A non-null remark is shown instead of the contact's name.
                if (user.Remark != null) {
                    name = user.Remark;
                }
                toUser.setText("发自 " + name);
            } else {
                toUser.setText("发自 " + notification.Sender);
            }
        } else {
            toUser.setText("来自 e校通");
        }
        if (notification.NotificationCategoryId == 2) { //系统通知
            ico.setImageResource(R.drawable.message_system_ico_s);
        } else {
            ico.setImageResource(R.drawable.message_notice_ico_s);
        }
        subjectTitle.setText(notification.Title);
        try {
            // A null SendDate leaves the date view unchanged; otherwise the parsed time is shown
            // through Utils.format.
            if (notification != null && notification.SendDate != null) {
                Date sendDateTime = format.parse(notification.SendDate);
                sendDate.setText(Utils.format(sendDateTime));
            }
        } catch (ParseException e) {
            sendDate.setText(notification.SendDate);
        }
        content.setText(notification.Content);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only category 1 gets the school title. Category 2 gets the system icon and the system
        // title, and any other category gets the notice icon with the system title.
        if (notification.NotificationCategoryId == 1) {
            setTitle(R.string.school_notification);
        } else {
            setTitle(R.string.school_system_notifications);
        }
        // Only role "1" changes the background; other roles keep the default.
        if ("1".equals(roleId)) {
            setNavigationBackground(R.color.nor_blue);
        }
    }
}
