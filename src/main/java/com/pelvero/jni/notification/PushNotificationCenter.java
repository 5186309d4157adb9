package com.pelvero.jni.notification;

import android.app.Activity;
import android.content.Intent;

/**
 * Called from native code: stores notifications under a token, then has AlarmService schedule or
 * cancel all of that token's notifications.
 */
public class PushNotificationCenter implements NotificationConfig {
    /**
     * The last id given out; AlarmService sets it back to -1 when a token is cancelled.
     */
    public static long notificationId = -1;
    private static Activity sActivity = null;

    public static void initFromJava(Activity activity) {
        sActivity = activity;
    }

    public static void addNotification(long token, String content, long triggerTime, boolean everyday) {
        NotificationInfoUtil.shareNotificationInfoUtil(sActivity)
                .addNotificationInfo(token, new NotificationEntity(++notificationId, content, triggerTime, everyday));
    }

    public static void pushNotification(long token) {
        startAlarmService(NotificationActionType.kPushNotification, token);
    }

    public static void cancelNotification(long token) {
        startAlarmService(NotificationActionType.kCancelNotification, token);
    }

    private static void startAlarmService(NotificationActionType action, long token) {
        Intent intent = new Intent(sActivity, AlarmService.class);
        intent.putExtra("notification_action", action.ordinal());
        intent.putExtra("notification_sign", token);
        intent.putExtra("main_activity_path", sActivity.getClass().getName());
        sActivity.startService(intent);
    }
}
