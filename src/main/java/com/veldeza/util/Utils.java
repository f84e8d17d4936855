/*
 * Collects small stateless helpers for debug detection, toasts, relative date text, a stored
 * push-binding flag and status-bar notifications. Each notification is posted on one fixed
 * channel, which is created before posting on Android 8.0 and later.
 */
package com.veldeza.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.garvitra.ui.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 常用工具
 */

public class Utils {
    /**
     * The channel every notification of the app is posted to.
     */
    private static final String CHANNEL_ID = "esapp";

    public static boolean isDebugMode(Context context) {
        // This reads the debuggable flag from the installed app's own manifest, not from anything
        // set at runtime.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示用的日期：今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd"，更早 "yyyy-MM-dd"
     */
    public static String format(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // add rolls back across the year boundary, so on January 1 yesterday is December 31 of the
        // previous year and still matches.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, today)) {
            return new SimpleDateFormat("HH:mm").format(date);
        }
        if (sameDay(day, yesterday)) {
            return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
        }
        // Any other date in the current year, future dates included, is shown as MM-dd.
        if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd").format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 记录百度推送是否已绑定
     */
    public static void setBind(Context context, boolean flag) {
        // apply writes to disk in the background, and the new value is visible to readers in this
        // process at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("bind_flag", flag).apply();
    }

    /**
     * 发送状态栏通知，点击后打开 pendingIntent
     */
    public static void sendNotify(Context context, int id, String title, String content, PendingIntent pendingIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (O) on. Creating one that already exists adds no
        // duplicate, so repeating this on every call only keeps its name current.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // UpdateService posts to the same channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        manager.notify(id, notification);
    }
}
