// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMChatManager, which is served by no
// registry. It is one in-memory chat network for the whole process, with one logged-in user at a
// time; chat user names have the form 11-char mobile + role digit + user id.
//
// - login(user, pwd, callback) makes user the current user (any non-empty name; the password is
//   not checked) and answers onSuccess, after telling the connection listeners onConnected; an
//   empty name answers onError. logout() clears the current user.
// - sendMessage(message, callback) sets the sender (the current user) and the time, stores the
//   message in the sender's conversation with the receiver and, unread, in the receiver's
//   conversation with the sender, and answers onSuccess (onError when nobody is logged in).
// - A message reaches its receiver while the receiver is logged out, so it waits: when the
//   receiver logs in, each waiting message is delivered, oldest first, by an ordered broadcast
//   (Context.sendOrderedBroadcast through the Context given to EMChat.init) with action
//   getNewMessageBroadcastAction() = "easemob.newmsg.com.garvitra.ui" and String extras
//   "from" (the sender's user name) and "msgid" (for getMessage). The broadcast goes after the
//   login callback, so receivers registered in onSuccess get it.
// - getAckMessageBroadcastAction() and getIncomingVoiceCallBroadcastAction() name the actions of
//   read receipts and incoming voice calls; this network sends neither.
package com.easemob.chat;

import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private static final String NEW_MESSAGE_ACTION = "easemob.newmsg.com.garvitra.ui";
    private static final String ACK_MESSAGE_ACTION = "easemob.ackmsg.com.garvitra.ui";
    private static final String INCOMING_VOICE_CALL_ACTION = "easemob.incomingvoicecall.com.garvitra.ui";

    private static final int ERROR_INVALID_USER_NAME = -1;
    private static final int ERROR_NOT_LOGGED_IN = -2;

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
            for (EMMessage message : waiting) {
                Intent intent = new Intent(NEW_MESSAGE_ACTION);
                intent.putExtra("from", message.from);
                intent.putExtra("msgid", message.msgId);
                EMChat.getInstance().appContext.sendOrderedBroadcast(intent, null);
            }
        }
    }

    public void logout() {
        currentUser = null;
    }

    /** The logged-in user's name, or null. */
    public String getCurrentUser() {
        return currentUser;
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
            conversation(message.to, message.from).addMessage(message, true);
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

    /** The current user's conversations, by the other user's name. */
    public Map<String, EMConversation> getAllConversations() {
        return conversationsOf(currentUser);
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

    /** The app is in front again (the SDK would clear its message notifications; it posts none). */
    public void activityResumed() {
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
