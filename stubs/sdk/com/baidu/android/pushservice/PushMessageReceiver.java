// Stand-in for the Baidu Cloud Push SDK's com.baidu.android.pushservice.PushMessageReceiver, which is
// served by no registry: the base of the app's push receiver. onReceive hands each push intent to
// one of the eight callbacks. The intents (actions as in the manifest's filter):
//
// - "com.baidu.android.pushservice.action.MESSAGE", a pass-through message:
//     String extras "message" (the payload) and "custom_content"
//     -> onMessage(context, message, custom_content)
// - "com.baidu.android.pushservice.action.RECEIVE", the result of a call to the push service:
//     String extra "method" = "bind", "unbind", "set_tags", "del_tags" or "list_tags",
//     int extra "error_code" (0 = success, the default),
//     String extra "content", a JSON object with "request_id" and, for
//       bind:              "app_id", "user_id", "channel_id"
//       set_tags/del_tags: "success_tags", "fail_tags" (arrays of strings)
//       list_tags:         "tags" (array of strings)
//     (a missing key gives null, a missing array an empty list)
//     -> onBind(context, error_code, app_id, user_id, channel_id, request_id),
//        onUnbind(context, error_code, request_id),
//        onSetTags / onDelTags(context, error_code, success_tags, fail_tags, request_id),
//        onListTags(context, error_code, tags, request_id)
// - "com.baidu.android.pushservice.action.notification.CLICK", a tap on a push notification:
//     String extras "title", "description", "custom_content"
//     -> onNotificationClicked(context, title, description, custom_content)
// - "com.baidu.android.pushservice.action.notification.ARRIVED", a push notification shown (not in
//     the manifest's filter, so it comes only as an explicit intent): the same extras as CLICK
//     -> onNotificationArrived(context, title, description, custom_content)
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    private static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
    private static final String ACTION_NOTIFICATION_ARRIVED = "com.baidu.android.pushservice.action.notification.ARRIVED";

    public abstract void onBind(Context context, int errorCode, String appId, String userId,
            String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
            String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
            String customContentString);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("custom_content"));
        } else if (ACTION_RECEIVE.equals(action)) {
            onResult(context, intent);
        } else if (ACTION_NOTIFICATION_CLICK.equals(action)) {
            onNotificationClicked(context, intent.getStringExtra("title"),
                    intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationArrived(context, intent.getStringExtra("title"),
                    intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
        }
    }

    private void onResult(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        int errorCode = intent.getIntExtra("error_code", 0);
        String contentString = intent.getStringExtra("content");
        JSONObject content;
        try {
            content = new JSONObject(contentString == null ? "{}" : contentString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String requestId = content.optString("request_id", null);
        if ("bind".equals(method)) {
            onBind(context, errorCode, content.optString("app_id", null), content.optString("user_id", null),
                    content.optString("channel_id", null), requestId);
        } else if ("unbind".equals(method)) {
            onUnbind(context, errorCode, requestId);
        } else if ("set_tags".equals(method)) {
            onSetTags(context, errorCode, strings(content, "success_tags"), strings(content, "fail_tags"), requestId);
        } else if ("del_tags".equals(method)) {
            onDelTags(context, errorCode, strings(content, "success_tags"), strings(content, "fail_tags"), requestId);
        } else if ("list_tags".equals(method)) {
            onListTags(context, errorCode, strings(content, "tags"), requestId);
        }
    }

    private static List<String> strings(JSONObject content, String name) {
        List<String> list = new ArrayList<>();
        JSONArray array = content.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
