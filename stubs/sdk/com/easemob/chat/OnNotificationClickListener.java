// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.OnNotificationClickListener: gives the
// Intent to start when the notification of a chat message is tapped.
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {

    Intent onNotificationClick(EMMessage message);
}
