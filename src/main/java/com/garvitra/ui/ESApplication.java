/*
 * Starts process-wide services when an app process is created: it stores a static application
 * context, turns on crash reporting, and sets up the chat SDK in the main process only. initEMChat
 * enables auto-login and adds a connection listener that logs the user out and restarts the app on
 * one error code. It also sets notification text and click handling, registers the voice-call
 * receiver and installs a contact listener. getAppName matches the current pid against running
 * processes so that onCreate can skip chat setup in any other process.
 */
package com.garvitra.ui;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;
import com.garvitra.receiver.VoiceCallReceiver;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Iterator;
import java.util.List;

public class ESApplication extends Application{
	
	/**
	 * Assigned first in onCreate and later used to build notification intents; it is null before
	 * that.
	 */
	public static Context appContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		 appContext = this;
		
		 // Crash reporting starts before the process check, so it runs in every process of the
		 // app.
		 CrashReport.initCrashReport(getApplicationContext());
		 
		 String processAppName = getAppName(android.os.Process.myPid());
		// Application.onCreate runs once per process; only a process named com.garvitra.ui, case
		// ignored, goes on to set up chat, and an empty name also returns here.
		if (TextUtils.isEmpty(processAppName) || !processAppName.equalsIgnoreCase("com.garvitra.ui")) {
			return;
		}
				
		initEMChat();
		
	}
	
	
	
	private void initEMChat(){
		 Log.d("ESApplication", "Initialize EMChat SDK");
	        // 初始化
	        EMChat.getInstance().setAutoLogin(true);
	        EMChat.getInstance().setDebugMode(true);//在做打包混淆时，关闭debug模式，避免消耗不必要的资源
	        // init is given the appContext assigned at the start of onCreate.
	        EMChat.getInstance().init(ESApplication.appContext);
	        
	        EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
				
				@Override
				public void onDisconnected(int error) {
					System.err.println("error conflict:" + (error == -1014));
					// Only error code -1014 wipes the stored user info, blanks the saved password,
					// logs out of chat and restarts the app; any other code is only printed.
					if (error == -1014) {
						SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
						sp.edit().clear().apply();
						
						sp = getSharedPreferences("Login_State", MODE_PRIVATE);
						sp.edit().putString("PASSWORD","").apply();
						
				        EMChatManager.getInstance().logout();
				        
				        Intent intent = new Intent(ESApplication.this, IndexActivity.class);
				        intent.putExtra("conflict", true);
				        // The restart intent carries conflict=true for IndexActivity, under
				        // request code 123456.
				        PendingIntent restartIntent = PendingIntent.getActivity(
				                getApplicationContext(), 123456,
				                intent, Intent.FLAG_ACTIVITY_NEW_TASK);
				        //退出程序
				        AlarmManager mgr  = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				        // The alarm fires 100 ms after the current wall-clock time and has to be
				        // set before System.exit ends the process, or nothing would bring the app
				        // back.
				        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
				        
			            System.exit(0);
						
					}
				}
				
				@Override
				public void onConnected() {
					System.err.println("ESApplication.onConnected");
				}
			});
	        
	        
	        
	        
	        
	        EMChatOptions chatOptions = EMChatManager.getInstance()
	                .getChatOptions();
	        chatOptions.setAcceptInvitationAlways(false); // 不自动同意contact invitation
	        chatOptions.setNotificationEnable(true); // 接收消息时通知栏的提醒
	        chatOptions.setNoticeBySound(true); // 是否打开声音
	        chatOptions.setNoticedByVibrate(true);// 接收到消息的震动
	        chatOptions.setUseSpeaker(true);
	        chatOptions.setNotifyText(new OnMessageNotifyListener() {
				
				@Override
				public String onSetNotificationTitle(EMMessage message) {
					return getString(R.string.app_name);
				}
				
				@Override
				public String onNewMessageNotify(EMMessage message) {
					// The sender is named by the message's userName attribute, falling back to the
					// getFrom sender id when that attribute is absent.
					return message.getStringAttribute("userName",message.getFrom())+"发来了一条消息哦";
				}
				
				@Override
				public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
					// fromUsersNum counts contacts and messageNum counts messages, so 3 and 5 read as 3 contacts
					// sending 5 messages.
					return fromUsersNum+"个联系人，发来了"+messageNum+"条消息";
				}
				
				@Override
				public int onSetSmallIcon(EMMessage message) {
					return 0;
				}
			});
	        chatOptions.setOnNotificationClickListener(new OnNotificationClickListener() {
				
				@Override
				public Intent onNotificationClick(EMMessage message) {
					
					// Opens ChatActivity for the sender: a missing userName becomes a fixed
					// placeholder, a missing avatar an empty string, and userId is the sender id.
					Intent i = new Intent(appContext, ChatActivity.class);
					i.putExtra("userName",message.getStringAttribute("userName","未知联系人"));
					i.putExtra("avatar",message.getStringAttribute("avatar",""));
					i.putExtra("userId", message.getFrom());
					return i;
				}
			});
	        
	        
	    //注册语音电话的广播接收者
	    IntentFilter callFilter = new IntentFilter(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction());
	    // Registered on the application rather than a screen, so the receiver lasts as long as the
	    // process.
	    registerReceiver(new VoiceCallReceiver(), callFilter);
	    
	    
	    //注册一个联系人状态监听的监听器
	    EMContactManager.getInstance().setContactListener(new EMContactListener() {
			
			@Override
			public void onContactInvited(String username, String reason) {
				try {
					// With auto-accept turned off above, only an invitation from this one fixed
					// username is accepted, and others get no answer here; a failed accept is only
					// printed.
					if(username.equals("1234567890141"))
					  EMChatManager.getInstance().acceptInvitation(username);
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onContactDeleted(List<String> usernames) {
			}
			
			@Override
			public void onContactAgreed(String username) {
			}
			
			@Override
			public void onContactAdded(List<String> usernames) {
			}
			
			@Override
			public void onContactRefused(String username) {
			}
		});
	        
	}
	
	/**
	 * Walks the running app processes and returns the name of the entry whose pid matches. It
	 * returns an empty string when no ActivityManager is available or nothing matches, and
	 * onCreate treats that as not the main process.
	 */
	private String getAppName(int pID) {
	    String processName = null;
	    ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	    if(am == null) return "";
	    List l = am.getRunningAppProcesses();
	    Iterator i = l.iterator();
	    while (i.hasNext()) {
	          ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
	          try {
	                if (info.pid == pID) {
	                    processName= info.processName;
	                    return processName;
	                }
	          } catch (Exception e) {
	                e.printStackTrace();
	        }
	    }
	    return "";
	}
}
