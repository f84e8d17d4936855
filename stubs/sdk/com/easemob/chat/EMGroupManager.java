// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMGroupManager. The in-memory chat network
// of this stand-in has no group chats.
package com.easemob.chat;

public class EMGroupManager {

    private static final EMGroupManager instance = new EMGroupManager();

    private EMGroupManager() {
    }

    public static EMGroupManager getInstance() {
        return instance;
    }

    /** Loads the groups of the current user: there are none to load. */
    public void loadAllGroups() {
    }
}
