/*
 * Home screen for a logged-in teacher, built as a four-tab TabHost (school, message, contact,
 * more) with an ad carousel, a notification list, a chat list and a settings page. onCreate reads
 * the login data from the "user_info" preferences and loads the teacher record from the local
 * database by that id. It then posts to the server for ads, contacts and push state, and logs into
 * the chat SDK with the teacher's chat name and password. Chat messages and notification-change
 * broadcasts are written to or read from the local notification table and re-bound to the two
 * lists, with red dots marking new activity until the matching tab is opened. The more tab fills
 * its fields each time it is selected, and cache clearing, the version check and the avatar upload
 * name all depend on values computed there.
 */
package com.garvitra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.veldeza.http.GlideUtil;
import com.veldeza.http.HttpCallback;
import com.veldeza.http.RequestParams;
import com.veldeza.util.DataCleanManager;
import com.veldeza.util.FileUtils;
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
import com.garvitra.model.GetEScoreModelOpenRes;
import com.garvitra.model.ImageUrl;
import com.garvitra.model.NotificationItem;
import com.garvitra.model.Teacher;
import com.garvitra.model.User;
import com.garvitra.model.UserContact;
import com.garvitra.service.UpdateService;
import com.garvitra.utils.HttpUtils;
import com.google.gson.Gson;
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
 * Implements the pull-to-refresh listener, but onRefresh is empty; the lists are actually
 * refreshed by onResume, the broadcast receivers and delete.
 */
public class TeacherHomeActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {


    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick from a camera shot.
     */
    public static final int ACTION_CHOOSE = 0;
    public static final int ACTION_TAKE_PHOTO = 1;
    public static final int ACTION_CROP = 2;
    /**
     * Message codes sent from the eScore worker thread to handler: module open, module closed, or
     * a reply that could not be parsed.
     */
    public static final int WHAT_SUCCESS = 0;
    public static final int WHAT_FAIL = 1;
    public static final int WHAT_ERROR = 2;
    /**
     * Absolute path of the last file made by createImageFile; the camera result itself is read
     * back through photoUri.
     */
    String mCurrentPhotoPath;
    private ListLayout messageListLayout;
    private ListLayout echatListLayout;
    private LinearLayout leaderLayout;
    private LinearLayout teacherLayout;
    private ImageView avatarView;
    private TextView tvMoreSize;

    /**
     * Login data copied from the "user_info" preferences by getPrefs; each is an empty string or 0
     * when nothing is stored.
     */
    private String mobile = null;
    private String token = null;
    private String SchoolID = null;
    private int ID;
    /**
     * A value of 1 marks a leader account; it picks the visible layout in initLeader and the
     * target screen in CheckAttendance.
     */
    private int IsLeader;
    private SwitchButton pushButton;
    private TextView tvJifen;
    private Button btnSign;

    private Teacher teacher;
    private DbUtil dbUtil;
    private List<UserContact> userContacts = new ArrayList<>();

    private PopupLayout chooseSubjectDialog;
    private PopupLayout photoDialog;
    private PopupLayout versionDialog;

    /**
     * Track which popup is open, so that onKeyDown can close it on back instead of sending the
     * task to the background.
     */
    private boolean callDialogOn = false;
    private boolean photoDialogOn = false;
    private boolean verDialogOn = false;

    /**
     * Newer-release data read from the "update_url" preferences when the more tab opens;
     * do_Upgrade passes these to UpdateService.
     */
    private String versionName = null;
    private String downloadUrl = null;

    SharedPreferences preferences = null;

    /**
     * avatar_local is the upload file name rebuilt on every more-tab visit; uid is the teacher's
     * user id sent with every settings post; stateString holds the push state last sent, so the
     * success callback can store it.
     */
    private String avatar_url = null;
    private String avatar_local = null;
    private String uid = null;
    private String stateString = null;
    private String localVersionName = null;

    /**
     * Both version codes stay 0 until the more tab is first selected, so checkUpdate called before
     * that takes the up-to-date branch.
     */
    private int localVersionCode = 0;
    public int versionCode;
    /**
     * Type filter for the notification list; no code in this class assigns it, so it keeps its
     * default of 0 here.
     */
    public int types;
    /**
     * Summed size of the cache folders, recomputed on every more-tab visit; clearCache skips
     * cleaning while it is 0.
     */
    private long size = 0;

    // 广告图片轮播条
    private List<ImageUrl> imgurls = new ArrayList<ImageUrl>();
    /**
     * views holds the pager pages (every ad plus one extra copy at each end), infos holds the ad
     * data in order, and imgurls holds the server result.
     */
    private List<ImageView> views = new ArrayList<ImageView>();
    private List<ADInfo> infos = new ArrayList<ADInfo>();
    /**
     * Fallback source used when imgurls is empty; its single slot gives the pager one entry with
     * id 0, which the click listener ignores.
     */
    private String[] imageUrls = new String[1];
    private CycleViewPager cycleViewPager;
    /**
     * Opens the ad detail page only while cycling is on and the ad has a real server id;
     * placeholder entries carry id 0 and do nothing.
     */
    private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

