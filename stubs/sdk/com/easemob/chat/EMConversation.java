// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMConversation: the messages one chat user
// exchanged with another, oldest first, and how many of the received ones are unread.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final List<EMMessage> messages = new ArrayList<>();
    private int unreadMsgCount;

    EMConversation() {
    }

    void addMessage(EMMessage message, boolean unread) {
        messages.add(message);
        if (unread) {
            unreadMsgCount++;
        }
    }

    /** The messages, oldest first (a copy: later messages do not appear in it). */
    public List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    /** The newest message, or null when there is none. */
    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The message with this id, or null when it is not in this conversation. */
    public EMMessage getMessage(String msgId) {
        for (EMMessage message : messages) {
            if (message.msgId.equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    /** Marks every message of the conversation read. */
    public void resetUnreadMsgCount() {
        unreadMsgCount = 0;
    }
}
