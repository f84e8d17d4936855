/*
 * Runs the logged-in teacher's home screen as three tabs and links them to local storage, the chat
 * SDK and the server. onCreate builds the tabs, loads the teacher through DbUtil using the id kept
 * in "user_info" preferences, and fills the message list. Each tab change refreshes the settings
 * panel and stores the cache size, version data and avatar file name in fields that later button
 * handlers read. onResume logs into chat and re-registers receivers that write incoming messages
 * into the notification table through updateMessageItem. An avatar change is a chain of activity
 * results: pick or shoot, then crop, then save and upload.
 */
package com.garvitra.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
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

public class SisterHomeActivity2 extends BaseActivity {
	private TabHost tabHost;
	private LayoutInflater inflater;
	private View messageView;
	private View schoolView;
	private View moreView;
	public int page;

	private NewMessageBroadcastReceiver msgReceiver;
	/**
	 * Access token read once in onCreate and sent with each server request made here (push state
	 * and avatar upload).
	 */
	private String token = null;
	SharedPreferences preferences = null;
	SharedPreferences sp = null;
	/**
	 * Teacher id from preferences, 0 if absent. It is used to look up the teacher, to stamp
	 * notification items and as the first part of the avatar file name.
	 */
	private int ID;
	private android.widget.ListView messageListLayout;
	private NotificationItemAdapter notificationItemAdapter;
	private List<NotificationItem> notificationItems;
	private DbUtil dbUtil;
	private ProgressBar probar;
	private LinearLayout addmore;
	private ImageView avatarView;// 更换头像的
	private PopupLayout photoDialog;
	private SwitchButton pushButton;
	private Teacher teacher;

	/**
	 * Avatar path from the teacher record. The tab listener prefixes it with the server address
	 * before loading it.
	 */
	private String avatar_url = null;
	/**
	 * Avatar file name rebuilt on each tab change. The camera output, the crop result and the
	 * upload all use whatever name is current when they run.
	 */
	private String avatar_local = null;
	private TextView tvMoreSize;
	private String localVersionName = null;// 当前版本名字
	private String versionName = null;// 最新版本名字
	private String downloadUrl = null;// 下载的地址
	public int versionCode;// 新版本号
	private int localVersionCode = 0;// 当前版本号
	private PopupLayout versionDialog;
	/**
	 * Cache total summed by the tab listener. clearCache acts only when this is non-zero.
	 */
	private long size = 0;
	private String uid = null;
	/**
	 * Push state chosen by the switch. The server callback copies this field into the teacher, so
	 * it holds the most recent toggle at the time the reply arrives.
	 */
	private String stateString = null;