        @Override
        public void onImageClick(ADInfo info, int position, View imageView) {
            if (cycleViewPager.isCycle()) {
                if (info.getId() != 0) {
                    startActivity(new Intent(TeacherHomeActivity.this, AdActivity.class)
                            .putExtra("id", info.getId()).putExtra("type", "2").putExtra("url", "news.aspx"));
                }
            }
        }
    };

    /**
     * A separate teacher copy and DbUtil for the more tab, reloaded on every visit so that
     * database edits made elsewhere are shown.
     */
    private Teacher teacherForMore;
    private DbUtil moredbUtil;
    /**
     * Rebuilt on every list refresh, so this field holds the adapter of whichever list was bound
     * last.
     */
    private NotificationItemAdapter notificationItemAdapter;
    private List<NotificationItem> notificationItems;
    private List<NotificationItem> messageItems;
    private TextView tvAttendance;
    private LinearLayout lastRowLayout;
    private LinearLayout attLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The init order matters. getPrefs supplies ID. findViews must run before initLeader.
        // initMy must set pushButton and avatarView before tab changes use them. initMsg loads
        // teacher before initView and initChat read its school id and chat login.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_teacher_home);
        String goto_flag = getIntent().getStringExtra("to");
        // A "to" extra jumps straight to the notification or homework list, but this activity
        // still completes its setup underneath, so going back lands here.
        if ("sendNotification".equals(goto_flag)) {
            Intent intent = new Intent(this, SendNotificationListActivity.class);
            startActivity(intent);
        } else if ("sendHomework".equals(goto_flag)) {
            Intent intent = new Intent(this, AssignHomeWorkListActivity.class);
            startActivity(intent);
        }

        dbUtil = new DbUtil(this);
        //注册设置小红点的广播
        IntentFilter filter = new IntentFilter("com.garvitra.ui.Notification.CHANGED");
        // Stays registered until onDestroy; each "Notification.CHANGED" broadcast reloads the
        // notification list and shows the message-tab dot.
        registerReceiver(receiver, filter);
        getPrefs();
        findViews();
        initLeader();
        initMy();
        initMsg();
        initTab();
        // initView's post is asynchronous, so the initCycleViewPager call below uses the fallback
        // entry; initView's callback rebuilds the pager once ad urls arrive.
        initView();//初始化广告轮播
        configImageLoader();
        initCycleViewPager();
        // Fetched on every launch and saved locally; updateMessageItem later looks chat senders up
        // in this data to get display names.
        getContacts();
        initChat();
    }

    /**
     * Missing keys fall back to "" or 0, so a cleared login yields teacher id 0 for the database
     * lookup in initMsg.
     */
    private void getPrefs() {
        preferences = getSharedPreferences("user_info", MODE_PRIVATE);
        mobile = preferences.getString("user_name", "");
        token = preferences.getString("user_token", "");
        ID = preferences.getInt("teacherid", 0);
        SchoolID = preferences.getString("school_id", "");
        IsLeader = preferences.getInt("is_leader", 0);

    }

    private void findViews() {
        messageListLayout = findViewById(R.id.message_list);
        tvAttendance = findViewById(R.id.manage_attendance);
        lastRowLayout = findViewById(R.id.lastRow);
        teacherLayout = findViewById(R.id.teacher);
        leaderLayout = findViewById(R.id.leader);
        attLayout = findViewById(R.id.attendance);
        echatListLayout = findViewById(R.id.e_message_list1);
    }

    private void initMsg() {

        contacts = findViewById(R.id.contacts);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TeacherHomeActivity.this, DialogActivity.class).putExtra("mobile", mobile).putExtra("token", token));
            }
        });

        // The logged-in teacher record, keyed by the stored teacher id; later methods read it for
        // the school id, chat credentials, push state and avatar.
        teacher = dbUtil.getLoginedTeacher(ID);
        uid = teacher.UserId;
        ImageView message_user_avatar = (UserAvatar) findViewById(R.id.message_user_avatar);
        // Avatar holds a server-relative path, so it is joined to the server base before loading;
        // an empty path shows the default image.
        if (!"".equals(teacher.Avatar)) {
            String image_url = "http://app.campus.example" + teacher.Avatar;
            GlideUtil.loadImg(message_user_avatar, image_url);
        } else {
            message_user_avatar.setImageResource(R.drawable.message_user);
        }
        TextView message_user_name = findViewById(R.id.message_user_name);
        message_user_name.setText(teacher.Name);
        TextView message_user_role = findViewById(R.id.message_user_role);

        // TypeId "1" marks a head teacher (班主任); other teachers show their SubjectId as the role
        // text.
        if (teacher.TypeId.equals("1")) {
            message_user_role.setText("班主任");
        } else {
            message_user_role.setText(teacher.SubjectId);
        }
        TextView message_user_school = findViewById(R.id.message_user_school);
        message_user_school.setText(teacher.SchoolName);

    }

    private void initMy() {

        avatarView = (UserAvatar) findViewById(R.id.setting_user_avatar);
        tvMoreSize = findViewById(R.id.more_size);
        btnSign = findViewById(R.id.btnSign);
        tvJifen = findViewById(R.id.more_jifen);

        tvJifen.setVisibility(View.GONE);
        chooseSubjectDialog = findViewById(R.id.more_choose_subject);
        photoDialog = findViewById(R.id.more_photo);
        versionDialog = findViewById(R.id.more_update);
        pushButton = findViewById(R.id.more_pushmsg);
        // Every toggle posts the new state. Only a "y" reply saves it into teacher.IsPush, which
        // the more tab later reads to preset the switch without asking the server.
        pushButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    stateString = "on";
                } else {
                    stateString = "off";
                }
                RequestParams params = new RequestParams();
                params.put("userid", uid);
                params.put("access_token", token);
                params.put("state", stateString);
                doPost(Constants.getServiceUrl("get_ispush"), params, new HttpCallback() {
                    @Override
                    public void onFailure() {
                        showToast("修改失败");
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            if (status.equals("y")) {
                                teacher.IsPush = stateString;
                                dbUtil.updateTeacher(teacher);
                            } else {
                                String info = jsonObject.getString("info");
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

    /**
     * Leaders see the leader grid and the attendance-count label; other teachers see the teacher
     * grid with the last row hidden.
     */
    private void initLeader() {
        if (IsLeader == 1) {
            tvAttendance.setText(R.string.attendance_count);
            teacherLayout.setVisibility(View.GONE);
            leaderLayout.setVisibility(View.VISIBLE);
        } else {
            lastRowLayout.setVisibility(View.GONE);
            teacherLayout.setVisibility(View.VISIBLE);
            leaderLayout.setVisibility(View.GONE);
        }

        // A long press goes straight to sending attendance, for leaders only; returning true
        // consumes the press for every user, so no click follows it.
        attLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (IsLeader == 1) {
                    Intent intent = new Intent(TeacherHomeActivity.this, SendAttendanceActivity.class);
                    intent.putExtra("type", "1");
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    private void initTab() {
        // The "tab" extra picks the start tab by index, in the order the tabs are added: 0 school,
        // 1 message, 2 contact, 3 more.
        int position = getIntent().getIntExtra("tab", 0);
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        LayoutInflater inflater = LayoutInflater.from(this);
        View school = inflater.inflate(R.layout.school, null);
        View message = inflater.inflate(R.layout.message, null);
        View contact1 = inflater.inflate(R.layout.contact1, null);
        View more = inflater.inflate(R.layout.more, null);
        tabHost.addTab(tabHost.newTabSpec("school").setIndicator(school).setContent(R.id.school_view));
        tabHost.addTab(tabHost.newTabSpec("message").setIndicator(message).setContent(R.id.message_view));
        tabHost.addTab(tabHost.newTabSpec("contact").setIndicator(contact1).setContent(R.id.contact_view2));
        tabHost.addTab(tabHost.newTabSpec("more").setIndicator(more).setContent(R.id.more_view));
        tabHost.setCurrentTab(position);
        // The two red-dot views are looked up after setup, because the receivers and the tab
        // listener below toggle them.
        msgDotView = findViewById(R.id.msg_dot);
        chatDotView = findViewById(R.id.chat_dot);


        // Each selection refreshes that tab's content from the database instead of from cached
        // fields, so changes made in other screens are shown.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Opening the message tab clears its dot and redraws the header avatar and role
                // from a freshly loaded teacher record.
                if ("message".equals(tabId)) {
                    msgDotView.setVisibility(View.INVISIBLE);
                    msgdbUtil = new DbUtil(TeacherHomeActivity.this);
                    teacherForMsg = msgdbUtil.getLoginedTeacher(ID);
                    UserAvatar message_user_avatar = findViewById(R.id.message_user_avatar);
                    if (teacherForMsg.Avatar != null && !teacherForMsg.Avatar.equals("")) {
                        String image_url = "http://app.campus.example" + teacherForMsg.Avatar;
                        GlideUtil.loadImg(message_user_avatar, image_url);
                    } else {
                        message_user_avatar.setImageResource(R.drawable.message_user);
                    }
                    TextView message_user_role = findViewById(R.id.message_user_role);
                    if (teacherForMsg.TypeId.equals("1")) {
                        message_user_role.setText("班主任");
                    } else {
                        message_user_role.setText(teacherForMsg.SubjectId);
                    }
                }
                // The contact tab clears the chat dot and redraws the same message-header views as
                // the message tab.
                if (tabId.equals("contact")) {
                    chatDotView.setVisibility(View.INVISIBLE);
                    msgdbUtil = new DbUtil(TeacherHomeActivity.this);
                    teacherForMsg = msgdbUtil.getLoginedTeacher(ID);
                    UserAvatar message_user_avatar = findViewById(R.id.message_user_avatar);
                    if (teacherForMsg != null && teacherForMsg.Avatar != null && !teacherForMsg.Avatar.equals("")) {
                        String image_url = "http://app.campus.example" + teacherForMsg.Avatar;
                        GlideUtil.loadImg(message_user_avatar, image_url);
                    } else {
                        message_user_avatar.setImageResource(R.drawable.message_user);
                    }

                    TextView message_user_role = findViewById(R.id.message_user_role);
                    if ("1".equals(teacherForMsg.TypeId)) {
                        message_user_role.setText("班主任");
                    } else {
                        message_user_role.setText(teacherForMsg.SubjectId);
                    }
                }
                if (tabId.equals("more")) {
                    moredbUtil = new DbUtil(TeacherHomeActivity.this);
                    teacherForMore = moredbUtil.getLoginedTeacher(ID);
                    TextView setting_user_name = findViewById(R.id.setting_user_name);
                    setting_user_name.setText(teacherForMore.Name);
                    TextView setting_class_name = findViewById(R.id.setting_class_name);
                    setting_class_name.setText(teacherForMore.SchoolName);
                    TextView more_nick = findViewById(R.id.more_nick);
                    String subjectId = teacherForMore.SubjectId;
                    // An empty SubjectId is filled from the server's rolename, written to the
                    // database and shown; a non-empty one is shown directly.
                    if (!"".equals(subjectId)) {
                        more_nick.setText(subjectId);
                    } else {
                        RequestParams paramsName = new RequestParams();
                        paramsName.put("userid", uid);
                        paramsName.put("access_token", token);
                        doPost(Constants.getServiceUrl("get_rolename"), paramsName, new HttpCallback() {
                            @Override
                            public void onFailure() {
                                showToast("获取称谓失败");
                            }

                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String rolename = jsonObject.getString("rolename");
                                    teacherForMore.SubjectId = rolename;
                                    moredbUtil.updateTeacher(teacherForMore);
                                    TextView more_nick = findViewById(R.id.more_nick);
                                    more_nick.setText(rolename);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }

                    try {
                        // The first assignment resets the total from any earlier visit. The cache
                        // dir, the app photo folder and the databases folder are then added, and
                        // an exception keeps the partial sum.
                        size = DataCleanManager.getFolderSize(getCacheDir());
                        size += DataCleanManager.getFolderSize(new File(FileUtils.BasePath + "_ESApp/photo"));
                        size += DataCleanManager.getFolderSize(new File("/data/data/" + getPackageName() + "/databases"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The raw total is shown with a " k" suffix and is not converted, so a sum of
                    // 2048 shows as "2048 k".
                    tvMoreSize.setText(String.format("%d k", size));
                    PackageManager pm = getPackageManager();
                    try {
                        PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                        localVersionCode = info.versionCode;
                        localVersionName = info.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    TextView moreVersion = findViewById(R.id.more_version);
                    moreVersion.setText(String.format("当前版本： %s", localVersionName));
                    SharedPreferences p = getSharedPreferences("update_url", MODE_PRIVATE);
                    ImageView dot = findViewById(R.id.more_new_icon);
                    dot.setVisibility(View.GONE);
                    versionCode = p.getInt("Version_Code", 0);
                    versionName = p.getString("Version_Name", "");
                    downloadUrl = p.getString("Download_Url", "");
                    // A stored newer code, say 12 against an installed 11, shows the new-version
                    // dot and switches the label to the latest version name; an equal or older
                    // code hides the dot.
                    if (versionCode > localVersionCode) {
                        dot.setVisibility(View.VISIBLE);
                        moreVersion.setText(String.format("最新版本： %s", versionName));
                    } else {
                        dot.setVisibility(View.INVISIBLE);
                    }
                    // This reads teacher, the record loaded in initMsg and kept current by the
                    // push toggle, not teacherForMore. For an unknown state the server is asked,
                    // and the switch is set only from an "on" or "off" state in a "y" reply.
                    String isPush = teacher.IsPush;
                    switch (isPush) {
                        case "on":
                            pushButton.setChecked(true);
                            break;
                        case "off":
                            pushButton.setChecked(false);
                            break;
                        default:
                            final RequestParams params = new RequestParams();
                            params.put("userid", uid);
                            params.put("access_token", token);
                            doPost(Constants.getServiceUrl("get_ispush"), params, new HttpCallback() {
                                @Override
                                public void onFailure() {
                                    showToast("获取推送状态失败");
                                }

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String status = jsonObject.getString("status");
                                        if (status.equals("y")) {
                                            String state = jsonObject.getString("state");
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

                    // The upload file name is built from the teacher id and the current
                    // 12-hour-clock hour, minute and second, with no zero padding: id 42 at
                    // 15:07:09 gives "42"+"3"+"7"+"9" = "42379.jpg". UploadAvatar sends this name,
                    // so the more tab must have been opened before an upload.
                    long timestamp = System.currentTimeMillis();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(timestamp);
                    int hour = calendar.get(Calendar.HOUR);
                    int minute = calendar.get(Calendar.MINUTE);
                    int second = calendar.get(Calendar.SECOND);
                    avatar_url = teacherForMore.Avatar;
                    avatar_local = String.valueOf(ID) + String.valueOf(hour) + String.valueOf(minute) + String.valueOf(second) + ".jpg";
                    if (!TextUtils.isEmpty(avatar_url)) {
                        avatar_url = "http://app.campus.example" + avatar_url;
                        GlideUtil.loadImg(avatarView, avatar_url);
                    } else {
                        avatarView.setImageResource(R.drawable.message_user);
                    }
                }
            }
        });

    }

    /**
     * Requests the school's ad images with type "2". A "y" reply replaces imgurls and rebuilds the
     * pager; any other status shows the server's info text.
     */
    private void initView() {
        RequestParams luboParam = new RequestParams();
        luboParam.put("type", "2");
        luboParam.put("school_id", teacher.SchoolId);
        doPost(Constants.getServiceUrl("get_shuffling_figure_top_six"), luboParam, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("获取广告图失败");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if ("y".equals(status)) {
                        JSONArray array = json.getJSONArray("shufflingFigure");
                        imgurls.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            ImageUrl url = new ImageUrl();
                            // Each ad keeps its server id, which the click listener later uses to
                            // open the detail page.
                            url.Id = obj.getInt("id");
                            url.Imgurl = obj.getString("img_url");
                            imgurls.add(url);
                        }
                        initCycleViewPager();
                    } else {
                        showToast(json.getString("info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pages are built as [last ad, every ad in order, first ad], giving infos.size()+2 views: ads
     * A, B, C give C, A, B, C, A. infos itself holds only the real ads, in order.
     */
    private void initCycleViewPager() {
        // The pager is a fragment declared in the layout, so it is looked up again on each rebuild
        // rather than created.
        cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
        if (imgurls.size() > 0) {
            infos.clear();
            for (int i = 0; i < imgurls.size(); i++) {
                ADInfo info = new ADInfo();
                info.setUrl("http://app.campus.example" + imgurls.get(i).getImgurl());
                info.setId(imgurls.get(i).getId());
                infos.add(info);
            }
        } else {
            infos.clear();
            for (String s : imageUrls) {
                ADInfo info = new ADInfo();
                info.setUrl(s);
                info.setId(0);
                infos.add(info);
            }
        }
        views.clear();
        // infos is never empty at this point, because the fallback branch always adds one entry,
        // so get(size-1) and get(0) are in range.
        views.add(ViewFactory.getImageView(this, infos.get(infos.size() - 1).getUrl()));
        for (int i = 0; i < infos.size(); i++) {
            views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
        }
        views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
        // 设置循环，在调用setData方法前调用
        cycleViewPager.setCycle(true);
        cycleViewPager.setData(views, infos, mAdCycleViewListener);
        // 设置轮播
        cycleViewPager.setWheel(true);
        // 设置轮播时间
        cycleViewPager.setTime(5000);
        // 设置圆点指示图标组居中显示
        cycleViewPager.setIndicatorCenter();
    }

    /**
     * Initializes the global ImageLoader on every onCreate. It uses one placeholder for loading,
     * empty and failed images, memory and disk caching, MD5 disk file names, lowered thread
     * priority and LIFO order, so the most recently requested image loads first.
     */
    private void configImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.moren)          //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.moren)  //设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.moren)       //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)                     //设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)                       //设置下载的图片是否缓存在SD卡中
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public void sign(View view) {
        sign("1");
    }

    /**
     * Type "1" is a user sign-in and "0" a silent status check from onResume. The button is
     * disabled when signing in, or when the check reports already signed in today (今日已签到). Only a
     * real sign-in shows a toast. On "y" the credit total goes into tvJifen either way.
     */
    public void sign(final String type) {
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        // The token is read fresh from preferences here rather than taken from the token field.
        params.put("access_token", preferences.getString("user_token", null));
        params.put("type", type);
        doPost(Constants.getServiceUrl("get_credit"), params, new HttpCallback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if (status.equals("y")) {
                        String info = json.getString("info");
                        if (type.equals("1") || info.equals("今日已签到")) {
                            btnSign.setEnabled(false);
                            btnSign.setText("今日已签到");
                            if (type.equals("1"))
                                showToast(info);
                        }
                        tvJifen.setText(String.valueOf(json.getInt("credit")));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs into the chat SDK with the teacher's chat name and password. Only after success are the
     * new-message and ack receivers registered, the unread counts pushed into the local list, and
     * groups and conversations loaded through runOnUiThread.
     */
    private void initChat() {

        EMChatManager.getInstance().login(teacher.HXName, teacher.HXPwd, new EMCallBack() {//回调
            @Override
            public void onSuccess() {

                msgReceiver = new TeacherHomeActivity.NewMessageBroadcastReceiver();
                IntentFilter msgFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
                // Priority 3 on an ordered broadcast lets these receivers run ahead of
                // lower-priority ones, which each receiver's abortBroadcast then stops from
                // receiving it.
                msgFilter.setPriority(3);
                registerReceiver(msgReceiver, msgFilter);

                IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
                ackMessageIntentFilter.setPriority(3);
                registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
                EMChat.getInstance().setAppInited();
                //更新聊天列表未读数
                getUnreadMsg();

                runOnUiThread(new Runnable() {
                    public void run() {
                        EMGroupManager.getInstance().loadAllGroups(); //获取群聊列表
                        EMChatManager.getInstance().loadAllConversations();  //获取最近聊天列表
                    }
                });
            }

            @Override
            public void onError(int i, final String s) {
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
     * Stores the new message as a chat-list entry with count -1 (one new message), re-binds the
     * chat list and shows the chat dot. Errors are logged, so abortBroadcast still runs.
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("from");
            String msgid = intent.getStringExtra("msgid");
            EMMessage message = EMChatManager.getInstance().getMessage(msgid);
            try {
                updateMessageItem(from, message, -1);
                getMessageItemList();
                chatDotView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            abortBroadcast();
        }
    }

    private Handler mHandler = new Handler();

    /**
     * Marks the acknowledged message as acked when both its conversation and the message are found
     * locally, then stops the broadcast.
     */
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                EMMessage msg = conversation.getMessage(msgid);
                if (msg != null) {
                    msg.isAcked = true;
                }
            }
            abortBroadcast();
        }
    };
    /**
     * Stays null until chat login succeeds; onDestroy unregisters it only when it is set.
     */
    private TeacherHomeActivity.NewMessageBroadcastReceiver msgReceiver;

    /**
     * Writes one list entry per conversation that has unread messages, using its last message for
     * the preview and the conversation's unread count. Messages flagged is_voice_call are skipped;
     * a failure on one conversation is logged and the loop goes on to the next.
     */
    public void getUnreadMsg() {
        EMChatManager chatManager = EMChatManager.getInstance();
        if (chatManager == null) {
            return;
        }
        List<String> unreadNames = chatManager.getConversationsUnread();
        for (String name : unreadNames) {
            EMConversation conversation = chatManager.getConversation(name);   //获取单个聊天列表对象
            EMMessage lastMessage = conversation.getLastMessage();    //获取单个聊天列表最后一条消息，为了获取表头信息
            if (lastMessage.getBooleanAttribute("is_voice_call", false)) {   //跳过语音通话消息
                continue;
            }
            String remoteId = lastMessage.getFrom();   //获取发送此条消息的环信号
            try {
                updateMessageItem(remoteId, lastMessage, conversation.getUnreadMsgCount());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Bringing the running activity back with a new intent re-syncs the unread chat counts
        // into the list.
        getUnreadMsg();
    }

    /**
     * from must be a chat name whose character 11 is the role digit and whose characters from 12
     * on are the user id: "13800000000257" gives roleId 2 and userId 57. The title comes from the
     * local contact, else from the message's userName attribute, else the raw chat name.
     */
    public void updateMessageItem(String from, EMMessage message, int count) {
        int roleId = Integer.parseInt(from.substring(11, 12));
        int userId = Integer.parseInt(from.substring(12));
        NotificationItem n = new NotificationItem();
        User u = dbUtil.getUserByContactId(roleId, userId);
        n.Title = u.Name != null ? u.Name : message.getStringAttribute("userName", from);
        n.Avatar = message.getStringAttribute("avatar", "");
        n.ContactRoleId = roleId;
        n.ContactUserId = userId;
        n.HXName = from;
        long sendTime = message.getMsgTime();
        n.LastSendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sendTime));
        // Only text messages keep their body; image, voice and any other type store fixed labels
        // (图片, 语音, 文件) with MsgType 2, 3 and 4.
        if (message.getType() == EMMessage.Type.TXT) {
            n.MsgType = 1;
            n.Content = ((TextMessageBody) message.getBody()).getMessage();
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            n.MsgType = 2;
            n.Content = "图片";
        } else if (message.getType() == EMMessage.Type.VOICE) {
            n.MsgType = 3;
            n.Content = "语音";
        } else {
            n.MsgType = 4;
            n.Content = "文件";
        }
        // UserId, RoleId 2 and Type 1 match the filter used by getMessageItemList, so this row
        // appears in the chat list. Count is stored negated: 3 unread becomes -3, and a single
        // broadcast message -1.
        n.UserId = ID;
        n.RoleId = 2;
        n.Type = 1;
        n.Count = -count;
        dbUtil.updateNotification(n);
    }

    /**
     * The view's tag must hold the notification id as text. After the deletion both lists are
     * rebuilt, because the entry may belong to either.
     */
    public void delete(View view) {
        int id = Integer.parseInt(view.getTag().toString());
        dbUtil.deleteNotificationItem(id);
        view.setVisibility(View.GONE);
        getNotificationItemList();
        getMessageItemList();
    }

    /**
     * Opens a chat with a fixed customer-service account id; the "kf" avatar marker is passed on
     * to ChatActivity.
     */
    public void Zxkf(View v) {
        Intent intent = new Intent(this, ChatActivity.class).putExtra("userName", "e校通客服")
                .putExtra("userId", "1234567890141").putExtra("avatar", "kf");
        startActivity(intent);
    }

    public void clearText(View v) {
    }

    public void contacts(View view) {
    }

    /**
     * Parses the groups and their users into userContacts and saves the whole list through
     * addUserContact. A group with an empty users array keeps Users null, and remark is optional.
     * Any exception shows the generic failure toast, and nothing is saved.
     */
    public void getContacts() {
        final RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("token", token);
        doPost(Constants.getServiceUrl("get_teacher_contacts"), params, new HttpCallback() {

            @Override
            public void onFailure() {
                showToast("亲，数据塞车了");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    if (status.equals("y")) {
                        JSONArray arr = json.getJSONArray("contacts");
                        // Cleared first, so that a repeat call does not duplicate groups.
                        userContacts.clear();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            UserContact c = new UserContact();
                            c.GrpId = obj.getInt("groupid");
                            c.GrpName = obj.getString("groupname");

                            JSONArray arrUsers = obj.getJSONArray("users");
                            if (arrUsers.length() > 0) {
                                c.Users = new ArrayList<>();
                                for (int j = 0; j < arrUsers.length(); j++) {
                                    JSONObject objUser = arrUsers.getJSONObject(j);
                                    User u = new User();
                                    u.Avatar = objUser.getString("avatar");
                                    u.ContactId = objUser.getInt("contactid");
                                    u.TypeId = objUser.getInt("type");
                                    u.Name = objUser.getString("name");
                                    u.RoleName = objUser.getString("rolename");
                                    u.UserId = objUser.getInt("userid");
                                    u.HXName = objUser.getString("hxname");
                                    if (objUser.has("remark")) {
                                        u.Remark = objUser.getString("remark");
                                    }

                                    c.Users.add(u);
                                }
                            }
                            userContacts.add(c);
                        }
                        dbUtil.addUserContact(userContacts);
                    } else {
                        String info = json.getString("info");
                        showToast(info);
                    }
                } catch (Exception e) {
                    showToast("亲，数据塞车了");
                }
            }
        });
    }

    public void Assign_Homework(View v) {
        Intent intent = new Intent(this, AssignHomeWorkListActivity.class);
        startActivity(intent);
    }

    public void Send_Notification(View v) {// 创建通知
        Intent intent = new Intent(this, SendNotificationListActivity.class);
        startActivity(intent);
    }

    public void addVote(View v) {
        Intent intent = new Intent(this, AddVote.class);
        startActivity(intent);
    }

    public void hideEdit(View v) {
    }

    public void showEdit(View v) {
    }

    public void Hot_News(View v) {
        Intent intent = new Intent(this, HotNewsActivity.class);
        startActivity(intent);
    }

    public void System_Notification(View v) {
        Intent intent = new Intent(this, SystemNotificationActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the first contact group of type "4" and passes its local _Id as a long group id; with
     * no such group a toast is shown instead.
     */
    public void ZXSister(View v) {
        List<UserContact> l = dbUtil.getUserContact("4");
        if (l.size() > 0) {
            UserContact c = l.get(0);
            startActivity(new Intent(this, ContactListActivity.class)
                    .putExtra("groupid", (long) c._Id).putExtra("groupname", "知心姐姐"));
        } else {
            showToast("没有知心姐姐哦");
        }
    }
    //查看考勤

    public void CheckAttendance(View v) {
        // Leaders get the school-wide statistics view with type 1; other teachers go to the screen
        // for sending attendance.
        if (IsLeader == 1) {
            startActivity(new Intent(this, AttendanceStaticActivity.class).putExtra("school_id", SchoolID).putExtra("type", 1));
        } else {
            startActivity(new Intent(this, SendAttendanceActivity.class).putExtra("type", "1"));
        }
    }

    //查看通知情况
    public void CheckNotification(View v) {
        // AttendanceStaticActivity receives an int type: 2 here, 3 for homework, 4 for the
        // attendance list, 5 and 6 for scores.
        startActivity(new Intent(this, AttendanceStaticActivity.class).putExtra("school_id", SchoolID).putExtra("type", 2));
    }

    //查看作业情况
    public void CheckHomework(View v) {
        startActivity(new Intent(this, AttendanceStaticActivity.class).putExtra("school_id", SchoolID).putExtra("type", 3));
    }

    //去考勤管理列表
    public void goAttendanceList(View v) {
        startActivity(new Intent(this, AttendanceStaticActivity.class)
                .putExtra("school_id", SchoolID).putExtra("type", 4));
    }

    /**
     * Checks on a worker thread whether module 1 is open, because sendGet blocks. The result goes
     * back through handler: status "1" opens the scores screen, any other status shows the closed
     * notice, and a null parse shows a retry message.
     */
    public void eScore(View v) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = Constants.getServiceUrl("get_module_is_open") + "?moduleId=1";
                String rst = HttpUtils.sendGet(url);
                Gson gson = new Gson();
                GetEScoreModelOpenRes res = gson.fromJson(rst, GetEScoreModelOpenRes.class);
                Message msg = handler.obtainMessage();
                if (res != null) {
                    if ("1".equals(res.getStatus())) {
                        msg.what = WHAT_SUCCESS;
                    } else {
                        msg.what = WHAT_FAIL;
                    }
                } else {
                    msg.what = WHAT_ERROR;
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    public void eScoreMy(View v) {
        startActivity(new Intent(this, AttendanceStaticActivity.class)
                .putExtra("school_id", SchoolID).putExtra("type", 6).putExtra("user_id", ID));
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and may start activities and show toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SUCCESS:
                    startActivity(new Intent(TeacherHomeActivity.this, AttendanceStaticActivity.class).putExtra("school_id", SchoolID).putExtra("type", 5).putExtra("user_id", ID));
                    break;
                case WHAT_FAIL:
                    showToast("假期维护中，积分暂未开启，敬请期待！");
                    break;
                case WHAT_ERROR:
                    showToast("请稍候重试");
                    break;
                default:
                    break;
            }
        }
    };

    public void askfor1(View v) {
        startActivity(new Intent(this, ManagementForLeaveActivity.class));
    }

    public void chooseRole(View v) {
        chooseSubjectDialog.show();
        callDialogOn = true;
    }

    static class GetEscoreOpenTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }

    /**
     * The button tag selects the subject: 1 语文, 2 数学, 3 英语, and any other tag leaves rolename
     * null. The label, teacher.SubjectId and the database are updated at once, before the server
     * replies; the reply only decides which toast is shown.
     */
    public void setRole(View v) {
        String rolename = null;
        String tag = (String) v.getTag();
        int type = Integer.parseInt(tag);
        switch (type) {
            case 1:
                rolename = "语文";
                break;
            case 2:
                rolename = "数学";
                break;
            case 3:
                rolename = "英语";
                break;
            default:
                break;
        }
        final String finalRolename = rolename;
        final RequestParams params = new RequestParams();
        params.put("userid", uid);
        params.put("access_token", token);
        params.put("rolename", finalRolename);
        doPost(Constants.getServiceUrl("get_rolename"), params, new HttpCallback() {
            @Override
            public void onFailure() {
                showToast("更改科目失败");
            }

            @Override
            public void onResponse(String response) {
                showToast("更改科目成功");
            }
        });
        chooseSubjectDialog.cancel();
        callDialogOn = false;
        TextView more_nick = findViewById(R.id.more_nick);
        more_nick.setText(finalRolename);
        teacher.SubjectId = finalRolename;
        dbUtil.updateTeacher(teacher);
    }

    public void Set_Avatar(View v) {
        photoDialog.show();
        photoDialogOn = true;
    }

    /**
     * Asks any openable JPEG provider for an image; the result arrives in onActivityResult under
     * ACTION_CHOOSE, and the popup closes right away.
     */
    public void Selecting_LocalPhoto(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        startActivityForResult(intent, ACTION_CHOOSE);
        photoDialog.cancel();
        photoDialogOn = false;
    }

    private Uri photoUri;

    /**
     * The camera writes straight into a file made by createImageFile. photoUri is kept because,
     * with EXTRA_OUTPUT set, the result intent need not carry the image. If no camera app resolves
     * or the file cannot be made, nothing starts, but the popup still closes.
     */
    public void Taking_Photo(View v) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                photoUri = getUri(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO);
            }
        }
        photoDialog.cancel();
        photoDialogOn = false;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique number between the prefix and the suffix, so two shots
        // taken in the same second still get distinct files.
        File image = File.createTempFile(imageFileName,  /* prefix */".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public void modifyPassword(View v) {
        Intent i = new Intent();
        i.setClass(this, ModifyPasswordActivity.class);
        startActivity(i);
    }

    public void myCredit(View v) {
    }

    /**
     * Relies on size from the last more-tab visit, where 0 means there is nothing to clear.
     * Otherwise it clears the internal cache, the app photo folder and the news table, using its
     * own DbUtil that it closes, and shows 0k.
     */
    public void clearCache(View v) {
        if (size != 0) {
            DataCleanManager.cleanInternalCache(this);
            DataCleanManager.cleanCustomCache(FileUtils.BasePath + "_ESApp/photo");
            DbUtil dbUtil = new DbUtil(this);
            dbUtil.deleteAll("news");
            dbUtil.close();
            showToast("清除缓存成功！");
            tvMoreSize.setText("0k");
        } else {
            showToast("没有缓存了，无需清理");
        }
    }

    /**
     * A newer stored version opens the upgrade popup. Otherwise it reports that the app is up to
     * date and deletes every file in the APK download folder; any error, including a missing
     * folder, is only logged.
     */
    public void checkUpdate(View v) {
        if (versionCode > localVersionCode) {
            versionDialog.show();
            verDialogOn = true;
        } else {
            showToast("已经是最新的版本啦");
            try {
                File file = new File(FileUtils.GetApkPath());
                File[] files = file.listFiles();
                for (File temp : files) {
                    temp.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts UpdateService with the stored version and the full download URL unless the service is
     * already running; the popup closes in both cases.
     */
    public void do_Upgrade(View v) {
        boolean isService = UpdateService.isMyServiceRunning(this);
        if (isService) {
            showToast("正在下载新版本");
        } else {
            Intent intent = new Intent(this, UpdateService.class);
            intent.putExtra("versionCode", versionCode);
            intent.putExtra("versionName", versionName);
            intent.putExtra("url", "http://app.campus.example" + downloadUrl);
            startService(intent);
        }
        versionDialog.cancel();
        verDialogOn = false;
    }

    public void cancel_Upgrade(View v) {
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
     * Clears all login data and blanks the saved password, then relaunches the app's launcher
     * activity with CLEAR_TOP. It logs out of chat, ignoring a failure to open the chat database,
     * and then finishes this screen.
     */
    public void Logout(View v) {
        SharedPreferences p = getSharedPreferences("user_info", MODE_PRIVATE);
        p.edit().clear().apply();
        p = getSharedPreferences("Login_State", MODE_PRIVATE);
        p.edit().putString("PASSWORD", "").apply();
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        try {
            EMChatManager.getInstance().logout();
        } catch (SQLiteCantOpenDatabaseException ex) {

        }
        finish();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a temp file in the default temp directory (a null
     * suffix gives ".tmp") and posts it with avatar_local as its name. A write failure is logged
     * and the post still goes out. On "y" the returned server path is saved to teacher.Avatar.
     */
    private void UploadAvatar(Bitmap bitmap) {
        showToast("正在更换头像...");
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = null;
        try {
            image = File.createTempFile(timeStamp,  /* prefix */
                    null         /* suffix */
            );
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (image == null) {
            showToast("文件读取失败，请重试");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("userid", uid);
        params.put("access_token", token);
        params.put("avatar", avatar_local);
        params.put("file", image);

        doPost(Constants.getServiceUrl("get_avatar"), params, new HttpCallback() {

            @Override
            public void onFailure() {
                showToast("更新头像失败，请检查网络");
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // avatar is read before status is checked, so a reply without it lands in the
                    // JSON catch and shows the parser's message.
                    String avatar = json.getString("avatar");
                    if ("y".equals(status)) {
                    /* 更新数据库中的头像 */
                        teacher.Avatar = avatar;
                        dbUtil.updateTeacher(teacher);
                        showToast("更新头像成功！");
                    } else {
                        showToast("上传出现问题，请重试");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    /**
     * Empty; the back key is consumed in onKeyDown, which closes a popup or moves the task to the
     * background instead of finishing.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_CHOOSE) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Bitmap bitmap = null;
                try {
                    // The picked image is decoded from the returned content uri and uploaded
                    // without a preview; a decode failure is only logged.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    UploadAvatar(bitmap);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == ACTION_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // Without photoUri there is no file to read back, so an error toast is shown
                // instead.
                if (photoUri == null) {
                    showToast("拍照错误");
                    return;
                }
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                    // In the camera case the preview is set before uploading, so the new avatar is
                    // shown even while the post is still running.
                    UserAvatar avatar = findViewById(R.id.setting_user_avatar);
                    avatar.setImageBitmap(bitmap);
                    UploadAvatar(bitmap);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes one popup at a time, checked in the order version, photo, subject. With none
        // open, the task moves to the background so this home screen stays alive. Returning true
        // stops any further back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (verDialogOn) {
                versionDialog.cancel();
                verDialogOn = false;
            } else if (photoDialogOn) {
                photoDialog.cancel();
                photoDialogOn = false;
            } else if (callDialogOn) {
                chooseSubjectDialog.cancel();
                callDialogOn = false;
            } else {
                //退回到后台
                moveTaskToBack(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

//返回到前台并发送签到
    @Override
    protected void onResume() {
        // Each return to the foreground silently checks today's sign-in, tells the chat SDK the
        // app is active, and rebinds both lists from the database.
        super.onResume();
        sign("0");
        EMChatManager.getInstance().activityResumed();
        getNotificationItemList();
        getMessageItemList();
    }

    //显示通知中心的消息列表
    public void getNotificationItemList() {
        // Loads the entries for this teacher with role 2 and type types; a null result becomes an
        // empty list, so the layout gets an adapter either way.
        notificationItems = dbUtil.getNotificationItemList(preferences.getInt("teacherid", 0), 2, types);
        if (notificationItems == null) {
            notificationItems = new ArrayList<NotificationItem>();
        }
        notificationItemAdapter = new NotificationItemAdapter(notificationItems, this);
        messageListLayout.setAdapter(notificationItemAdapter);
    }

    //显示聊天的消息列表
    public void getMessageItemList() {
        // Type 1 rows are the chat entries written by updateMessageItem.
        messageItems = dbUtil.getNotificationItemList(preferences.getInt("teacherid", 0), 2, 1);
        if (messageItems == null) {
            messageItems = new ArrayList<NotificationItem>();
        }
        notificationItemAdapter = new NotificationItemAdapter(messageItems, this);
        echatListLayout.setAdapter(notificationItemAdapter);
    }

    //发送每日食谱
    public void sendDailyMenu(View v) {
        startActivity(new Intent(this, SendDailyMenu.class));
    }

    //查看课程表
    public void CourseTable(View v) {
        startActivity(new Intent(this, CourseTableActivity.class));
    }

    //发送成绩
    public void SendSchoolPerform(View v) {
        startActivity(new Intent(this, SendSchoolPerformActivity.class));
    }

    //去教育资讯列表
    public void EducationNews(View v) {
        startActivity(new Intent(this, NewsActivity.class));
    }

    public void Kakaxiu(View v) {
        startActivity(new Intent(this, KakaxiuActivity.class));
    }

    //广播--设置小红点
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getNotificationItemList();
            msgDotView.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Set in initTab; the receivers show the dots and the tab listener hides them.
     */
    private View msgDotView;
    private View chatDotView;
    private DbUtil msgdbUtil;
    private Teacher teacherForMsg;
    private Button contacts;

    @Override
    protected void onDestroy() {
        // Unregisters the receivers and logs out of chat inside one try, so any exception is
        // logged and super.onDestroy still runs.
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
