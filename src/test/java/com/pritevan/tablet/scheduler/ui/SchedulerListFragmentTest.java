package com.pritevan.tablet.scheduler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.gcm.services.TabletFCMListenerService;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.Host;
import standin.SchedulerEndpoints;

/** Scheduled messages (pro): scheduled from the thread, listed, their history shown, cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerListFragmentTest {

    private static final String BOB = "+1 555-010-0002";

    private Host host;

    @After
    public void stopServer() {
        host.stopAll();
        host.stop();
    }

    private SchedulerEndpoints scheduler() {
        return host.server.area(SchedulerEndpoints.class);
    }

    private JSONArray events() {
        return scheduler().events(host.server.user(Host.EMAIL));
    }

    /** The program's start: the thread list with the newest thread (Bob's) open beside it. */
    private Activity messages(boolean premium) throws Exception {
        host = new Host(true);
        host.linked();
        host.server.setPremium(Host.EMAIL, premium);
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity messages = host.follow(30000);
        host.waitFor(() -> messages.findViewById(R.id.messengerResponseText) != null, 10000);
        return messages;
    }

    private static void tapDrawerItem(Activity activity, int drawerItemId) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerItem) drawer.getItemAtPosition(i)).mDrawerItemId == drawerItemId) {
                drawer.performItemClick(null, i, i);
            }
        }
    }

    /** A message already scheduled for tomorrow (as a send with ts_event_trigger leaves it), then Drawer › Scheduler. */
    private Activity schedulerList(String mmsObjectKey) throws Exception {
        Activity messages = messages(true);
        scheduler().schedule(host.server, host.server.user(Host.EMAIL), BOB, "Happy birthday!", mmsObjectKey,
                System.currentTimeMillis() + 86400000L);
        tapDrawerItem(messages, 3);
        Activity list = host.follow(10000);
        host.waitFor(() -> rows(list).getChildCount() == 1, 10000);
        return list;
    }

    private static RecyclerView rows(Activity list) {
        RecyclerView rows = list.findViewById(R.id.schedulerListView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1280, 800);
        return rows;
    }

    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private View dialogView(Activity activity, String tag) {
        host.waitFor(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        return ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void aFreeUserTappingSchedulerMeetsTheGoProGate() throws Exception {
        tapDrawerItem(messages(false), 3);
        Intent next = ((ShowProFeatureActivity) host.follow(5000)).getIntent();
        assertEquals(com.pritevan.tablet.common.data.ProFeatureList.Features.SCHEDULER.ordinal(), next.getIntExtra("extra_feature", -1));
    }

    @Test
    public void theSchedulerListsTheScheduledMessages() throws Exception {
        String row = text(rows(schedulerList("")).getChildAt(0));
        assertTrue(row, row.contains("Happy birthday!") && row.contains("Scheduled"));
    }

    @Test
    public void theHistoryActionShowsEachStatusTheEventWentThrough() throws Exception {
        Activity list = schedulerList("");
        rows(list).getChildAt(0).findViewById(R.id.schedulerHistoryAction).performClick();
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.messageHistoryListView) != null, 10000);
        String history = text(ShadowDialog.getLatestDialog().findViewById(R.id.messageHistoryListView));
        assertTrue(history, history.contains("Scheduling…") && history.contains("Scheduled"));
    }

    @Test
    public void cancellingAfterConfirmingCancelsTheEventOnTheServerAndTheRowSaysSo() throws Exception {
        Activity list = schedulerList("");
        rows(list).getChildAt(0).findViewById(R.id.schedulerCancelAction).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> events().optJSONObject(0).optInt("status") == SchedulerEndpoints.EVENT_CANCEL_CONFIRMED, 10000);
        host.waitFor(() -> Host.screenText(list).contains("Cancelled"), 10000);
    }

    @Test
    public void aStatusPushFromThePhoneRefreshesTheRow() throws Exception {
        Activity list = schedulerList("");
        JSONObject sent = scheduler().setStatus(host.server, host.server.user(Host.EMAIL), events().getJSONObject(0).getString("event_id"), 710);
        Bundle push = new Bundle();
        push.putString("msg_json", new JSONObject().put("event_update_notify", sent).toString());
        Robolectric.buildService(TabletFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        host.waitFor(() -> Host.screenText(list).contains("Sent by phone"), 10000);
    }

    @Test
    public void aReloadWhileScrolledDownListsEachEventOnce() throws Exception {
        Activity messages = messages(true);
        for (int i = 0; i < 12; i++) {
            scheduler().schedule(host.server, host.server.user(Host.EMAIL), BOB, "Reminder " + i, "",
                    System.currentTimeMillis() + 86400000L * (i + 1));
        }
        tapDrawerItem(messages, 3);
        Activity list = host.follow(10000);
        host.waitFor(() -> rows(list).getAdapter().getItemCount() == 12, 10000);
        rows(list).scrollToPosition(11);
        assertTrue(((LinearLayoutManager) rows(list).getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // a message scheduled on the phone meanwhile: its status push names an event the list lacks
        String eventId = scheduler().schedule(host.server, host.server.user(Host.EMAIL), BOB, "Reminder 12", "",
                System.currentTimeMillis() + 86400000L * 13).getString("event_id");
        JSONObject added = scheduler().setStatus(host.server, host.server.user(Host.EMAIL), eventId, SchedulerEndpoints.DEVICE_SCHEDULED_CONFIRMED);
        Bundle push = new Bundle();
        push.putString("msg_json", new JSONObject().put("event_update_notify", added).toString());
        Robolectric.buildService(TabletFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        host.waitFor(() -> rows(list).getAdapter().getItemCount() != 12, 10000);
        host.settle(500);
        assertEquals(13, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void pullingForTheNextPageAfterEventsWithoutABodyListsEachEventOnce() throws Exception {
        Activity messages = messages(true);
        for (int i = 0; i < 23; i++) {
            // two of the first page's events have no text and no picture, so the list leaves them out
            scheduler().schedule(host.server, host.server.user(Host.EMAIL), BOB, i == 20 || i == 21 ? "" : "Reminder " + i, "",
                    System.currentTimeMillis() + 86400000L * (i + 1));
        }
        tapDrawerItem(messages, 3);
        Activity list = host.follow(10000);
        host.waitFor(() -> rows(list).getAdapter().getItemCount() == 18, 10000);
        rows(list).scrollToPosition(17);
        assertTrue(((LinearLayoutManager) rows(list).getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // the user pulls at the bottom of the list for the next page
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.schedulerRefreshLayout)))
                .onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        host.waitFor(() -> rows(list).getAdapter().getItemCount() != 18, 10000);
        host.settle(500);
        assertEquals(21, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void tappingTheAttachedPictureOpensTheImageViewer() throws Exception {
        Activity list = schedulerList("blob-key-1");
        rows(list).getChildAt(0).findViewById(R.id.schedulerImagePlaceholder).performClick();
        assertNotNull(dialogView(list, "image_viewer"));
    }
}
