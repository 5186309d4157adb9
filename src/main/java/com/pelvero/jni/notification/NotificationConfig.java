package com.pelvero.jni.notification;

public interface NotificationConfig {
    /**
     * Sent as the ordinal in AlarmService's notification_action extra.
     */
    enum NotificationActionType {
        kPushNotification,
        kCancelNotification
    }
}
