/*
 * Service that schedules or cancels, as one batch, the alarms that start NotificationService. Each
 * start intent carries notification_action, a notification_sign token and an optional
 * main_activity_path. The token picks a list of NotificationEntity records from
 * NotificationInfoUtil. The kPushNotification action sets one exact wake-up alarm per record. Any
 * other action, including a missing one (-1), cancels each record's alarm and posted notification,
 * resets PushNotificationCenter.notificationId, clears the notify flag and cleans the stored
 * records for that token.
 */
package com.pelvero.jni.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class AlarmService extends Service implements NotificationConfig {
    /**
     * Static and reassigned on every non-null start command, before pushNotification or
     * stopNotification use it.
     */
    protected static AlarmManager alarmManager;
    private NotificationInfoUtil notificationInfoUtil = null;
    private Context context = null;

    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        context = this;
        // Obtained once per service instance and used by every later start command.
        notificationInfoUtil = NotificationInfoUtil.shareNotificationInfoUtil(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all scheduling and cancelling.
        if (intent != null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            String className = intent.getStringExtra("main_activity_path");
            boolean notifyFlag = false;
            int notificationAction = intent.getIntExtra("notification_action", -1);
            // Compares the raw int extra with the enum ordinal, so changing the order of
            // NotificationActionType changes what these values mean.
            if(notificationAction == NotificationActionType.kPushNotification.ordinal()){
                notifyFlag = true;
            }
            // A missing token reads as 0 and picks whatever records are stored under 0.
            long token = intent.getLongExtra("notification_sign",0);
            List<NotificationEntity> notifyList = notificationInfoUtil.getNotificationInfoList(token);
            for (NotificationEntity alertEntity : notifyList) {
                String content = alertEntity.getAlertBody();
                long id =  alertEntity.getNotificationId();
                long time =  alertEntity.getTriggerTime();
                boolean everyday =  alertEntity.isNotifyEveryday();
                if(notifyFlag){
                    pushNotification(id,content,time,everyday,className);
                }else {
                    stopNotification(id,content,time,everyday,className);
                }
            }
            Log.i("cocos2d-x debug(java)", " on start command for each done ");
            if(notifyFlag){
                notificationInfoUtil.setNotifyFlag(true);
            }else {
                Log.i("cocos2d-x (java)", "设置为取消推送");
                PushNotificationCenter.notificationId = -1;
                notificationInfoUtil.setNotifyFlag(false);
                notificationInfoUtil.cleanNotificationInfo(token);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Trigger times are absolute wall-clock milliseconds (RTC_WAKEUP). From KitKat on, every alarm
     * is a one-shot setExact, whether or not everyday is set. Below KitKat the alarm repeats daily
     * when everyday is set, and every seven days otherwise.
     */
    private void pushNotification(long id,String content,long time ,boolean everyday,String className){
        Intent notificationIntent = new Intent(this, NotificationService.class);
        notificationIntent.putExtra("notification_content", content);
        notificationIntent.putExtra("notification_id", id);
        notificationIntent.putExtra("delay_time", time);
        if (className != null && !className.isEmpty()) {
            notificationIntent.putExtra("main_activity_path", className);
        }
        // The request code is the id cast to int, so ids that differ by 2^32 share one alarm.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, (int) id, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (everyday) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        time,//triggerAtTime
                    AlarmManager.INTERVAL_DAY,//interval
                    pendingIntent);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        time,//triggerAtTime
                    AlarmManager.INTERVAL_DAY * 7,//interval
                    pendingIntent);
            }
        }
    }

    private void stopNotification(long id,String content,long time ,boolean everyday,String className){
        // Log line with the id, content, raw time, formatted time and whether the notification
        // repeats daily.
        String pushStr = String.format("取消推送 %d %s %d %s %s", id, content, time, TimeUtil.millisecond2TimeString(time), everyday?"每天":"非每天");
        Log.i("cocos2d-x debug(java)", pushStr);
        Intent notificationIntent = new Intent(this, NotificationService.class);
        notificationIntent.putExtra("notification_content", content);
        notificationIntent.putExtra("notification_id", id);
        notificationIntent.putExtra("delay_time", time);
        if (className != null && !className.isEmpty()) {
            notificationIntent.putExtra("main_activity_path", className);
        }
        // Same component and request code (the id) as in pushNotification. PendingIntent matching
        // ignores extras, so the id keeps each notification's alarm apart, and pushNotification
        // updates the extras when an id is given out again after a cancel.
        PendingIntent pendingIntent = PendingIntent.getService(this, (int) id, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // The tag and id match those GYNotification uses when posting, so a notification that is
        // already shown is removed as well.
        alarmManager.cancel(pendingIntent);
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel("fr_notification", (int) id);
    }
}
