// Stand-in for the EaseMob 2.x chat SDK's com.easemob.chat.EMChat: the SDK's entry point. It keeps
// the Context given to init, which EMChatManager uses to send its broadcasts, and the settings.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static final EMChat instance = new EMChat();

    Context appContext;
    boolean autoLogin;
    boolean debugMode;
    boolean appInited;

    private EMChat() {
    }

    public static EMChat getInstance() {
        return instance;
    }

    /** Starts the SDK in the app's process: the chat network of the process starts empty. */
    public void init(Context context) {
        appContext = context;
        EMChatManager.getInstance().clear();
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** The app says its receivers are registered. */
    public void setAppInited() {
        appInited = true;
    }
}
