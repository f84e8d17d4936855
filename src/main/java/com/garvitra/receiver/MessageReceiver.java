/*
 * Turns an incoming chat message broadcast into a conversation row. It reads the logged-in role
 * and id from the user_info preferences, loads the message by the msgid extra, and splits the
 * sender name into a role and a user id. It then looks up the sender's display name and fills a
 * NotificationItem. The item is saved through DbUtil.updateNotification before the broadcast is
 * stopped.
 */
package com.garvitra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.TextMessageBody;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        // 查询用户姓名
        DbUtil dbUtil = new DbUtil(context);

        SharedPreferences prefs = context.getSharedPreferences("user_info",
                Context.MODE_PRIVATE);

        String role = prefs.getString("user_role", null);

        int userId = 0;

        // Role "1" reads studentId, which is stored as a long and cast to int; any other value,
        // including a missing role, reads the int teacherid.
        if ("1".equals(role)) {

            userId = (int)prefs.getLong("studentId", 0);
        } else {

            userId = prefs.getInt("teacherid", 0);
        }

		// 获取消息内容
	    String from = intent.getStringExtra("from");
	    String msgid = intent.getStringExtra("msgid");
	    EMMessage message = EMChatManager.getInstance().getMessage(msgid);
        // The sender name must hold the role digit at index 11 and a numeric id from index 12 on;
        // if index 11 is '2' and the rest is "35", roleId is 2 and contactUserId is 35, while
        // shorter or non-numeric names throw.
        int roleId = Integer.parseInt(from.substring(11, 12));
        int contactUserId = Integer.parseInt(from.substring(12));
        // 查询消息发送者的姓名
        User user = dbUtil.getUserByContactId(roleId, contactUserId);

        NotificationItem notificationItem = new NotificationItem();
        // When the local contact has no name, the message's userName attribute is used, and
        // failing that the raw sender name.
        notificationItem.Title = user.Name != null ? user.Name : message.getStringAttribute("userName", from);
        // The conversation row opens the chat with this name
        notificationItem.HXName = from;
        notificationItem.ContactRoleId = roleId;
        notificationItem.ContactUserId = contactUserId;
        // The message time is read as milliseconds since the epoch and formatted in the device's
        // default time zone.
        notificationItem.LastSendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getMsgTime()));
        // MsgType codes: 1 for text, with the message body as content; 2 for image and 3 for
        // voice, each with a fixed label; 4 with a file label for any other type.
        if(message.getType() == Type.TXT){
            notificationItem.MsgType = 1;
            TextMessageBody txtBody = (TextMessageBody)message.getBody();
            notificationItem.Content = txtBody.getMessage();
        }else if (message.getType() == Type.IMAGE) {
            notificationItem.MsgType = 2;
            notificationItem.Content = "图片";
        }else if (message.getType() == Type.VOICE) {
            notificationItem.MsgType = 3;
            notificationItem.Content = "语音";
        }else {
            notificationItem.MsgType = 4;
            notificationItem.Content = "文件";
        }
        notificationItem.UserId = userId;
        // The stored role string must be numeric for parseInt; Type 1 with Count 1 records one new
        // entry in the chat category.
        notificationItem.RoleId = Integer.parseInt(role);
        notificationItem.Type = 1;
        notificationItem.Count = 1;

        dbUtil.updateNotification(notificationItem);

		// 中止广播
		abortBroadcast();
	}
}
