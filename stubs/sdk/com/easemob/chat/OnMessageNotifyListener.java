// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.OnMessageNotifyListener: gives the title,
// texts and small icon of the notification for a new chat message.
package com.easemob.chat;

public interface OnMessageNotifyListener {

    String onSetNotificationTitle(EMMessage message);

    String onNewMessageNotify(EMMessage message);

    String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum);

    int onSetSmallIcon(EMMessage message);
}
