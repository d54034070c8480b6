package com.pritevan.tablet.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.messaging.RemoteMessage;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.gcm.services.TabletFCMListenerService;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.DraftsEndpoints;
import standin.Host;
import standin.StandInServer;

/** The thread list and the navigation drawer, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MessagesActivityTest {

    private Host host;
    private StandInServer.User user;
    private MessagesActivity screen;

    @Before
    public void startServer() throws Exception {
        host = new Host(true);
        host.linked();
        user = host.server.user(Host.EMAIL);
    }

    @After
    public void stopServer() throws Exception {
        host.stop();
    }

    private void start() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        screen = (MessagesActivity) host.follow(30000);
        waitForText("The package arrived.");
    }

    private void waitForText(String text) {
        host.waitFor(() -> Host.screenText(screen).contains(text), 10000);
    }

    private void chooseDrawerItem(int title) {
        ListView drawer = screen.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).mDrawerItemTitle == title) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickThread(int position) {
        ListView threads = screen.findViewById(R.id.messengerContacts);
        threads.performItemClick(threads.getAdapter().getView(position, null, threads), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Firebase hands the app's FCM service a data message, as on the device. */
    private void push(String key, JSONObject payload) throws Exception {
        Bundle data = new Bundle();
        data.putString("msg_json", new JSONObject().put(key, payload).toString());
        Robolectric.buildService(TabletFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        host.waitFor(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private boolean phoneWasAsked(String action) {
        return user.phoneCommands.toString().contains("\"action\":\"" + action + "\"");
    }

    @Test
    public void showsTheConversationsWithContactNamesFromThePhone() throws Exception {
        start();
        String text = Host.screenText(screen);
        assertTrue(text, text.indexOf("Bob Example") < text.indexOf("Alice Example"));
    }

    @Test
    public void tappingAConversationOpensIt() throws Exception {
        start();
        clickThread(1);
        waitForText("Yes, see you at noon.");
    }

    @Test
    public void leavingAConversationWithUnsentTextAsksFirst() throws Exception {
        start();
        ((EditText) screen.findViewById(R.id.messengerResponseText)).setText("half written");
        clickThread(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.confirmNavigateAwayFromTextMessage), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForText("Yes, see you at noon.");
    }

    @Test
    public void refreshInTheDrawerReloadsTheConversations() throws Exception {
        start();
        host.server.addMessage(user, "+1 555-010-0003", "New number here", 60, 0, System.currentTimeMillis());
        ListView drawer = screen.findViewById(R.id.left_drawer);
        ((ViewGroup) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.drawerItemActionList)).getChildAt(0).performClick();
        waitForText("+1 555-010-0003");
    }

    @Test
    public void newTextsAndSentTextsMoveTheirConversationToTheTop() throws Exception {
        start();
        push("new_message", host.server.addMessage(user, "+1 555-010-0003", "Who is this?", 60, 0, System.currentTimeMillis()));
        host.waitFor(() -> ((ListView) screen.findViewById(R.id.messengerContacts)).getCount() == 3, 10000);
        ListView threads = screen.findViewById(R.id.messengerContacts);
        assertEquals("0100003", ((Contact) threads.getAdapter().getItem(0)).getContactPhoneNumberClean());

        // what the composer broadcasts after sending to Alice
        Intent sent = new Intent("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST");
        sent.putStringArrayListExtra("ResultPhoneNumbers", new ArrayList<>(Arrays.asList("+1 555-010-0001")));
        sent.putExtra("ResultPhoneNumberClean", "0100001");
        sent.putExtra("ResultDisplayThread", true);
        MyApp.getBroadcastManager().sendBroadcast(sent);
        shadowOf(Looper.getMainLooper()).idle();
        Contact top = (Contact) threads.getAdapter().getItem(0);
        assertEquals("Alice Example", top.getDisplayName());
        assertEquals(3, (int) top.getMessagesThreadCount());
    }

    @Test
    public void aTextForTheOpenConversationBelowTheTopShowsWhileAReplyIsTyped() throws Exception {
        start();
        clickThread(1);
        waitForText("Yes, see you at noon.");
        ((EditText) screen.findViewById(R.id.messengerResponseText)).setText("half written");
        push("new_message", host.server.addMessage(user, "+1 555-010-0001", "On my way.", 60, 0, System.currentTimeMillis()));
        ListView messages = screen.findViewById(R.id.messengerMessages);
        host.waitFor(() -> Host.textOf(messages).contains("On my way."), 10000);
    }

    @Test
    public void proUsersSeeTheDraftCountOfEachConversation() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        host.server.area(DraftsEndpoints.class).addDraft(host.server, user, "+1 555-010-0001", "later", 10, "");
        start();
        waitForText("1 draft");
    }

    @Test
    public void afterLaunchTheMediaQuotaIsCheckedAndThePhoneAskedForItsStatus() throws Exception {
        user.media.media.put(new JSONObject().put("id", "p1").put("type", 70).put("size", 1200000000L));
        start();
        waitForText("You have used 120% of your 1GB media storage.");
        assertTrue(phoneWasAsked("get_phone_status"));
    }

    @Test
    public void afterLaunchAProUserWithAPaymentIssueIsToldSometimes() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        user.billing.getJSONObject("subscription").put("status", "past_due");
        start();
        // the banner shows on about half the launches
        for (int i = 0; i < 20 && !Host.screenText(screen).contains(screen.getString(R.string.user_billing_payment_issue)); i++) {
            MyApp.getInstance().setPremiumStartupCheckExecuted(false);
            screen = host.launch(MessagesActivity.class, new Intent().putExtra(MessagesActivity.EXTRA_AFTER_STARTUP, true));
            host.settle(300);
        }
        assertTrue(Host.screenText(screen).contains(screen.getString(R.string.user_billing_payment_issue)));
    }

    @Test
    public void thePhonesBatteryShowsInTheToolbar() throws Exception {
        start();
        push("phone_status", new JSONObject().put("email", Host.EMAIL).put("battery_level", "35")
                .put("battery_is_charging", false).put("time_received", String.valueOf(System.currentTimeMillis())));
        waitForText("35%");
    }

    @Test
    public void withoutALinkedPhoneTheUserIsTold() throws Exception {
        user.devices.remove(0);
        start();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(screen.getString(R.string.no_linked_phone_alert_message, Host.EMAIL),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theComposeButtonOpensANewMessage() throws Exception {
        start();
        screen.findViewById(R.id.composeNewButton).performClick();
        assertEquals(NewMessageActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshContactsInTheDrawerAsksThePhoneAndReloadsThem() throws Exception {
        start();
        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        chooseDrawerItem(R.string.overFlowMenuRefreshContacts);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1, 10000);
        assertTrue(phoneWasAsked("push_phone_contacts_to_cloud"));
    }

    @Test
    public void helpInTheDrawerWritesToSupport() throws Exception {
        start();
        chooseDrawerItem(R.string.overFlowMenuHelpFeedback);
        Intent email = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void tellFriendsInTheDrawerSharesTheAppText() throws Exception {
        start();
        chooseDrawerItem(R.string.overFlowMenuTellFriends);
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateInTheDrawerOpensTheStorePage() throws Exception {
        start();
        chooseDrawerItem(R.string.overFlowMenuRate);
        assertEquals("market://details?id=com.pritevan.tablet", nextStartedActivity().getDataString());
    }

    @Test
    public void aboutInTheDrawerShowsTheAccount() throws Exception {
        start();
        chooseDrawerItem(R.string.about);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(Host.EMAIL));
    }

    @Test
    public void comingBackAfterHalfAnHourRestartsTheApp() throws Exception {
        start();
        ActivityController<MessagesActivity> again = Robolectric.buildActivity(MessagesActivity.class).setup();
        while (shadowOf(host.app).getNextStartedActivity() != null) { }
        again.pause();
        MyApp.getInstance().setLastApplicationUIActivity(System.currentTimeMillis() - 31 * 60000L);
        again.resume();
        assertEquals(MessengerActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** The Play Store's review service: its library's own fake, as the device's Play Store can't run here. */
    @Implements(ReviewManagerFactory.class)
    public static class PlayStore {
        @Implementation
        public static ReviewManager create(Context context) {
            return new FakeReviewManager(context);
        }
    }

    @Test
    @Config(shadows = PlayStore.class)
    public void afterTenAcknowledgedSendsTheAppAsksForAReview() throws Exception {
        start();
        for (int i = 0; i < 11; i++) {
            push("ack_processed", host.server.addMessage(user, "+1 555-010-0001", "sent " + i, 61, 33, System.currentTimeMillis()));
        }
        host.waitFor(() -> AppPreferences.hasInAppReviewBeenDisplayed(host.app), 10000);
    }
}
