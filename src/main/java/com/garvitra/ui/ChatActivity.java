/*
 * One-to-one chat screen over the Easemob SDK. onCreate reads the peer from the intent, loads the
 * signed-in student or teacher from DbUtil by the id in the user_info preferences, and clears the
 * unread count of the matching home row. onResume and each successful send rebuild the plain text
 * list from the SDK conversation. Sending attaches the sender's name and avatar as message
 * attributes and, on success, rewrites this peer's home row through updateMessageItem.
 */
package com.garvitra.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Student;
import com.garvitra.model.Teacher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单聊：与 userId（对方环信账号）的会话。
 * Extras: userId, userName (the title), avatar ("kf" for customer service); optional _id, the
 * home's conversation row, whose unread count is cleared.
 */
public class ChatActivity extends ChatDetailActivity {

	private String userId; // 对方环信账号
	private String userName; // 对方名称
	private String avatar; // 对方头像

	private String roleId;
	/**
	 * Holds the student id for role 1 and the teacher id for other roles; it also becomes the
	 * UserId of the home row.
	 */
	private int myUserId;
	private String myName; // 自己的名称，随消息发给对方
	private String myAvatar; // 自己的头像，随消息发给对方

	private DbUtil dbUtil;
	private EditText editText;
	private List<String> messageList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("userName");
		avatar = getIntent().getStringExtra("avatar");

		dbUtil = new DbUtil(this);
		SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		roleId = preferences.getString("user_role", "1");
		if ("1".equals(roleId)) {
			// The student id is stored as a long and the teacher id as an int, so each needs its
			// own getter; reading a key with the wrong type throws ClassCastException.
			myUserId = (int) preferences.getLong("studentId", 0);
			// The signed-in record must exist locally, because its Name and Avatar are read at
			// once.
			Student student = dbUtil.getLoginedStudent(myUserId);
			myName = student.Name;
			myAvatar = student.Avatar;
		} else {
			myUserId = preferences.getInt("teacherid", 0);
			Teacher teacher = dbUtil.getLoginedTeacher(myUserId);
			myName = teacher.Name;
			myAvatar = teacher.Avatar;
		}

		// 会话列表中该项的未读数清零
		dbUtil.updateNotificationItemCount(getIntent().getIntExtra("_id", 0), 0);

		editText = findViewById(R.id.edit_chatmsg);
		// Each message is a single string line, so the stock adapter is enough.
		adapter = new ArrayAdapter<String>(this, R.layout.act_chat_item, messageList);
		((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(userName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showMessages();
	}

	/**
	 * 显示会话中的消息，并把会话标为已读
	 */
	private void showMessages() {
		EMConversation conversation = EMChatManager.getInstance().getConversation(userId);
		// Marks the conversation read in the SDK each time it is shown, including after a send.
		conversation.resetUnreadMsgCount();
		messageList.clear();
		// Messages from userId carry the peer's name and all others 我. Text bodies are shown as
		// they are, images as a placeholder, and every other type as the voice placeholder.
		for (EMMessage message : conversation.getAllMessages()) {
			String from = userId.equals(message.getFrom()) ? userName : "我";
			String content;
			if (message.getType() == EMMessage.Type.TXT) {
				content = ((TextMessageBody) message.getBody()).getMessage();
			} else if (message.getType() == EMMessage.Type.IMAGE) {
				content = "[图片]";
			} else {
				content = "[语音]";
			}
			messageList.add(from + "：" + content);
		}
		// The list is rebuilt in full on every call, from the whole conversation.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 发送文本消息
	 */
	@Override
	public void send_message(View v) {
		String text = editText.getText().toString();
		// Only empty input is ignored; text of spaces alone is still sent.
		if (text.isEmpty()) {
			return;
		}
		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		// The recipient is the peer's chat account.
		message.setReceipt(userId);
		// 对方用这两个属性显示发送人
		message.setAttribute("userName", myName);
		message.setAttribute("avatar", myAvatar);
		// Both callbacks use runOnUiThread, so the view work runs on the UI thread whichever
		// thread calls back.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The input is cleared only on success, so after a failure the text can be
						// sent again as typed.
						editText.setText("");
						updateMessageItem(message);
						showMessages();
					}
				});
			}

			@Override
			public void onError(int code, String error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast("消息发送失败");
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/**
	 * 更新首页会话列表中与对方的一项（同首页的 updateMessageItem）
	 */
	private void updateMessageItem(EMMessage message) {
		NotificationItem item = new NotificationItem();
		// 客服一项以其账号为标题，列表据此显示客服
		item.Title = "kf".equals(avatar) ? userId : userName;
		item.Avatar = avatar;
		// userId is read by position: the character at index 11 is the contact's role id and
		// everything from index 12 on is its user id. For example, eleven other characters
		// followed by 2345 give role 2 and user 345. A shorter id or non-digits there make parsing
		// throw.
		item.ContactRoleId = Integer.parseInt(userId.substring(11, 12));
		item.ContactUserId = Integer.parseInt(userId.substring(12));
		item.HXName = userId;
		// Message time in milliseconds becomes text in the device's default time zone.
		item.LastSendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getMsgTime()));
		item.MsgType = 1;
		// Only sent text messages reach here, so the body cast holds.
		item.Content = ((TextMessageBody) message.getBody()).getMessage();
		item.UserId = myUserId;
		item.RoleId = Integer.parseInt(roleId);
		item.Type = 1;
		// Count is 0 because the user is looking at this chat, so nothing is unread.
		item.Count = 0;
		dbUtil.updateNotification(item);
	}
}
