package com.garvitra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the chat SDK's incoming voice call broadcast (ESApplication registers it for the life of
 * the process). The app has no call screen, so the call is only logged with its caller.
 */
public class VoiceCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 来电的环信号
		String from = intent.getStringExtra("from");
		Log.i("VoiceCallReceiver", "incoming voice call from " + from);
	}
}
