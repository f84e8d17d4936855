// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.MessageBody: the content of a chat message.
package com.easemob.chat;

public abstract class MessageBody {
}
