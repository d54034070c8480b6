package com.pritevan.tablet.drafts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.messenger.ui.NewMessageActivity;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import standin.DraftsEndpoints;
import standin.Host;

/** Drafts (pro): saved from the composer, counted on the thread, listed, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DraftListFragmentTest {

    private Host host;

    @After
    public void stopServer() {
        host.stopAll();
        host.stop();
    }

    private JSONArray drafts() {
        return host.server.area(DraftsEndpoints.class).drafts(host.server.user(Host.EMAIL));
    }

    private void addDraft(String phone, String body) throws Exception {
        host.server.area(DraftsEndpoints.class).addDraft(host.server, host.server.user(Host.EMAIL), phone, body, 10, "");
    }

    /** The program's start: the thread list with the newest thread (+1 555-010-0002) open beside it. */
    private Activity messages(boolean premium, String... draftBodies) throws Exception {
        host = new Host(true);
        host.linked();
        host.server.setPremium(Host.EMAIL, premium);
        for (String body : draftBodies) {
            addDraft("+1 555-010-0002", body);
        }
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity messages = host.follow(30000);
        host.waitFor(() -> messages.findViewById(R.id.messengerResponseText) != null, 10000);
        return messages;
    }

    /** Drawer › Settings, then the Drafts header, as the user taps them. */
    private void tapDraftsHeader(Activity messages) throws Exception {
        ListView drawer = messages.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerItem) drawer.getItemAtPosition(i)).mDrawerItemId == 5) {
                drawer.performItemClick(null, i, i);
            }
        }
        Activity settings = host.follow(10000);
        ListView headers = (ListView) ((ViewGroup) settings.findViewById(R.id.settings_container)).getChildAt(0);
        for (int i = 0; i < headers.getCount(); i++) {
            if ("pref_header_key_drafts".equals(((Preference) headers.getItemAtPosition(i)).getKey())) {
                headers.performItemClick(null, i, i);
            }
        }
    }

    private Activity draftList(String... draftBodies) throws Exception {
        tapDraftsHeader(messages(true, draftBodies));
        host.follow(10000); // the Drafts header's own screen hands on to the list
        Activity list;
        synchronized (host.server) { // the stand-in answers once the screen listens, as a device's network would
            list = host.follow(10000);
        }
        host.waitFor(() -> rows(list).getChildCount() == draftBodies.length, 10000);
        return list;
    }

    private static RecyclerView rows(Activity list) {
        RecyclerView rows = list.findViewById(R.id.draftListView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1280, 800);
        return rows;
    }

    @Test
    public void savingFromTheComposerStoresTheDraftCountsItOnTheThreadAndSavingAgainUpdatesIt() throws Exception {
        Activity messages = messages(true);
        EditText field = messages.findViewById(R.id.messengerResponseText);
        field.setText("On my way");
        messages.findViewById(R.id.saveDraftButton).performClick();
        host.waitFor(() -> drafts().length() == 1, 10000);
        host.waitFor(() -> Host.screenText(messages).contains("1 draft"), 10000);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.draftsIcon).getVisibility());

        field.setText("On my way, 5 min");
        messages.findViewById(R.id.saveDraftButton).performClick();
        host.waitFor(() -> drafts().optJSONObject(0).optString("body").equals("On my way, 5 min"), 10000);
        assertEquals(1, drafts().length());
        assertTrue(Host.screenText(messages).contains("1 draft"));
    }

    @Test
    public void aFreeUserTappingTheDraftsHeaderMeetsTheGoProGate() throws Exception {
        tapDraftsHeader(messages(false));
        Intent next = ((ShowProFeatureActivity) host.follow(5000)).getIntent();
        assertEquals(com.pritevan.tablet.common.data.ProFeatureList.Features.DRAFTS.ordinal(), next.getIntExtra("extra_feature", -1));
    }

    @Test
    public void theDraftsScreenListsTheDraftsAndATapOpensOneInTheComposer() throws Exception {
        Activity list = draftList("First note", "Second note");
        String screen = Host.screenText(list);
        assertTrue(screen, screen.contains("First note") && screen.contains("Second note"));

        rows(list).getChildAt(0).performClick();
        Intent edit = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.pritevan.tablet.ui.EDIT_DRAFT", edit.getAction());
        assertEquals(NewMessageActivity.class.getName(), host.app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        Activity composer = host.launch(NewMessageActivity.class, edit);
        assertTrue(Host.screenText(composer).contains("Second note"));
    }

    @Test
    public void deletingOneDraftAfterConfirmingRemovesItFromTheServerAndTheList() throws Exception {
        Activity list = draftList("First note", "Second note");
        rows(list).getChildAt(0).findViewById(R.id.draftItemDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> drafts().length() == 1, 10000);
        host.waitFor(() -> rows(list).getChildCount() == 1, 10000);
        assertFalse(Host.screenText(list).contains("Second note"));
        assertTrue(Host.screenText(list).contains("First note"));
    }

    @Test
    public void bulkDeleteRemovesTheCheckedDraftsAndKeepsTheOthersListed() throws Exception {
        Activity list = draftList("First note", "Second note", "Third note");
        rows(list).getChildAt(0).findViewById(R.id.draftItemCheckbox).performClick();
        rows(list).getChildAt(1).findViewById(R.id.draftItemCheckbox).performClick();
        Menu menu = ((Toolbar) list.findViewById(R.id.main_toolbar)).getMenu();
        host.waitFor(() -> menu.findItem(R.id.bulkDelete).isVisible(), 5000);
        menu.performIdentifierAction(R.id.bulkDelete, 0);
        host.waitFor(() -> drafts().length() == 1, 10000);
        host.waitFor(() -> rows(list).getChildCount() == 1, 10000);
        String screen = Host.screenText(list);
        assertTrue(screen, screen.contains("First note") && !screen.contains("No drafts."));
    }

    @Test
    public void theThreadsDraftsIconOffersItsDraftsAndThePickedOneFillsTheComposer() throws Exception {
        Activity messages = messages(true, "Bring the receipt");
        host.waitFor(() -> messages.findViewById(R.id.draftsIcon).getVisibility() == View.VISIBLE, 10000);
        messages.findViewById(R.id.draftsIcon).performClick();
        Activity popup;
        synchronized (host.server) {
            popup = host.follow(5000);
        }
        assertTrue(popup instanceof DraftListPopupActivity);
        host.waitFor(() -> rows(popup).getChildCount() == 1, 10000);
        rows(popup).getChildAt(0).performClick();
        assertTrue(popup.isFinishing());
        shadowOf(messages).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        host.waitFor(() -> ((EditText) messages.findViewById(R.id.messengerResponseText)).getText().toString().trim().equals("Bring the receipt"), 5000);
    }

    @Test
    public void aSendBroadcastReloadsTheListInPlaceAndOneThatArrivesWhileTheListIsStoppedShowsOnReturn() throws Exception {
        tapDraftsHeader(messages(true, "First note", "Second note"));
        host.follow(10000);
        Intent[] next = new Intent[1];
        host.waitFor(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null, 10000);
        ActivityController<DraftListActivity> controller;
        synchronized (host.server) {
            controller = Robolectric.buildActivity(DraftListActivity.class, next[0]).setup();
        }
        Activity list = controller.get();
        host.waitFor(() -> rows(list).getChildCount() == 2, 10000);
        Intent sent = new Intent("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST");
        sent.putStringArrayListExtra("ResultPhoneNumbers", new ArrayList<>(Arrays.asList("+1 555-010-0002")));
        sent.putStringArrayListExtra("ResultEventIdList", new ArrayList<>());

        MyApp.getBroadcastManager().sendBroadcast(sent);
        host.settle(1000);
        assertEquals(2, rows(list).getChildCount());

        controller.pause().stop();
        addDraft("+1 555-010-0002", "Third note");
        MyApp.getBroadcastManager().sendBroadcast(sent);
        host.settle(1000);
        controller.restart().resume();
        host.waitFor(() -> rows(list).getChildCount() == 3, 10000);
        assertTrue(Host.screenText(list).contains("Third note"));
        controller.pause().stop();
    }

    @Test
    public void aDraftWithoutAServerTimestampPassesThroughAParcel() throws Exception {
        host = new Host(true);
        Draft draft = new Draft();
        draft.setBody("On my way");
        Parcel parcel = Parcel.obtain();
        draft.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Draft passed = Draft.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNull(passed.getServerTimestamp());
        assertEquals("On my way", passed.getBody());
    }
}
