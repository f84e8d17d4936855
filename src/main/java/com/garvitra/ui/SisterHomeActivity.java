/*
 * Hosts the home screen as three tabs (school, messages and more), with the current teacher's
 * record loaded from the local database using the id kept in the "user_info" preferences. The
 * message tab pages notification rows from that database into a shared list. Chat and broadcast
 * receivers reset the paging and refresh the list. The "more" tab is rebuilt on every tab change:
 * cache size, version check against values saved in "update_url", push-switch state and avatar.
 * The avatar flow moves through request codes 0 or 1 into a crop with request code 3, then writes
 * the cropped image to the file named by avatar_local and uploads it.
 */
package com.garvitra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.veldeza.http.GlideUtil;
import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.DataCleanManager;
import com.veldeza.util.FileUtils;
import com.veldeza.util.ImageUtil;
import com.veldeza.widget.ListLayout;
import com.veldeza.widget.PopupLayout;
import com.veldeza.widget.SwitchButton;
import com.veldeza.widget.UserAvatar;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.garvitra.adapter.NotificationItemAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Teacher;
import com.garvitra.service.UpdateService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method taking a View is a click handler bound by name from the layouts; each one
 * opens an activity, a dialog or an action.
 */
public class SisterHomeActivity extends BaseActivity {
	private TabHost tabHost;
	private View schoolView;
	private View messageView;
	private View moreView;
	private LayoutInflater inflater;
	
	private PopupLayout photoDialog;
	private SwitchButton pushButton;
	private ImageView avatarView;
	
	private DbUtil dbUtil;
	/**
	 * Access token sent with every server call; it is an empty string when "user_token" was never
	 * stored.
	 */
	private String token=null;
	/**
	 * Teacher id read from "teacherid"; it is 0 when absent, and avatar_local and item.UserId are
	 * built from it.
	 */
	private int ID;
	
	private Teacher teacher;
	private List<NotificationItem> messageItems;
	/**
	 * The one list that notificationItemAdapter wraps; getNotificationItemList clears it or
	 * appends to it in place, so the adapter sees each change.
	 */
	private List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
	private NotificationItemAdapter notificationItemAdapter;
	private ListView messageListLayout;
	private ListLayout echatListLayout;
	/**
	 * Set when a scroll reaches the bottom, to stop repeated loads. Only a non-empty page in
	 * getNotificationItemList clears it.
	 */
	private boolean isLoadMore = false;
	/**
	 * Next page to fetch. It is reset to 1 by the receivers and by delete, and advanced after each
	 * non-empty page.
	 */
	public int page;
	SharedPreferences preferences=null;
	SharedPreferences sp=null;
	private TextView tvMoreSize;
	private String avatar_url=null;
	private String avatar_local=null;
    public int versionCode;
    private String localVersionName=null;
    private String versionName=null;
    private String downloadUrl=null;
    private int localVersionCode=0;
    private PopupLayout versionDialog;
    /**
     * Sum of the three folder sizes computed on each tab change; clearCache only acts when it is
     * non-zero.
     */
    private long size=0;
    private String uid=null;
    private String stateString=null;
    /**
     * Handles the notification-changed broadcast: reloads from page 1, which clears the list
     * first, then scrolls back to the top.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	page=1;
    		getNotificationItemList();
        	messageListLayout.setSelection(0);
        }
    };
    private Handler mHandler=new Handler();
    /**
     * Builds the three tabs and loads the teacher by preference id, so the listeners below can
     * read uid and teacher. Then it wires the paged message list, the push switch and the tab
     * listener, and finally selects the tab passed in the intent.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sister_home);
		tabHost = findViewById(R.id.tabHost);
		tabHost.setup();

		inflater = LayoutInflater.from(this);
		/*************************校园选项********************************/
		schoolView = inflater.inflate(R.layout.school, null);
		tabHost.addTab(tabHost.newTabSpec("school").setIndicator(schoolView).setContent(R.id.school_view));
		
