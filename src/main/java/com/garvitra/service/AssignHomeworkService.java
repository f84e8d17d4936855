/*
 * Uploads a teacher's homework assignment in the background and shows its progress in a system
 * notification. onHandleIntent first posts a notification under a fresh id from the static HID
 * counter. It then reads the form fields and attachments from the intent extras and sends them as
 * one multipart POST, run synchronously on the service's worker thread. The outcome text is stored
 * in sendResult, and updateNotification reposts it under the same HID so it replaces the first
 * notification. When the server reports success, the returned homework id and the sent fields are
 * saved locally through saveToLocalDb.
 */
package com.garvitra.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
import com.garvitra.model.HomeWork;
import com.garvitra.model.SendNotificationRes;
import com.garvitra.ui.R;
import com.garvitra.ui.TeacherHomeActivity;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AssignHomeworkService extends IntentService {
    public static final String ACTION_ASSIGN_HOMEWORK = "com.garvitra.service.action.ASSIGN_HOMEWORK";
    /**
     * Shared by all instances and incremented once per handled assign intent, so each assignment
     * gets its own notification id, starting at 1, while that assignment's status updates
     * overwrite it.
     */
    public static int HID = 0;
    /**
     * Text the notification shows; it starts as the in-progress text and is replaced with the
     * outcome before each updateNotification call.
     */
    private String sendResult = "正在发送";

    public AssignHomeworkService() {
        super("AssignHomeworkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent or any other action is ignored, and no notification is posted.
            if (ACTION_ASSIGN_HOMEWORK.equals(action)) {
                PendingIntent pendingIntent = getPendingIntent();
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("布置作业")
                        .setContentText(sendResult)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .build();
                // The increment happens before notify, so this post and every later
                // updateNotification call for this job use the same new id.
                getNotificationManager().notify(++HID, notification);
                System.err.println("HID:" + HID);
                String subject = intent.getStringExtra("subject");
                String receivers = intent.getStringExtra("receivers");
                String mobile = intent.getStringExtra("mobile");
                String access_token = intent.getStringExtra("access_token");
                String content = intent.getStringExtra("content");
                String receiverNames = intent.getStringExtra("receivernames");
                // The attachment lists and the video are read as Serializable extras; a missing
                // extra gives null and is skipped below.
                @SuppressWarnings("unchecked")
                List<File> filePaths = (List<File>) intent.getSerializableExtra("files");
                @SuppressWarnings("unchecked")
                List<File> imagePaths = (List<File>) intent.getSerializableExtra("image");
                File video = (File) intent.getSerializableExtra("video");
                String teacherName = intent.getStringExtra("teacherName");
                // Defaults to -1 when no teacher id was supplied; the value is used only for the
                // local record.
                int teacherId = intent.getIntExtra("teacherId", -1);
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("subject", subject)
                        .addFormDataPart("receivers", receivers)
                        .addFormDataPart("mobile", mobile)
                        .addFormDataPart("access_token", access_token)
                        .addFormDataPart("content", content)
                        .addFormDataPart("receivernames", receiverNames);
                // The single video part goes under the field name video with an AMR audio media
                // type and a timestamp file name.
                if (video != null) {
                    builder = builder.addFormDataPart("video",
                            getTimeStampFileName(video),
                            RequestBody.create(MediaType.parse("audio/AMR"), video));
                }
                if (imagePaths != null && !imagePaths.isEmpty()) {
                    // Each image becomes its own part named by its list index (image0, image1 and
                    // so on); file attachments below follow the same scheme with files0, files1.
                    for (int i = 0; i < imagePaths.size(); i++) {
                        File img = imagePaths.get(i);
                        String name = getTimeStampFileName(img);
                        builder.addFormDataPart("image" + i, name,
                                RequestBody.create(MediaType.parse("image/*"), img));
                    }
                }
                if (filePaths != null && !filePaths.isEmpty()) {
                    for (int i = 0; i < filePaths.size(); i++) {
                        File filePath = filePaths.get(i);
                        String name = getTimeStampFileName(filePath);
                        builder.addFormDataPart("files" + i, name,
                                RequestBody.create(MediaType.parse("*/*"), filePath));
                    }
                }
                String servUrl = Constants.getServiceUrl("add_homework");
                Request request = new Request.Builder()
                        .url(servUrl)
                        .post(builder.build())
                        .build();
                // 1800 seconds is 30 minutes for each of connect, write and read, so a slow upload
                // of large attachments is not cut off early.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(1800, TimeUnit.SECONDS)
                        .writeTimeout(1800, TimeUnit.SECONDS)
                        .readTimeout(1800, TimeUnit.SECONDS)
                        .build();
                try {
                    // execute blocks the calling thread, which here is the IntentService worker
                    // thread rather than the main thread; queued intents are handled one at a
                    // time.
                    Response response = client.newCall(request).execute();
                    ResponseBody body = response.body();
                    if (body != null) {
                        String str = body.string();
                        SendNotificationRes res = new Gson().fromJson(str, SendNotificationRes.class);
                        // Only the exact status y counts as success; any other status shows the
                        // server's info text and saves nothing locally.
                        if ("y".equals(res.getStatus())) {
                            // The id arrives as a string; a non-numeric value throws
                            // NumberFormatException, which the catch below turns into the generic
                            // failure text, and nothing is saved.
                            saveToLocalDb(Integer.parseInt(res.getHwid()),
                                    content,
                                    receiverNames,
                                    subject,
                                    teacherId,
                                    teacherName);
                            System.err.println("作业发布成功");
                            sendResult = "作业发送成功";
                            updateNotification();
                        } else {
                            sendResult = res.getInfo();
                            updateNotification();
                        }
                    } else {
                        sendResult = "亲，数据塞车了";
                        updateNotification();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult = "亲，数据塞车了";
                    updateNotification();
                }
            }
        }
    }

    @NonNull
    private String getTimeStampFileName(File file) {
        // Builds the name from the current time (pattern yyyyMMdd-HHmmss) plus everything from the
        // first dot of the original name, so report.final.pdf keeps .final.pdf; attachments named
        // within the same second get the same name and are told apart only by their part names.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);
        String format = sf.format(new Date());
        // files without an extension get none appended
        int dotIndex = file.getName().indexOf(".");
        String extension = dotIndex >= 0 ? file.getName().substring(dotIndex) : "";
        return format + extension;
    }

    /**
     * Rebuilds the whole notification, because posting again with the same id replaces the old one
     * instead of merging with it.
     */
    private void updateNotification() {
        PendingIntent pendingIntent = getPendingIntent();
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("布置作业")
                .setContentText(sendResult)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        getNotificationManager().notify(HID, notification);
    }

    @NonNull
    private NotificationManagerCompat getNotificationManager() {
        return NotificationManagerCompat.from(this);
    }

    /**
     * Opens TeacherHomeActivity in a fresh task with the extra to set to sendHomework; because the
     * request code is 0 and FLAG_UPDATE_CURRENT is set, the one PendingIntent is reused and its
     * extras are refreshed on each call.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, TeacherHomeActivity.class);
        intent.putExtra("to", "sendHomework");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Stores the sent homework under the server id with the current time formatted as yyyy-MM-dd
     * HH:mm:ss, then passes it to DbUtil.updateHomeWork.
     */
    public void saveToLocalDb(int _Id, String Content, String Receiver, String Subject, int teacherId, String teacherName) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sendDate = sf.format(new Date());
        HomeWork homeWork = new HomeWork();
        homeWork._Id = _Id;
        homeWork.Content = Content;
        homeWork.Receiver = Receiver;
        homeWork.SendDate = sendDate;
        homeWork.Sender = teacherName;
        homeWork.SendUserId = teacherId;
        homeWork.Subject = Subject;
        DbUtil dbUtil = new DbUtil(this);
        dbUtil.updateHomeWork(homeWork);
    }

}
