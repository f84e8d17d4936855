// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMContactManager: keeps the contact
// listener the app registers.
package com.easemob.chat;

public class EMContactManager {

    private static final EMContactManager instance = new EMContactManager();

    EMContactListener contactListener;

    private EMContactManager() {
    }

    public static EMContactManager getInstance() {
        return instance;
    }

    public void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }
}
