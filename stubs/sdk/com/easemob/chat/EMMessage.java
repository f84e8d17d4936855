// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMMessage: one chat message of the
// in-memory chat network (see EMChatManager). A message is made with createSendMessage, filled with
// addBody, setReceipt and setAttribute, and given its sender and time by EMChatManager.sendMessage.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VOICE
    }

    private static long lastMsgId;

    /** Set by the app when the receiver's read receipt has come back. */
    public boolean isAcked;

    final String msgId;
    final Type type;
    MessageBody body;
    String from;
    String to;
    long msgTime;
    private final Map<String, String> attributes = new HashMap<>();

    private EMMessage(String msgId, Type type) {
        this.msgId = msgId;
        this.type = type;
    }

    /** A new outgoing message of the given type, with an id unique in this process. */
    public static synchronized EMMessage createSendMessage(Type type) {
        return new EMMessage(String.valueOf(++lastMsgId), type);
    }

    public Type getType() {
        return type;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    /** Sets the chat user name the message goes to. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    /** The time the message was sent, in epoch milliseconds. */
    public long getMsgTime() {
        return msgTime;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }

    /** An attribute set to "true" or "false"; the default when it is not set. */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
