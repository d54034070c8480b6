package com.pritevan.tablet.gcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pritevan.tablet.messenger.ui.QuickReplyPopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.PushEndpoints;

/** The push entry: a text the phone forwards reaches the tablet as an FCM data message. */
@RunWith(RobolectricTestRunner.class)
public class TabletFCMListenerServiceTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(true);
        host.linked();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("showQuickReply", true).commit();
    }

    @After
    public void stopServer() throws Exception {
        host.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushedMessageShowsANotificationAndThePopup() throws Exception {
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0001", "Are you there?"));
        host.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1, 10000);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Message from Alice Example", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Activity popup = host.follow(5000);
        assertTrue(popup instanceof QuickReplyPopupActivity);
        assertTrue(Host.screenText(popup).contains("Alice Example\n"));
        assertTrue(Host.screenText(popup).contains("Are you there?"));
    }

    @Test
    public void aPushForAnotherEmailIsDropped() throws Exception {
        host.push(PushEndpoints.incoming(host.server, "someone.else@example.com", "+1 555-010-0001", "Not yours"));
        host.settle(1000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void anOptionalDelayHoldsTheMessageForItsSeconds() throws Exception {
        Bundle data = new Bundle();
        data.putString("msg_json", PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "Later"));
        data.putString("delay", "1");
        long start = System.currentTimeMillis();
        Robolectric.buildService(TabletFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        host.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1, 10000);
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws Exception {
        Robolectric.buildService(TabletFCMListenerService.class).create().get().onNewToken("new-token");
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(host.server.user(Host.EMAIL).devices.toString().contains(token));
    }
}