	/**
	 * Reloads the message list whenever the notification-changed broadcast arrives. It is
	 * registered in onCreate and removed in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getNotificationItemList();
		}
	};

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sister_home);
		tabHost = findViewById(R.id.tabHost);

		// 初始化TabHost容器，并与TabWidget容器建立关系
		tabHost.setup();
		inflater = LayoutInflater.from(this);

		// 添加第1个标签页
		messageView = inflater.inflate(R.layout.message, null);
		tabHost.addTab(tabHost.newTabSpec("message")
				// 标签名
				.setIndicator(messageView)
				// 标签页布局
				.setContent(R.id.message_view));
		// 标签页内容所在的组件id

		// 添加第2个标签页
		schoolView = inflater.inflate(R.layout.school, null);
		tabHost.addTab(tabHost.newTabSpec("school").setIndicator(schoolView)
				.setContent(R.id.school_view));

		// 添加第3个标签页
		moreView = inflater.inflate(R.layout.more, null);
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator(moreView)
				.setContent(R.id.more_view));

		// 获取存储的数据
		preferences = getSharedPreferences("user_info", MODE_PRIVATE);
		// Empty string when no token is saved.
		token = preferences.getString("user_token", "");
		dbUtil = new DbUtil(SisterHomeActivity2.this);

		ID = preferences.getInt("teacherid", 0);
		// The teacher must exist for this id, because uid and later handlers read its fields
		// without a null check.
		teacher = dbUtil.getLoginedTeacher(ID);
		uid = teacher.UserId;
		IntentFilter filter = new IntentFilter(
				"com.garvitra.ui.Notification.CHANGED");
		registerReceiver(receiver, filter);

		messageListLayout = (android.widget.ListView) findViewById(R.id.message_list);

		// Must come after messageListLayout is found, since loading the list sets an adapter on
		// it.
		initMessage();
		avatarView = (UserAvatar) findViewById(R.id.setting_user_avatar);
		tvMoreSize = findViewById(R.id.more_size);
		photoDialog = findViewById(R.id.more_photo);
		versionDialog = findViewById(R.id.more_update);

		pushButton = findViewById(R.id.more_pushmsg);
		pushButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle sends the new state to the server. The local record is
						// updated only when the reply status is "y"; otherwise the server's info
						// text is shown and the stored state stays as it was.
						if (isChecked) {
							stateString = "on";
						} else {
							stateString = "off";
						}
						RequestParams params = new RequestParams();
						params.put("userid", uid);
						params.put("access_token", token);
						params.put("state", stateString);
						doPost(Constants.getServiceUrl("get_ispush"), params,
								new HttpCallback() {

									@Override
									public void onResponse(String response) {
										try {
											JSONObject json = new JSONObject(
													response);
											if (json.getString("status")
													.equals("y")) {
												teacher.IsPush = stateString;
												dbUtil.updateTeacher(teacher);
											} else {
												String msg = json
														.getString("info");
												showToast(msg);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}

									@Override
									public void onFailure() {

										showToast("修改失败");

									}
								});
					}
				});

		photoDialog = findViewById(R.id.more_photo);

		// 根据传入的tab选取选项卡
		Intent it = getIntent();
		// Tab index requested by the caller, 0 (messages) when the extra is absent.
		int tab = it.getIntExtra("tab", 0);
		System.out.println("获取到的数据tab= " + tab);

		// 判断选取哪个选项卡,重新刷新
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabName) {
				// 老师名字
				if (tabName.equals("more")) {
					final TextView nameText = findViewById(R.id.setting_user_name);
					nameText.setText(teacher.Name);
				}
				// 当前缓存
				try {
					// The three folder sizes are added in order. If a lookup throws, the sizes
					// already added are kept and displayed.
					size = DataCleanManager
							.getFolderSize(SisterHomeActivity2.this
									.getCacheDir());
					size += DataCleanManager.getFolderSize(new File(
							FileUtils.BasePath + "_ESApp/photo"));
					size += DataCleanManager.getFolderSize(new File("/data/data/"
							+ SisterHomeActivity2.this.getPackageName() + "/databases"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				tvMoreSize.setText(String.format("%d k", size));

				// 页面版本号
				PackageManager manager = SisterHomeActivity2.this
						.getPackageManager();
				try {
					PackageInfo info = manager.getPackageInfo(
							SisterHomeActivity2.this.getPackageName(), 0);
					// If the package lookup fails, the previous values remain, which are 0 and
					// null at first.
					localVersionCode = info.versionCode;
					localVersionName = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				final TextView versionText = findViewById(R.id.more_version);
				versionText.setText(String.format("当前版本： %s",
						localVersionName));
                SharedPreferences myUpdate = getSharedPreferences("update_url",MODE_PRIVATE);
				final ImageView new_icon = findViewById(R.id.more_new_icon);
				new_icon.setVisibility(View.GONE);
				// Update data comes from the "update_url" preferences, and with nothing stored the
				// code defaults to 0. Example: a stored code of 12 against an installed 11 shows
				// the new icon and replaces the text with the latest version name.
				versionCode = myUpdate.getInt("Version_Code", 0);
				versionName = myUpdate.getString("Version_Name", "");
				downloadUrl = myUpdate.getString("Download_Url", "");
				
				//有新版本
				if (versionCode > localVersionCode) {
					new_icon.setVisibility(View.VISIBLE);
					versionText.setText(String.format("最新版本： %s", versionName));
				} else {				
					new_icon.setVisibility(View.INVISIBLE);
				}
				
				// Known states set the switch from the local record. Any other value asks the
				// server, which sets the switch only for "on" or "off" and leaves it unchanged
				// otherwise.
				String state = teacher.IsPush;
				switch (state) {
				case "on":
					pushButton.setChecked(true);
					break;
				case "off":
					pushButton.setChecked(false);
					break;
				default:
					RequestParams params = new RequestParams();
					params.put("userid", uid);
					params.put("access_token", token);
					doPost(Constants.getServiceUrl("get_ispush"), params,
							new HttpCallback() {

								@Override
								public void onResponse(String response) {
									try {
										JSONObject json = new JSONObject(
												response);
										if (json.getString("status").equals("y")) {
											String state = json
													.getString("state");
											if (state.equals("on")) {
												pushButton.setChecked(true);
											} else if (state.equals("off")) {
												pushButton.setChecked(false);
											}

										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onFailure() {
									showToast("获取推送状态失败");

								}
							});
					break;
				}

				long currentTime = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(currentTime);
				// HOUR is the 12-hour field, so 15:05:09 gives 3. With ID 7 the file name becomes
				// "7359.jpg" because the parts are not zero-padded.
				int hour = calendar.get(Calendar.HOUR);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);
				avatar_url = teacher.Avatar;
				/**** 保存图片的文件名 ****/
				avatar_local = String.valueOf(ID) + String.valueOf(hour)
						+ String.valueOf(minute) + String.valueOf(second)
						+ ".jpg";

