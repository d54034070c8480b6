package com.pritevan.tablet.scheduler.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.PushEndpoints;

/** Scheduled messages reported by the phone, and notifications cleared by their alarm. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerReceiversTest {

    private Host host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new Host(true);
        host.linked();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopServer() throws Exception {
        host.stop();
    }

    @Test
    public void aScheduledMessageSentOrFailedIsNotified() throws Exception {
        JSONObject scheduled = host.server.addMessage(host.server.user(Host.EMAIL), "+1 555-010-0002", "Happy birthday!", 61, 33, System.currentTimeMillis());
        host.push(PushEndpoints.eventUpdate(host.server, Host.EMAIL, scheduled.getString("id"), 700));
        host.settle(500);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        host.push(PushEndpoints.eventUpdate(host.server, Host.EMAIL, scheduled.getString("id"), 799));
        host.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1, 10000);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Scheduled message failed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("To Bob Example: Happy birthday!", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theClearAlarmRemovesTheNotification() throws Exception {
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "See you"));
        host.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1, 10000);
        ScheduleNotificationClearReceiver.setCancel(host.app, 100002, 10);
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            android.content.ComponentName target = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && ScheduleNotificationClearReceiver.class.getName().equals(target.getClassName())) {
                alarm.operation.send();
            }
        }
        host.waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 5000);
    }
}
