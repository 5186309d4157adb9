/*
 * Turns one alarm's intent into a shown notification. It reads the text, id and activity class
 * name extras and passes them to GYNotification's showNotification.
 */
package com.pelvero.jni.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarm that AlarmService sets; shows the notification the intent carries.
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String content = intent.getStringExtra("notification_content");
            // If the extra is missing the id is 0. The long is cast to int for the notification
            // id.
            long id = intent.getLongExtra("notification_id", 0);
            String className = intent.getStringExtra("main_activity_path");
            GYNotification.shareNotification(this).showNotification(className, content, (int) id);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
