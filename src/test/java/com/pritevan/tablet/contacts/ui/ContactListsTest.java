package com.pritevan.tablet.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.R;
import com.pritevan.tablet.ex.chips.RecipientEditTextView;
import com.pritevan.tablet.messenger.ui.NewMessageActivity;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactsEndpoints;
import standin.Host;

/** Contact lists (pro), from the program's start: drawer Settings, header Contact Lists; and from the composer. */
@RunWith(RobolectricTestRunner.class)
public class ContactListsTest {

    private static final String ALICE = "+1 555-010-0001";
    private static final String BOB = "+1 555-010-0002";

    private Host host;
    private JSONArray lists;

    @Before
    public void linkedPremiumTablet() throws Exception {
        host = new Host(true);
        host.linked();
        lists = host.server.user(Host.EMAIL).contactGroups;
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private Activity openLists() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        host.clickSettingsHeader("pref_header_key_contact_lists");
        host.follow(5000);
        Activity screen = host.followDrawn(5000);
        assertTrue(screen instanceof ContactListActivity);
        return screen;
    }

    /** The list screen's first row, once the lists have come. */
    private View firstRow(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.contactListView);
        host.waitFor(() -> rows.getChildCount() > 0, 10000);
        return rows.getChildAt(0);
    }

    /** A list the user has, opened in the editor with its row's edit icon. */
    private Activity openEditor(String... numbers) throws Exception {
        ContactsEndpoints.list(host.server, Host.EMAIL, "Family", numbers);
        firstRow(openLists()).findViewById(R.id.contactListItemEdit).performClick();
        Activity editor = host.follow(5000);
        assertTrue(editor instanceof ContactListEditActivity);
        return editor;
    }

    private JSONObject numbers() throws Exception {
        return lists.getJSONObject(0).getJSONObject("numbers");
    }

    private AlertDialog dialog() {
        host.settle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPremiumUserSeesTheirLists() throws Exception {
        ContactsEndpoints.list(host.server, Host.EMAIL, "Family", ALICE, BOB);
        Activity screen = openLists();
        firstRow(screen);
        String shown = Host.screenText(screen);
        assertTrue(shown, shown.contains("Family\n") && shown.contains("Alice Example") && shown.contains("Bob Example"));
    }

    @Test
    public void aFreeUserMeetsTheGoProGate() throws Exception {
        host.clickSettingsHeader("pref_header_key_contact_lists");
        assertTrue(host.follow(5000) instanceof ShowProFeatureActivity);
    }

    @Test
    public void createsAListAndOpensItInTheEditor() throws Exception {
        Activity screen = openLists();
        host.waitFor(() -> screen.findViewById(R.id.noContactListsTextView).isShown(), 10000);
        screen.findViewById(R.id.contactListCreate).performClick();
        Activity editor = host.follow(10000);
        assertTrue(editor instanceof ContactListEditActivity);
        assertEquals(1, lists.length());
        assertTrue(lists.getJSONObject(0).getString("name").startsWith("New List "));
        assertEquals(lists.getJSONObject(0).getString("name"), ((TextView) editor.findViewById(R.id.contactListEditNameLabel)).getText().toString());
    }

    @Test
    public void renamesAList() throws Exception {
        Activity editor = openEditor(ALICE);
        editor.findViewById(R.id.contactListEditName).performClick();
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.contactListEditName)).setText("Team");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView label = editor.findViewById(R.id.contactListEditNameLabel);
        host.waitFor(() -> label.getText().toString().equals("Team"), 10000);
        assertEquals("Team", lists.getJSONObject(0).getString("name"));
    }

    @Test
    public void addsAContactFromTheAddressBookAndATypedNumber() throws Exception {
        Activity editor = openEditor();
        RecipientEditTextView field = editor.findViewById(R.id.contactListNewContact);
        field.requestFocus();
        field.setText("Ali");
        field.setSelection(3);
        field.refreshAutoCompleteResults();
        host.waitFor(() -> field.getAdapter().getCount() == 1, 10000);
        // the suggestions drop down (Robolectric gives the window no focus, so the view can't open it itself)
        field.showDropDown();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        host.waitFor(() -> Host.screenText(editor).contains("Alice Example"), 10000);
        field.setText("555-010-0003,");
        host.waitFor(() -> Host.screenText(editor).contains("555-010-0003"), 10000);
        assertEquals("Alice Example", numbers().getJSONObject("0100001").getString("contact_name_original"));
        assertEquals("cloudcontact", numbers().getJSONObject("0100001").getString("source"));
        assertEquals("userentered", numbers().getJSONObject("0100003").getString("source"));
    }

    @Test
    public void removesANumber() throws Exception {
        Activity editor = openEditor(ALICE, BOB);
        RecyclerView rows = editor.findViewById(R.id.contactListView);
        host.waitFor(() -> rows.getChildCount() == 2, 10000);
        for (int i = 0; i < 2; i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.contactListItemEditName)).getText().toString().equals("Bob Example")) {
                rows.getChildAt(i).findViewById(R.id.contactListItemDelete).performClick();
            }
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> !Host.screenText(editor).contains("Bob Example"), 10000);
        assertTrue(Host.screenText(editor).contains("Alice Example"));
        assertFalse(numbers().has("0100002"));
    }

    @Test
    public void deletesAList() throws Exception {
        Activity editor = openEditor(ALICE);
        editor.findViewById(R.id.contactListEditDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(editor::isFinishing, 10000);
        assertEquals(0, lists.length());
    }

    @Test
    public void deletesAListWithItsRowsIcon() throws Exception {
        ContactsEndpoints.list(host.server, Host.EMAIL, "Family", ALICE);
        ContactsEndpoints.list(host.server, Host.EMAIL, "Team", BOB);
        Activity screen = openLists();
        firstRow(screen).findViewById(R.id.contactListItemDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> !Host.screenText(screen).contains("Family\n") && Host.screenText(screen).contains("Team\n"), 10000);
        assertEquals(1, lists.length());
        assertEquals("Team", lists.getJSONObject(0).getString("name"));
    }

    @Test
    public void messagesAList() throws Exception {
        ContactsEndpoints.list(host.server, Host.EMAIL, "Family", ALICE, BOB);
        firstRow(openLists()).findViewById(R.id.contactListItemChat).performClick();
        Activity composer = host.follow(5000);
        assertTrue(composer instanceof NewMessageActivity);
        TextView recipients = composer.findViewById(R.id.newMessageContacts);
        host.waitFor(() -> recipients.getText().toString().contains(ALICE) && recipients.getText().toString().contains(BOB), 10000);
        ((EditText) composer.findViewById(R.id.newMessage)).setText("Dinner at eight");
        composer.findViewById(R.id.messengerResponseButton).performClick();
        // one send to the phone, to the list's numbers as a group
        JSONArray sent = host.server.user(Host.EMAIL).phoneCommands;
        host.waitFor(() -> sent.toString().contains("Dinner at eight"), 10000);
        JSONObject send = sent.getJSONObject(sent.length() - 1);
        assertTrue(send.getString("phone").contains(ALICE) && send.getString("phone").contains(BOB));
    }

    @Test
    public void theComposerAddsTheNumbersOfAChosenList() throws Exception {
        ContactsEndpoints.list(host.server, Host.EMAIL, "Family", ALICE, BOB);
        host.server.setPremium(Host.EMAIL, true);
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        host.follow(30000).findViewById(R.id.composeNewButton).performClick();
        Activity composer = host.follow(5000);
        composer.findViewById(R.id.contactGroupIcon).performClick();
        Activity selector = host.follow(5000);
        assertTrue(selector instanceof ContactListSelectorActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView rows = dialog.findViewById(R.id.contactListView);
        host.waitFor(() -> rows.getChildCount() == 1, 10000);
        rows.getChildAt(0).findViewById(R.id.contactListWrapper).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        assertTrue(selector.isFinishing());
        shadowOf(composer).receiveResult(selector.getIntent(), Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        TextView recipients = composer.findViewById(R.id.newMessageContacts);
        host.waitFor(() -> recipients.getText().toString().contains(ALICE) && recipients.getText().toString().contains(BOB), 10000);
    }

    @Test
    public void aPullLoadsTheNextPageOfListsBelowTheFirst() throws Exception {
        for (int i = 1; i <= 102; i++) {
            ContactsEndpoints.list(host.server, Host.EMAIL, "List " + i);
        }
        Activity screen = openLists();
        RecyclerView rows = screen.findViewById(R.id.contactListView);
        host.waitFor(() -> rows.getAdapter().getItemCount() == 100, 10000);
        SwipyRefreshLayout pull = screen.findViewById(R.id.swipeRefreshLayout);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        host.waitFor(() -> rows.getAdapter().getItemCount() == 102, 10000);
    }
}
