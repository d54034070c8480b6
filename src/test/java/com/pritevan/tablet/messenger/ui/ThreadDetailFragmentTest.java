package com.pritevan.tablet.messenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.ui.DraftListPopupActivity;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.gcm.services.TabletFCMListenerService;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.ui.TemplateSelectorActivity;
import com.pritevan.tablet.ui.MessengerActivity;
import com.pritevan.library.web.ui.ShowProFeatureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import standin.DetailEndpoints;
import standin.Host;
import standin.SchedulerEndpoints;
import standin.StandInServer;

/** Thread detail: a conversation opened from the thread list, read, written to and acted on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ThreadDetailFragmentTest {

    private static final String ALICE = "+1 555-010-0001";

    private Host host;
    private StandInServer.User user;
    private ActivityController<MessengerActivity> launcher;
    private ActivityController<MessagesActivity> messages;
    private MessagesActivity activity;
    private View detail;

    private SchedulerEndpoints scheduler() {
        return host.server.area(SchedulerEndpoints.class);
    }

    @Before
    public void startServer() throws Exception {
        host = new Host(true);
        host.linked();
        user = host.server.user(Host.EMAIL);
    }

    @After
    public void stop() {
        if (messages != null) {
            messages.pause().stop().destroy();
            launcher.destroy();
        }
        host.stop();
    }

    /**
     * Starts the program as the system would (the launcher, then the thread list it opens, which
     * covers and stops it), taps the number's thread and waits for its texts.
     */
    private void open(String number) throws Exception {
        // the thread list and the title show the address book's name where the number has one
        String label = number.endsWith("0001") ? "Alice Example" : number.endsWith("0002") ? "Bob Example" : number;
        launcher = Robolectric.buildActivity(MessengerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        messages = Robolectric.buildActivity(MessagesActivity.class, nextStarted()).setup();
        launcher.pause().stop();
        activity = messages.get();
        ListView threads = activity.findViewById(R.id.messengerContacts);
        host.waitFor(() -> Host.textOf(threads).contains(label), 10000);
        for (int i = 0; i < threads.getChildCount(); i++) {
            if (Host.textOf(threads.getChildAt(i)).contains(label)) {
                threads.performItemClick(threads.getChildAt(i), i, threads.getItemIdAtPosition(i));
            }
        }
        host.waitFor(() -> {
            detail = activity.getSupportFragmentManager().findFragmentByTag("ThreadDetailFragment").getView();
            return detail != null && ((TextView) detail.findViewById(R.id.messengerTitle)).getText().toString().contains(label)
                    && list().getChildCount() > 0;
        }, 10000);
    }

    private ListView list() {
        return detail.findViewById(R.id.messengerMessages);
    }

    private void waitForText(String text) {
        host.waitFor(() -> Host.textOf(list()).contains(text), 10000);
    }

    private void type(String text) {
        ((EditText) detail.findViewById(R.id.messengerResponseText)).setText(text);
    }

    private void click(int id) {
        detail.findViewById(id).performClick();
        host.waitFor(() -> true, 0);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Long-presses the row showing the text and picks the item from its menu. */
    private void rowMenu(String rowText, int itemTitle) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.textOf(list.getChildAt(i)).contains(rowText)) {
                list.showContextMenuForChild(list.getChildAt(i));
                break;
            }
        }
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(activity.getString(itemTitle))) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        host.waitFor(() -> true, 0);
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        host.waitFor(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null, 30000);
        return next[0];
    }

    /** Hands the app's push service the data message the server sends for the phone. */
    private void push(String msgJson) {
        Bundle data = new Bundle();
        data.putString("from", "fcm");
        data.putString("msg_json", msgJson);
        Robolectric.buildService(TabletFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** The command the server relayed to the phone with the action. */
    private JSONObject phoneCommand(String action) throws Exception {
        host.waitFor(() -> user.phoneCommands.toString().contains(action), 10000);
        for (int i = 0; i < user.phoneCommands.length(); i++) {
            if (user.phoneCommands.getJSONObject(i).optString("action").equals(action)) {
                return user.phoneCommands.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject lastStored() throws Exception {
        return user.messages.getJSONObject(user.messages.length() - 1);
    }

    private static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC3333);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The gallery app a user picks a picture from. */
    public static class Gallery extends ContentProvider {
        static final byte[] PICTURE = picture();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_size", "mime_type", "_display_name"});
            cursor.addRow(new Object[] {1, PICTURE.length, "image/png", "beach.png"});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("beach", ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(PICTURE);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void opensASeededThreadAndLoadsMore() throws Exception {
        for (int i = 1; i <= 20; i++) {
            host.server.addMessage(user, ALICE, "Text " + i, 60, 0, System.currentTimeMillis() - (30 - i) * 60000L);
        }
        open(ALICE);
        waitForText("Text 20");
        assertEquals(15, list().getCount());
        assertFalse(Host.textOf(list()).contains("Yes, see you at noon."));

        list().setSelection(0);
        host.waitFor(() -> list().getFirstVisiblePosition() == 0, 5000);
        list().getChildAt(0).findViewById(R.id.threadDetailtProgressBarWrapper).performClick();
        host.waitFor(() -> list().getCount() == 22, 10000);
        assertEquals("Hi, are we still on for lunch?", ((com.pritevan.tablet.messenger.data.Message) list().getItemAtPosition(0)).getMessageBody());
    }

    @Test
    public void sendsATextThatIsStoredAndListed() throws Exception {
        open(ALICE);
        type("On my way");
        click(R.id.messengerResponseButton);
        waitForText("Sent to PriteVan");

        assertTrue(Host.textOf(list()).contains("On my way"));
        JSONObject sent = lastStored();
        assertEquals("On+my+way", sent.getString("body"));
        assertEquals(61, sent.getInt("inbox_outbox"));
        assertEquals(33, sent.getInt("source_client"));
    }

    @Test
    public void aFreeUserAtTheMonthsLimitIsOfferedTheUpgrade() throws Exception {
        for (int i = 0; i < DetailEndpoints.SEND_LIMIT; i++) {
            host.server.addMessage(user, ALICE, "sent " + i, 61, 33, System.currentTimeMillis() - 300 * 60000L);
        }
        open(ALICE);
        int stored = user.messages.length();
        type("One more");
        click(R.id.messengerResponseButton);
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);

        assertEquals(activity.getString(R.string.send_limit_reached_alert_message, 25, 25), shadowOf(dialog()).getMessage().toString());
        assertEquals(stored, user.messages.length());
        assertEquals("One more", ((EditText) detail.findViewById(R.id.messengerResponseText)).getText().toString());
        yes();
        assertTrue(host.follow(30000) instanceof com.pritevan.tablet.billing.ui.GoProActivity);
    }

    @Test
    public void aUserWithoutAPhoneIsToldNoPhoneIsLinked() throws Exception {
        user.devices.remove(0);
        open(ALICE);
        type("Hello?");
        click(R.id.messengerResponseButton);
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);

        assertEquals(activity.getString(R.string.no_linked_phone_alert_message, Host.EMAIL), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void sendsAPictureWhoseBytesTheServerKeeps() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        open(ALICE);
        click(R.id.messengerAttach);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        host.waitFor(() -> detail.findViewById(R.id.attachedImageWrapper).getVisibility() == View.VISIBLE, 5000);

        type("The beach");
        click(R.id.messengerResponseButton);
        waitForText("Sent to PriteVan");

        JSONObject sent = lastStored();
        assertEquals(11, sent.getInt("type"));
        assertEquals("The+beach", sent.getString("body"));
        byte[] kept = DetailEndpoints.file(host.server, Host.EMAIL, sent.getString("mms_object_key"));
        assertNotNull(BitmapFactory.decodeByteArray(kept, 0, kept.length));
        assertTrue(Host.textOf(list()).contains("The beach"));
    }

    @Test
    public void aPictureTheServerFailsToStoreIsReportedAndNotSent() throws Exception {
        DetailEndpoints.failUploads(host.server, Host.EMAIL);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        open(ALICE);
        int stored = user.messages.length();
        click(R.id.messengerAttach);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        host.waitFor(() -> detail.findViewById(R.id.attachedImageWrapper).getVisibility() == View.VISIBLE, 5000);

        type("The beach");
        click(R.id.messengerResponseButton);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);

        assertEquals(activity.getString(R.string.sendAttachmentError), shadowOf(dialog()).getMessage().toString());
        assertEquals(stored, user.messages.length());
    }

    @Test
    public void aProUserSchedulesAText() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        open(ALICE);
        click(R.id.messengerSchedule);
        Calendar tomorrow = host.pickTomorrow(activity);
        host.waitFor(() -> detail.findViewById(R.id.scheduledWrapper).getVisibility() == View.VISIBLE, 5000);

        type("Happy birthday!");
        click(R.id.newMessageScheduleButton);
        waitForText("Scheduled to send on");

        JSONObject event = new JSONObject(Uri.decode(lastStored().getString("event_list"))).getJSONObject("eventlist_details");
        assertEquals(SchedulerEndpoints.DEVICE_SCHEDULED_CONFIRMED, event.getInt("status"));
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(event.getLong("ts_event_trigger"));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void freeUsersMeetTheGoProGateForScheduleDraftAndTemplate() throws Exception {
        open(ALICE);
        type("Draft me");
        for (int button : new int[] {R.id.messengerSchedule, R.id.saveDraftButton, R.id.templateIcon}) {
            click(button);
            assertTrue(host.follow(30000) instanceof ShowProFeatureActivity);
        }
    }

    @Test
    public void cancelsAScheduledText() throws Exception {
        JSONObject event = scheduler().schedule(host.server, user, ALICE, "Happy birthday!", "", System.currentTimeMillis() + 86400000L);
        open(ALICE);
        waitForText("Scheduled to send on");
        rowMenu("Happy birthday!", R.string.lb_cancel_scheduled);
        yes();
        waitForText(activity.getString(R.string.scheduling_canceled));
        assertEquals(SchedulerEndpoints.EVENT_CANCEL_CONFIRMED, event.getInt("status"));
    }

    @Test
    public void thePhonesEventUpdateShowsInTheRow() throws Exception {
        JSONObject event = scheduler().schedule(host.server, user, ALICE, "Happy birthday!", "", System.currentTimeMillis() + 86400000L);
        open(ALICE);
        waitForText("Scheduled to send on");
        push(new JSONObject().put("event_update_notify", scheduler().setStatus(host.server, user, event.getString("event_id"), SchedulerEndpoints.EVENT_CANCEL_CONFIRMED)).toString());
        waitForText(activity.getString(R.string.scheduling_canceled));
    }

    @Test
    public void thePhonesAcknowledgementMarksTheRowSentByPhone() throws Exception {
        JSONObject m = host.server.addMessage(user, ALICE, "Leaving now", 61, 33, System.currentTimeMillis()).put("status_route", 2);
        open(ALICE);
        waitForText("Sent to PriteVan");
        push(DetailEndpoints.ack(host.server, Host.EMAIL, m.getString("id")));
        waitForText(activity.getString(R.string.phoneSentMessage));
    }

    @Test
    public void aSentTextAlreadyListedReplacesItsPlaceholderAndNoOtherRow() throws Exception {
        open(ALICE);
        waitForText("Yes, see you at noon.");
        ThreadDetailFragment fragment = (ThreadDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("ThreadDetailFragment");
        int rows = list().getCount();
        Message confirmed = (Message) list().getItemAtPosition(rows - 1);
        Message above = (Message) list().getItemAtPosition(rows - 2);

        // the placeholder of a text being sent, below the copy the server already confirmed
        Message placeholder = new Message();
        placeholder.setPendingID(42L);
        placeholder.setInProgress(true);
        placeholder.setInboxOutbox(61);
        placeholder.setContactPhoneNumberClean(confirmed.getContactPhoneNumberClean());
        placeholder.setMessageBody(confirmed.getMessageBody());
        fragment.addMessageToList(placeholder);
        host.waitFor(() -> list().getChildCount() == rows + 1, 5000);

        confirmed.setPendingID(42L);
        fragment.addMessageToList(confirmed);
        host.waitFor(() -> list().getCount() == rows, 5000);
        assertEquals(above.getMessageBody(), ((Message) list().getItemAtPosition(rows - 2)).getMessageBody());
        assertEquals(confirmed.getMessageBody(), ((Message) list().getItemAtPosition(rows - 1)).getMessageBody());
    }

    @Test
    public void deletesOneMessage() throws Exception {
        open(ALICE);
        waitForText("Yes, see you at noon.");
        rowMenu("Yes, see you at noon.", R.string.delete);
        host.waitFor(() -> !Host.textOf(list()).contains("Yes, see you at noon."), 10000);

        assertEquals(activity.getString(R.string.smsDeleteSuccessMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(user.messages.toString().contains("noon"));
        assertTrue(Host.textOf(list()).contains("Hi, are we still on for lunch?"));
    }

    @Test
    public void deletingAPictureLeavesTheScreenFreeWhileTheServerLooksItUp() throws Exception {
        DetailEndpoints.addPicture(host.server, Host.EMAIL, ALICE, "Look at this", Gallery.PICTURE);
        open(ALICE);
        waitForText("Look at this");
        // the server is busy for a while with another request
        CountDownLatch busy = new CountDownLatch(1);
        Thread otherRequest = new Thread(() -> {
            synchronized (host.server) {
                busy.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
        });
        otherRequest.start();
        busy.await();
        rowMenu("Look at this", R.string.delete);
        assertTrue(otherRequest.isAlive());

        host.waitFor(() -> !Host.textOf(list()).contains("Look at this"), 10000);
        assertEquals(activity.getString(R.string.smsDeleteSuccessMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesTheThread() throws Exception {
        open(ALICE);
        click(R.id.messengerThreadDelete);
        yes();
        host.waitFor(() -> activity.getString(R.string.thread_delete_success).equals(ShadowToast.getTextOfLatestToast()), 10000);

        assertFalse(user.messages.toString().contains("0100001"));
        assertFalse(Host.textOf(activity.findViewById(R.id.messengerContacts)).contains(ALICE));
    }

    @Test
    public void copiesAMessagesText() throws Exception {
        open(ALICE);
        waitForText("Hi, are we still on for lunch?");
        rowMenu("Hi, are we still on for lunch?", android.R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi, are we still on for lunch?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void viewsAPictureFromTheServerAndSavesIt() throws Exception {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        DetailEndpoints.addPicture(host.server, Host.EMAIL, ALICE, "Look at this", Gallery.PICTURE);
        open(ALICE);
        waitForText("Look at this");
        rowMenu("Look at this", R.string.lb_view_image);
        DialogFragment viewer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("image_viewer");
        host.waitFor(() -> viewer.getView() != null && viewer.getView().findViewById(R.id.imageview).getVisibility() == View.VISIBLE, 10000);
        assertEquals(60, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) viewer.getView().findViewById(R.id.imageview)).getDrawable()).getBitmap().getWidth());

        viewer.getView().findViewById(R.id.viewImageSave).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        host.waitFor(() -> downloads.list() != null && downloads.list().length == 1, 10000);
    }

    @Test
    public void dialsFromThePhone() throws Exception {
        open(ALICE);
        click(R.id.messengerCall);
        yes();
        assertEquals(ALICE, phoneCommand("make_automated_call").getString("phone"));
    }

    @Test
    public void asksThePhoneForTheContactsPhoto() throws Exception {
        open(ALICE);
        click(R.id.messengerImage);
        yes();
        assertEquals(ALICE, phoneCommand("push_phone_contact_photos_to_cloud").getString("action_data"));
    }

    @Test
    public void refreshesTheThread() throws Exception {
        open(ALICE);
        waitForText("Yes, see you at noon.");
        host.server.addMessage(user, ALICE, "Running late", 60, 0, System.currentTimeMillis());
        click(R.id.messengerRefresh);
        waitForText("Running late");
    }

    @Test
    public void aProUserSavesADraft() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        open(ALICE);
        type("Don't forget the tickets");
        click(R.id.saveDraftButton);
        host.waitFor(() -> activity.getString(R.string.draft_saved).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void aProUserInsertsADraftOfTheContact() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        JSONObject saved = DetailEndpoints.addDraft(host.server, Host.EMAIL, ALICE, "Bring the map", "", 10);
        open(ALICE);
        host.waitFor(() -> "1".contentEquals(((TextView) detail.findViewById(R.id.draftCountBadge)).getText()), 10000);
        click(R.id.draftsIcon);
        ShadowActivity.IntentForResult popup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DraftListPopupActivity.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals(ALICE, popup.intent.getStringExtra("phone_number"));

        Draft draft = new Draft(new JSONHelper(saved));
        shadowOf(activity).receiveResult(popup.intent, Activity.RESULT_OK, new Intent().putExtra("result_draft", draft));
        host.waitFor(() -> ((EditText) detail.findViewById(R.id.messengerResponseText)).getText().toString().contains("Bring the map"), 5000);
    }

    @Test
    public void aProUserInsertsATemplate() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        open(ALICE);
        type("at noon");
        click(R.id.templateIcon);
        ShadowActivity.IntentForResult selector = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TemplateSelectorActivity.class.getName(), selector.intent.getComponent().getClassName());

        Template template = new Template();
        template.setName("Lunch");
        template.setBody("See you for lunch");
        shadowOf(activity).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putExtra("result_template", template));
        host.waitFor(() -> "See you for lunch at noon".equals(((EditText) detail.findViewById(R.id.messengerResponseText)).getText().toString()), 5000);
    }

    @Test
    public void showsTheContactsOfAGroupThread() throws Exception {
        host.server.addMessage(user, ALICE + "|+1 555-010-0002", "Group hello", 60, 0, System.currentTimeMillis());
        open(ALICE + ", +1 555-010-0002");
        click(R.id.messengerTitle);
        String shown = Host.textOf(dialog().getWindow().getDecorView());
        assertTrue(shown.contains("Contacts\n"));
        assertTrue(shown.contains("Alice Example") || shown.contains(ALICE));
        assertTrue(shown.contains("Bob Example") || shown.contains("+1 555-010-0002"));
    }
}
