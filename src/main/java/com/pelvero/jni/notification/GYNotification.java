/*
 * Posts a notification that opens an activity chosen by its class name. A single shared instance
 * keeps the Context from the first shareNotification call, and Contexts passed later are ignored.
 * showNotification takes the app label as title and the app icon as small icon, wraps the activity
 * in a PendingIntent and posts under the tag fr_notification with the caller's id. AlarmService
 * cancels it with that same tag and id.
 */
package com.pelvero.jni.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelvero.LogUtil;

public class GYNotification implements NotificationConfig {

    /**
     * Set only when the instance is first created, and used for resources, system services and
     * intents.
     */
    private static Context mNotificationService = null;
    private static GYNotification sInstance = null;

    public static GYNotification shareNotification(Context notificationService){
        if (sInstance == null) {
            sInstance = new GYNotification();
            mNotificationService = notificationService;
        }
        return sInstance;
    }

    public void showNotification(String clazzName,String notificationContent,int notificationId) {
        String activityName = clazzName;
        // A null or empty class name falls back to the default activity.
        if(activityName == null || activityName.isEmpty()) {
            activityName = "com.pelvero.GYActivity"; //指示点击通知后应该打开的Activity。
        }
        LogUtil.LOGE("推送包名：%s 路径:%s",activityName,clazzName);

        ApplicationInfo info = mNotificationService.getApplicationInfo();
        String title;
        // If the label is not a resource (labelRes 0), getString throws and the fixed fallback
        // title is used.
        try {
            title = mNotificationService.getResources().getString(info.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            title = "双生幻想";
        }
        int icon = info.icon;
        Class notificationClazz = null;
        try {
            // An unknown class name ends the call without posting anything.
            notificationClazz = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        NotificationManager nm;
        PendingIntent contentIntent;
        nm = (NotificationManager) mNotificationService.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent =new Intent(mNotificationService,notificationClazz);
        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent. Posting a new one redirects the earlier ones to the latest activity
        // class.
        contentIntent = PendingIntent.getActivity(mNotificationService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        try {
            // Android O and later require a channel. Creating the same channel id again keeps a
            // single channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    "channelidg1",
                    "channelnameg1",
                    NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(mNotificationService, "channelidg1");
                builder.setContentTitle(title).setContentText(notificationContent)
                    .setSmallIcon(icon).setContentIntent(contentIntent)
                    .setAutoCancel(true);
                Notification notification = builder.build();
                if (nm != null) {
                    nm.notify("fr_notification",notificationId, notification);
                }
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mNotificationService);
                builder.setContentTitle(title).setContentText(notificationContent)
                    .setSmallIcon(icon).setContentIntent(contentIntent).setAutoCancel(true);
                Notification notification = builder.build();
                if (nm != null) {
                    nm.notify("fr_notification",notificationId, notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
