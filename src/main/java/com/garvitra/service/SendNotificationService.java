/*
 * Sends a teacher's notice with optional attachments to the server in the background and shows its
 * progress in a system notification. onHandleIntent reads every input from extras keyed with the
 * SEND_NOTIFICATION_ prefix and posts a notification under a new id from the static NID counter.
 * It then uploads one multipart POST synchronously on the worker thread. The outcome text goes
 * into sendResult, and updateNotification reposts it under the same NID. When the server reports
 * success, saveToLocalDb stores the notice with the returned id through DbUtil.
 */
package com.garvitra.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.garvitra.data.Constants;
import com.garvitra.data.DbUtil;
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

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SendNotificationService extends IntentService {
    public static final String ACTION_SEND_NOTIFICATION = "com.garvitra.service.action.SEND_NOTIFICATION";
    /**
     * Incremented once per handled send intent; the id stays fixed for that job, so all of its
     * status updates replace a single notification.
     */
    public static int NID = 0;
    /**
     * Text the notification shows; it starts as the in-progress text and is overwritten with the
     * server's result or the failure text.
     */
    private String sendResult = "正在发送";

    public SendNotificationService() {
        super("SendNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_NOTIFICATION.equals(action)) {
                Bundle extras = intent.getExtras();
                // With no extras there is nothing to send, so the method returns before any
                // notification is posted or NID changes.
                if (extras == null) {
                    return;
                }
                // One loop index shared by the image and file loops below; each loop resets it to
                // 0 before use.
                int i = 0;
                PendingIntent pendingIntent = getPendingIntent();
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("发送通知")
                        .setContentText(sendResult)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .build();
                getNotificationManager().notify(++NID, notification);
                System.err.println("NID:" + NID);
                // Every input key carries this prefix (for example, receivers is read from
                // SEND_NOTIFICATION_receivers), while the form field names sent to the server
                // leave it out.
                String extraPrefix = "SEND_NOTIFICATION_";
                String receivers = extras.getString(extraPrefix + "receivers");
                String mobile = extras.getString(extraPrefix + "mobile");
                String accessToken = extras.getString(extraPrefix + "access_token");
                String title = extras.getString(extraPrefix + "title");
                String content = extras.getString(extraPrefix + "content");
                // need_return stays a string and is passed unchanged both to the server form and
                // to the local record.
                String isSendReturn = extras.getString(extraPrefix + "need_return");
                String receiverNames = extras.getString(extraPrefix + "receivernames");
                // getInt returns 0 when the key is absent, so a missing teacher id is stored as 0.
                int teacherId = extras.getInt(extraPrefix + "teacherId");
                String teacherName = extras.getString(extraPrefix + "teacherName");
                File video = (File) extras.getSerializable(extraPrefix + "video");
                @SuppressWarnings("unchecked")
                List<File> imagePaths = (List<File>) extras.getSerializable(extraPrefix + "image");
                @SuppressWarnings("unchecked")
                List<File> filePaths = (List<File>) extras.getSerializable(extraPrefix + "file");
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("receivers", receivers)
                        .addFormDataPart("mobile", mobile)
                        .addFormDataPart("access_token", accessToken)
                        .addFormDataPart("title", title)
                        .addFormDataPart("content", content)
                        .addFormDataPart("need_return", isSendReturn)
                        .addFormDataPart("receivernames", receiverNames);
                // The optional video goes up as one part named video with an AMR audio media type
                // and a timestamp file name.
                if (video != null) {
                    builder = builder.addFormDataPart("video",
                            getTimeStampFileName(video),
                            RequestBody.create(MediaType.parse("audio/AMR"), video));
                }
                if (imagePaths != null && !imagePaths.isEmpty()) {
                    for (i = 0; i < imagePaths.size(); i++) {
                        File img = imagePaths.get(i);
                        String name = getTimeStampFileName(img);
                        builder.addFormDataPart("image" + i, name,
                                RequestBody.create(MediaType.parse("image/*"), img));
                    }
                }
                if (filePaths != null && !filePaths.isEmpty()) {
                    for (i = 0; i < filePaths.size(); i++) {
                        File filePath = filePaths.get(i);
                        String name = getTimeStampFileName(filePath);
                        builder.addFormDataPart("files" + i, name,
                                RequestBody.create(MediaType.parse("*/*"), filePath));
                    }
                }
                // Posts to the send_notice endpoint resolved by Constants, with 30-minute connect,
                // write and read timeouts, the same as the homework upload.
                String servUrl = Constants.getServiceUrl("send_notice");
                Request request = new Request.Builder()
                        .url(servUrl)
                        .post(builder.build())
                        .build();
                OkHttpClient okhttpClient = new OkHttpClient.Builder().connectTimeout(1800, TimeUnit.SECONDS)
                        .writeTimeout(1800, TimeUnit.SECONDS)
                        .readTimeout(1800, TimeUnit.SECONDS)
                        .build();
                try {
                    Call call = okhttpClient.newCall(request);
                    // execute blocks, which here is the IntentService worker thread; the next
                    // queued intent waits until this call returns.
                    Response res = call.execute();
                    ResponseBody body = res.body();
                    if (body != null) {
                        String resultStr = body.string();
                        SendNotificationRes result = new Gson().fromJson(resultStr, SendNotificationRes.class);
                        // Success requires the exact status y; the notice id comes back as a
                        // string, and a non-numeric value throws inside the try, so it ends in the
                        // failure text without a local save.
                        if ("y".equals(result.getStatus())) {
                            saveToLocalDb(Integer.parseInt(result.getNid()),
                                    content,
                                    receiverNames,
                                    teacherId,
                                    teacherName,
                                    title,
                                    isSendReturn);
                            System.err.println("通知发布成功");
                            sendResult = "通知发布成功";
                            updateNotification();
                        } else {
                            // On any other status the server's info text becomes the notification
                            // text and no local record is written.
                            sendResult = result.getInfo();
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
        // Names the upload from the current time plus everything from the first dot of the
        // original name, so photo.jpg becomes yyyyMMdd-HHmmss.jpg, and a name with no dot gets
        // only the timestamp.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA);
        String format = sf.format(new Date());
        // files without an extension get none appended
        int dotIndex = file.getName().indexOf(".");
        String extension = dotIndex >= 0 ? file.getName().substring(dotIndex) : "";
        return format + extension;
    }

    /**
     * Reposts under the current NID with the latest sendResult; reusing the id replaces the
     * earlier notification for this job.
     */
    private void updateNotification() {
        PendingIntent pendingIntent = getPendingIntent();
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("发送通知")
                .setContentText(sendResult)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        getNotificationManager().notify(NID, notification);
    }

    /**
     * Opens TeacherHomeActivity in a cleared new task with the extra to set to sendNotification;
     * request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(this, TeacherHomeActivity.class);
        intent.putExtra("to", "sendNotification");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @NonNull
    private NotificationManagerCompat getNotificationManager() {
        return NotificationManagerCompat.from(this);
    }

    /**
     * Builds the local record from the sent values and the current time; category and type are
     * fixed at 1, Total and Read start as empty strings, and the DbUtil is closed after the write.
     */
    public void saveToLocalDb(int _Id, String Content, String Receiver, int teacherId, String teacherName, String title, String isSendReturn) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sendDate = sf.format(new Date());
        // Written with its full name because android.app.Notification is imported under the same
        // simple name.
        com.garvitra.model.Notification notification = new com.garvitra.model.Notification();
        notification.Content = Content;
        notification.Receiver = Receiver;
        notification.SendDate = sendDate;
        notification.SendUserId = teacherId;
        notification.Sender = teacherName;
        notification.NotificationCategoryId = 1;
        notification.Type = 1;
        notification._Id = _Id;
        notification.Title = title;
        notification.Total = "";
        notification.Read = "";
        notification.Is_Send_Return = isSendReturn;
        DbUtil dbUtil = new DbUtil(this);
        dbUtil.updateNotification(notification);
        dbUtil.close();
    }

}
