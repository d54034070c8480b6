package com.pritevan.tablet.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.ui.GoProActivity;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.contacts.db.ContactSQLiteOpenHelper;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.ui.DraftListPopupActivity;
import com.pritevan.tablet.ex.chips.RecipientEditTextView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import standin.DetailEndpoints;
import standin.Host;
import standin.SchedulerEndpoints;
import standin.StandInServer;

/** New message: the composer opened from the thread list's compose button, its recipients picked as chips. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class NewMessageFragmentTest {

    private static final String ALICE = "+1 555-010-0001";
    private static final String BOB = "+1 555-010-0002";

    private Host host;
    private StandInServer.User user;
    private Activity threadList;
    private Activity composer;
    private ActivityController<NewMessageActivity> controller;

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        host.waitFor(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    @Before
    public void startServer() throws Exception {
        host = new Host(true);
        host.linked();
        user = host.server.user(Host.EMAIL);
        // the address book the suggestions come from, synced from the phone once linked
        host.waitFor(() -> DatabaseUtils.queryNumEntries(new ContactSQLiteOpenHelper(host.app).getReadableDatabase(), "contacts") == 2, 10000);
    }

    @After
    public void stop() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Launcher, thread list, compose button. */
    private Activity compose() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        threadList = host.follow(30000);
        threadList.findViewById(R.id.composeNewButton).performClick();
        return open(nextStarted());
    }

    /** Starts the composer as the system would for the intent; its window has the focus, so suggestions can show. */
    private Activity open(Intent intent) {
        assertEquals(NewMessageActivity.class.getName(), host.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        controller = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().windowFocusChanged(true);
        composer = controller.get();
        return composer;
    }

    private NewMessageFragment fragment() {
        return (NewMessageFragment) controller.get().getSupportFragmentManager().findFragmentByTag("NewMessageFragment");
    }

    private void click(int id) {
        composer.findViewById(id).performClick();
        host.waitFor(() -> true, 0);
    }

    private RecipientEditTextView to() {
        return composer.findViewById(R.id.newMessageContacts);
    }

    /** Types part of a name in the To field and taps the first suggestion. */
    private void pick(String typed) {
        RecipientEditTextView to = to();
        to.requestFocus();
        to.append(typed);
        host.waitFor(to::isPopupShowing, 5000);
        ListView suggestions = ((android.widget.ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).getListView();
        host.waitFor(() -> suggestions.getChildCount() > 0, 5000);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        host.waitFor(() -> true, 0);
    }

    private void write(String text) {
        ((EditText) composer.findViewById(R.id.newMessage)).setText(text);
    }

    private void send() {
        composer.findViewById(R.id.messengerResponseButton).performClick();
        host.waitFor(composer::isFinishing, 10000);
    }

    /** Taps the thread list's row with the label and returns what its conversation shows. */
    private String thread(String label) {
        ListView threads = threadList.findViewById(R.id.messengerContacts);
        host.waitFor(() -> Host.textOf(threads).contains(label), 10000);
        for (int i = 0; i < threads.getChildCount(); i++) {
            if (Host.textOf(threads.getChildAt(i)).contains(label)) {
                threads.performItemClick(threads.getChildAt(i), i, threads.getItemIdAtPosition(i));
            }
        }
        View[] detail = new View[1];
        host.waitFor(() -> {
            detail[0] = ((FragmentActivity) threadList).getSupportFragmentManager().findFragmentByTag("ThreadDetailFragment").getView();
            return detail[0] != null && ((TextView) detail[0].findViewById(R.id.messengerTitle)).getText().toString().contains(label)
                    && ((ListView) detail[0].findViewById(R.id.messengerMessages)).getChildCount() > 0;
        }, 10000);
        return Host.textOf(detail[0].findViewById(R.id.messengerMessages));
    }

    private JSONObject lastStored() throws Exception {
        return user.messages.getJSONObject(user.messages.length() - 1);
    }

    /** The last message kept is a picture whose bytes the stand-in holds. */
    private void assertPictureStored() throws Exception {
        JSONObject sent = lastStored();
        assertEquals(11, sent.getInt("type"));
        byte[] kept = DetailEndpoints.file(host.server, Host.EMAIL, sent.getString("mms_object_key"));
        assertTrue(BitmapFactory.decodeByteArray(kept, 0, kept.length) != null);
    }

    @Test
    public void sendsATextToTwoContactsPickedByPartOfTheirNames() throws Exception {
        compose();
        pick("ali");
        pick("Bo");
        assertEquals("[" + ALICE + ", " + BOB + "]", String.valueOf(fragment().getPhoneNumberList()));
        assertEquals(View.VISIBLE, composer.findViewById(R.id.sendAsWrapper).getVisibility());
        ((Spinner) composer.findViewById(R.id.sendAs)).setSelection(1);
        write("Dinner at 8?");
        send();

        assertTrue(thread("Alice Example").contains("Dinner at 8?"));
        assertTrue(thread("Bob Example").contains("Dinner at 8?"));
    }

    /** Waits until the thread list's top row names the label and the open conversation shows the text; returns the rows. */
    private String rowsOnceShown(String label, String text) {
        ListView threads = threadList.findViewById(R.id.messengerContacts);
        View detail = ((FragmentActivity) threadList).getSupportFragmentManager().findFragmentByTag("ThreadDetailFragment").getView();
        host.waitFor(() -> Host.textOf(threads.getChildAt(0)).contains(label)
                && Host.textOf(detail.findViewById(R.id.messengerMessages)).contains(text), 10000);
        return Host.textOf(threads);
    }

    @Test
    public void individualSendsRaiseTheirRowsCountsAndMoveThemToTheTop() throws Exception {
        compose();
        pick("ali");
        pick("Bo");
        ((Spinner) composer.findViewById(R.id.sendAs)).setSelection(1);
        write("Dinner at 8?");
        send();
        assertTrue(rowsOnceShown("Alice Example", "Dinner at 8?").matches("3\nAlice Example\n[^\n]*\n2\nBob Example\n[^\n]*\n"));

        threadList.findViewById(R.id.composeNewButton).performClick();
        open(nextStarted());
        to().append("555 010-0002");
        write("Bring the map");
        send();
        assertTrue(rowsOnceShown("Bob Example", "Bring the map").matches("3\nBob Example\n[^\n]*\n3\nAlice Example\n[^\n]*\n"));
    }

    @Test
    public void sendsToANumberThatIsNoContact() throws Exception {
        compose();
        to().append("5550100099");
        write("Who is this?");
        send();

        JSONObject sent = lastStored();
        assertEquals("5550100099", sent.getString("phone_num"));
        assertTrue(thread("5550100099").contains("Who is this?"));
    }

    @Test
    public void aFreeUserPastTenRecipientsIsOfferedPro() throws Exception {
        compose();
        StringBuilder numbers = new StringBuilder();
        for (int i = 10; i <= 20; i++) {
            numbers.append("55501000").append(i).append(", ");
        }
        to().append(numbers);
        AlertDialog cap = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(cap.isShowing());
        cap.findViewById(R.id.learnProButton).performClick();
        assertTrue(host.follow(10000) instanceof GoProActivity);
    }

    @Test
    public void sendsOneGroupMessageToTwoContacts() throws Exception {
        compose();
        pick("ali");
        pick("bob");
        assertEquals("Group message", ((Spinner) composer.findViewById(R.id.sendAs)).getSelectedItem());
        write("Team lunch on Friday");
        send();

        JSONObject sent = lastStored();
        assertEquals(ALICE + "|" + BOB, sent.getString("phone_num"));
        assertEquals(1, user.messages.toString().split("Team\\+lunch").length - 1);
        assertTrue(thread("Alice Example, Bob Example").contains("Team lunch on Friday"));
    }

    @Test
    public void sendsAPicture() throws Exception {
        Robolectric.setupContentProvider(ThreadDetailFragmentTest.Gallery.class, "gallery");
        compose();
        click(R.id.messengerAttach);
        ShadowActivity.IntentForResult chooser = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(composer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        host.waitFor(() -> composer.findViewById(R.id.attachedImageWrapper).getVisibility() == View.VISIBLE, 5000);
        pick("ali");
        write("The beach");
        send();

        assertPictureStored();
    }

    @Test
    public void aProUserSchedulesAText() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        compose();
        pick("ali");
        click(R.id.messengerSchedule);
        Calendar tomorrow = host.pickTomorrow(controller.get());
        host.waitFor(() -> composer.findViewById(R.id.newMessageScheduleButton).getVisibility() == View.VISIBLE, 5000);
        write("Happy birthday!");
        composer.findViewById(R.id.newMessageScheduleButton).performClick();
        host.waitFor(composer::isFinishing, 10000);

        JSONObject event = new JSONObject(Uri.decode(lastStored().getString("event_list"))).getJSONObject("eventlist_details");
        assertEquals(SchedulerEndpoints.DEVICE_SCHEDULED_CONFIRMED, event.getInt("status"));
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(event.getLong("ts_event_trigger"));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void freeUsersMeetTheGoProGateForScheduleDraftAndTemplate() throws Exception {
        compose();
        write("Draft me");
        for (int button : new int[] {R.id.messengerSchedule, R.id.saveDraftButton, R.id.templateIcon}) {
            click(button);
            assertTrue(host.follow(10000) instanceof ShowProFeatureActivity);
        }
    }

    @Test
    public void aProUserSavesADraft() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        compose();
        pick("bob");
        write("Don't forget the tickets");
        click(R.id.saveDraftButton);
        host.waitFor(() -> composer.getString(R.string.draft_saved).equals(ShadowToast.getTextOfLatestToast()), 10000);
        JSONObject draft = host.server.area(standin.DraftsEndpoints.class).drafts(user).getJSONObject(0);
        assertEquals(BOB, draft.getString("phone_num"));
    }

    @Test
    public void aProUserInsertsADraftFromThePopup() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        JSONObject saved = DetailEndpoints.addDraft(host.server, Host.EMAIL, BOB, "Bring the map", "", 10);
        compose();
        click(R.id.draftsIcon);
        ShadowActivity.IntentForResult popup = shadowOf(composer).getNextStartedActivityForResult();
        assertEquals(DraftListPopupActivity.class.getName(), popup.intent.getComponent().getClassName());
        shadowOf(composer).receiveResult(popup.intent, Activity.RESULT_OK, new Intent().putExtra("result_draft", new Draft(new JSONHelper(saved))));
        host.waitFor(() -> ((EditText) composer.findViewById(R.id.newMessage)).getText().toString().contains("Bring the map"), 5000);
    }

    @Test
    public void closingAfterADraftIsAddedToTypedTextAsksFirst() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        JSONObject saved = DetailEndpoints.addDraft(host.server, Host.EMAIL, BOB, "Bring the map", "", 10);
        compose();
        write("Don't forget");
        click(R.id.draftsIcon);
        ShadowActivity.IntentForResult popup = shadowOf(composer).getNextStartedActivityForResult();
        shadowOf(composer).receiveResult(popup.intent, Activity.RESULT_OK, new Intent().putExtra("result_draft", new Draft(new JSONHelper(saved))));
        host.waitFor(() -> ((EditText) composer.findViewById(R.id.newMessage)).getText().toString().contains("Bring the map"), 5000);
        click(R.id.closeReplyButton);
        assertFalse(composer.isFinishing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(composer.getString(R.string.confirmNavigateAwayFromTextMessage), shadowOf(confirm).getMessage().toString());
    }

    @Test
    public void sharesTextFromAnotherApp() throws Exception {
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Great article"));
        assertEquals("Great article" + composer.getString(R.string.viaMigtyText),
                ((EditText) composer.findViewById(R.id.newMessage)).getText().toString());
        pick("ali");
        send();
        assertTrue(Uri.decode(lastStored().getString("body")).startsWith("Great+article"));
    }

    @Test
    public void forwardsAPhotoAsAPicture() throws Exception {
        JSONObject photo = user.media.media.getJSONObject(0);
        open(new Intent("com.pritevan.tablet.ui.COMPOSE_NEW_FORWARD").putExtra("com.pritevan.tablet.ui.FORWARDED_OBJECT", photo.toString()));
        host.waitFor(() -> composer.findViewById(R.id.attachedImageWrapper).getVisibility() == View.VISIBLE, 5000);
        pick("ali");
        send();

        assertPictureStored();
    }

    @Test
    public void sendsADraftOpenedInTheComposer() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        JSONObject saved = DetailEndpoints.addDraft(host.server, Host.EMAIL, ALICE, "Bring the map", "", 10);
        open(new Intent("com.pritevan.tablet.ui.COMPOSE_NEW_FROM_DRAFT").putExtra("DRAFT", new Draft(new JSONHelper(saved))));
        host.waitFor(() -> fragment().getPhoneNumberList().contains(ALICE), 5000);
        assertEquals("Bring the map", ((EditText) composer.findViewById(R.id.newMessage)).getText().toString());
        send();

        JSONObject sent = lastStored();
        assertEquals(ALICE, sent.getString("phone_num"));
        assertEquals("Bring+the+map", sent.getString("body"));
    }

    @Test
    public void deletingASelectionAcrossTwoPickedContactsRemovesBothChips() throws Exception {
        compose();
        pick("ali");
        pick("Bo");
        to().getText().delete(3, to().getText().length() - 3);
        assertEquals("", to().getText().toString().trim());
    }
}
