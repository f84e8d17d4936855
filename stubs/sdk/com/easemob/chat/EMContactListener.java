// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMContactListener: told of changes to the
// chat contact list and of invitations.
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {

    void onContactAdded(List<String> usernames);

    void onContactDeleted(List<String> usernames);

    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
