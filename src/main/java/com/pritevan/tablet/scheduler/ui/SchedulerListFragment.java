/*
 * Shows a paged list of scheduled events that loads more when pulled from the bottom, and keeps
 * that list current. Each page comes from RetrieveScheduledEventsAsyncTask and returns as an
 * EventBus event to onEventMainThread, which trims it and hands it to renderList. renderList drops
 * events that have no message body, counts how many it dropped, and either replaces the list or
 * appends to it depending on the scroll position passed along. Cancel and history actions run
 * async tasks whose results also return over EventBus, while two local broadcast receivers reload
 * the list or patch single rows. The rows, the paging flag, the dropped count and the scroll
 * position survive recreation through a state object held on MyApp, not in the Bundle.
 */
package com.pritevan.tablet.scheduler.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;
import com.pritevan.tablet.scheduler.data.ScheduledEventHistoryItem;
import com.pritevan.tablet.scheduler.data.SchedulerListState;
import com.pritevan.tablet.scheduler.events.CancelScheduledEventEvent;
import com.pritevan.tablet.scheduler.events.RetrieveScheduledEventsEvent;
import com.pritevan.tablet.scheduler.events.ScheduledEventCancelledEvent;
import com.pritevan.tablet.scheduler.events.ScheduledEventHistoryRetrievedEvent;
import com.pritevan.tablet.scheduler.events.ScheduledEventLongClicked;
import com.pritevan.tablet.scheduler.events.ScheduledEventsRetrievedEvent;
import com.pritevan.tablet.scheduler.events.ShowScheduledEventHistoryEvent;
import com.pritevan.tablet.scheduler.tasks.CancelScheduledEventAsyncTask;
import com.pritevan.tablet.scheduler.tasks.RetrieveScheduledEventsAsyncTask;
import com.pritevan.tablet.scheduler.tasks.RetrievedScheduledEventHistoryAsyncTask;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Changes to the list content are shown by building a new ScheduledListArrayAdapter and setting it
 * on the RecyclerView, so the current rows are read back from whichever adapter is set at the
 * time.
 */
public class SchedulerListFragment extends AppFragment {
    private RecyclerView mSchedulerListView;
    private TextView mNoSchedulerTextView;

    private SwipyRefreshLayout mSchedulerRefreshLayout;
    /**
     * Set from the last page retrieved. While it is false, a bottom pull only stops the spinner
     * and no further page is requested.
     */
    private boolean mHasMore;
    // Events the server sent that renderList left out for having no body. They still count toward
    // the server offset of the next page.
    private int mDroppedRowCount;

    private final static String LOG_TAG = "SchedulerListFragment";
    /**
     * The retrieval in flight, if any. A new request cancels it first, and a delivered result
     * clears it.
     */
    private RetrieveScheduledEventsAsyncTask mRetrieveEventListTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The analytics session started here is stopped in onDestroy.
        Analytics.get().startGoogleAnalyticsSession().trackGoogleAnalyticsPageView("SchedulerList");

        // These receivers are registered in onCreate and unregistered in onDestroy, so they keep
        // running while the fragment is stopped. The EventBus handlers, by contrast, only run
        // between onStart and onStop.
        LocalBroadcastManager localBroadcastManager = MyApp.getBroadcastManager();
        localBroadcastManager.registerReceiver(mUpdateMessageReceiver,
                new IntentFilter("com.pritevan.tablet.receivers.NEW_MESSAGE_NOTIFICATION_INTENT"));

