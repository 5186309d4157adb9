/*
 * Tests the notification path from end to end. PushNotificationCenter stores entries and starts
 * AlarmService, and the test runs that service's intent itself. AlarmService sets one alarm per
 * entry, and firing an alarm starts NotificationService, also run by hand, which shows the
 * notification. The checks cover alarm times, the shown title and text, the activity the
 * notification opens, and what a cancel clears. Static state in the singletons and the id counter
 * is reset before each test.
 */
package com.pelvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.pelvero.jni.notification.AlarmService;
import com.pelvero.jni.notification.GYNotification;
import com.pelvero.jni.notification.NotificationInfoUtil;
import com.pelvero.jni.notification.NotificationService;
import com.pelvero.jni.notification.PushNotificationCenter;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final long TOKEN = 42;
    private GYActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The app's singletons and counter outlive a test; Robolectric gives each test a new
        // application, so they start over here as they would in a new process.
        for (Class<?> singleton : new Class<?>[]{GYNotification.class, NotificationInfoUtil.class}) {
            // sInstance is private, so reflection is needed. A leftover NotificationInfoUtil would
            // keep the preferences object of the previous test's application.
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Ids start from 0 again, and the lookups below by ids 0 and 1 rely on this.
        PushNotificationCenter.notificationId = -1;
        activity = StartTest.launch();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs the service that was last started, as Android would.
     */
    private void runStartedService(Class<? extends Service> service) {
        // getNextStartedService only records the start. Building the service with that intent runs
        // onStartCommand as Android would.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private void pushTwo() {
        PushNotificationCenter.addNotification(TOKEN, "first", 1000000L, false);
        // The two entries get ids 0 and 1 under the same token, so the second one's notification
        // appears under id 1.
        PushNotificationCenter.addNotification(TOKEN, "second", 2000000L, true);
        PushNotificationCenter.pushNotification(TOKEN);
        runStartedService(AlarmService.class);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        runStartedService(NotificationService.class);
    }

    @Test
    public void pushedNotificationsAreScheduledAndShown() {
        pushTwo();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        }
        // Alarms are set in stored order, at the entries' trigger times in milliseconds since the
        // epoch.
        assertEquals(1000000L, scheduled.get(0).triggerAtTime);
        assertEquals(2000000L, scheduled.get(1).triggerAtTime);

        fire(scheduled.get(1));
        // The notification is looked up by the tag fr_notification and by the entry id cast to
        // int.
        Notification shown = shadowOf(notifications).getNotification("fr_notification", 1);
        assertEquals("Pelvero", shadowOf(shown).getContentTitle());
        assertEquals("second", shadowOf(shown).getContentText());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // The class name that PushNotificationCenter put in main_activity_path ends up as the
        // component the notification opens.
        assertEquals(GYActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void cancelClearsAlarmsNotificationsAndEntriesAndANewPushShowsItsOwnText() {
        pushTwo();
        // The first entry's notification, id 0, is shown before the cancel, so the test can check
        // that the cancel removes it.
        fire(alarms.getScheduledAlarms().get(0));
        PushNotificationCenter.cancelNotification(TOKEN);
        runStartedService(AlarmService.class);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification("fr_notification", 0));
        assertTrue(NotificationInfoUtil.shareNotificationInfoUtil(activity).getNotificationInfoList(TOKEN).isEmpty());
        // The cancel resets the counter, so the next entry gets id 0 again.
        assertEquals(-1, PushNotificationCenter.notificationId);

        PushNotificationCenter.addNotification(TOKEN, "again", 3000000L, false);
        PushNotificationCenter.pushNotification(TOKEN);
        runStartedService(AlarmService.class);
        fire(alarms.getScheduledAlarms().get(0));
        // Id 0 is reused, and the text must be the new entry's, not the old "first".
        assertEquals("again", shadowOf(shadowOf(notifications).getNotification("fr_notification", 0)).getContentText());
    }

    @Test
    public void anyOtherActionCancels() {
        pushTwo();
        // This intent has no notification_action extra, and the test expects AlarmService to treat
        // that like a cancel.
        activity.startService(new Intent(activity, AlarmService.class).putExtra("notification_sign", TOKEN));
        // pushTwo already took its own started intent, so this runs the one just started.
        runStartedService(AlarmService.class);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(NotificationInfoUtil.shareNotificationInfoUtil(activity).getNotificationInfoList(TOKEN).isEmpty());
    }

    @Test
    public void unknownActivityClassShowsNothing() {
        // The class name does not exist, and the test expects no notification at all.
        Intent intent = new Intent(activity, NotificationService.class).putExtra("notification_content", "hello")
                .putExtra("notification_id", 3L).putExtra("main_activity_path", "com.pelvero.Missing");
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
