// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMChatManager, which is served by no
// registry. It is one in-memory chat network for the whole process (EMChat.init starts it empty),
// with one logged-in user at a time; chat user names have the form 11-char mobile + role digit +
// user id.
//
// - login(user, pwd, callback) makes user the current user (any non-empty name; the password is
//   not checked) and answers onSuccess, after telling the connection listeners onConnected; an
//   empty name answers onError. logout() clears the current user.
// - sendMessage(message, callback) sets the sender (the current user) and the time, stores the
//   message in the sender's conversation with the receiver and answers onSuccess (onError when
//   nobody is logged in).
// - A message reaches its receiver while the receiver is logged out, so it waits: when the
//   receiver logs in, each waiting message is delivered, oldest first: it goes, unread, into the
//   receiver's conversation with the sender and out in an ordered broadcast
//   (Context.sendOrderedBroadcast through the Context given to EMChat.init; each next one is posted
//   to the main thread behind the last) with action getNewMessageBroadcastAction() =
//   "easemob.newmsg.com.garvitra.ui" and String extras "from" (the sender's user name) and
//   "msgid" (for getMessage). The broadcast goes after the login callback, so receivers
//   registered in onSuccess get it.
// - With notifications enabled (EMChatOptions), the delivered messages are also told in one system
//   notification: title, text and small icon from the app's OnMessageNotifyListener (the text of
//   onNewMessageNotify for one message, of onLatestMessageNotify for more; icon 0 means the app's
//   icon), and a tap starts the Intent of the app's OnNotificationClickListener for the newest.
//   activityResumed() takes the notification away.
// - getAckMessageBroadcastAction() and getIncomingVoiceCallBroadcastAction() name the actions of
//   read receipts and incoming voice calls; this network sends neither.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private static final String NEW_MESSAGE_ACTION = "easemob.newmsg.com.garvitra.ui";
    private static final String ACK_MESSAGE_ACTION = "easemob.ackmsg.com.garvitra.ui";
    private static final String INCOMING_VOICE_CALL_ACTION = "easemob.incomingvoicecall.com.garvitra.ui";

    private static final int ERROR_INVALID_USER_NAME = -1;
    private static final int ERROR_NOT_LOGGED_IN = -2;

    private static final String NOTIFICATION_CHANNEL = "easemob";
    private static final int NOTIFICATION_ID = 0x4e4d;

    private static final EMChatManager instance = new EMChatManager();

    private final EMChatOptions chatOptions = new EMChatOptions();
    private final List<EMConnectionListener> connectionListeners = new ArrayList<>();

    private String currentUser;
    /** Conversations of each user, by the other user's name. */
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
    /** Every sent message, by id. */
    private final Map<String, EMMessage> messages = new HashMap<>();
    /** Messages that reached a logged-out user, by that user, oldest first. */
    private final Map<String, List<EMMessage>> waitingMessages = new HashMap<>();

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    public void login(String userName, String password, EMCallBack callback) {
        if (userName == null || userName.isEmpty()) {
            callback.onError(ERROR_INVALID_USER_NAME, "用户名不能为空");
            return;
        }
        currentUser = userName;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        callback.onSuccess();

        List<EMMessage> waiting = waitingMessages.remove(userName);
        if (waiting != null) {
            deliver(waiting, 0);
        }
    }

    /** Broadcasts waiting.get(index), then posts the next one behind it on the main thread. */
    private void deliver(final List<EMMessage> waiting, final int index) {
        if (index == waiting.size()) {
            notifyMessages(waiting);
            return;
        }
        EMMessage message = waiting.get(index);
        conversation(message.to, message.from).addMessage(message, true);
        Intent intent = new Intent(NEW_MESSAGE_ACTION);
        intent.putExtra("from", message.from);
        intent.putExtra("msgid", message.msgId);
        EMChat.getInstance().appContext.sendOrderedBroadcast(intent, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(waiting, index + 1);
            }
        });
    }

    private void notifyMessages(List<EMMessage> delivered) {
        OnMessageNotifyListener texts = chatOptions.getNotifyListener();
        if (!chatOptions.notificationEnable || texts == null) {
            return;
        }
        Context context = EMChat.getInstance().appContext;
        EMMessage newest = delivered.get(delivered.size() - 1);
        HashSet<String> senders = new HashSet<>();
        for (EMMessage message : delivered) {
            senders.add(message.from);
        }
        String text = delivered.size() == 1 ? texts.onNewMessageNotify(newest)
                : texts.onLatestMessageNotify(newest, senders.size(), delivered.size());
        int icon = texts.onSetSmallIcon(newest);
        Intent tap = chatOptions.notificationClickListener == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : chatOptions.notificationClickListener.onNotificationClick(newest);
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "chat",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(texts.onSetNotificationTitle(newest))
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setDefaults((chatOptions.noticeBySound ? Notification.DEFAULT_SOUND : 0)
                        | (chatOptions.noticedByVibrate ? Notification.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Empties the network: no user, listener, conversation or message is left. */
    void clear() {
        currentUser = null;
        connectionListeners.clear();
        conversations.clear();
        messages.clear();
        waitingMessages.clear();
    }

    public void logout() {
        currentUser = null;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public String getNewMessageBroadcastAction() {
        return NEW_MESSAGE_ACTION;
    }

    public String getAckMessageBroadcastAction() {
        return ACK_MESSAGE_ACTION;
    }

    public String getIncomingVoiceCallBroadcastAction() {
        return INCOMING_VOICE_CALL_ACTION;
    }

    /** Accepts a contact invitation; there must be a logged-in user to accept it. */
    public void acceptInvitation(String userName) throws EaseMobException {
        if (currentUser == null) {
            throw new EaseMobException("未登录");
        }
    }

    public void sendMessage(EMMessage message, EMCallBack callback) {
        if (currentUser == null) {
            callback.onError(ERROR_NOT_LOGGED_IN, "未登录");
            return;
        }
        message.from = currentUser;
        message.msgTime = System.currentTimeMillis();
        messages.put(message.msgId, message);
        conversation(message.from, message.to).addMessage(message, false);
        if (!message.to.equals(message.from)) {
            List<EMMessage> waiting = waitingMessages.get(message.to);
            if (waiting == null) {
                waiting = new ArrayList<>();
                waitingMessages.put(message.to, waiting);
            }
            waiting.add(message);
        }
        callback.onSuccess();
    }

    /** The stored message with this id, or null. */
    public EMMessage getMessage(String msgId) {
        return messages.get(msgId);
    }

    /** The current user's conversation with userName (an empty one when they have exchanged nothing). */
    public EMConversation getConversation(String userName) {
        return conversation(currentUser, userName);
    }

    /** The names of the users whose conversations with the current user have unread messages. */
    public List<String> getConversationsUnread() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, EMConversation> entry : conversationsOf(currentUser).entrySet()) {
            if (entry.getValue().getUnreadMsgCount() > 0) {
                names.add(entry.getKey());
            }
        }
        return names;
    }

    /** Loads the conversations from storage: they are all in memory already. */
    public void loadAllConversations() {
    }

    /** The app is in front again: its chat notification goes away. */
    public void activityResumed() {
        Context context = EMChat.getInstance().appContext;
        if (context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    private Map<String, EMConversation> conversationsOf(String owner) {
        Map<String, EMConversation> map = conversations.get(owner);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversations.put(owner, map);
        }
        return map;
    }

    private EMConversation conversation(String owner, String userName) {
        Map<String, EMConversation> map = conversationsOf(owner);
        EMConversation conversation = map.get(userName);
        if (conversation == null) {
            conversation = new EMConversation();
            map.put(userName, conversation);
        }
        return conversation;
    }
}
