package com.pritevan.tablet.common.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pritevan.tablet.common.ui.GenericNotificationTapActivity;
import com.pritevan.tablet.messenger.ui.QuickReplyPopupActivity;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import standin.Host;
import standin.PushEndpoints;

/** Notification taps and swipes, generic notices, phone status, and the alarms started at boot. */
@RunWith(RobolectricTestRunner.class)
public class CommonReceiversTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(true);
        host.linked();
    }

    @After
    public void stopServer() throws Exception {
        host.stop();
    }

    private List<Notification> notifications(int count) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor(() -> shadowOf(manager).getAllNotifications().size() == count, 10000);
        return shadowOf(manager).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void tappingTheNotificationClosesThePopupAndOpensTheThread() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showQuickReply", true).commit();
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "Where are you?"));
        Notification notification = notifications(1).get(0);
        Activity popup = host.follow(5000);
        assertTrue(popup instanceof QuickReplyPopupActivity);
        notification.contentIntent.send();
        host.waitFor(popup::isFinishing, 5000);
        Intent app = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MessengerActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("0100002", app.getStringExtra("NUMBER_TO_SHOW"));
    }

    @Test
    public void clearingTheNotificationStartsItsCountAgain() throws Exception {
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "One"));
        notifications(1);
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "Two"));
        host.waitFor(() -> notifications(1).get(0).number == 2, 10000);
        notifications(1).get(0).deleteIntent.send();
        host.settle(200);
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "Three"));
        host.waitFor(() -> "Three".equals(notifications(1).get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 10000);
        assertEquals(1, notifications(1).get(0).number);
    }

    @Test
    public void aGenericNoticeOpensItsLinkWhenTapped() throws Exception {
        host.push(PushEndpoints.generic("New features<br>Take a look", "Read more", "https://webapp.example/news"));
        Notification notification = notifications(1).get(0);
        assertEquals("New features\nTake a look", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Read more", notification.actions[notification.actions.length - 1].title.toString());
        notification.contentIntent.send();
        assertTrue(host.follow(5000) instanceof GenericNotificationTapActivity);
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://webapp.example/news", browser.getDataString());
        host.waitFor(() -> host.server.stats.toString().contains("notif-tapped"), 10000);
        assertTrue(host.server.stats.toString().contains("notif-created"));
    }

    @Test
    public void aGenericNoticeIsStillCountedWhenAMessageFollows() throws Exception {
        host.push(PushEndpoints.generic("New features", "Read more", "https://webapp.example/news"));
        notifications(1);
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "Where are you?"));
        Notification message = notifications(2).stream()
                .filter(n -> "Where are you?".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
        assertEquals(2, message.number);
    }

    @Test
    public void lowAndFullBatteryOfThePhoneAreNotified() throws Exception {
        host.push(PushEndpoints.phoneStatus(host.server, Host.EMAIL, 12, false));
        assertEquals("Phone Battery Low", title(notifications(1).get(0)));
        assertEquals(12, host.app.getPhoneStatus().getBatteryLevel().intValue());
        host.push(PushEndpoints.phoneStatus(host.server, Host.EMAIL, 100, true));
        host.waitFor(() -> title(notifications(1).get(0)).equals("Phone Battery Full"), 10000);
    }

    @Test
    public void theReceivedPhoneStatusCanBeSerialized() throws Exception {
        host.push(PushEndpoints.phoneStatus(host.server, Host.EMAIL, 55, false));
        host.waitFor(() -> host.app.getPhoneStatus() != null && host.app.getPhoneStatus().getBatteryLevel().intValue() == 55, 10000);
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(host.app.getPhoneStatus());
    }

    @Test
    public void bootStartsTheAlarmsAndTheStatusAlarmAsksThePhone() throws Exception {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle(100);
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent statusAlarm = shadowOf(alarms).getScheduledAlarms().stream().map(a -> a.operation)
                .filter(o -> "com.pritevan.tablet.receivers.REQUEST_PHONE_STATUS".equals(shadowOf(o).getSavedIntent().getAction()))
                .findFirst().get();
        statusAlarm.send();
        JSONArray commands = host.server.user(Host.EMAIL).phoneCommands;
        host.waitFor(() -> commands.toString().contains("get_phone_status"), 10000);
        assertTrue(commands.toString().contains("checkphonestatus"));
    }
}