        localBroadcastManager.registerReceiver(mUpdateEventReceiver,
                new IntentFilter("com.pritevan.tablet.receivers.EVENT_UPDATE_NOTIFY"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.scheduler_list, container, false);

        mNoSchedulerTextView = (TextView) rootView.findViewById(R.id.noSchedulerTextView);

        mSchedulerRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.schedulerRefreshLayout);
        // Only a pull at the bottom edge triggers onRefresh, and this fragment uses that pull to
        // load the next page.
        mSchedulerRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);

        int swipeRefreshProgressBackgroundColor = ThemeUtils.getSwipeRefreshProgressBackgroundColor();
        mSchedulerRefreshLayout.setProgressBackgroundColor(swipeRefreshProgressBackgroundColor);

        int[] colorSchemeResources = ThemeUtils.getSwipeRefreshColorSchemeResources();
        mSchedulerRefreshLayout.setColorSchemeResources(colorSchemeResources);

        mSchedulerRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (mHasMore) {
                    // The offset is the number of items already shown plus the events left out
                    // for having no body, so a pull at the bottom asks for the page that follows
                    // them. Passing false keeps the loading dialog hidden, and the swipe spinner
                    // shows progress instead.
                    updateList(false, getListCount() + mDroppedRowCount);
                } else {
                    // No retrieval starts on this path, so no result will arrive to stop the
                    // spinner; it is stopped here.
                    mSchedulerRefreshLayout.setRefreshing(false);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mSchedulerListView = (RecyclerView) rootView.findViewById(R.id.schedulerListView);
        mSchedulerListView.setLayoutManager(layoutManager);
        // The list starts out empty, so getListCount and getItemList have an adapter to read
        // before the first page arrives.
        ScheduledListArrayAdapter scheduledListArrayAdapter = new ScheduledListArrayAdapter(getActivity(), new ArrayList<ScheduledEvent>());
        mSchedulerListView.setAdapter(scheduledListArrayAdapter);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // greenrobot EventBus calls the onEventMainThread methods on the main thread, and only
        // while this fragment is registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isAdded()) {
            return;
        }

        // This state is written by onSaveInstanceState. It is used once and then cleared below, so
        // a later resume fetches a fresh list instead.
        SchedulerListState schedulerListState = MyApp.getInstance().getSchedulerListState();
        if (schedulerListState != null) {
            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "onResume - loading from state.");
            }

            mHasMore = schedulerListState.isRetainedHasMore();
            renderList(schedulerListState.getRetainedScheduledEventList(),
                    schedulerListState.getRetainedFirstVisiblePosition());
            // The counter is restored only after renderList because renderList recomputes it from
            // the list it receives. The restored rows were filtered before they were saved, so
            // renderList would count no drops and overwrite the saved value.
            mDroppedRowCount = schedulerListState.getRetainedDroppedRowCount();

            MyApp.getInstance().setSchedulerListState(null);
        } else {
            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "onResume - loading new");
            }

            // With no saved state, the list loads from offset 0 with the loading dialog shown.
            updateList(true, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SchedulerListState schedulerListState = new SchedulerListState();

        // If no adapter is set, an empty list is saved instead.
        List<ScheduledEvent> scheduledEventList = new ArrayList<>();
        ScheduledListArrayAdapter scheduledListArrayAdapter = (ScheduledListArrayAdapter)mSchedulerListView.getAdapter();
        if (scheduledListArrayAdapter != null) {
            // This is the adapter's own backing list, not a copy.
            scheduledEventList = scheduledListArrayAdapter.getItemList();
        }

        schedulerListState.setRetainedScheduledEventList(scheduledEventList);
        schedulerListState.setRetainedHasMore(mHasMore);
        schedulerListState.setRetainedDroppedRowCount(mDroppedRowCount);

        LinearLayoutManager layoutManager = (LinearLayoutManager) mSchedulerListView.getLayoutManager();
        // This can be -1 (RecyclerView.NO_POSITION) when no row is laid out. In that case
        // renderList replaces the list instead of appending to it and skips scrolling.
        schedulerListState.setRetainedFirstVisiblePosition(layoutManager.findFirstVisibleItemPosition());

        MyApp.getInstance().setSchedulerListState(schedulerListState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Analytics.get().stopGoogleAnalyticsSession();

        LocalBroadcastManager localBroadcastManager = MyApp.getBroadcastManager();
        localBroadcastManager.unregisterReceiver(mUpdateMessageReceiver);
        localBroadcastManager.unregisterReceiver(mUpdateEventReceiver);
    }

    private int getListCount() {
        // Returns 0 until onCreateView has set up the view and its adapter.
        if (mSchedulerListView == null || mSchedulerListView.getAdapter() == null) {
            return 0;
        }

        return mSchedulerListView.getAdapter().getItemCount();
    }

    private void updateList(boolean showDialog, int offset) {
        if (!isAdded()) {
            return;
        }

        if (showDialog) {
            showLoadingDialog();
        }

        // Only one retrieval is kept at a time, so an unfinished earlier one is cancelled before
        // the new task starts.
        if ((mRetrieveEventListTask != null) &&
                (!mRetrieveEventListTask.isCancelled())) {
            mRetrieveEventListTask.cancel(true);
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) mSchedulerListView.getLayoutManager();
        int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        // renderList uses this position to choose between appending and replacing. A load from
        // offset 0 forces it to 0, so the list is replaced. A later page carries the current first
        // visible row, for example 12, so the page is appended and the view returns near row 12.
        if (offset == 0 && currentFirstVisiblePosition > 0) {
            currentFirstVisiblePosition = 0;
        }

        mRetrieveEventListTask =
                new RetrieveScheduledEventsAsyncTask(getActivity(), offset, currentFirstVisiblePosition);
        mRetrieveEventListTask.execute();
    }

    public void onEventMainThread(final ScheduledEventsRetrievedEvent scheduledEventsRetrievedEvent) {
        mRetrieveEventListTask = null;

        // Read before the trim because it decides whether the page is cut.
        mHasMore = scheduledEventsRetrievedEvent.isHasMoreEvents();

        List<ScheduledEvent> scheduledEventList = scheduledEventsRetrievedEvent.getScheduledEventList();
        // When the server reports more events, only the first 20 events of the page are kept and
        // rendered.
        if (mHasMore) {
            scheduledEventList = scheduledEventList.subList(0, 20);
        }

        renderList(scheduledEventList, scheduledEventsRetrievedEvent.getFirstPosition());
    }

    public void onEventMainThread(final ScheduledEventLongClicked scheduledEventLongClicked) {
        throw null;
    }

    /**
     * A request from elsewhere in the app to reload from the top with the loading dialog shown.
     */
    public void onEventMainThread(RetrieveScheduledEventsEvent retrieveEventsEvent) {
        updateList(true, 0);
    }

    /**
     * Receives the result of CancelScheduledEventAsyncTask, which the confirmation dialog starts.
     * A non-empty error string is shown first and takes precedence over the success flag; an empty
     * error with a false success flag shows the general connection error.
     */
    public void onEventMainThread(final ScheduledEventCancelledEvent scheduledEventCancelledEvent) {
        dismissLoadingDialog();

        String errorString = scheduledEventCancelledEvent.getErrorString();
        if (TextUtils.isEmpty(errorString)) {
            if (scheduledEventCancelledEvent.isCancelRequestSuccessful()) {
                // On success, the row with the same id keeps its object but takes the status,
                // creation time and scheduled time from the returned event. The list is then put
                // into a new adapter so the row redraws.
                ScheduledEvent scheduledEventCancelled = scheduledEventCancelledEvent.getEvent();
                String eventId = scheduledEventCancelled.getEventId();

                ScheduledListArrayAdapter scheduledListArrayAdapter = (ScheduledListArrayAdapter)mSchedulerListView.getAdapter();
                int position = scheduledListArrayAdapter.getEventPosition(eventId);

                List<ScheduledEvent> scheduledEventList = scheduledListArrayAdapter.getItemList();
                ScheduledEvent scheduledEvent = scheduledEventList.get(position);
                scheduledEvent.setStatus(scheduledEventCancelled.getStatus());
                scheduledEvent.setCreationTime(scheduledEventCancelled.getCreationTime());
                scheduledEvent.setEventScheduledTime(scheduledEventCancelled.getEventScheduledTime());
                // Removing and re-adding the same object at the same index leaves the order and
                // the size unchanged.
                scheduledEventList.remove(position);
                scheduledEventList.add(position, scheduledEvent);

                updateArrayAdapter(scheduledEventList);
            } else {
                String title = getString(R.string.error);
                String message = getString(R.string.generalConnectionErrorMessage);
                showMessage(title, message);
            }
        } else {
            String title = getString(R.string.error);
            String message = errorString;
            showMessage(title, message);
        }
    }

    public void onEventMainThread(final CancelScheduledEventEvent cancelScheduledEventEvent) {
        final String eventId = cancelScheduledEventEvent.getEventId();
        cancelScheduledEvent(eventId);
    }

    /**
     * Asks the user to confirm first. Only the Yes button shows the loading dialog and starts the
     * cancel task, whose outcome returns as ScheduledEventCancelledEvent; No just closes the
     * dialog.
     */
    private void cancelScheduledEvent(final String eventId) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setMessage(R.string.schedule_cancel_confirm);
        adb.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showLoadingDialog();

                new CancelScheduledEventAsyncTask(getActivity(), eventId).execute();

                dialog.dismiss();
            }
        });
        adb.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog builder = adb.create();
        builder.show();
    }

    /**
     * Closes the loading dialog that showEventHistory opened on the host activity, then builds the
     * history dialog.
     */
    public void onEventMainThread(final ScheduledEventHistoryRetrievedEvent scheduledEventHistoryRetrievedEvent) {
        mAppActivity.dismissLoadingDialog();
        List<ScheduledEventHistoryItem> scheduledEventHistoryItemList =
                scheduledEventHistoryRetrievedEvent.getScheduledEventHistoryItemList();
        showEventHistoryList(scheduledEventHistoryItemList);
    }

    public void onEventMainThread(final ShowScheduledEventHistoryEvent showScheduledEventHistoryEvent) {
        final String eventId = showScheduledEventHistoryEvent.getEventId();
        showEventHistory(eventId);
    }

    private void showEventHistory(final String eventId) {
        mAppActivity.showLoadingDialog();

        new RetrievedScheduledEventHistoryAsyncTask(getActivity(), eventId).execute();
    }

    /**
     * The new adapter wraps the given list itself, so later changes made through getItemList reach
     * the adapter that is shown.
     */
    private void updateArrayAdapter(List<ScheduledEvent> scheduledEventList) {
        ScheduledListArrayAdapter scheduledListArrayAdapter = new ScheduledListArrayAdapter(getActivity(), scheduledEventList);
        mSchedulerListView.setAdapter(scheduledListArrayAdapter);
    }

    /**
     * A position above zero means the page is appended to the current rows. Zero or below means
     * the list is replaced. A null or empty list shows the empty-state text. Every path stops the
     * swipe spinner and closes the loading dialog.
     */
    private void renderList(List<ScheduledEvent> scheduledEventList, int firstVisiblePosition) {
        if (scheduledEventList != null
                && scheduledEventList.size() > 0) {

            // An event is kept if at least one of its messages has a non-empty body or MMS object
            // key, so an event with no messages is dropped. For example, a first page of 20 with 3
            // empty events shows 17 rows and sets the counter to 3, making the next offset 17 + 3
            // = 20. A second page with 2 empty events raises the counter to 5.
            List<ScheduledEvent> filteredEventList = new ArrayList<>();

            // Filter out any empty scheduled events
            for (ScheduledEvent scheduledEvent : scheduledEventList) {
                boolean foundMessageBody = false;
                for (Message message : scheduledEvent.getMessageList()) {
                    if ((!TextUtils.isEmpty(message.getMessageBody())) ||
                            (!TextUtils.isEmpty(message.getMmsObjectKey()))) {
                        foundMessageBody = true;
                        break;
                    }
                }

                if (foundMessageBody) {
                    filteredEventList.add(scheduledEvent);
                }
            }
            // A further page adds its left-out events to the count, a new list starts it again.
            mDroppedRowCount = (firstVisiblePosition > 0 ? mDroppedRowCount : 0)
                    + scheduledEventList.size() - filteredEventList.size();

            // A non-empty response always shows the list area first; an all-dropped replacing load
            // hides it again below.
            mNoSchedulerTextView.setVisibility(View.GONE);
            mSchedulerRefreshLayout.setVisibility(View.VISIBLE);

            ScheduledListArrayAdapter scheduledListArrayAdapter = (ScheduledListArrayAdapter)mSchedulerListView.getAdapter();
            mSchedulerListView.setVisibility(View.VISIBLE);

            if (firstVisiblePosition > 0) {
                // The rows already shown are filtered again before the new page is added, so the
                // combined list holds no event without a body. For example, 17 current rows plus
                // 18 kept from the new page give a new adapter of 35 rows.
                List<ScheduledEvent> scheduledEventListCurrent = scheduledListArrayAdapter.getItemList();

                // Filter out any empty scheduled events
                List<ScheduledEvent> filteredEventListCurrent = new ArrayList<>();

                for (ScheduledEvent scheduledEvent : scheduledEventListCurrent) {
                    boolean foundMessageBody = false;
                    for (Message message : scheduledEvent.getMessageList()) {
                        if ((!TextUtils.isEmpty(message.getMessageBody())) ||
                                (!TextUtils.isEmpty(message.getMmsObjectKey()))) {
                            foundMessageBody = true;
                            break;
                        }
                    }

                    if (foundMessageBody) {
                        filteredEventListCurrent.add(scheduledEvent);
                    }
                }

                filteredEventListCurrent.addAll(filteredEventList);
                updateArrayAdapter(filteredEventListCurrent);
            } else {
                // A replacing load in which every event was dropped shows the empty-state text,
                // just as an empty response does.
                if (filteredEventList.size() == 0) {
                    mNoSchedulerTextView.setVisibility(View.VISIBLE);
                    mSchedulerRefreshLayout.setVisibility(View.GONE);
                } else {
                    updateArrayAdapter(filteredEventList);
                }
            }

            if (firstVisiblePosition >= 0) {
                if (firstVisiblePosition > 0) {
                    // A remembered row above zero scrolls one row further down, so 12 scrolls to
                    // 13. A value of zero stays at the top, and -1 skips the scroll.
                    firstVisiblePosition += 1;
                }

                mSchedulerListView.scrollToPosition(firstVisiblePosition);
            }
        } else {
            mNoSchedulerTextView.setVisibility(View.VISIBLE);
            mSchedulerRefreshLayout.setVisibility(View.GONE);
        }

        mSchedulerRefreshLayout.setRefreshing(false);

        dismissLoadingDialog();
    }

    /**
     * Builds one row per history item, holding its status text and its time. An empty history
     * still opens the dialog, with no rows. The dialog closes on back or on a touch outside it.
     */
    private void showEventHistoryList(List<ScheduledEventHistoryItem> scheduledEventHistoryItemList) {
        if (!isAdded())  {
            return;
        }

        Analytics.get().recordKissMetricsEvent("scheduled-msg-view-history");

        View schedulerHistoryLayout = getLayoutInflater().inflate(R.layout.scheduler_history, null);

        LinearLayout messageHistoryListView = (LinearLayout) schedulerHistoryLayout.findViewById(R.id.messageHistoryListView);

        // The pattern gives an abbreviated month name, a two-digit day, a 12-hour clock hour,
        // minutes and an AM/PM marker, in the device's default locale.
        DateFormat shortFormat = new SimpleDateFormat("MMM dd h:mm a", Locale.getDefault());

        for (ScheduledEventHistoryItem scheduledEventHistoryItem : scheduledEventHistoryItemList) {
            View itemLayout = getLayoutInflater().inflate(R.layout.scheduler_history_item, null);

            TextView messageHistoryStatus = (TextView) itemLayout.findViewById(R.id.messageHistoryStatus);
            TextView messageHistoryTime = (TextView) itemLayout.findViewById(R.id.messageHistoryTime);

            String statusDescription = ScheduledEvent.getEventStatusDescription(scheduledEventHistoryItem.getEventStatus());
            messageHistoryStatus.setText(statusDescription);

            String timeString = shortFormat.format(scheduledEventHistoryItem.getEventTime());

            messageHistoryTime.setText(timeString);

            messageHistoryListView.addView(itemLayout);
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(schedulerHistoryLayout);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Reloads the list from the top whenever an incoming message carries an event id. A message
     * without an event id leaves the list as it is.
     */
    private final BroadcastReceiver mUpdateMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            String msgJson = extras.getString("MSG_JSON");
            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "mUpdateMessageReceiver - msg_json: " + msgJson);
            }

            Message incomingMessage = MessageHelper.getInstance().getIncomingMessage(msgJson);
            if (!TextUtils.isEmpty(incomingMessage.getEventId())) {
                updateList(true, 0);
            }
        }
    };

    /**
     * Patches one row from an event-update notification. It parses the "event_update_notify"
     * object, finds the row by event id, and applies the change only if the status moves forward.
     * An id that isn't among the loaded rows triggers a full reload.
     */
    private final BroadcastReceiver mUpdateEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            String msgJson = extras.getString("MSG_JSON");
            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "mUpdateEventReceiver - msg_json: " + msgJson);
            }

            try {
                JSONObject msgJSON = new JSONObject(msgJson);
                JSONHelper msgHelper = new JSONHelper(msgJSON);
                JSONHelper updateEventNotificationObj = msgHelper.getJSONObject("event_update_notify");

                ScheduledEvent eventUpdated = new ScheduledEvent(updateEventNotificationObj);
                eventUpdated.setJsonString(msgJson);

                ScheduledListArrayAdapter scheduledListArrayAdapter = (ScheduledListArrayAdapter)mSchedulerListView.getAdapter();
                int position = scheduledListArrayAdapter.getEventPosition(eventUpdated.getEventId());
                if (Log.shouldLogToDatabase()) {
                    Log.db(LOG_TAG, "mUpdateEventReceiver - position: " + position);
                }

                if (position >= 0) {
                    ScheduledEvent scheduledEvent = scheduledListArrayAdapter.getItem(position);
                    // Only a numerically higher status is applied, so a repeated or out-of-order
                    // notification with an equal or lower status changes nothing.
                    if (eventUpdated.getStatus() > scheduledEvent.getStatus()) {
                        scheduledEvent.setStatus(eventUpdated.getStatus());
                        scheduledEvent.setCreationTime(eventUpdated.getCreationTime());
                        scheduledEvent.setEventScheduledTime(eventUpdated.getEventScheduledTime());

                        List<ScheduledEvent> scheduledEventList = scheduledListArrayAdapter.getItemList();
                        scheduledEventList.remove(position);
                        scheduledEventList.add(position, scheduledEvent);

                        updateArrayAdapter(scheduledEventList);
                    }
                } else {
                    // The event isn't among the loaded rows, so the list is reloaded from offset 0
                    // with the loading dialog shown.
                    updateList(true, 0);
                }
            } catch (Exception e) {
                // A failure in parsing or in the row lookup is logged and goes no further than
                // this receiver.
                Log.e(LOG_TAG, "updateMessageEvent - error", e);
            }
        }
    };

    /**
     * Wraps the list it is given without copying it. The fragment reads that same list back
     * through getItemList and getEventPosition to patch rows in place.
     */
    public class ScheduledListArrayAdapter extends RecyclerView.Adapter<ScheduledEventItem> {
        private Context mContext;
        private List<ScheduledEvent> mScheduledEventList;

        public ScheduledListArrayAdapter(Context context, List<ScheduledEvent> scheduledEventList) {
            this.mContext = context;
            this.mScheduledEventList = scheduledEventList;
        }

        @Override
        public ScheduledEventItem onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View listItemView = inflater.inflate(R.layout.scheduler_list_item, parent, false);
            // Each row holder gets the context plus the host activity's support fragment manager.
            return new ScheduledEventItem(mContext,getActivity().getSupportFragmentManager(),listItemView);
        }

        @Override
        public void onBindViewHolder(ScheduledEventItem eventItem, int position) {
            ScheduledEvent scheduledEvent = getItem(position);
            // A null entry leaves the holder unbound instead of calling bind.
            if (scheduledEvent != null) {
                eventItem.bind(scheduledEvent);
            }
        }

        @Override
        public void onViewRecycled(ScheduledEventItem eventItem) {
            // Calls unbind on each holder the RecyclerView recycles, pairing with the bind call in
            // onBindViewHolder.
            eventItem.unbind();
        }

        @Override
        public int getItemCount() {
            return mScheduledEventList.size();
        }

        public ScheduledEvent getItem(int position) {
            ScheduledEvent scheduledEvent = mScheduledEventList.get(position);
            return scheduledEvent;
        }

        /**
         * Scans the rows in order and returns the index of the first one whose event id equals the
         * given id, or -1 when no row matches.
         */
        public int getEventPosition(String eventId) {
            int result = -1;
            for (int index = 0; index < mScheduledEventList.size(); index++) {
                ScheduledEvent scheduledEvent = mScheduledEventList.get(index);

                if (scheduledEvent.getEventId().equals(eventId)) {
                    result = index;
                    break;
                }
            }

            return result;
        }

        /**
         * Returns the backing list itself, so the callers' remove and add calls change what this
         * adapter holds.
         */
        public List<ScheduledEvent> getItemList() {
            return mScheduledEventList;
        }
    }
}