		/*************************消息选项********************************/
		messageView = inflater.inflate(R.layout.message, null);
		tabHost.addTab(tabHost.newTabSpec("message").setIndicator(messageView).setContent(R.id.message_view));

		/*************************更多选项********************************/
		moreView = inflater.inflate(R.layout.more, null);
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator(moreView).setContent(R.id.more_view));
		
		//获取用户信息
		preferences=getSharedPreferences("user_info",MODE_PRIVATE);
		token=preferences.getString("user_token", "");
		dbUtil = new DbUtil(this);
		ID=preferences.getInt("teacherid", 0);
		teacher=dbUtil.getLoginedTeacher(ID);
		uid=teacher.UserId;
		//注册广播接收器,收到通知消息时更新消息列表
		IntentFilter intentFilter=new IntentFilter("com.garvitra.ui.Notification.CHANGED");
		registerReceiver(receiver,intentFilter);
		
		/*************************消息********************************/
		messageListLayout = findViewById(R.id.message_list);
		echatListLayout=findViewById(R.id.e_message_list3);
		// The adapter holds the same list instance that getNotificationItemList mutates, so
		// notifyDataSetChanged is enough to redraw it.
		notificationItemAdapter = new NotificationItemAdapter(notificationItems,this);
		messageListLayout.setAdapter(notificationItemAdapter);
		//监听滚动事件
		messageListLayout.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//如果滚动到底部
				if( (firstVisibleItem+visibleItemCount) >= totalItemCount && !isLoadMore){
					// The flag is set before the load, so further onScroll callbacks at the bottom
					// do not queue another load until a page with rows arrives.
					isLoadMore = true;
					getNotificationItemList();
				}
			}
		});
		
		//个人信息
		avatarView=(UserAvatar) findViewById(R.id.setting_user_avatar);
		tvMoreSize = findViewById(R.id.more_size);
		photoDialog = findViewById(R.id.more_photo);
		versionDialog = findViewById(R.id.more_update);
		pushButton=findViewById(R.id.more_pushmsg);
		pushButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//变更接收推送状态 
				if (isChecked) {
					stateString="on";
				} else {
					stateString="off";
				}
				RequestParams params = new RequestParams();
				params.put("userid", uid);
				params.put("access_token", token);
				params.put("state", stateString);
				String url=Constants.getServiceUrl("get_ispush");
				doPost(url, params, new HttpCallback() {

					@Override
					public void onFailure() {
						showToast("修改失败");
					}

					@Override
					public void onResponse(String content) {
						try {
							JSONObject obj=new JSONObject(content);
							if (obj.getString("status").equals("y")) {
								teacher.IsPush=stateString;
								dbUtil.updateTeacher(teacher);
							}else {
								String message=obj.getString("info");
								showToast(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			}
		});
		//选择头像
		photoDialog = findViewById(R.id.more_photo);
		
		
		// Tab index to open, defaulting to 0 (school) when the intent carries none.
		int tab=getIntent().getIntExtra("tab", 0);
		System.out.println("获取到的数据tab= "+tab);
		// This runs on every tab change, not only for "more", so the size, version, push and
		// avatar views are refreshed each time the user switches tabs.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("more")) {// 更多出现
				//设置用户名
					TextView tvTitle = findViewById(R.id.setting_user_name);
					tvTitle.setText(teacher.Name);
					
				}
				// Any failure in the size sum is caught, so size keeps whatever had been summed
				// before the exception and is still displayed.
				try {
					//获取cache文件夹大小
					File f = getCacheDir();
					size = DataCleanManager.getFolderSize(f);
					size=size+DataCleanManager.getFolderSize(new File(FileUtils.BasePath+"_ESApp/photo"));
					size=size+DataCleanManager.getFolderSize(new File("/data/data/"+ getPackageName() + "/databases"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				tvMoreSize.setText(String.format("%d k", size));
				// localVersionCode and localVersionName stay at their previous values if the
				// package lookup fails.
				PackageManager packageManager = getPackageManager();
				PackageInfo packageInfo;
				try {
					packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
					localVersionCode = packageInfo.versionCode;
					localVersionName = packageInfo.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				TextView versionView = findViewById(R.id.more_version);
				versionView.setText(String.format("当前版本： %s",localVersionName));
				SharedPreferences sp = getSharedPreferences("update_url", Context.MODE_PRIVATE);
				ImageView newversion=findViewById(R.id.more_new_icon);
				newversion.setVisibility(View.GONE);
				// These values come from the "update_url" preferences, saved outside this class.
				// With no saved entry versionCode is 0, which never beats an installed version, so
				// no new-version icon appears.
				versionCode = sp.getInt("Version_Code", 0);
				versionName=sp.getString("Version_Name", "");
				downloadUrl=sp.getString("Download_Url", "");

				if (versionCode > localVersionCode) {
					newversion.setVisibility(View.VISIBLE);
					versionView.setText(String.format("最新版本： %s", versionName));
				} else {
					newversion.setVisibility(View.INVISIBLE);
				}
				// The cached IsPush value sets the switch directly. Any other value falls through
				// to a server query, which moves the switch only when the reply has status "y" and
				// state "on" or "off".
				switch (teacher.IsPush) {
				case "on":
					pushButton.setChecked(true);
					break;
				case "off":
					pushButton.setChecked(false);
					break;
				default://如果接收推送状态不存在，从服务器查询后再更新。
				RequestParams params = new RequestParams();
				params.put("userid", uid);
				params.put("access_token", token);
				String url=Constants.getServiceUrl("get_ispush");
				doPost(url, params, new HttpCallback() {

					@Override
					public void onFailure() {
						showToast("获取推送状态失败");
					}

					@Override
					public void onResponse(String content) {
						try {
							JSONObject obj=new JSONObject(content);
							if (obj.getString("status").equals("y")) {
								String state=obj.getString("state");
								if (state.equals("on")) {
									pushButton.setChecked(true);
								}else if (state.equals("off")) {
									pushButton.setChecked(false);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
					break;
				}
				// 用当前时间生成头像文件名
				long now = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(now);
				int hour = calendar.get(Calendar.HOUR);//小时
				int minute = calendar.get(Calendar.MINUTE);//分钟数
				int second = calendar.get(Calendar.SECOND);//秒数
				// 设置头像
				avatar_url = teacher.Avatar;
				// The file name joins the id with the 12-hour clock time, without padding: id 7 at
				// 3:05:09 gives "7359.jpg". Taking_Photo and onActivityResult use this name, so it
				// must be set before a photo is taken.
				avatar_local = String.valueOf(ID) + String.valueOf(hour)
						+ String.valueOf(minute) + String.valueOf(second) + ".jpg";
						// A non-empty Avatar is treated as a server-relative path and gets the
						// host prefix before Glide loads it; an empty one shows the bundled
						// default image.
						if (!avatar_url.equals("")) {// 不为空
							avatar_url = "http://school.example" + avatar_url;
							GlideUtil.loadImg(avatarView,avatar_url);
						} else {// 显示默认头像
							avatarView.setImageResource(R.drawable.message_user);
						}
			}
		});
		// Selecting the tab after the listener is attached lets the listener fill the "more" views
		// when the selection changes.
		tabHost.setCurrentTab(tab);
	
	}
	/**
	 * 获得通知
	 */
	public void getNotificationItemList(){
		// Fetches one page for the teacher stored in preferences, with role 3. Page 1 replaces the
		// list, and later pages append to it. An empty or null page changes nothing, so page and
		// isLoadMore stay as they were. Example: page 2 returning three rows appends them and
		// moves page to 3.
		List<NotificationItem> list= dbUtil.getNotificationItemListByPage(preferences.getInt("teacherid", 0),3,page);
		if (list != null && list.size() > 0) {

			if (page == 1) {
				notificationItems.clear();
			}
			notificationItems.addAll(list);
			notificationItemAdapter.notifyDataSetChanged();
			isLoadMore = false;
			page++;
		}
	}
	//消息***************************************************************************************

	//初始化环信
    private void initChat() {

        // 调用sdk登陆方法登陆聊天服务器
        EMChatManager.getInstance().login(teacher.HXName, teacher.HXPwd, new EMCallBack() {

            // initChat logs in to the chat server with the teacher's chat name and password each
            // time onResume runs. On success, the old receivers are unregistered before new ones
            // are registered, so repeated logins don't stack duplicate receivers. Both filters get
            // priority 3 so that this activity's abortBroadcast can stop lower-priority receivers.
            // Unread conversations are loaded last.
            @Override
            public void onSuccess() {
                // 每次onResume都会再登录一次，先注销上次注册的接收器
                if (msgReceiver != null) {
                    unregisterReceiver(msgReceiver);
                    unregisterReceiver(ackMessageReceiver);
                }
                // 注册一个接收消息的BroadcastReceiver
                msgReceiver = new NewMessageBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
                        .getNewMessageBroadcastAction());
                intentFilter.setPriority(3);
                registerReceiver(msgReceiver, intentFilter);

                // 注册一个ack回执消息的BroadcastReceiver
                IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
                        .getAckMessageBroadcastAction());
                ackMessageIntentFilter.setPriority(3);
                registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

                EMChat.getInstance().setAppInited();
                //加载已有消息
                getUnreadMsg();
            }

            @Override
            public void onError(int i, String s) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * 加载未读消息
     */
    public void getUnreadMsg() {
        // Each unread conversation is summarized by its last message; messages flagged
        // "is_voice_call" are skipped. Each update is caught on its own, so one sender name that
        // fails to parse does not stop the rest.
        EMChatManager emChatManager = EMChatManager.getInstance();
        if (emChatManager == null) {
            return;
        }
        for (String key : emChatManager.getConversationsUnread()) {
            EMConversation conversation = emChatManager.getConversation(key);
            EMMessage message = conversation.getLastMessage();
            if (!message.getBooleanAttribute("is_voice_call", false)) {
                String from = message.getFrom();
                try{
                	updateMessageItem(from,message,conversation.getUnreadMsgCount());
				}catch(Exception e){
					e.printStackTrace();
				}
            }
        }
    }
    
    //ack回执消息的广播接收器
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
        // Marks the acknowledged message in the sender's conversation, if both exist, then aborts
        // the ordered broadcast so that later receivers don't handle the same ack.
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                // 把message设为已回执
                EMMessage msg = conversation.getMessage(msgid);
                if (msg != null) {
                    msg.isAcked = true;
                }
            }
            abortBroadcast();
        }
    };

    /**
     * Reloads unread chat summaries into the database when the activity is reused, then redraws
     * the adapter.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getUnreadMsg();
         notificationItemAdapter.notifyDataSetChanged();
    }

	//接收消息的广播接收器
    private NewMessageBroadcastReceiver msgReceiver;
    /**
     * 新消息广播接收者
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        /**
         * A new chat message is written as a summary row with unreadCount -1, so its stored Count
         * is 1. The list is then reloaded from page 1 and scrolled to the top, and the broadcast
         * is aborted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	String from=intent.getStringExtra("from");
			
            // 消息id
            String msgId = intent.getStringExtra("msgid");
            EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			try{
				updateMessageItem(from, message, -1);
				page = 1;
				getNotificationItemList();
				messageListLayout.setSelection(0);
			}catch(Exception e){
				e.printStackTrace();
			}
           abortBroadcast();
        }
    }
    /**
     * 更新message item
     */
    public void updateMessageItem(String from, EMMessage message, int unreadCount) {
    	// The sender name must carry the role digit at index 11 and the user id from index 12 on.
    	// For "00000000000342", RoleId is 3 and UserId is 42. A shorter or non-numeric name
    	// throws, and callers catch that.
    	int RoleId=Integer.parseInt(from.substring(11, 12));
    	int UserId=Integer.parseInt(from.substring(12));
    	NotificationItem item = new NotificationItem();
    	item.Title=message.getStringAttribute("userName", from);
    	item.Avatar=message.getStringAttribute("avatar", "");
    	item.ContactRoleId=RoleId;
    	item.ContactUserId=UserId;
    	item.HXName=from;
    	// Stores the message time as local "yyyy-MM-dd HH:mm:ss" text.
    	item.LastSendDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getMsgTime()));
		// Only text messages keep their content. Image, voice and any other type store a fixed
		// label, with MsgType 2, 3 or 4.
		if (message.getType() == EMMessage.Type.TXT) {
			item.MsgType=1;
			item.Content=((TextMessageBody)message.getBody()).getMessage();
		} else if (message.getType() ==EMMessage.Type.IMAGE) {
			item.MsgType=2;
			item.Content="图片";
		}else if (message.getType() == EMMessage.Type.VOICE) {
			item.MsgType=3;
			item.Content="语音";
		} else {
			item.MsgType=4;
			item.Content="文件";
		}
		item.UserId=ID;
		item.RoleId=3;
		item.Type=1;
		// The count is stored negated: unreadCount 5 stores -5, and the -1 passed by the
		// new-message receiver stores 1.
		item.Count=0-unreadCount;
    	dbUtil.updateNotification(item);
    }
	
	
	/**
	 * Opens a chat screen with fixed user name, id and avatar extras.
	 */
	public void Zxkf(View view){
		Intent intent= new Intent(this, ChatActivity.class);
		intent.putExtra("userName", "e校通客服")
		.putExtra("userId","1234567890141")
		.putExtra("avatar", "kf");
		startActivity(intent);
	}
	
	public void Hot_News(View view){
		startActivity(new Intent(this, HotNewsActivity.class));
	}
	
	public void EducationNews(View view){
		startActivity(new Intent(this, NewsActivity.class));
	}
	
	public void System_Notification(View view){
		startActivity(new Intent(this, SystemNotificationActivity.class));
	}
	
	//头像选择
	public void Set_Avatar(View view){
		photoDialog.show();
	}
	
	
	/**
	 * Request code 0 sends the picked image to the crop step in onActivityResult.
	 */
	public void Selecting_LocalPhoto(View view){
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);    
		getAlbum.addCategory(Intent.CATEGORY_OPENABLE);    
		getAlbum.setType("image/jpeg");    
		startActivityForResult(getAlbum, 0);  
		photoDialog.cancel();
	}
	
	/**
	 * The clicked view's tag must hold the notification id as decimal text; parseInt throws
	 * otherwise. The row is hidden at once, and the list is reloaded from page 1.
	 */
	public void delete(View view){
		dbUtil.deleteNotificationItem(Integer.parseInt(view.getTag().toString()));
		view.setVisibility(View.GONE);
		page = 1;
		getNotificationItemList();
		
	}
	/**
	 * Replaces the adapter set in onCreate with one over a fresh page-1 list; notificationItems
	 * itself is left untouched.
	 */
	public void getMessageItemList(){
		messageItems= dbUtil.getNotificationItemList(preferences.getInt("teacherid", 0),3,1);
		if (messageItems == null) {
			messageItems = new ArrayList<NotificationItem>();
		}
		notificationItemAdapter = new NotificationItemAdapter(messageItems,this);
		messageListLayout.setAdapter(notificationItemAdapter);
	}
	
	/**
	 * The camera writes straight to the avatar folder under avatar_local; request code 1 later
	 * finds that file there.
	 */
	public void Taking_Photo(View view){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,getUri(FileUtils.GetAvatarPath()+avatar_local));
		startActivityForResult(intent, 1);
		photoDialog.cancel();
	}
	
	//个人信息***********************************************************************************
	public void modifyPassword(View view){
		Intent intent=new Intent();
		intent.setClass(this, ModifyPasswordActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Clears the internal cache, the photo folder and the "news" table through a short-lived
	 * DbUtil that is closed right after. Only the label is reset to "0k".
	 */
	public void clearCache(View view){
		if(size!=0){
    		DataCleanManager.cleanInternalCache(this);
			DataCleanManager.cleanCustomCache(FileUtils.BasePath+"_ESApp/photo");
			DbUtil dbUtil=new DbUtil(this);
			dbUtil.deleteAll("news");
			dbUtil.close();
			showToast("清除缓存成功！");
			tvMoreSize.setText("0k");
    	}else {
    		showToast("没有缓存了，无需清理");
    	}
	}
	
	/**
	 * A newer saved version opens the upgrade dialog. Otherwise, downloaded files in the apk
	 * folder are deleted; a missing folder makes listFiles null, and the exception that follows is
	 * caught.
	 */
	public void checkUpdate(View view){
		if (versionCode > localVersionCode) {
			versionDialog.show();
		} else {
			showToast("已经是最新的版本啦");
			try {
				File dir = new File(FileUtils.GetApkPath());
				File[] files=dir.listFiles();
				for (File file:files) {
					file.delete();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A download that is already running is not started twice. The service receives the saved
	 * version code, the version name and the download path joined to the host.
	 */
	public void do_Upgrade(View view){
		if (UpdateService.isMyServiceRunning(this)) {
        	showToast("正在下载新版本");
		}else {
			Intent intent = new Intent(this,UpdateService.class);
        	intent.putExtra("versionCode", versionCode);
        	intent.putExtra("versionName", versionName);
        	intent.putExtra("url", "http://school.example"+downloadUrl);
			startService(intent);
		}
		versionDialog.cancel();
	}
	
	public void cancel_Upgrade(View view){
		versionDialog.cancel();
	}
	
	public void useHelp(View view){
		startActivity(new Intent(this, HelpActivity.class));
	}
	
	public void about(View view){
		startActivity(new Intent(this, AboutActivity.class));
	}
	
	/**
	 * The chat login and the notification reload run on every resume; the reload fetches whatever
	 * page the page field points to next.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//环信登入
        initChat();
        EMChatManager.getInstance().activityResumed();
		getNotificationItemList();
	}
	
	/**
	 * 更新头像服务
	 * @param path
	 */
	private  void UploadAvatar(String path){
		// The server reply must hold both "status" and "avatar"; a missing key throws a
		// JSONException, whose message is shown. Only status "y" saves the returned avatar path to
		// the teacher record and the database.
		File file=new File(path);
		RequestParams params=new RequestParams();
		params.put("userid", uid);
		params.put("access_token", token);
		params.put("avatar", avatar_local);
		params.put("file", file);
		String url=Constants.getServiceUrl("get_avatar");
		doPost(url, params,new HttpCallback() {
			
			@Override
			public void onResponse(String content) {
				try {
					JSONObject jsonobject=new JSONObject(content);
					 
					String status=jsonobject.getString("status");
					String AvatarSrc=jsonobject.getString("avatar");
					if ("y".equals(status)) {
						 showToast("更新头像成功！");
						 teacher.Avatar=AvatarSrc;
						 dbUtil.updateTeacher(teacher);
					}else {
						showToast("上传出现问题，请重试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(e.getMessage());
				}
			}
			
			@Override
			public void onFailure() {
				showToast("更新头像失败，请检查网络");
			}
		});
	}
	/*
	 * 上传图片
	 */
	//照相及图片选择
	protected  void onActivityResult(int requestCode,int resultCode,Intent data){
    	// Gallery (0) and camera (1) results both lead to a square 100x100 crop under request code
    	// 3; that result is saved, shown and uploaded.
    	super.onActivityResult(requestCode, resultCode, data);
		//相册
    	if (requestCode==0) {
    		// A cancelled pick starts no crop.
    		if (resultCode==RESULT_OK) {
    				Uri uri=data.getData();
    				Intent intent = new Intent("com.android.camera.action.CROP");
    	            intent.setDataAndType(uri, "image/*");
    	            intent.putExtra("crop", "true");
    	            intent.putExtra("aspectX", 1);
    	            intent.putExtra("aspectY", 1);
    	            intent.putExtra("outputX", 100);
    	            intent.putExtra("outputY", 100);
    	            intent.putExtra("return-data", true);
    	            intent.putExtra("outputFormat", "JPEG");
    	            intent.putExtra("noFaceDetection", true); // no face detection
    	            startActivityForResult(intent, 3); 
    		}
		//拍照
    	}else if (requestCode == 1) { 
    	// 判断用户是否有效点击
			if (resultCode == RESULT_OK) {
	            // 获取SD卡状态
	            String state = Environment.getExternalStorageState();
	            // 判断SD卡是否存在
	            if (!state.equals(Environment.MEDIA_MOUNTED)) {
	                return;
	            }
	            // 获取照片保存的路径
	            String path=FileUtils.GetAvatarPath()+avatar_local;
	            // 判断文件是否存在
	            if (FileUtils.Exists(path)) {
	            	// The crop runs only if the camera actually wrote the file named by
	            	// avatar_local.
	            	Intent intent = new Intent("com.android.camera.action.CROP");
	    	        intent.setDataAndType(getUri(path), "image/*");
	    	        intent.putExtra("crop", "true");
	    	        intent.putExtra("aspectX", 1);
		            intent.putExtra("aspectY", 1);
		            intent.putExtra("outputX", 100);
		            intent.putExtra("outputY", 100);
	    	        intent.putExtra("return-data", true);
    	            intent.putExtra("outputFormat", "JPEG");
    	            intent.putExtra("noFaceDetection", true); // no face detection
		            startActivityForResult(intent, 3);  
	            }
			}
      //裁剪结果
    	} else if (requestCode == 3) {
            // 获取SD卡状态
            String state = Environment.getExternalStorageState();
            // 判断SD卡是否存在
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            // 判断返回值是否为空
            if (data == null) {
                return;
            }
            // 获取Bundle
            Bundle bundle = data.getExtras();
            // 判断Bundle是否为空
            if (bundle == null) {
                return;
            }
            // 获取图片
            Bitmap bm = (Bitmap) bundle.get("data");	
            // 获取照片保存的路径
            String path=FileUtils.GetAvatarPath()+avatar_local;
            // The bitmap is scaled to 100x100 again and written as a JPEG at quality 100, over the
            // same avatar_local file.
            Bitmap bm1=ImageUtil.zoomImage(bm, 100, 100);
            //将bitmap以文件的形式保存到sd卡
            FileOutputStream fos=null;
            try {
            	 // If opening the file fails, the stream stays null, the finally block skips it,
            	 // and the code below still shows and uploads whatever that path holds.
            	 fos=new FileOutputStream(path);
				 bm1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally{
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
            if (!path.equals("")) {
            	showToast("正在更换头像...");
            	UserAvatar avatarView=findViewById(R.id.setting_user_avatar);
            	avatarView.setImageBitmap(BitmapFactory.decodeFile(path));
            	UploadAvatar(path);
			}
        }
    	
	}
	
	/**
	 * 注销系统
	 * @param view
	 */
	public void Logout(View view) {
		
		//清除已保存用户信息
        SharedPreferences sp=getSharedPreferences("user_info", MODE_PRIVATE);
        // Clears every saved user value and blanks the stored password. It then relaunches the
        // app's entry activity, logs out of chat and closes this screen.
        sp.edit().clear().commit();
        
        SharedPreferences sp2=getSharedPreferences("Login_State", MODE_PRIVATE);
        sp2.edit().putString("PASSWORD", "").commit();
        
		Intent i = getBaseContext().getPackageManager()
			.getLaunchIntentForPackage( getBaseContext().getPackageName() );
        if( i!=null){
        	i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        }
        startActivity(i);
        
        //注销后释放环信连接
        EMChatManager.getInstance().logout();
		finish();
	}
	/**
	 * All three unregisters share one try, so an exception from one skips the ones after it.
	 */
	@Override
    protected void onDestroy() {
        try {
     	   unregisterReceiver(receiver);
     	   unregisterReceiver(ackMessageReceiver);
     	   unregisterReceiver(msgReceiver);
     	  } catch (Exception e) {
     	   e.printStackTrace();
     	  }
        super.onDestroy();
    }


}
