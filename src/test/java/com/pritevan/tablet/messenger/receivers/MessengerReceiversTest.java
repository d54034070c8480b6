package com.pritevan.tablet.messenger.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.PushEndpoints;

/** What the pushed messages do: new message, failed-send ack, reply typed in the notification. */
@RunWith(RobolectricTestRunner.class)
public class MessengerReceiversTest {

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

    private Notification waitForNotification() {
        host.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1, 10000);
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    @Test
    public void inTheAppANewMessageMovesItsThreadUpWithoutPopupAndTheOpenThreadIsNotNotified() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity list = host.follow(30000);
        host.waitFor(() -> Host.screenText(list).contains("Alice Example"), 10000);
        assertTrue(Host.screenText(list).indexOf("Bob Example") < Host.screenText(list).indexOf("Alice Example"));
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0001", "Running late"));
        waitForNotification();
        host.waitFor(() -> Host.screenText(list).indexOf("Alice Example") < Host.screenText(list).indexOf("Bob Example"), 5000);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // the thread on screen (Bob's, shown first) only plays a sound
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "Got it"));
        host.settle(1000);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void aFailedSendIsNotifiedAndASentOneIsNot() throws Exception {
        String id = host.server.user(Host.EMAIL).messages.getJSONObject(1).getString("id");
        host.push(PushEndpoints.ack(host.server, Host.EMAIL, id, 10));
        host.settle(500);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        host.push(PushEndpoints.ack(host.server, Host.EMAIL, id, -99));
        Notification notification = waitForNotification();
        assertEquals("Message not sent", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your message to Alice Example could not be sent.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Types a reply into the notification of a text just pushed from Alice. */
    private void replyInTheNotification(String text) throws Exception {
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0001", "Lunch tomorrow?"));
        Notification.Action reply = null;
        for (Notification.Action action : waitForNotification().actions) {
            if (action.getRemoteInputs() != null) reply = action;
        }
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("REPLY_TEXT", text);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(host.app, 0, typed);
    }

    @Test
    public void aReplyTypedInTheNotificationReachesTheThread() throws Exception {
        JSONArray thread = host.server.user(Host.EMAIL).messages;
        int before = thread.length() + 1;
        replyInTheNotification("Sure");
        host.waitFor(() -> thread.length() > before, 10000);
        JSONObject sent = thread.getJSONObject(before);
        assertEquals("Sure", sent.getString("body"));
        assertEquals("0100001", sent.getString("phone_num_clean"));
        host.waitFor(() -> shadowOf(notifications()).getAllNotifications().isEmpty(), 5000);
    }

    @Test
    public void aReplyInTheOlderOfTwoNotificationsGoesToItsSender() throws Exception {
        JSONArray thread = host.server.user(Host.EMAIL).messages;
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0001", "Lunch tomorrow?"));
        Notification alice = waitForNotification();
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0002", "Call me"));
        host.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 2, 10000);
        int before = thread.length();
        Notification.Action reply = null;
        for (Notification.Action action : alice.actions) {
            if (action.getRemoteInputs() != null) reply = action;
        }
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("REPLY_TEXT", "Sure");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(host.app, 0, typed);
        host.waitFor(() -> thread.length() > before, 10000);
        JSONObject sent = thread.getJSONObject(before);
        assertEquals("Sure", sent.getString("body"));
        assertEquals("0100001", sent.getString("phone_num_clean"));
    }

    @Test
    public void aReplyWithoutALinkedPhoneIsReportedInTheNotification() throws Exception {
        host.server.user(Host.EMAIL).devices.remove(0);
        replyInTheNotification("Sure");
        host.waitFor(() -> "Reply to Alice Example not sent".equals(waitForNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()), 10000);
        assertTrue(waitForNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("No phone is linked to " + Host.EMAIL));
        assertFalse(host.server.user(Host.EMAIL).messages.toString().contains("\"Sure\""));
    }
}
