// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMChatOptions: the chat settings the app
// sets once at start; each setter keeps its value.
package com.easemob.chat;

public class EMChatOptions {

    boolean acceptInvitationAlways;
    boolean notificationEnable;
    boolean noticeBySound;
    boolean noticedByVibrate;
    boolean useSpeaker;
    OnMessageNotifyListener notifyListener;
    OnNotificationClickListener notificationClickListener;

    EMChatOptions() {
    }

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setNotificationEnable(boolean value) {
        notificationEnable = value;
    }

    public void setNoticeBySound(boolean value) {
        noticeBySound = value;
    }

    public void setNoticedByVibrate(boolean value) {
        noticedByVibrate = value;
    }

    public void setUseSpeaker(boolean value) {
        useSpeaker = value;
    }

    public void setNotifyText(OnMessageNotifyListener listener) {
        notifyListener = listener;
    }

    OnMessageNotifyListener getNotifyListener() {
        return notifyListener;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        notificationClickListener = listener;
    }
}
