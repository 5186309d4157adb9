/*
 * Immutable value for one notification: id, text, trigger time and daily flag.
 * NotificationInfoUtil turns it into a JSON object field by field and back.
 */
package com.pelvero.jni.notification;

/**
 * One stored notification; the trigger time is in milliseconds since the epoch.
 */
public class NotificationEntity {
    /**
     * PushNotificationCenter assigns this from its counter, so after the counter is reset to -1
     * the ids under a token count up from 0.
     */
    private final long notificationId;
    private final String alertBody;
    private final long triggerTime;
    private final boolean notifyEveryday;

    public NotificationEntity(long notificationId, String alertBody, long triggerTime, boolean notifyEveryday) {
        this.notificationId = notificationId;
        this.alertBody = alertBody;
        this.triggerTime = triggerTime;
        this.notifyEveryday = notifyEveryday;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public boolean isNotifyEveryday() {
        return notifyEveryday;
    }
}
