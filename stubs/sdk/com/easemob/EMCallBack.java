// Stand-in for the EaseMob 2.x chat SDK's com.easemob.EMCallBack (the SDK is served by no
// registry): the answer to an asynchronous chat call such as login or sendMessage.
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
