// Stand-in for the EaseMob 2.x chat SDK's com.easemob.EMConnectionListener: told when the chat
// connection comes up (at login) or goes down (an error code, -1014 for a login elsewhere).
package com.easemob;

public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int error);
}
