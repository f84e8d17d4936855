/*
 * Handles push-service callbacks. Bind and unbind record the channel and the bound state, and the
 * tag, arrival and click callbacks only log. onMessage parses a JSON payload into a
 * NotificationItem whose Type and Title come from msgtype, stores it through DbUtil (plus a News
 * row for hot_recommend) and broadcasts a change. It then checks the logged-in role and push
 * setting and, when a target screen applies, posts a system notification that opens that screen.
 */
package com.garvitra.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.veldeza.util.Utils;
import com.garvitra.data.DbUtil;
import com.garvitra.model.News;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Student;
import com.garvitra.model.Teacher;
import com.garvitra.ui.AskForLeaveActivity;
import com.garvitra.ui.HomeWorkListActivity;
import com.garvitra.ui.HotNewsActivity;
import com.garvitra.ui.ManagementForLeaveActivity;
import com.garvitra.ui.NotificationListActivity;
import com.garvitra.ui.SchoolPerformActivity;
import com.garvitra.ui.SendDailyMenuList;
import com.garvitra.ui.SystemNotificationActivity;
import com.garvitra.ui.VoteListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends PushMessageReceiver {

	/**
	 * The ids are saved before errorCode is checked, so a failed bind still overwrites
	 * bdpush_userid and bdpush_channelid.
	 */
	@Override
	public void onBind(Context context, int errorCode, String appId,
			String userId, String channelId, String requestId) {
		System.out.println("NotificationReceiver.onBind");
		System.out.println("context = [" + context + "], errorCode = ["
				+ errorCode + "], appid = [" + appId + "], userId = [" + userId
				+ "], channelId = [" + channelId + "], requestId = ["
				+ requestId + "]");

        System.out.println("获取到的channelID=" + channelId);

        // These keys go to the default preferences file, not to user_info, which onMessage reads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("bdpush_userid", userId);
        editor.putString("bdpush_channelid", channelId);
        // apply writes to disk asynchronously, but readers in this process see the new values at
        // once.
        editor.apply();

        // Only errorCode 0 counts as success and marks the binding through Utils.setBind.
        if (errorCode == 0) {
            Utils.setBind(context, true);

            Log.i("BDPUSH", userId + ":" + channelId);
        }
    }

	/**
	 * Logging only; no tag state is kept.
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		System.out.println("NotificationReceiver.onDelTags");
		System.out.println("context = [" + context + "], errorCode = ["
				+ errorCode + "], sucessTags = [" + successTags
				+ "], failTags = [" + failTags + "], requestId = [" + requestId
				+ "]");
	}

	/**
	 * Logging only, like the other tag callbacks.
	 */
	@Override
	public void onListTags(Context context, int errorCode,
			List<String> tags, String requestId) {
		System.out.println("NotificationReceiver.onListTags");
		System.out.println("context = [" + context + "], errorCode = ["
				+ errorCode + "], tags = [" + tags + "], requestId = ["
				+ requestId + "]");
	}

	/**
	 * Handles a pass-through message whose text is a JSON object; msgtype, description, date, uid
	 * and type are required, nid is optional, and hot_recommend also needs a news object, so a
	 * missing key throws inside the inner try and ends handling.
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		System.out.println("NotificationReceiver.onMessage");
		System.out.println("context = [" + context + "], message = [" + message
				+ "], customContentString = [" + customContentString + "]");
        // Null or empty text is ignored before any parsing.
        if (message == null || message.equals(""))
            return;
        try {
            // Text that is not a JSON object throws here and reaches the outer catch.
            JSONObject object = new JSONObject(message);
            // A payload without msgtype, or with msgtype set to JSON null, is dropped without
            // storing anything.
            if (object.isNull("msgtype"))
                return;
            try {
                // 更新notification
                List<NotificationItem> items = new ArrayList<>();
                NotificationItem notificationItem = new NotificationItem();
                // Unlike chat rows from MessageReceiver, both contact ids are 0 and the content is
                // the payload's description.
                notificationItem.Content = object.getString("description");
                notificationItem.MsgType = 1;
                notificationItem.ContactUserId = 0;
                notificationItem.ContactRoleId = 0;
                notificationItem.LastSendDate = object.getString("date");
                // uid and type name the recipient; below, they are compared with the logged-in
                // user to choose the target screen.
                notificationItem.UserId = object.getInt("uid");
                System.out.println("接收到的Uid====" + object.getInt("uid"));
                // The payload's type becomes RoleId, so it matches the user_role values 1 (student
                // branch) and 2 (teacher branch) read below.
                notificationItem.RoleId = object.getInt("type");
                // nid is copied only when present and not JSON null; otherwise Nid stays null.
                if (!object.isNull("nid")) {
                    notificationItem.Nid = object.getString("nid");
                    System.out.println("推送消息获得的nid===" + object.getString("nid"));
                }
                System.out.println("接收到的type====" + object.getInt("type"));
                System.out.println("接收到的RoleId====" + notificationItem.RoleId);
                items.add(notificationItem);
                notificationItem.Count = 1;
                // Maps msgtype to Type and title: behave 10, vote 8, homework 3, notification 5,
                // menus 9, sysnotification 7, hot_recommend 6, leave 11, student_leave 12; an
                // unknown msgtype leaves Type 0 and Title null, and the item is still stored.
                switch (object.getString("msgtype")) {
                    case "behave":
                        notificationItem.Type = 10;
                        notificationItem.Title = "学校表现";
                        break;
                    case "vote":
                        notificationItem.Type = 8;
                        notificationItem.Title = "我的投票";
                        break;
                    case "homework":
                        notificationItem.Type = 3;
                        notificationItem.Title = "家庭作业";
                        break;
                    case "notification":
                        notificationItem.Type = 5;
                        notificationItem.Title = "学校通知";
                        break;
                    case "menus":
                        notificationItem.Type = 9;
                        notificationItem.Title = "每日餐单";
                        break;
                    case "sysnotification":
                        notificationItem.Type = 7;
                        notificationItem.Title = "系统通知";
                        break;
                    case "hot_recommend":
                        notificationItem.Type = 6;
                        notificationItem.Title = "会员特惠";
                        // Every news key read here must be present; otherwise getInt or getString
                        // throws and nothing below runs, including the notification update.
                        JSONObject objectNews = object.getJSONObject("news");
                        News news = new News();
                        news._Id = objectNews.getInt("id");
                        news.AddDate = objectNews.getString("adddate");
                        news.CategoryId = objectNews.getInt("newscategoryid");
                        news.ImageUrl = objectNews.getString("imageurl");
                        // Mobile is not in the payload and is set to "0" for every pushed entry.
                        news.Mobile = "0";
                        news.Source = objectNews.getString("source");
                        news.ReadCount = objectNews.getInt("readcount");
                        news.Remark = objectNews.getString("remark");
                        news.Title = objectNews.getString("title");
                        new DbUtil(context).updateNews(news);
                        break;
                    case "leave":
                        notificationItem.Type = 11;
                        notificationItem.Title = "请假信息";

                        break;

                    case "student_leave":
                        notificationItem.Type = 12;
                        notificationItem.Title = "请假回复";
                        break;

                }
                // The item is stored before any push-setting check, so the list updates even when
                // no system notification is shown.
                new DbUtil(context).updateNotification(notificationItem);

                // 发送广播
                Intent broadcastIntent = new Intent(
                        "com.garvitra.ui.Notification.CHANGED");
                broadcastIntent.putExtra("_id", notificationItem._Id);
                broadcastIntent.putExtra("type", notificationItem.Type);

                context.sendBroadcast(broadcastIntent);

                // 判断当前角色和用户是否启用了消息推送和当前接收消息的角色和用户是否一致
                Intent intent = new Intent();
                // An activity launched from a notification outside any existing task needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SharedPreferences prefs = context.getSharedPreferences("user_info",
                        Context.MODE_PRIVATE);

                // This reads the user_info file; a missing user_role defaults to "1", the student
                // branch.
                String role = prefs.getString("user_role", "1");
                int roleId = Integer.parseInt(role);
                DbUtil dbUtil = new DbUtil(context);
                boolean push = false; // 是否启用了消息推送
                int userId = 0;
                // Role 2 loads the teacher by teacherid and role 1 the student by studentId; any
                // other role leaves push false, so no system notification is posted.
                if (roleId == 2) {
                    Teacher teacher = dbUtil.getLoginedTeacher(prefs.getInt("teacherid", 0));
                    userId = teacher._Id;
                    // Push counts as enabled only when IsPush equals "on" exactly, case included.
                    push = teacher.IsPush.equals("on");
                } else if (roleId == 1) {
                    Student student = dbUtil.getLoginedStudent((int)prefs.getLong("studentId", 0));
                    userId = student._Id;
                    push = student.IsPush.equals("on");
                }

                if (push) {
                    // Category screens open only when the message's role and uid match the
                    // logged-in user; otherwise the intent has no target unless Type is 6 or 7,
                    // and no notification is posted.
                    if (roleId == notificationItem.RoleId && userId == notificationItem.UserId) {
                        // Example: a vote payload with uid 5 and type 1 that reaches logged-in
                        // student 5 gets Type 8 and opens VoteListActivity.
                        if (notificationItem.Type == 5) { // 跳转到通知
                            intent.setClass(context.getApplicationContext(), NotificationListActivity.class);
                        } else if (notificationItem.Type == 3) { // 跳转到家庭作业
                            intent.setClass(context.getApplicationContext(), HomeWorkListActivity.class);
                        }else if (notificationItem.Type == 8) { // 跳转到我的投票
                            intent.setClass(context.getApplicationContext(), VoteListActivity.class);
                        }else if (notificationItem.Type == 9) { // 跳转到每日菜单
                            intent.setClass(context.getApplicationContext(), SendDailyMenuList.class);
                        } else if (notificationItem.Type == 10) { // 跳转到学校表现
                            intent.setClass(context.getApplicationContext(), SchoolPerformActivity.class);
                        } else if (notificationItem.Type == 11) {
                            intent.setClass(context.getApplicationContext(), ManagementForLeaveActivity.class);
                        } else if (notificationItem.Type == 12) {
                            System.out.println("id1==" + roleId);
                            intent.setClass(context.getApplicationContext(), AskForLeaveActivity.class);
                        }

                    }
                    // Types 6 and 7 get their screen whatever uid or role the payload names.
                    if (notificationItem.Type == 6) { // 跳转到会员特惠
                        intent.setClass(context.getApplicationContext(), HotNewsActivity.class);
                    } else if (notificationItem.Type == 7) { // 跳转到系统通知
                        intent.setClass(context.getApplicationContext(), SystemNotificationActivity.class);
                    }
                    // No component means no screen matched, for instance Type 5 meant for another
                    // user or an unknown msgtype, and the method ends without a notification.
                    if (intent.getComponent() == null)
                        return;
                    intent.putExtra("_id", notificationItem._Id);
                    // Every notification uses request code 1 with FLAG_UPDATE_CURRENT, and
                    // PendingIntent matching ignores extras; so a later push to the same activity
                    // replaces the _id extra held by earlier unopened notifications for that
                    // screen.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Utils.sendNotify receives the application context, the item's _Id, title and
                    // content, and the pending intent.
                    Utils.sendNotify(context.getApplicationContext(), notificationItem._Id, notificationItem.Title, notificationItem.Content, pendingIntent);
                }
            } catch (Exception ex) {
                // Any exception after parsing, such as a missing key or a null lookup result, is
                // printed and drops the rest of the handling.
                ex.printStackTrace();
            }
        } catch (JSONException e) {
            // Only malformed JSON text reaches this outer handler.
            e.printStackTrace();
        }
    }

	/**
	 * Logging only; no stored state changes.
	 */
	@Override
	public void onNotificationArrived(Context context, String arg1,
			String arg2, String arg3) {
		System.out.println("NotificationReceiver.onNotificationArrived");
		System.out.println("arg0 = [" + context + "], arg1 = [" + arg1
				+ "], arg2 = [" + arg2 + "], arg3 = [" + arg3 + "]");
	}

	/**
	 * Logging only; the screens this app opens come from the pending intent built in onMessage.
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		System.out.println("NotificationReceiver.onNotificationClicked");
		System.out.println("context = [" + context + "], title = [" + title
				+ "], description = [" + description
				+ "], customContentString = [" + customContentString + "]");
	}

	/**
	 * Logging only.
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> successTags, List<String> failTags, String requestId) {
		System.out.println("NotificationReceiver.onSetTags");
		System.out.println("context = [" + context + "], errorCode = ["
				+ errorCode + "], sucessTags = [" + successTags
				+ "], failTags = [" + failTags + "], requestId = [" + requestId
				+ "]");
	}

	/**
	 * Clears the bound flag through Utils.setBind only when errorCode is 0; the saved bdpush ids
	 * stay in preferences.
	 */
	@Override
	public void onUnbind(Context context, int errorCode,
			String requestId) {
		System.out.println("NotificationReceiver.onUnbind");
		System.out.println("context = [" + context + "], errorCode = ["
				+ errorCode + "], requestId = [" + requestId + "]");

        // 解绑定成功
        if (errorCode == 0) {
            Utils.setBind(context, false);
        }
    }
}
