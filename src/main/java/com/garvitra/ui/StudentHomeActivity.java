/*
 * Shows the logged-in student's home screen as four tabs (school, messages, contacts, more) and
 * connects local storage, server requests and a chat SDK. onCreate reads the student from shared
 * preferences and the local database, builds the tabs, requests banner ads and contacts, and logs
 * into chat; nearly every later handler reads or updates the shared student object and dbUtil.
 * Switching tabs fills the message, contact and more tabs when they are opened, while broadcast
 * receivers and onResume rebuild the notification and chat lists from the database. Most public
 * methods that take a View are click handlers: they open other screens, show popup dialogs, or
 * post changes to the server and copy successful results into the local student record.
 */
package com.garvitra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.garvitra.ad.ADInfo;
import com.garvitra.ad.CycleViewPager;
import com.garvitra.ad.ViewFactory;
import com.garvitra.adapter.NotificationItemAdapter;
import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.ImageUrl;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Student;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.garvitra.service.UpdateService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as a pull-to-refresh listener; onRefresh reloads the contact groups from the server.
 */
public class StudentHomeActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Student id read from the "user_info" preferences, 0 when absent; studentID below is its
     * string form and is sent with most requests.
     */
    private long ID;
    private TabHost tabHost;
    private View schoolView, messageView, contactView, moreView;
    private SwitchButton pushButton;

    private Button btnSign;

    private RelativeLayout cardLayout;

    private PopupLayout chooseRoleDialog, versionDialog, photoDialog;
    /**
     * Each flag mirrors whether its popup is open; onKeyDown reads them so Back closes the open
     * popup instead of leaving the screen.
     */
    private boolean callDialogOn = false, verDialogOn = false,
            photoDialogOn = false;
    /**
     * Both are filled by getStudentInfo in onCreate before any request is built.
     */
    private String studentID = null, token = null;
    // 定义搜索模式、列表
    private boolean isSearchMode = false;
    private List<UserContact> userContacts = new ArrayList<UserContact>();

    SharedPreferences preferences = null;
    /**
     * avatar_local is built in loadTabMore and sent with an avatar upload; versionName and
     * downloadUrl come from the "update_url" preferences and feed the update service; stateString
     * keeps the last requested push state so the response handler can store it.
     */
    private String avatar_url = null, avatar_local = null, versionName = null,
            downloadUrl = null, mobile = null, stateString = null,
            localVersionName = null;
    /**
     * Version code of the installed package, filled when the More tab loads; it stays 0 until
     * then, like versionCode.
     */
    private int localVersionCode = 0;
    /**
     * Sum of cache folder sizes from the last More tab load; clearCache treats 0 as nothing to
     * clean.
     */
    private long size = 0;
    /**
     * Request codes told apart in onActivityResult: 0 for the gallery picker, 1 for the camera, 3
     * for switching student.
     */
    public final static int REQUEST_CHOOSE_IMAGE = 0;
    public final static int REQUEST_TAKE_PHOTO = 1;
    public final static int REQUEST_CROP = 2;
    public final static int REQUEST_CHANGE_STUDENT = 3;
    /**
     * Absolute path of the last file made by createImageFile.
     */
    String mCurrentPhotoPath;
    /**
     * Kept in a field between Taking_Photo and onActivityResult because the camera writes its
     * picture to this location.
     */
    private Uri photoUri;
    private LayoutInflater inflater;
    private ListLayout messageListLayout;
    private ListLayout echatListLayout;
    private View msgDotView;

    private View chatDotView;
    public int types;
    /**
     * Newest version code advertised in the "update_url" preferences, read in loadTabMore and
     * compared against localVersionCode.
     */
    public int versionCode;
    public TextView notificationNum;

    private CycleViewPager cycleViewPager;
    /**
     * Ad image paths parsed from the server; empty until initView's response arrives, which makes
     * initPager use the placeholder.
     */
    private List<ImageUrl> imgurls = new ArrayList<ImageUrl>();
    private DbUtil dbUtil;
    private TextView tvMoreSize;
    private Button contacts;
    /**
     * Image views given to the pager: one per ad plus a copy of the last ad at the front and of
     * the first ad at the end.
     */
    private List<ImageView> views = new ArrayList<ImageView>();
    private List<ADInfo> infos = new ArrayList<ADInfo>();

    /**
     * One null entry; when no ads are loaded, initPager builds a single placeholder slide from it
     * with id 0.
     */
    private String[] imageUrls = new String[1];
    private Student student;
    private TextView tvJifen;

    private ImageView avatarView;

    private List<NotificationItem> notificationItems;

    private NotificationItemAdapter notificationItemAdapter;

    private NewMessageBroadcastReceiver msgReceiver;

    private List<NotificationItem> messageItems;

    /**
     * Created on the main thread, so runnables posted from chat callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Fills the message-tab header: a non-empty Avatar path is appended to the server base address
     * and loaded, otherwise the default drawable is shown; then name, role and school texts are
     * set.
     */
    private void initMsg() {
        UserAvatar avatar = findViewById(R.id.message_user_avatar);
        if (student.Avatar != null && !student.Avatar.equals("")) {
            ImageUtil.displayImage(this, "http://school-app.example" + student.Avatar, avatar);
        } else {
            avatar.setImageResource(R.drawable.message_user);
        }
        setStudentInfo();
    }

    private void getStudentInfo() {
        // Login data lives in the "user_info" preferences; Logout clears the same file.
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        ID = preferences.getLong("studentId", 0);
        studentID = String.valueOf(ID);
        token = preferences.getString("user_token", "");
        mobile = preferences.getString("user_name", "");
        // 读取本地数据库学生信息
        dbUtil = new DbUtil(this);
        // The id is narrowed to int as the database key. The rest of the activity uses student
        // without null checks, so this must run before initMsg, initView and initChat.
        student = dbUtil.getLoginedStudent((int) ID);
    }

    /**
     * Must run after setContentView and before setPushButtonOnclickListener, which attaches a
     * listener to pushButton.
     */
    private void findViews() {
        chooseRoleDialog = findViewById(R.id.more_choose_role);
        photoDialog = findViewById(R.id.more_photo);
        versionDialog = findViewById(R.id.more_update);
        avatarView = (UserAvatar) findViewById(R.id.setting_user_avatar);
        tvMoreSize = findViewById(R.id.more_size);

        btnSign = findViewById(R.id.btnSign);
        tvJifen = findViewById(R.id.more_jifen);
        cardLayout = findViewById(R.id.more_card);

        pushButton = findViewById(R.id.more_pushmsg);

    }

    /**
     * Each tab uses an inflated layout as its indicator and a view inside act_student_home as its
     * content.
     */
    private void initTab() {
        tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        inflater = LayoutInflater.from(this);
        // 学校
        schoolView = inflater.inflate(R.layout.school, null);
        tabHost.addTab(tabHost.newTabSpec("school").setIndicator(schoolView)
                .setContent(R.id.school_view));

        // 消息
        messageView = inflater.inflate(R.layout.message, null);
        tabHost.addTab(tabHost.newTabSpec("message").setIndicator(messageView)
                .setContent(R.id.message_view));

        contactView = inflater.inflate(R.layout.contact1, null);
        tabHost.addTab(tabHost.newTabSpec("contact").setIndicator(contactView)
                .setContent(R.id.contact_view3));
        // Dots shown when new notifications or chat messages arrive; opening the matching tab
        // hides them again.
        msgDotView = findViewById(R.id.msg_dot);
        chatDotView = findViewById(R.id.chat_dot);

        // 更多
        moreView = inflater.inflate(R.layout.more, null);
        tabHost.addTab(tabHost.newTabSpec("more").setIndicator(moreView)
                .setContent(R.id.more_view));
        // Starting tab comes from the "tab" extra, default 0. It is set before the change listener
        // is attached, so no tab loader runs for the starting tab here.
        int tab = getIntent().getIntExtra("tab", 0);
        tabHost.setCurrentTab(tab);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Tab ids are distinct, so at most one loader runs; the school tab has no loader.
                if (tabId.equals("message")) {
                    loadTabMessage();
                }
                if (tabId.equals("contact")) {
                    loadTabContact();
                }
                if (tabId.equals("more")) {
                    loadTabMore();
                }
            }

            // Hides the chat dot and refreshes the shared header avatar with Glide plus the role
            // name.
            private void loadTabContact() {
                // 隐藏
                chatDotView.setVisibility(View.INVISIBLE);

                // 设置个人信息
                UserAvatar avatar = findViewById(R.id.message_user_avatar);
                if (student.Avatar != null && !student.Avatar.equals("")) {
                    GlideUtil.loadImg(avatar, "http://school-app.example" + student.Avatar);
                } else {
                    avatar.setImageResource(R.drawable.message_user);
                }

                TextView messageRole = findViewById(R.id.message_user_role);
                messageRole.setText(student.RoleName);
            }

            // Same header refresh as the contact tab, but hides the notification dot instead.
            private void loadTabMessage() {
                // 隐藏
                msgDotView.setVisibility(View.INVISIBLE);

                // 设置个人信息
                UserAvatar avatar = findViewById(R.id.message_user_avatar);
                if (student.Avatar != null && !student.Avatar.equals("")) {
                    GlideUtil.loadImg(avatar, "http://school-app.example" + student.Avatar);
                } else {
                    avatar.setImageResource(R.drawable.message_user);
                }

                TextView messageRole = findViewById(R.id.message_user_role);
                messageRole.setText(student.RoleName);

            }

            // Rebuilds the whole More tab each time it is opened: profile texts, card password,
            // role name, cache size, version state, push switch and avatar.
            private void loadTabMore() {
                // 设置个人信息
                TextView myName = findViewById(R.id.setting_user_name);
                myName.setText(student.Name);
                TextView myGrade = findViewById(R.id.setting_class_name);
                myGrade.setText(String.format("%s %s %s",
                        student.SchoolName, student.GradeName, student.ClassName));
                TextView iamSB = findViewById(R.id.IamWho);
                iamSB.setText(String.format("我是%s的", student.Name));
                TextView cardId = findViewById(R.id.more_cardid);
                cardId.setText(String.format("卡号 (%s)", student.CardId));
                TextView cardpwd = findViewById(R.id.more_cardpwd);
                String sPwd = student.CardPwd;
                // A blank card password shows a "get password" label; the card row is clickable in
                // both cases so Get_Cardpwd can run.
                if (sPwd == null || "".equals(sPwd)) {
                    cardpwd.setText("获取密码");
                    cardLayout.setClickable(true);
                } else {
                    cardpwd.setText(student.CardPwd);
                    cardLayout.setClickable(true);
                }
                TextView nick = findViewById(R.id.more_nick);
                String sNick = student.RoleName;
                // An empty role name is fetched from get_rolename; responseHandler writes it to
                // the label and the database.
                if (sNick == null || sNick.equals("")) {
                    RequestParams params = new RequestParams();
                    params.put("studentid", studentID);
                    params.put("access_token", token);

                    doPost(Constants.getServiceUrl("get_rolename"), params,
                            responseHandler);

                } else {
                    nick.setText(sNick);
                }
                // 获取缓存大小
                try {
                    // Sums the app cache, the photo folder and the databases folder. If the first
                    // call throws, size keeps its old value; a later throw leaves a partial sum.
                    size = DataCleanManager.getFolderSize(getCacheDir());
                    size += DataCleanManager.getFolderSize(new File(
                            FileUtils.BasePath + "_ESApp/photo"));
                    size += DataCleanManager.getFolderSize(new File(
                            "/data/data/" + getPackageName() + "/databases"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The raw number is shown with a "k" suffix, e.g. 2048 becomes "2048k".
                tvMoreSize.setText(String.format("%dk", size));
                PackageManager manager = getPackageManager();
                PackageInfo info;
                try {
                    // A NameNotFoundException leaves the previous version values in place.
                    info = manager.getPackageInfo(getPackageName(), 0);
                    localVersionCode = info.versionCode;
                    localVersionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                TextView tvMoreVersion = findViewById(R.id.more_version);
                tvMoreVersion.setText(String.format("当前版本： %s", localVersionName));
                SharedPreferences sharedPreferences = getSharedPreferences(
                        "update_url", MODE_PRIVATE);
                ImageView imgVersion = findViewById(R.id.more_new_icon);
                imgVersion.setVisibility(View.GONE);
                versionCode = sharedPreferences.getInt("Version_Code", 0);
                versionName = sharedPreferences.getString("Version_Name", "");
                downloadUrl = sharedPreferences.getString("Download_Url", "");
                // Example: a stored version 12 against an installed 11 shows the new-version icon
                // and the text "latest version: " plus the stored name; an equal or lower code
                // hides the icon.
                if (versionCode > localVersionCode) {
                    imgVersion.setVisibility(View.VISIBLE);
                    tvMoreVersion.setText(String.format("最新版本： %s", versionName));
                } else {
                    imgVersion.setVisibility(View.INVISIBLE);
                }

                // A null value is replaced by an empty string because switching on a null String
                // throws; any value other than "on" or "off" asks the server.
                String isPush = student.IsPush;
                if (isPush == null) {
                    isPush = "";
                }
                switch (isPush) {
                    case "on":
                        pushButton.setChecked(true);
                        break;
                    case "off":
                        pushButton.setChecked(false);
                        break;
                    default:
                        //再去获取一次是否推送
                        RequestParams params = new RequestParams();
                        params.put("studentid", studentID);
                        params.put("access_token", token);
                        doPost(Constants.getServiceUrl("get_ispush"), params, new HttpCallback() {
                            @Override
                            public void onFailure() {
                                showToast("获取推送状态失败");
                            }

                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    // Only a status of "y" with a state of exactly "on" or "off"
                                    // moves the switch; other replies leave it as it is.
                                    if (obj.getString("status").equals("y")) {
                                        String state = obj.getString("state");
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
                        });
                        break;
                }


                // 更换头像
                long now = System.currentTimeMillis();
                // Builds the upload file name from the id and the time: HOUR is the 12-hour field
                // (0 to 11) and nothing is zero-padded, so id 42 at 3:07:09 gives "42379.jpg".
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(now);
                int hour = cal.get(Calendar.HOUR);
                int min = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);
                avatar_url = student.Avatar;
                avatar_local = String.valueOf(ID) + String.valueOf(hour)
                        + String.valueOf(min) + String.valueOf(sec) + ".jpg";
                // A non-empty path gets the server base address prepended before loading; an empty
                // one shows the default avatar.
                if (!"".equals(avatar_url)) {
                    avatar_url = "http://school-app.example" + avatar_url;
                    GlideUtil.loadImg(avatarView, avatar_url);
                } else {
                    avatarView.setImageResource(R.drawable.message_user);
                }
            }
        });
    }

    /**
     * Grade and class are joined with no separator.
     */
    private void setStudentInfo() {
        TextView messageName = findViewById(R.id.message_user_name);
        messageName.setText(student.Name);
        TextView messageRole = findViewById(R.id.message_user_role);
        messageRole.setText(student.RoleName);
        TextView messageSchool = findViewById(R.id.message_user_school);
        messageSchool.setText(student.SchoolName);
        TextView messageGradeClass = findViewById(R.id.message_user_grade_class);
        messageGradeClass.setText(String.format("%s%s", student.GradeName, student.ClassName));
    }

    /**
     * Every change of the switch posts the new state to get_ispush; IsPush is saved locally only
     * when the server answers "y", otherwise its "info" text is shown and the switch stays where
     * the user left it.
     */
    private void setPushButtonOnclickListener() {
        pushButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked == true) {
                            stateString = "on";
                        } else {
                            stateString = "off";
                        }

                        RequestParams params = new RequestParams();
                        params.put("studentid", studentID);
                        params.put("access_token", token);
                        params.put("state", stateString);

                        doPost(Constants.getServiceUrl("get_ispush"), params,

                                new HttpCallback() {

                                    @Override
                                    public void onFailure() {
                                        showToast("修改失败");
                                    }

                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject obj = new JSONObject(
                                                    response);
                                            if (obj.getString("status").equals(
                                                    "y")) {
                                                student.IsPush = stateString;
                                                dbUtil.updateStudent(student);
                                            } else {
                                                String info = obj.getString("info");
                                                showToast(info);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTab looks up the TabHost.
        setContentView(R.layout.act_student_home);
        initTab();
        //注册广播
        IntentFilter filter = new IntentFilter("com.garvitra.ui.Notification.CHANGED");
        // Refreshes the notification list whenever this action is broadcast; onDestroy unregisters
        // it.
        registerReceiver(receiver, filter);

        // Loads student, mobile and token; every step after this depends on them.
        getStudentInfo();
        notificationNum = findViewById(R.id.student_nums);
        messageListLayout = findViewById(R.id.message_list);
        echatListLayout = findViewById(R.id.e_message_list3);
        contacts = findViewById(R.id.contacts);
        // Opens DialogActivity1 and passes the phone number and token as extras.
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(StudentHomeActivity.this,
                        DialogActivity1.class).putExtra("mobile", mobile)
                        .putExtra("token", token));
            }
        });

        // View lookups must come before the push listener and the screens that use these widgets.
        findViews();

        setPushButtonOnclickListener();

        initMsg();
        initView();

        // 初始化轮播广告方法
        initImageLoader();
        // Runs first with the placeholder slide; initView's response calls initPager again with
        // the real ads.
        initPager();

        getContacts();
        initChat();

    }

    /**
     * Logs the student into chat and, only after success, registers the new-message and
     * read-receipt receivers and loads groups and conversations.
     */
    private void initChat() {
        // 密码为空时默认为123456
        if (student.HXPwd == null) {
            // Only a null password gets the default; an empty string is sent as is.
            student.HXPwd = "123456";
        }

        // Without a chat user name, chat is skipped and the receivers are never registered.
        if (TextUtils.isEmpty(student.HXName)) {
            System.err.println("student hxName empty....");
            return;
        }

        EMChatManager.getInstance().login(student.HXName,
                student.HXPwd, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        System.err.println("em login success...");

                        // msgReceiver stays null unless login succeeds, which onDestroy checks
                        // before unregistering it.
                        msgReceiver = new NewMessageBroadcastReceiver();
                        IntentFilter intentFilter = new IntentFilter(
                                EMChatManager.getInstance()
                                        .getNewMessageBroadcastAction());
                        // Priority 3, together with abortBroadcast in the receiver, stops
                        // lower-priority receivers of this ordered broadcast from getting it.
                        intentFilter.setPriority(3);
                        registerReceiver(msgReceiver, intentFilter);

                        IntentFilter ackMessageIntentFilter = new IntentFilter(
                                EMChatManager.getInstance()
                                        .getAckMessageBroadcastAction());
                        ackMessageIntentFilter.setPriority(3);
                        registerReceiver(ackMessageReceiver,
                                ackMessageIntentFilter);

                        EMChat.getInstance().setAppInited();

                        // Runs on the login callback's thread, before the conversation loading
                        // posted to the UI thread below.
                        getUnreadMsg();

                        // 在主线程加载群组和会话
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EMGroupManager.getInstance()
                                        .loadAllGroups();
                                EMChatManager.getInstance()
                                        .loadAllConversations();
                            }
                        });
                    }

                    @Override
                    public void onProgress(int arg0, String arg1) {
                        System.out.println("em login onProgress，arg0 = [" + arg0 + "], arg1 = [" + arg1 + "]");
                    }

                    @Override
                    public void onError(int code, String message) {
                        System.err.println("em login Error,msg:" + message);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
    }


    /**
     * On each new chat message, stores a summary row for the sender, reloads the chat list, shows
     * the chat dot and ends the ordered broadcast.
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 发送方和消息id
            String from = intent.getStringExtra("from");
            // The id is used to look up the full message in the chat manager.
            String msgid = intent.getStringExtra("msgid");

            // 通过id获取message对象
            EMMessage message = EMChatManager.getInstance().getMessage(msgid);
            // Passing -1 stores a Count of 1; any failure, such as a sender name that cannot be
            // parsed, is printed and the dot stays hidden.
            try {
                updateMessageItem(from, message, -1);
                getMessageItemList();
                chatDotView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 记得把广播给终结掉
            abortBroadcast();
        }

    }

    /**
     * 获取未读消息
     */
    public void getUnreadMsg() {
        // Stores one summary row for each unread conversation, using its last message and unread
        // count.
        EMChatManager instance = EMChatManager.getInstance();
        if (null == instance) {
            return;
        }
        // 遍历所有未读会话
        for (String msgName : instance.getConversationsUnread()) {
            // Each unread conversation is assumed to have a last message; a null one would throw
            // outside the try block.
            EMConversation conversation = instance.getConversation(msgName);
            EMMessage msg = conversation.getLastMessage();
            boolean isVoiceCall = msg.getBooleanAttribute("is_voice_call", false);
            // 跳过语音通话
            if (isVoiceCall) {
                // Conversations whose last message is marked as a voice call are skipped.
                continue;
            }
            String hxName = msg.getFrom();
            try {
                // Parse failures for one conversation are printed and the loop moves on to the
                // next.
                updateMessageItem(hxName, msg, conversation.getUnreadMsgCount());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a chat message into a notification row and upserts it through dbUtil. The sender name
     * must hold a one-digit contact type at index 11 and a numeric id from index 12 on; e.g.
     * eleven characters followed by "2345" give type 2 and id 345. Shorter or non-numeric names
     * throw, and both callers catch that.
     */
    public void updateMessageItem(String hxName, EMMessage message, int count) {
        int fromType = Integer.parseInt(hxName.substring(11, 12));
        int fromId;
        fromId = Integer.parseInt(hxName.substring(12));

        NotificationItem msg = new NotificationItem();
        User user = dbUtil.getUserByContactId(fromType, fromId);
        // Prefers the local contact's name, then the message's "userName" attribute, then the raw
        // sender name; a null user from the database throws here.
        msg.Title = user.Name != null ? user.Name : message.getStringAttribute("userName", hxName);
        msg.Avatar = message.getStringAttribute("avatar", "");
        msg.ContactRoleId = fromType;
        msg.ContactUserId = fromId;
        msg.HXName = hxName;
        // Time is stored as text, e.g. "2020-01-31 08:05:00"; SimpleDateFormat is created per call
        // because it is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        msg.LastSendDate = sdf.format(new Date(message.getMsgTime()));
        // Type codes: 1 text, 2 image, 3 voice, 4 anything else; only text keeps its body, the
        // others store a fixed label.
        if (message.getType() == EMMessage.Type.TXT) {
            msg.MsgType = 1;
            TextMessageBody body = (TextMessageBody) message.getBody();
            msg.Content = body.getMessage();
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            msg.MsgType = 2;
            msg.Content = "图片";
        } else if (message.getType() == EMMessage.Type.VOICE) {
            msg.MsgType = 3;
            msg.Content = "语音";
        } else {
            msg.MsgType = 4;
            msg.Content = "文件";
        }
        // RoleId 1 and Type 1 place the row in the list that getMessageItemList reads with
        // arguments (id, 1, 1).
        msg.UserId = Integer.parseInt(studentID);
        msg.RoleId = 1;
        msg.Type = 1;
        // Sign is flipped: the receiver's -1 stores 1, while an unread count of 3 from
        // getUnreadMsg stores -3.
        msg.Count = -count;

        dbUtil.updateNotification(msg);
    }

    /**
     * The row's view carries its database id as its tag; after deletion it is hidden and both
     * lists are rebuilt.
     */
    public void delete(final View view) {
        dbUtil.deleteNotificationItem(Integer.parseInt(view.getTag().toString()));
        view.setVisibility(View.GONE);
        getNotificationItemList();
        getMessageItemList();
    }

    public void School_Homework(View v) {
        startActivity(new Intent(this, HomeWorkListActivity.class));
    }

    public void School_Notification(View v) {
        startActivity(new Intent(this, NotificationListActivity.class));
    }

    public void Hot_News(View v) {
        startActivity(new Intent(this, HotNewsActivity.class));
    }

    public void System_Notification(View v) {
        startActivity(new Intent(this, SystemNotificationActivity.class));
    }

    public void toVote(View v) {
        startActivity(new Intent(this, VoteListActivity.class));
    }

    public void askfor(View v) {
        startActivity(new Intent(this, AskForLeaveActivity.class));
    }

    /**
     * Downloads the contact groups for this student, replaces the in-memory list and saves it to
     * the database.
     */
    public void getContacts() {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("token", token);
        params.put("userid", String.valueOf(ID));
        doPost(Constants.getServiceUrl("get_student_contacts"), params,
                new HttpCallback() {

                    @Override
                    public void onFailure() {
                        showToast("亲，数据塞车了");
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getString("status").equals("y")) {
                                JSONArray groups = obj.getJSONArray("contacts");
                                // The same list object is cleared and reused so earlier references
                                // see the new contents.
                                if (userContacts != null) {
                                    userContacts.clear();
                                } else {
                                    userContacts = new ArrayList<>();
                                }
                                for (int i = 0; i < groups.length(); i++) {
                                    JSONObject group = groups.getJSONObject(i);
                                    UserContact contact = new UserContact();
                                    contact.GrpId = group.getInt("groupid");
                                    contact.GrpName = group.getString("groupname");
                                    JSONArray users = group.getJSONArray("users");
                                    // A group with no users keeps whatever default Users value
                                    // UserContact has.
                                    if (users.length() > 0) {
                                        contact.Users = new ArrayList<>();
                                        for (int j = 0; j < users.length(); j++) {
                                            JSONObject u = users.getJSONObject(j);
                                            User user = new User();
                                            user.Avatar = u.getString("avatar");
                                            user.ContactId = u.getInt("contactid");
                                            user.TypeId = u.getInt("type");
                                            user.Name = u.getString("name");
                                            user.RoleName = u.getString("rolename");
                                            user.UserId = u.getInt("userid");
                                            user.HXName = u.getString("hxname");
                                            // "remark" is optional in the response; the other user
                                            // fields are required and a missing one aborts the
                                            // parse.
                                            if (u.has("remark")) {
                                                user.Remark = u.getString("remark");
                                            }
                                            contact.Users.add(user);
                                        }
                                    }
                                    userContacts.add(contact);
                                }
                                // The database receives the full list only after every group
                                // parsed without error.
                                dbUtil.addUserContact(userContacts);
                            } else {
                                showToast(obj.getString("info"));
                            }
                        } catch (Exception e) {
                            showToast("亲，数据塞车了");
                        }
                    }
                });
    }

    /**
     * Opens a chat with a fixed service account; the "kf" avatar value is passed through
     * unchanged.
     */
    public void Zxkf(View view) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("userName", "e校通客服").putExtra("userId", "1234567890141")
                .putExtra("avatar", "kf");
        startActivity(intent);
    }

    public void clearText(View view) {
    }

    public void showEdit(View view) {
    }

    public void hideEdit(View view) {
    }

    public void myCredit(View view) {// 我的积分
    }

    /**
     * A tap sends type "1", the actual sign-in; onResume sends "0" to refresh the credit display.
     */
    public void sign(View view) {
        sign("1");
    }

    public void sign(final String type) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // Token is read again from preferences here and sent as null if the key is missing.
        params.put("access_token", preferences.getString("user_token", null));
        params.put("type", type);
        doPost(Constants.getServiceUrl("get_credit"), params, new HttpCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("status").equals("y")) {
                        String info = object.getString("info");
                        // The button is disabled after a tap-triggered sign-in, or when the server
                        // says the student already signed in today; the toast appears only for
                        // taps.
                        if (type.equals("1") || info.equals("今日已签到")) {
                            btnSign.setEnabled(false);
                            btnSign.setText("今日已签到");
                            if (type.equals("1")) {
                                showToast(info);
                            }
                        }
                        // Credit is shown whenever the status is "y", whatever the type.
                        tvJifen.setText(String.valueOf(object
                                .getInt("credit")));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the role picker and marks it open for Back handling.
     */
    public void chooseRole(View view) {
        chooseRoleDialog.show();
        callDialogOn = true;
    }

    // 设置用户角色类型
    public void setRole(View view) {
        // Tag 1, 2 or 3 maps to mother, father or parent; any other tag leaves rolename null,
        // which is then sent and saved.
        TextView nick = findViewById(R.id.more_nick);
        String send = (String) view.getTag(), rolename = null;
        int sendType = Integer.parseInt(send);

        switch (sendType) {
            case 1:
                rolename = "妈妈";
                break;
            case 2:
                rolename = "爸爸";
                break;
            case 3:
                rolename = "家长";
                break;
        }

        RequestParams params = new RequestParams();
        params.put("studentid", studentID);
        params.put("access_token", token);
        params.put("rolename", rolename);

        // The label and database are updated right away without waiting for the server, whose
        // reply only shows a toast.
        doPost(Constants.getServiceUrl("get_rolename"), params, updateresponseHandler);

        chooseRoleDialog.cancel();
        callDialogOn = false;
        nick.setText(rolename);
        student.RoleName = rolename;
        dbUtil.updateStudent(student);
    }

    public void Set_Avatar(View view) {
        photoDialog.show();
        photoDialogOn = true;
    }

    /**
     * Lets the user pick a JPEG; the result returns under REQUEST_CHOOSE_IMAGE, and the popup
     * closes right after launching.
     */
    public void Selecting_LocalPhoto(View view) {
        Intent getImageByalbum = new Intent(Intent.ACTION_GET_CONTENT);
        getImageByalbum.addCategory(Intent.CATEGORY_OPENABLE);
        getImageByalbum.setType("image/jpeg");
        startActivityForResult(getImageByalbum, REQUEST_CHOOSE_IMAGE);
        photoDialog.cancel();
        photoDialogOn = false;
    }

    /**
     * File.createTempFile adds a unique part after the timestamp prefix, so two photos in the same
     * second still get distinct files in the app's own pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Launches the camera to write into a new file, with the result under REQUEST_TAKE_PHOTO.
     */
    public void Taking_Photo(View view) {

        // hasPermission is given request code 3; when it returns false the method stops and the
        // photo popup stays open.
        if (!hasPermission(android.Manifest.permission.CAMERA, 3)) {
            return;
        }
        // camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // If the file cannot be created, the camera is not launched and only the popup closes.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is turned into a URI by getUri and kept in photoUri for
                // onActivityResult.
                photoUri = getUri(photoFile);
                takePictureIntent
                        .putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                                photoUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }

        photoDialog.cancel();
        photoDialogOn = false;
    }

    // 修改密码
    public void modifyPassword(View v) {
        // Opens the password change screen.
        Intent intent = new Intent();
        intent.setClass(this, ModifyPasswordActivity.class);
        startActivity(intent);
    }

    // 清除缓存
    public void clearCache(View v) {
        // Relies on size from the last More tab load; when that is 0 (or the tab was never opened)
        // nothing is cleaned.
        String showInfo;
        if (size != 0) {
            DataCleanManager.cleanInternalCache(this);
            DataCleanManager.cleanCustomCache(FileUtils.BasePath
                    + "_ESApp/photo");
            // A separate DbUtil removes all rows of the "news" table and is closed at once,
            // leaving the activity's dbUtil open.
            DbUtil dbUtil = new DbUtil(this);
            dbUtil.deleteAll("news");
            dbUtil.close();
            showInfo = "清除缓存成功！";
            showToast(showInfo);
            tvMoreSize.setText("0k");
        } else {
            showInfo = "没有缓存了，无需清理";
            showToast(showInfo);
        }
    }

    // 检查版本更新
    public void checkUpdate(View v) {
        // Both codes are filled only by loadTabMore; before that both are 0, so this always
        // reports the current version as the latest.
        if (versionCode > localVersionCode) {
            versionDialog.show();
            verDialogOn = true;
        } else {
            showToast("已经是最新的版本啦");
            try {
                // Removes downloaded files from the APK folder; if the folder is missing,
                // listFiles returns null, the loop throws and the catch prints it.
                File file = new File(FileUtils.GetApkPath());
                File[] files = file.listFiles();
                for (File f : files) {
                    f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server for the card password with only the student id, then stores and shows it
     * when the status is "y".
     */
    public void Get_Cardpwd(View view) {
        RequestParams params = new RequestParams();
        params.put("studentid", studentID);
        doPost(Constants.getServiceUrl("get_student_cardpassword"), params,

                new HttpCallback() {

                    @Override
                    public void onFailure() {
                        showToast("失败");
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if ("y".equals(object.getString("status"))) {
                                String cardpassword = object
                                        .getString("cardpassword");
                                student.CardPwd = cardpassword;
                                dbUtil.updateStudent(student);
                                TextView textView = findViewById(R.id.more_cardpwd);
                                textView.setText(cardpassword);
                                showToast("卡号密码更新成功！");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Opens the student chooser; a RESULT_OK return restarts this screen in onActivityResult.
     */
    public void ChangeRole(View view) {
        startActivityForResult(
                new Intent(this, ChooseStudentActivity.class).putExtra("from",
                        "my").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK),
                REQUEST_CHANGE_STUDENT);
    }

    /**
     * Starts the update service with the advertised version and full download address, unless a
     * download is already running; the version popup closes on every path.
     */
    public void do_Upgrade(View view) {
        if (!hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, 2)) {
            versionDialog.cancel();
            verDialogOn = false;
            return;
        }
        if (UpdateService.isMyServiceRunning(this)) {
            showToast("正在下载新版本");
        } else {
            Intent intent = new Intent(this, UpdateService.class);
            intent.putExtra("versionCode", versionCode);
            intent.putExtra("versionName", versionName);
            intent.putExtra("url", "http://school-app.example" + downloadUrl);
            startService(intent);
        }
        versionDialog.cancel();
        verDialogOn = false;
    }

    /**
     * Any first result of PERMISSION_GRANTED ends here; an empty result array counts as denied.
     * Only request code 2, storage, has a message, so a denied camera request (code 3) shows
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String permission = null;
        switch (requestCode) {
            case 2:
                permission = "存储";
                break;
        }
        if (permission != null) {
            Toast.makeText(this, "应用需要" + permission + "权限，请在系统设置中开启权限",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the version popup without downloading.
     */
    public void cancel_Upgrade(View view) {
        versionDialog.cancel();
        verDialogOn = false;
    }

    public void useHelp(View v) {
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void about(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Clears the stored login, blanks the saved password, restarts the app's launch screen, logs
     * out of chat and closes this screen.
     */
    public void Logout(View v) {
        SharedPreferences mSharedPreferences = getSharedPreferences("user_info",
                Context.MODE_PRIVATE);
        mSharedPreferences.edit().clear().apply();
        SharedPreferences preferences = getSharedPreferences("Login_State",
                Context.MODE_PRIVATE);
        preferences.edit().putString("PASSWORD", "").apply();
        Intent logoutIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (logoutIntent != null) {
            // The flag is added only when a launch intent exists.
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(logoutIntent);
        EMChatManager.getInstance().logout();
        finish();
    }

    /**
     * Writes the bitmap to a temporary JPEG at quality 100 and uploads it with the name built in
     * loadTabMore; the server's returned avatar path is stored on success.
     */
    private void UploadAvatar(Bitmap bitmap) {
        File file = null;
        try {
            file = File.createTempFile("avatar_", null);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // file stays null only when createTempFile itself fails.
        if (file == null) {
            showToast("文件读取错误，请重试");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("studentid", studentID);
        params.put("access_token", token);
        params.put("avatar", avatar_local);
        params.put("file", file);
        doPost(Constants.getServiceUrl("get_avatar"), params,
                new HttpCallback() {

                    @Override
                    public void onFailure() {
                        showToast("更新头像失败，请检查网络");
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            // "avatar" is read before the status check, so a reply without it
                            // throws and neither toast is shown.
                            String avatar_url_ok = obj.getString("avatar");
                            if ("y".equals(status)) {
                                student.Avatar = avatar_url_ok;
                                dbUtil.updateStudent(student);
                                showToast("更新头像成功！");
                            } else {
                                showToast("上传出错，请重试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void dailyMenu(View view) {
        startActivity(new Intent(this, SendDailyMenuList.class));
    }

    /**
     * Dispatches on the request code: both image sources go through setUserImage; a completed
     * student switch restarts this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_IMAGE) {
            if (resultCode == RESULT_OK) {
                // A picker result without data would throw here.
                Uri uri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), uri);
                    setUserImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // photoUri is null when this instance did not launch the camera itself.
                if (photoUri == null) {
                    showToast("拍照错误");
                    return;
                }
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), photoUri);
                    setUserImage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } else if (requestCode == REQUEST_CHANGE_STUDENT) {
            if (resultCode == RESULT_OK) {
                // This instance finishes and a new one starts with the returned "schoolId" extra.
                finish();
                String schoolId = data.getStringExtra("schoolId");
                Intent intent = new Intent(this, StudentHomeActivity.class);
                intent.putExtra("schoolId", schoolId);
                startActivity(intent);
            }
        }
    }

    /**
     * Ignores a null bitmap; otherwise scales it through ImageUtil.zoomImage with 100 and 100,
     * shows it at once and uploads it.
     */
    private void setUserImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        bitmap = ImageUtil.zoomImage(bitmap, 100, 100);
        showToast("正在更换头像...");
        ((UserAvatar) findViewById(R.id.setting_user_avatar))
                .setImageBitmap(bitmap);
        UploadAvatar(bitmap);
    }

    /**
     * Opens the first contact group stored under key "4"; its local _Id is passed as a long
     * "groupid".
     */
    public void ZXSister(View view) {
        List<UserContact> contacts = dbUtil.getUserContact("4");
        if (contacts.size() > 0) {
            UserContact contact = contacts.get(0);
            startActivity(new Intent(this, ContactListActivity.class).putExtra(
                    "groupid", (long) contact._Id).putExtra("groupname", "知心姐姐"));
        } else {
            showToast("没有知心姐姐哦");
        }
    }


    /**
     * Back closes the open popup in the order version, photo, role; with none open the task moves
     * to the background instead of the activity finishing. Back is always consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (verDialogOn) {
                versionDialog.cancel();
                verDialogOn = false;
            } else if (photoDialogOn) {
                photoDialog.cancel();
                photoDialogOn = false;
            } else if (callDialogOn) {
                chooseRoleDialog.cancel();
                callDialogOn = false;
            } else {
                moveTaskToBack(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves search mode first; otherwise falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (isSearchMode) {
            isSearchMode = false;
            hideEdit(null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        getContacts();
    }

    /**
     * Shows a success toast for any reply the server returns, whatever its status.
     */
    HttpCallback updateresponseHandler = new HttpCallback() {

        @Override
        public void onFailure() {
            showToast("更新称谓失败");
        }

        @Override
        public void onResponse(String response) {
            showToast("更新称谓成功");
        }
    };

    /**
     * Handles get_rolename replies from loadTabMore: a "y" status stores the role name and writes
     * it into the More tab label.
     */
    HttpCallback responseHandler = new HttpCallback() {

        @Override
        public void onFailure() {
            showToast("获取称谓失败");
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject object = new JSONObject(response);
                if ("y".equals(object.getString("status"))) {
                    String rolename = object.getString("rolename");
                    student.RoleName = rolename;
                    dbUtil.updateStudent(student);
                    TextView nick = findViewById(R.id.more_nick);
                    nick.setText(rolename);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 轮播广告
     */

    private void initImageLoader() {
        // The same placeholder drawable covers loading, an empty address and failure; images are
        // cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.moren) // 加载前图片
                .showImageForEmptyUri(R.drawable.moren) // uri为空图片
                .showImageOnFail(R.drawable.moren) // 加载失败图片
                .cacheInMemory(true) // 内存缓存
                .cacheOnDisc(true) // SD卡缓存
                .build();
        // Configures the global ImageLoader once: priority NORM_PRIORITY - 2 (3), one size per
        // image in memory, MD5 disk file names and newest-first task order.
        ImageLoaderConfiguration imageLoaderCfg = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(options)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(imageLoaderCfg);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 获取轮播广告
     */
    private void initView() {
        // Requests the ad images for the student's school; on "y" it rebuilds imgurls, skipping
        // empty addresses, and calls initPager.
        final RequestParams params = new RequestParams();
        params.put("type", "1");
        params.put("school_id", student.SchoolId);
        doPost(Constants.getServiceUrl("get_shuffling_figure_top_six"), params,
                new HttpCallback() {

                    @Override
                    public void onFailure() {
                        showToast("获取广告图失败");
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if ("y".equals(obj.getString("status"))) {
                                JSONArray array = obj
                                        .getJSONArray("shufflingFigure");
                                imgurls.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject img = array.getJSONObject(i);
                                    ImageUrl url = new ImageUrl();
                                    url.Id = img.getInt("id");
                                    url.Imgurl = img.getString("img_url");
                                    if (!TextUtils.isEmpty(url.Imgurl)) {
                                        imgurls.add(url);
                                    }
                                }
                                initPager();
                            } else {
                                showToast(obj.getString("info"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Builds the ad list from imgurls, or from the placeholder array when none are loaded, then
     * gives the pager the padded views.
     */
    private void initPager() {
        cycleViewPager = (CycleViewPager) getFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content);

        if (imgurls.size() > 0) {
            // Server paths are relative and get the base address prepended.
            infos.clear();
            for (int i = 0; i < imgurls.size(); i++) {
                ADInfo info = new ADInfo();
                info.setUrl("http://school-app.example"
                        + imgurls.get(i).getImgurl());
                info.setId(imgurls.get(i).getId());
                infos.add(info);
            }
        } else {
            infos.clear();
            for (String imageUrl : imageUrls) {
                ADInfo info = new ADInfo();
                info.setUrl(imageUrl);
                info.setId(0);
                infos.add(info);
            }
        }

        // 首尾各多加一张，用于循环轮播
        views.clear();
        // With ads a1, a2, a3 the views become a3, a1, a2, a3, a1: n ads give n + 2 views, so the
        // pager can wrap around. One placeholder gives three views.
        views.add(ViewFactory.getImageView(this, infos.get(infos.size() - 1)
                .getUrl()));
        for (int i = 0; i < infos.size(); i++) {
            views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
        }
        views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
        // Pager setup is skipped when the fragment is not in the layout.
        if (cycleViewPager != null) {
            cycleViewPager.setCycle(true);
            cycleViewPager.setData(views, infos, mAdCycleViewListener);
            cycleViewPager.setWheel(true);
            // Slides advance every 5000 ms.
            cycleViewPager.setTime(5000);
            cycleViewPager.setIndicatorCenter();
        }
    }

    /**
     * Opens an ad page only while cycling is on and the ad has a non-zero id, so the placeholder
     * slide never opens anything.
     */
    private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {
        @Override
        public void onImageClick(ADInfo info, int position, View imageView) {
            if (cycleViewPager.isCycle()) {
                if (info.getId() != 0) {
                    startActivity(new Intent(StudentHomeActivity.this,
                            AdActivity.class).putExtra("id", info.getId())
                            .putExtra("type", "1")
                            .putExtra("url", "news.aspx"));
                }
            }
        }
    };

    // 课程表
    public void courseTable(View view) {
        // Opens the course timetable.
        startActivity(new Intent(this, CourseTableActivity.class));
    }

    /**
     * Marks a message as acknowledged when its read receipt arrives, then ends the ordered
     * broadcast; registered only after chat login succeeds.
     */
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");

            EMConversation conversation = EMChatManager.getInstance()
                    .getConversation(from);
            if (conversation != null) {
                // 把message设为已读
                EMMessage msg = conversation.getMessage(msgid);
                // An unknown conversation or message id is ignored.
                if (msg != null) {
                    msg.isAcked = true;
                }
            }
            abortBroadcast();
        }
    };

    /**
     * Each return to the screen refreshes credit and sign-in state, tells the chat manager it is
     * in the foreground and rebuilds both lists from the database.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sign("0");
        EMChatManager.getInstance().activityResumed();
        getNotificationItemList();
        getMessageItemList();
    }

    /**
     * 获取通知
     */
    public void getNotificationItemList() {
        // The student id is read again from preferences; arguments (id, 1, 0) select
        // notifications, as opposed to (id, 1, 1) for chat rows.
        notificationItems = dbUtil.getNotificationItemList(
                (int) preferences.getLong("studentId", 0), 1, 0);
        if (notificationItems == null) {
            notificationItems = new ArrayList<>();
        }

        // A new adapter is built on every call rather than the old one being updated.
        notificationItemAdapter = new NotificationItemAdapter(
                notificationItems, this);
        messageListLayout.setAdapter(notificationItemAdapter);
    }

    /**
     * 获取消息
     */
    public void getMessageItemList() {
        // Selects the chat summary rows written by updateMessageItem.
        messageItems = dbUtil.getNotificationItemList(
                (int) preferences.getLong("studentId", 0), 1, 1);
        if (messageItems == null) {
            messageItems = new ArrayList<>();
        }

        notificationItemAdapter = new NotificationItemAdapter(
                messageItems, this);
        echatListLayout.setAdapter(notificationItemAdapter);
    }


    // 校园表现
    public void schoolBehave(View v) {
        startActivity(new Intent(this, SchoolPerformActivity.class));
    }

    public void EducationNews(View v) {
        startActivity(new Intent(this, NewsActivity.class));
    }

    public void Kakaxiu(View v) {
        startActivity(new Intent(this, KakaxiuActivity.class));
    }

    /**
     * unregisterReceiver throws for a receiver that was never registered, which can happen for
     * ackMessageReceiver when chat login did not succeed; the catch absorbs it so super.onDestroy
     * still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            if (ackMessageReceiver != null) {
                unregisterReceiver(ackMessageReceiver);
            }
            if (msgReceiver != null) {
                unregisterReceiver(msgReceiver);
            }
            EMChatManager.getInstance().logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }


    /**
     * Reloads the notification list and shows the notification dot on each "Notification.CHANGED"
     * broadcast registered in onCreate.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            getNotificationItemList();
            msgDotView.setVisibility(View.VISIBLE);
        }
    };
}