				// An empty avatar path shows the default image. Otherwise the full URL is loaded
				// through GlideUtil.
				if (!avatar_url.equals("")) {
					avatar_url = "http://app-server.example" + avatar_url;
					GlideUtil.loadImg(avatarView, avatar_url);
				} else {
					avatarView.setImageResource(R.drawable.message_user);
				}
			}
		});
		// Called after the listener is set, so switching to the requested tab runs the refresh
		// above.
		tabHost.setCurrentTab(tab);

	}

	public void initMessage() {

		getNotificationItemList();
	}

	/**
	 * Rebuilds the adapter from the first stored page of this teacher's notifications each time it
	 * is called. Callers are onCreate, onResume, the change broadcast and the new-message
	 * receiver. A null result becomes an empty list, so the adapter always gets a list.
	 */
	public void getNotificationItemList() {
		notificationItems = dbUtil.getNotificationItemListByPage(
				preferences.getInt("teacherid", 0), 3, 1);

		if (notificationItems == null) {
			if (addmore != null) {
				addmore.setVisibility(View.INVISIBLE);
			}
			notificationItems = new ArrayList<NotificationItem>();
		}
		notificationItemAdapter = new NotificationItemAdapter(notificationItems,
				SisterHomeActivity2.this);
		messageListLayout.setAdapter(notificationItemAdapter);
		System.out.println("接收到的条目信息=" + notificationItems);
	}

	/**
	 * 初始化聊天
	 */
	private void initChat() {
		// 调用sdk的登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(teacher.HXName, teacher.HXPwd, new EMCallBack() {

			// Login runs on every onResume. On success, the receivers from the previous login are
			// removed before new ones are registered. Both are removed together because this
			// callback always registers them as a pair.
			@Override
			public void onSuccess() {

				// 每次onResume都会再登录一次，先注销上次注册的接收器
				if (SisterHomeActivity2.this.msgReceiver != null) {
					SisterHomeActivity2.this.unregisterReceiver(SisterHomeActivity2.this.msgReceiver);
					SisterHomeActivity2.this.unregisterReceiver(SisterHomeActivity2.this.ackMessageReceiver);
				}
				// 注册一个接收消息的BroadcastReceiver
				SisterHomeActivity2.this.msgReceiver = new NewMessageBroadcastReceiver();
				
				IntentFilter intentFilter = new IntentFilter(EMChatManager
						.getInstance().getNewMessageBroadcastAction());
				// Priority 3 places these receivers ahead of lower-priority receivers of the same
				// ordered broadcast. Their onReceive calls abortBroadcast, so those lower
				// receivers never get it.
				intentFilter.setPriority(3);
				SisterHomeActivity2.this.registerReceiver(
						SisterHomeActivity2.this.msgReceiver, intentFilter);

				// 注册一个ack回执消息的BroadcastReceiver
				IntentFilter ackMessageIntentFilter = new IntentFilter(
						EMChatManager.getInstance()
								.getAckMessageBroadcastAction());
				ackMessageIntentFilter.setPriority(3);
				SisterHomeActivity2.this.registerReceiver(SisterHomeActivity2.this.ackMessageReceiver,
						ackMessageIntentFilter);

				// Once the app is marked ready, the unread conversations are copied into the
				// notification table.
				EMChat.getInstance().setAppInited();
				getUnreadMsg();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				mHandler.post(new Runnable() {
					public void run() {
					}
				});
			}

		});
	}

	/**
	 * 初始化未读消息
	 */
	public void getUnreadMsg() {
		EMChatManager emChatManager = EMChatManager.getInstance();
		if (emChatManager == null)
			return;

		// The last message of each unread conversation becomes one notification item. An exception
		// for one conversation is caught, so the rest are still processed.
		for (String conName : emChatManager.getConversationsUnread()) {
			EMConversation conv = emChatManager.getConversation(conName);
			EMMessage msg = conv.getLastMessage();
			//语音通话不显示
			if(msg.getBooleanAttribute("is_voice_call", false)){
				continue;
			}
			String name = msg.getFrom();
			try {
				updateMessageItem(name, msg, conv.getUnreadMsgCount());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-reads unread conversations when the activity is brought back with a new intent.
		getUnreadMsg();
	}

	/**
	 * 更新条目
	 * 
	 * @param name
	 * @param msg
	 * @param count
	 */
	public void updateMessageItem(String name, EMMessage msg, int count) {
		// The chat name encodes the contact: its 12th character is the role id and everything from
		// the 13th character on is the user id. Example: a 14-character name with "2" in position
		// 12 and "58" after it gives role 2 and user 58. A shorter name, or one with non-digits in
		// those positions, throws; getUnreadMsg and the receiver catch that.
		int roleId = Integer.parseInt(name.substring(11, 12));
		int userId = Integer.parseInt(name.substring(12));
		NotificationItem item = new NotificationItem();
		// The contact must exist in the local database, since its Name is read directly.
		item.Title = dbUtil.getUserByContactId(roleId, userId).Name;
		item.Avatar = msg.getStringAttribute("avatar", "");
		item.ContactRoleId = roleId;
		item.ContactUserId = userId;
		item.HXName = name;
		SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		item.LastSendDate = dfs.format(new Date(msg.getMsgTime()));

		// Message kinds map to MsgType 1 for text, 2 for image, 3 for voice and 4 for anything
		// else. Only text keeps its body; the others get a fixed label.
		if (msg.getType() == EMMessage.Type.TXT) {
			item.MsgType = 1;
			TextMessageBody body = (TextMessageBody) msg.getBody();
			item.Content = body.getMessage();
		} else if (msg.getType() == EMMessage.Type.IMAGE) {
			item.MsgType = 2;
			item.Content = "图片";
		} else if(msg.getType() == EMMessage.Type.VOICE) {
			item.MsgType = 3;
			item.Content = "语音";
		}else{
			item.MsgType = 4;
			item.Content = "文件";
		}

		item.UserId = ID;
		item.RoleId = 3;
		item.Type = 1;
		// The count is stored negated. The new-message receiver passes -1, which gives 1, while
		// getUnreadMsg passes the unread total, so 4 unread gives -4.
		item.Count = -count;
		dbUtil.updateNotification(item);
	}

	/**
	 * 咨询客服
	 * @param view
	 */
	public void Zxkf(View view) {
		Intent it = new Intent(this, ChatActivity.class);
		// Opens a chat with a fixed customer-service contact by passing a set name, id and avatar
		// key to ChatActivity.
		it.putExtra("userName", "e校通客服").putExtra("userId", "1234567890141").putExtra("avatar", "kf");
		startActivity(it);

	}

	public void Hot_News(View view) {
		Intent it = new Intent(this, HotNewsActivity.class);
		this.startActivity(it);
	}

	public void EducationNews(View view) {
		Intent it = new Intent(this, NewsActivity.class);
		this.startActivity(it);
	}

	public void System_Notification(View view) {
		Intent it = new Intent(this, SystemNotificationActivity.class);
		this.startActivity(it);
	}

	/**
	 * 设置头像
	 * 
	 * @param view
	 */
	public void Set_Avatar(View view) {
		// 显示出来
		photoDialog.show();
	}

	/**
	 * 选择本地相册
	 * 
	 * @param view
	 */
	public void Selecting_LocalPhoto(View view) {
		// Request code 0 sends the picked image to the crop step in onActivityResult.
		Intent it = new Intent(Intent.ACTION_GET_CONTENT);
		it.addCategory(Intent.CATEGORY_OPENABLE);
		it.setType("image/jpeg");
		startActivityForResult(it, 0);
		photoDialog.cancel();
	}

	/**
	 * 拍照
	 * 
	 * @param view
	 */
	public void Taking_Photo(View view) {
		// The camera writes into the avatar folder under the current avatar_local name. Request
		// code 1 later checks that this file exists.
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT,
				getUri(FileUtils.GetAvatarPath() + avatar_local));
		startActivityForResult(it, 1);
		photoDialog.cancel();
	}

	public void modifyPassword(View view) {
		Intent it = new Intent();
		it.setClass(this, ModifyPasswordActivity.class);
		startActivity(it);
	}

	public void clearCache(View view) {
		// Clears the internal cache, the photo folder and the news table, then shows 0 without
		// recomputing size.
		if (size != 0) {
			DataCleanManager.cleanInternalCache(this);
			DataCleanManager.cleanCustomCache(FileUtils.BasePath + "_ESApp/photo");
			DbUtil dbUtil = new DbUtil(SisterHomeActivity2.this);
			dbUtil.deleteAll("news");
			dbUtil.close();
			showToast("清除缓存成功！");
			tvMoreSize.setText("0k");
		} else {
			showToast("没有缓存了，无需清理");
		}
	}

	public void checkUpdate(View view) {
		// Uses the version fields set by the tab listener. When there is no newer version,
		// downloaded packages in the APK folder are deleted. A missing folder makes listFiles
		// return null, and the resulting exception is caught.
		if (versionCode > localVersionCode) {
			versionDialog.show();
		} else {
			showToast("已经是最新的版本啦");
			try{
				//删除已下载的安装包
				File[] files =new File(FileUtils.GetApkPath()).listFiles();
				for(File file:files){
					file.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	
		}

	}

	public void do_Upgrade(View view) {
		// A running UpdateService is not started twice. Otherwise the service gets the new code,
		// the new name and the download path prefixed with the server address. The dialog closes
		// in both cases.
		if(UpdateService.isMyServiceRunning(this)){
			showToast("正在下载新版本");
		} else {
			Intent it = new Intent(this, UpdateService.class);
			it.putExtra("versionCode", versionCode);
			it.putExtra("versionName", versionName);
			it.putExtra("url", "http://app-server.example" + downloadUrl);
			startService(it);
		}
		versionDialog.cancel();
	}

	public void cancel_Upgrade(View view) {
		versionDialog.cancel();
	}

	public void useHelp(View view) {
		Intent it = new Intent(this, HelpActivity.class);
		startActivity(it);
	}

	public void about(View view) {
		Intent it = new Intent(this, AboutActivity.class);
		startActivity(it);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 一开始就登陆聊天服务器
		initChat();
		EMChatManager.getInstance().activityResumed();
		// Reloading on each resume lets rows written while the screen was paused appear.
		getNotificationItemList();
	}

	/**
	 * Posts the cropped file together with the user id, the token and the file name. On status "y"
	 * the avatar path returned by the server is saved into the teacher record. The "avatar" key is
	 * read before the status is checked, so a reply without it goes to the JSONException branch
	 * and shows the parser's message.
	 */
	private void UploadAvatar(String picPath) {
		File file = new File(picPath);
		RequestParams params = new RequestParams();
		params.put("userid", uid);
		params.put("access_token", token);
		params.put("avatar", avatar_local);
		params.put("file", file);

		doPost(Constants.getServiceUrl("get_avatar"), params,
				new HttpCallback() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							String status = json.getString("status");
							String info = json.getString("avatar");
							if ("y".equals(status)) {
								showToast("更新头像成功！");
								teacher.Avatar = info;
								dbUtil.updateTeacher(teacher);
							}
							// 如果返回错误信息
							else {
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

	// 处理选图、拍照与裁剪的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are 0 for a gallery pick, 1 for a camera capture and 3 for a crop. The
		// first two both pass their image on to the crop step.
		if (requestCode == 0) { // 选择本地相册
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData(); // 获得本地图片的URI(相当于路径)
				Intent it = new Intent("com.android.camera.action.CROP");
				// com.android.camera.action.CROP调用裁剪功能的意图类型
				it.setDataAndType(uri, "image/*");
				it.putExtra("crop", "true");
				// The crop asks for a square 100x100 image, returned as a bitmap in the result
				// extras rather than as a file.
				it.putExtra("aspectX", 1);
				it.putExtra("aspectY", 1);
				it.putExtra("outputX", 100);
				it.putExtra("outputY", 100);
				it.putExtra("return-data", true);
				it.putExtra("outputFormat", "JPEG");
				it.putExtra("noFaceDetection", true);
				startActivityForResult(it, 3);
			}
		} else if (requestCode == 1) { // 拍照获得图片
			if (resultCode == Activity.RESULT_OK) {
				// Capture continues only when external storage is mounted and the expected file
				// exists. Otherwise the result is dropped without a message.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				String fileName = FileUtils.GetAvatarPath() + avatar_local;
				if (!FileUtils.Exists(fileName))
					return;

				Intent it = new Intent("com.android.camera.action.CROP");
				it.setDataAndType(getUri(fileName), "image/*");
				it.putExtra("crop", "true");
				it.putExtra("aspectX", 1);
				it.putExtra("aspectY", 1);
				it.putExtra("outputX", 100);
				it.putExtra("outputY", 100);
				it.putExtra("return-data", true);
				it.putExtra("outputFormat", "JPEG");
				it.putExtra("noFaceDetection", true);
				startActivityForResult(it, 3);
			}
		} else if (requestCode == 3) { // 图片剪切
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return;
			}

			if (data == null) {
				return;
			}

			Bundle extras = data.getExtras();
			if (extras == null) {
				return;
			}

			// The cropped bitmap is scaled to 100x100 and written as JPEG to the avatar_local
			// file, replacing a camera photo of the same name.
			Bitmap bitmap = (Bitmap) extras.get("data");
			FileOutputStream fos = null;
			String fileName = FileUtils.GetAvatarPath() + avatar_local;

			Bitmap bitzoom = ImageUtil.zoomImage(bitmap, 100, 100);

			try {
				fos = new FileOutputStream(fileName);
				bitzoom.compress(Bitmap.CompressFormat.JPEG, 100, fos); // 把bitmap图像压缩成字节流
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				// The stream is flushed and closed whether or not the compress call succeeded.
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The new image is shown from the saved file before the upload finishes.
			if (!fileName.equals("")) {
				showToast("正在更换头像...");
				UserAvatar avatarView = findViewById(R.id.setting_user_avatar);
				avatarView.setImageBitmap(BitmapFactory.decodeFile(fileName));
				UploadAvatar(fileName);
			}
		}
	}

	// 用户退出
	public void Logout(View view) {

		// 清除登录信息
		SharedPreferences userInfo = getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		// All stored login data is removed, and the saved password is blanked so the next launch
		// asks the user to log in.
		SharedPreferences.Editor editor = userInfo.edit();
		editor.clear().commit();

		// 记住登陆里面的密码为空，重启app后需要重新登陆
		SharedPreferences loginState = getSharedPreferences("Login_State", Activity.MODE_PRIVATE);
		editor = loginState.edit();
		editor.putString("PASSWORD", "").commit();
		
		// Restarts the app's launcher activity on top of a cleared stack, then logs out of chat
		// and closes this screen.
		Intent intent = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
	    EMChatManager.getInstance().logout();
		this.finish();

	}

	@Override
	protected void onDestroy() {
		try {
			// All three receivers are removed in one try block. If one of them was never
			// registered, its exception skips the ones after it.
			unregisterReceiver(receiver);
			unregisterReceiver(ackMessageReceiver);
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * 新消息接收监听器
	 * 
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Writes the new message's conversation into the notification table with a count of 1
			// (passed as -1) and reloads the list. Errors from a malformed sender name are caught.
			String from = intent.getStringExtra("from");
			String msgxId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgxId);
			try {
				updateMessageItem(from, message, -1);
				getNotificationItemList();

			} catch (Exception e) {
				e.printStackTrace();
			}
			abortBroadcast();
		}
	}

	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			// Only a message found in its conversation is flagged as acknowledged. Unknown
			// conversations or ids are ignored.
			if (conversation != null) {
				// 把message设为已收到回执
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isAcked = true;
				}
			}
			abortBroadcast();
		}
	};

}
