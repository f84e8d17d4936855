/*
 * Downloads a new APK in the background, shows its progress in a notification and opens the system
 * installer when the download finishes. onStartCommand reads the version code, URL and version
 * name from the intent, posts an ongoing notification under id DOWNLOADING and calls download with
 * a listener. download streams the response on an OkHttp background thread to the path from
 * FileUtils.GetApkFile and reports progress, success or failure to that listener. Success and
 * failure both cancel the progress notification and stop the service. isMyServiceRunning lets
 * callers check whether an instance is already active.
 */
package com.garvitra.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.veldeza.util.FileUtils;
import com.garvitra.ui.LoginActivity;
import com.garvitra.ui.R;
import com.garvitra.utils.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateService extends Service {

    /**
     * Called from OkHttp's callback thread rather than the main thread; the one exception is a
     * null URL, which fails on the caller's thread.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    private static final String TAG = UpdateService.class.getSimpleName();
    private NotificationManager updateNotificationManager = null;
    private PendingIntent updatePendingIntent = null;
    /**
     * Used as notification ids: DOWNLOADING for the progress notification and FAIL for the failure
     * message, so the two never overwrite each other.
     */
    public static final int DOWNLOADING = 0;
    public static final int FINISH = 1;
    public static final int FAIL = 2;

    /**
     * Scans the services reported by ActivityManager and matches on this class's fully qualified
     * name; returns false when the manager is unavailable.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (UpdateService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // super.onStartCommand returns a sticky mode, so the system may restart the service with a
        // null intent; in that case no download starts.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int versionCode = intent.getIntExtra("versionCode", 0);
        String apkUrl = intent.getStringExtra("url");
        // apkFile and apkPath name the same location for this version code: the path is where the
        // bytes are written, and the File is used later to build the installer URI.
        final File apkFile = new File(FileUtils.GetApkFile(versionCode));
        String apkPath = FileUtils.GetApkFile(versionCode);
        final String versionName = intent.getStringExtra("versionName");
        updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the progress or failure notification opens LoginActivity.
        updatePendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(this, "esapp")
                .setSmallIcon(R.drawable.xlistview_arrow)
                .setContentTitle("E校通")
                .setContentText("0%")
                .setTicker("开始下载:  E校通" + versionName)
                .setCustomContentView(new RemoteViews(this.getPackageName(), R.layout.download_progress))
                .setContentIntent(updatePendingIntent)
                .setOngoing(true)
                .build();
        updateNotificationManager.notify(DOWNLOADING, notification);
        // download only enqueues the request and returns at once, so onStartCommand finishes while
        // the transfer continues in the background.
        download(apkUrl, apkPath, new OnDownloadListener() {
            private boolean isFirst = true;

            @Override
            public void onDownloadSuccess() {
                updateNotificationManager.cancel(DOWNLOADING);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = UriUtils.getUri(UpdateService.this, apkFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    startActivity(installIntent);
                } else {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                }
                // The service stops right after handing the APK to the installer.
                UpdateService.this.stopSelf();
            }

            @Override
            public void onDownloading(int progress) {
                // A fresh RemoteViews and notification are built for every buffer read, each
                // replacing the previous one under DOWNLOADING.
                RemoteViews contentview = new RemoteViews(getPackageName(), R.layout.download_progress);
                contentview.setTextViewText(R.id.content_view_text2, progress + "%");
                contentview.setProgressBar(R.id.content_view_progress, 100, progress, false);
                contentview.setTextViewText(R.id.content_view_text1, "正在下载");
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(UpdateService.this, "esapp")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setCustomContentView(contentview)
                        .setContentText(progress + "%")
                        .setOngoing(true);
                // only the first progress update plays a sound
                if (isFirst) {
                    notificationBuilder = notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    isFirst = false;
                } else {
                    notificationBuilder = notificationBuilder.setSound(null);
                }
                Notification notification = notificationBuilder.build();
                updateNotificationManager.notify(DOWNLOADING, notification);
            }

            @Override
            public void onDownloadFailed() {
                Notification notification = new NotificationCompat.Builder(UpdateService.this, "esapp")
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("E校通" + versionName)
                        .setContentText("下载失败")
                        .setContentIntent(updatePendingIntent)
                        .build();
                updateNotificationManager.cancel(DOWNLOADING);
                // The failure message is not ongoing, so it stays visible after stopSelf and the
                // user can dismiss it.
                updateNotificationManager.notify(FAIL, notification);
                UpdateService.this.stopSelf();
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    public void download(String url, final String saveDir, final OnDownloadListener listener) {
        // A null URL fails at once without any network request.
        if (url == null) {
            listener.onDownloadFailed();
            return;
        }
        Request request = new Request.Builder().url(url).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[10240];
                FileOutputStream fos = null;
                try {
                    ResponseBody body = response.body();
                    // A missing body or a non-2xx status counts as failure before the target file
                    // is touched.
                    if (body == null || !response.isSuccessful()) {
                        listener.onDownloadFailed();
                        return;
                    }
                    is = body.byteStream();
                    long total = body.contentLength();
                    File file = new File(saveDir);
                    // Any earlier file at the target path is removed before writing starts.
                    if (file.exists()) {
                        file.delete();
                    }
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // For example, with a 2,000,000-byte APK and 500,000 bytes written, 0.25 ×
                        // 100 gives 25; when the server sends no length, contentLength is -1 and
                        // progress stays 0.
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    // Success is reported only after the whole stream has been written and
                    // flushed.
                    listener.onDownloadSuccess();
                } catch (Exception e) {
                    listener.onDownloadFailed();
                } finally {
                    // Each stream is closed in its own try block, so a failure closing one does
                    // not skip the other.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
