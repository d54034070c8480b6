/*
 * Shows the list of message threads, one Contact per row, and tells the hosting activity which
 * thread to open in the detail pane. Thread headers come from a "GetDistinctMessageHeaders" server
 * request run in an AsyncTask, are parsed into contacts and rendered through a
 * ThreadListArrayAdapter. After that, local broadcasts for incoming messages, compose results,
 * contact database changes and UI refreshes edit the adapter in place, moving active threads to
 * the top. mCurrentPressedPosition is the shared selection index that most methods read or shift,
 * and the rows are mirrored into the app-wide ThreadListState so the list can be rebuilt after
 * re-creation. Receivers live from onCreate to onDestroy, EventBus delivery from onStart to
 * onStop, and the activity must implement ThreadListFragmentListener by onAttach.
 */
package com.pritevan.tablet.messenger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.events.DraftDeletedEvent;
import com.pritevan.tablet.drafts.events.DraftUpdatedEvent;
import com.pritevan.tablet.drafts.events.UpdateDraftCountEvent;
import com.pritevan.tablet.drafts.helpers.DraftHelper;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.data.ThreadListState;
import com.pritevan.tablet.messenger.events.AnimateViewEvent;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.messenger.tasks.GetDistinctMessageHeadersAsyncTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ThreadListFragment extends AppFragment {

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface ThreadListFragmentListener {
        /**
         * Called with the contact whose thread the detail pane should show: on row clicks, after a
         * thread is removed, after the list is rebuilt, and when opening the first or a requested
         * thread.
         */
        public void threadListItemClicked(Contact contact);
        /**
         * Called when the adapter ends up with no rows, either after a server load returns an
         * empty list or when processNoThreadsMessage counts zero.
         */
        public void displayNoThreadsMessage();
        /**
         * Called when at least one row exists, so the activity can hide the empty-list view again.
         */
        public void hideNoThreadsMessage();
    }

    public static final String TAG = "ThreadListFragment";

    /**
     * Shared helper used to parse the server's header JSON into contacts and to look up a contact
     * by clean number when a thread is not yet in the list.
     */
    private ContactHelper mContactHelper;
    /**
     * Shared helper that turns the "MSG_JSON" broadcast extra into an IncomingMessage in
     * updateContactList.
     */
    private MessageHelper mMessageHelper;
    /**
     * Themed clone of the inflater made in onCreateView; every adapter built here receives it, so
     * rows inflate with the messages screen theme.
     */
    private LayoutInflater mInflater;
    /**
     * The list view whose checked row mirrors mCurrentPressedPosition; most reads of the current
     * rows go through its adapter via getContactListViewAdapter.
     */
    private ThreadListListView mContactListView;
    /**
     * Adapter last built by showContactListView or renderContactListView. It is read directly by
     * onSaveInstanceState, setSelectedNumber, displayMessagesForNewContact and the state save in
     * updateContactList, while other methods ask the list view for its adapter.
     */
    private ArrayAdapter mContactListAdapter;

    /**
     * Set to the activity in onAttach and swapped for the no-op listener in onDetach, so callbacks
     * made after detaching reach no activity; it is null before the first attach.
     */
    private ThreadListFragmentListener mThreadListFragmentListener;
    /**
     * Created in onCreate and bound to that thread's looper; used to move the draft-count refresh
     * onto that thread and to delay the header animation by one second.
     */
    private Handler mHandler;

    /**
     * False after onCreate; the first UpdateDraftCountEvent only sets it, and later events may
     * refresh the rows.
     */
    private boolean mAlreadyLoaded;
    /**
     * Set only by refresh(). While true, populateFragmentUI shows a loading dialog and the
     * request's completion dismisses it and clears the flag.
     */
    private boolean mRefreshTriggered;

    /**
     * Rebuilds the rows after the contact database changes, but only while the fragment is added
     * and mAppActivity is set.
     */
    private final BroadcastReceiver mNotifyContactsDBRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ThreadListFragment.this.isAdded() && mAppActivity !=  null) {
                Log.v(TAG, "mNotifyContactsDBRefresh - onReceive called.");
                runPostContactsDBRefreshProcess();
            }
        }
    };

    /**
     * Receives an incoming or sent message as JSON in the intent and merges it into the list and
     * the open thread through updateContactList.
     */
    private final BroadcastReceiver mUpdateContactListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ThreadListFragment.this.isAdded()) {
                Log.v(TAG, "mUpdateContactListReceiver - onReceive called.");
                updateContactList(intent);
            }
        }
    };

    /**
     * Receives the result of composing a new message and reorders or rebuilds the rows through
     * processComposeNewResult.
     */
    private final BroadcastReceiver mUpdateMessageListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ThreadListFragment.this.isAdded()) {
                Log.v(TAG, "mUpdateMessaeListReceiver - onReceive called.");
                processComposeNewResult(intent);
            }
        }
    };

    /**
     * Unlike the other receivers it does not check isAdded; it starts a full server reload with a
     * loading dialog through refresh().
     */
    private final BroadcastReceiver mRefreshUi = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    // default listener that does nothing
    private ThreadListFragmentListener mDummyListener = new ThreadListFragmentListener() {
        public void threadListItemClicked(Contact contact) { }
        public void displayNoThreadsMessage() { }
        public void hideNoThreadsMessage() { }
    };
    /**
     * Adapter index of the selected thread, starting at 0. Inserts and removals shift it so it
     * keeps pointing at the same thread, and setSelectedNumber clamps it to the last row.
     */
    private Integer mCurrentPressedPosition = 0;
    /**
     * Selection saved by displayMessagesForNewContact just before it switches rows, so
     * resetToPreviouslyPressedPosition can undo the switch.
     */
    private Integer mPreviouslyPressedPosition = 0;

    /**
     * Resets the draft-event flag, gets the helpers and starts the analytics session. It then
     * registers four receivers on the app's LocalBroadcastManager; onDestroy unregisters the same
     * four, so they outlive any destroyed view, and each handler except the refresh one checks
     * isAdded first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate - called.");
        super.onCreate(savedInstanceState);

        mAlreadyLoaded = false;

        mContactHelper = ContactHelper.getInstance();
        mMessageHelper = MessageHelper.getInstance();

        Analytics.get().startGoogleAnalyticsSession();

        LocalBroadcastManager broadcastManager = MyApp.getBroadcastManager();
        
        broadcastManager.registerReceiver(mUpdateMessageListReceiver,
                new IntentFilter("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST"));

        broadcastManager.registerReceiver(mUpdateContactListReceiver, 
                new IntentFilter("com.pritevan.tablet.receivers.UPDATE_CONTACT_LIST"));

        broadcastManager.registerReceiver(mNotifyContactsDBRefresh,
                new IntentFilter("com.pritevan.tablet.receivers.NOTIFY_OF_CONTACT_DB_CHANGE"));

        broadcastManager.registerReceiver(mRefreshUi,
                new IntentFilter("com.pritevan.tablet.receivers.REFRESH_UI"));


        // Must be created here on the thread running the lifecycle callbacks, since the Runnables
        // posted to it touch the list view.
        mHandler = new Handler();
    }

    /**
     * Inflates the thread list with the messages theme and routes row clicks to
     * processContactItemClicked, which may ask for confirmation before switching threads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView - called");

        // Inflate the thread list using the messages screen theme.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES));
        // cloneInContext keeps the inflater's setup but swaps in the themed context; the clone is
        // kept for every later adapter.
        mInflater = inflater.cloneInContext(themeWrapper);
        View mainView = mInflater.inflate(R.layout.thread_list, container, false);

        // The layout must contain a ThreadListListView with this id, or the cast fails.
        mContactListView = (ThreadListListView) mainView.findViewById(R.id.messengerContacts);

        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "contactListView#onItemClick - position=" + position + ", clicked");
                // Every click is counted in analytics before any check, including clicks that end
                // up ignored because the device is offline or the row is already selected.
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "ContactRow", "Clicked", 1);
                processContactItemClicked(position);
            }
        });

        return mainView;
    }

    /**
     * Fails fast with ClassCastException when the host activity cannot receive thread selections,
     * instead of failing later at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach - called.");
        super.onAttach(activity);

        // Set the mThreadListFragmentListener. The parent activity should implement
        // and will be notified when a new contact is selected to display
        // in the message thread fragment.
        if (!(activity instanceof ThreadListFragmentListener)) {
            throw new ClassCastException(activity.toString() + " must implement ThreadHeaderListFragment.OnItemSelectedListener");
        }
        mThreadListFragmentListener = (ThreadListFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach - called");
        super.onDetach();
        // Replaces the activity reference so that broadcasts or async results arriving after
        // detach call the no-op listener instead of the old activity.
        mThreadListFragmentListener = mDummyListener;

        // Before we detach, clear the retained number to show.
        ThreadListState state = MyApp.getInstance().getThreadListState();
        // With the retained number cleared, a later onActivityCreated restores the rows but
        // selects the thread through the current selection index, not the saved number.
        if (state != null) {
            state.setRetainedNumberToShow(null);
            MyApp.getInstance().setThreadListState(state);
        }
    }

    /**
     * Restores the rows from the app-wide ThreadListState saved by onSaveInstanceState or
     * updateContactList; a missing state or an empty retained list leaves the list empty until
     * onResume loads it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ThreadListState state = MyApp.getInstance().getThreadListState();

        Log.v(TAG, "onActivityCreated - state is null: " + (state == null));
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onActivityCreated - state is null: " + (state == null));
        }

        if (state != null) {
            List retainedContactList = state.getRetainedContactList();
            Log.v(TAG, "onActivityCreated - retainedContactList is null: " + (retainedContactList == null));

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onActivityCreated - retainedContactList is null: " + (retainedContactList == null));
            }

            if (retainedContactList != null
                    && retainedContactList.size() > 0) {
                String retainedNumberToShow = state.getRetainedNumberToShow();

                Log.v(TAG, "onActivityCreated - retainedContactList.size: " + retainedContactList.size());
                Log.v(TAG, "onActivityCreated - retainedNumberToShow: " + retainedNumberToShow);
                Log.v(TAG, "onActivityCreated - retainedShowThread: " + state.getRetainedShowThread());

                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "onActivityCreated - retainedContactList.size: " + retainedContactList.size());
                    Log.db(TAG, "onActivityCreated - retainedNumberToShow: " + retainedNumberToShow);
                    Log.db(TAG, "onActivityCreated - retainedShowThread: " + state.getRetainedShowThread());
                }

                if (retainedContactList.size() > 0) {
                    // Rebuilds the adapter, selects the retained number if it is in the list, and
                    // opens that thread when the retained show-thread flag is true.
                    showContactListView(retainedContactList
                            , retainedNumberToShow
                            , state.getRetainedShowThread());
                }
                else {
                    showThread(retainedNumberToShow);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait changes re-render rows; other orientation values are
        // ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            doUIChangesBasedOnOrientation();
        }
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart - called");
        super.onStart();

        // Registration enables the onEvent and onEventMainThread methods below; it is undone in
        // onStop, so draft events posted while stopped are not delivered.
        EventBus.getDefault().register(this);
    }

    /**
     * Chooses what to show in a fixed order: a number passed in the intent, otherwise a number
     * held by the app, otherwise the display-first-thread flag, otherwise the after-restart flag,
     * otherwise a plain refresh of the existing rows.
     */
    @Override
    public void onResume() {
        Log.v(TAG, "onResume - called");
        super.onResume();

        String numberToShow = null;

        // The extra is consumed: it is copied into the app and removed from the intent, so the
        // next resume falls back to the app-held number, which stays until a different row is
        // clicked.
        String extrasNumberToShow = getActivity().getIntent().getStringExtra("NUMBER_TO_SHOW");
        if (!TextUtils.isEmpty(extrasNumberToShow)) {
            numberToShow = extrasNumberToShow;
            MyApp.getInstance().setNumberToShow(numberToShow);
            getActivity().getIntent().removeExtra("NUMBER_TO_SHOW");
        }
        else if (MyApp.getInstance().hasNumberToShow()) {
            numberToShow = MyApp.getInstance().getNumberToShow();
        }

        Log.d(TAG, "onResume - numberToShow: " + numberToShow);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onResume - numberToShow: " + numberToShow);
        }

        boolean displayFirstThread = getActivity().getIntent().getBooleanExtra("EXTRA_DISPLAY_FIRST_THREAD", false);
        Log.d(TAG, "onResume - displayFirstThread: " + displayFirstThread);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onResume - displayFirstThread: " + displayFirstThread);
        }

        // If the number already has a row, the rows are redrawn, that row is selected and opened
        // at once; otherwise the headers are fetched from the server and the number is selected
        // once they arrive.
        if (!TextUtils.isEmpty(numberToShow)) {
            // Try to load the thread from the contact list view if it's present and notify
            // the mThreadListFragmentListener
            if (mThreadListFragmentListener != null) {
                Contact contact = getThreadHeader(numberToShow);

                if (contact != null) {
                    refreshListData();
                    setSelectedNumber(numberToShow);
                    mThreadListFragmentListener.threadListItemClicked(contact);
                }
                else {
                    showThread(numberToShow);
                }
            }
            else {
                showThread(numberToShow);
            }
        }
        else if (displayFirstThread) {
            // The flag is removed first so the first thread is forced open only once per intent.
            getActivity().getIntent().removeExtra("EXTRA_DISPLAY_FIRST_THREAD");

            displayFirstThread();
        }
        else {
            // After a restart only the selection is reset to the top; the rows are not redrawn
            // here.
            boolean afterRestart = getActivity().getIntent().getBooleanExtra("EXTRA_AFTER_RESTART", false);
            if (afterRestart) {
                mCurrentPressedPosition = 0;
                getActivity().getIntent().removeExtra("EXTRA_AFTER_RESTART");
            }
            else {
                refreshListData();
            }
        }
    }

    /**
     * Refresh list data.
     * <p/>
     * Will refresh the list item views and re-establish the scroll position we were at.
     */
    private void refreshListData() {
        Log.v(TAG, "refreshListData - mCurrentPressedPosition: " + mCurrentPressedPosition);
        updateListItemDetails();
        // Scrolls so the selected row sits 50 pixels below the top edge of the list.
        mContactListView.setSelectionFromTop(mCurrentPressedPosition, 50);
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause - called");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop - called");
        // Unregistered before super.onStop so no event is delivered into a stopping fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Snapshots every adapter row and the selected row's clean number into a fresh
     * ThreadListState. It always replaces the app's state, so with no rows the saved state is
     * empty and onActivityCreated restores nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        List<Contact> contactList = new ArrayList<Contact>();
        ThreadListState state = new ThreadListState();

        if (mContactListAdapter != null) {
            if (mContactListAdapter.getCount() > 0) {
                for (int position = 0; position < mContactListAdapter.getCount(); position++) {
                    contactList.add((Contact) mContactListAdapter.getItem(position));
                }

                state.setRetainedContactList(contactList);

                // ArrayAdapter.getItem throws for an index past the end, so a stale selection only
                // logs a warning and leaves the retained number unset while the rows are still
                // saved.
                try {
                    if (mContactListAdapter.getItem(mCurrentPressedPosition) != null) {
                        state.setRetainedNumberToShow(((Contact) mContactListAdapter.getItem(mCurrentPressedPosition)).getContactPhoneNumberClean());
                    }
                }
                catch (Exception ex) {
                    Log.w(TAG, "onSaveInstanceState - error", ex);
                }
                // Whenever rows were saved, the restored list will also open the selected thread
                // in the detail pane.
                state.setRetainedShowThread(true);
            }
        }

        MyApp.getInstance().setThreadListState(state);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy - called");
        super.onDestroy();
        // Ends the analytics session begun in onCreate, then drops the four receivers registered
        // there.
        Analytics.get().stopGoogleAnalyticsSession();
        LocalBroadcastManager broadcastManager = MyApp.getBroadcastManager();
        broadcastManager.unregisterReceiver(mNotifyContactsDBRefresh);
        broadcastManager.unregisterReceiver(mUpdateMessageListReceiver);
        broadcastManager.unregisterReceiver(mUpdateContactListReceiver);
        broadcastManager.unregisterReceiver(mRefreshUi);
    }

    /**
     * If the detail pane has an active response field, the user is asked before leaving the
     * current thread for row 0; otherwise updateMessageList opens row 0 directly, or reloads from
     * the server when the list is empty. With no detail fragment both flags stay false.
     */
    private void displayFirstThread() {
        Log.v(TAG, "displayFirstThread - called.");

        boolean isResponseFieldActive = false;
        boolean isPictureOnly = false;

        ThreadDetailFragment detailFragment = getThreadDetailFragment();

        if (detailFragment != null) {
            isResponseFieldActive = detailFragment.isResponseFieldActive();
            isPictureOnly = detailFragment.isPictureOnly();
        }

        Log.v(TAG, "displayFirstThread - isResponseFieldActive: " + isResponseFieldActive);

        if (isResponseFieldActive) {
            confirmDisplayMessagesForNewContact(0, isPictureOnly);
        }
        else {
            updateMessageList();
        }
    }

    /**
     * Ignores the rows already shown and reloads all headers from the server, passing the number
     * along so it is selected and opened after the load.
     */
    private void showThread(String phoneNumberClean) {
        Log.v(TAG, "showThread - numberToShow: " + phoneNumberClean);
        Log.v(TAG, "showThread - contactListView.getChildCount: " + mContactListView.getChildCount());
        Log.v(TAG, "showThread - contactListAdapter.getCount: " + (mContactListAdapter != null ? mContactListAdapter.getCount() : null));
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "showThread - numberToShow: " + phoneNumberClean);
            Log.db(TAG, "showThread - contactListView.getChildCount: " + mContactListView.getChildCount());
            Log.db(TAG, "showThread - contactListAdapter.getCount: " + (mContactListAdapter != null ? mContactListAdapter.getCount() : null));
        }

        populateFragmentUI(phoneNumberClean);
    }

    /**
     * Updates the selected row's count and timestamp and keeps it at the selected index.
     */
    public void refreshContactView(Contact contact) {
        Log.d(TAG, "refreshContactView - called.");
        refreshContactView(contact, mCurrentPressedPosition);
    }

    /**
     * Updates the selected row's count and timestamp and moves that row to the top.
     */
    public void updateThreadMessageList(Contact contact) {
        Log.d(TAG, "updateThreadMessageList - called.");
        refreshContactView(contact, 0);
    }

    /**
     * Refresh contact view.  Get the contact view by position and update the view with the given
     * contact data.
     * 
     * @param contact
     */
    private void refreshContactView(Contact contact, int position) {
        // The row updated is the one at mCurrentPressedPosition, not a row looked up from the
        // given contact; only its thread count and server timestamp are copied over. Example:
        // selection 3 and position 0 move row 3 to the top with the new values, and the selection
        // becomes 0. Any exception is logged and the list is left as it stood.
        try {

            ThreadListArrayAdapter contactArrayAdapter =  getContactListViewAdapter();

            Log.d(TAG, "refreshContactView - contactArrayAdapter is null: " + (contactArrayAdapter == null));
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "refreshContactView - contactArrayAdapter is null: " + (contactArrayAdapter == null));
            }

            if (contactArrayAdapter != null
                    && contactArrayAdapter.getCount() != 0) {
                Contact origContact = (Contact) contactArrayAdapter.getItem(mCurrentPressedPosition);

                Log.d(TAG, "refreshContactView - contact is null: " + (origContact == null));
                // The same row object is re-inserted below, so removing it first keeps a single
                // copy in the adapter.
                contactArrayAdapter.remove(origContact);

                Log.d(TAG, "refreshContactView - after contactArrayAdapter remove");

                origContact.setMessagesThreadCount(contact.getMessagesThreadCount());
                origContact.setServerTimeStamp(contact.getServerTimeStamp());

                Log.d(TAG, "refreshContactView - after set message count on contact");

                contactArrayAdapter.insert(origContact, position);

                Log.d(TAG, "refreshContactView - after contactArrayAdapter insert");

                // The selection follows the row to its new index, so later position-based lookups
                // still find this thread.
                mCurrentPressedPosition = position;

                Log.d(TAG, "refreshContactView - contactListView is null: " + (mContactListView == null));

                if (mContactListView != null) {

                    Log.d(TAG, "refreshContactView - contactListView.getChildAt(previouslyCheckedPosition) is null: " + (mContactListView.getChildAt(mCurrentPressedPosition) == null));
                    // getChildAt returns null when no child view exists at that index, so the
                    // redraw is only requested for an existing view.
                    if (mContactListView.getChildAt(mCurrentPressedPosition) != null) {
                        mContactListView.getChildAt(mCurrentPressedPosition).invalidate();
                    }

                    mContactListView.setItemChecked(mCurrentPressedPosition, true);
                }

                Log.d(TAG, "refreshContactView - after contactListView set item checked");
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "refreshContactView - error", ex);
        }
    }

    /**
     * Re-renders every row from its current data without changing order or selection; also used to
     * re-measure rows after a rotation.
     */
    private void updateListItemDetails() {
        ThreadListArrayAdapter contactArrayAdapter = getContactListViewAdapter();

        if (contactArrayAdapter != null) {
            contactArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With rows present, selects and opens row 0 and resets the selection to it; with an empty
     * list view it reloads the headers from the server with no number to select.
     */
    private void updateMessageList() {
        Log.d(TAG, "updateMessageList - child count: " + mContactListView.getCount());

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateMessageList - child count: " + mContactListView.getCount());
        }

        if (mContactListView.getCount() > 0) {
            ThreadListArrayAdapter contactArrayAdapter = getContactListViewAdapter();
            if (contactArrayAdapter != null
                    && contactArrayAdapter.getCount() != 0) {

                Contact firstContact = (Contact) contactArrayAdapter.getItem(0);

                Log.v(TAG, "updateMessageList - firstContact phone number: " + firstContact.getContactPhoneNumberClean());

                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "updateMessageList - firstContact phone number: " + firstContact.getContactPhoneNumberClean());
                }

                mCurrentPressedPosition = 0;
                mThreadListFragmentListener.threadListItemClicked(firstContact);
                mContactListView.setItemChecked(mCurrentPressedPosition, true);
            }
        }
        else {
            populateFragmentUI(null);
        }
    }

    /**
     * Get thread header.
     * <p/>
     * Get the current contact thread header details.
     *
     * @param phoneNumberClean - specific phone number to get the thread header information.
     */
    public Contact getThreadHeader(String phoneNumberClean) {
        // Returns the adapter row whose clean number matches, or null when there is no adapter,
        // the adapter is empty, or the adapter reports a negative position for the number.
        ThreadListArrayAdapter contactArrayAdapter =  getContactListViewAdapter();

        Log.v(TAG, "getThreadHeader - contactArrayAdapter.count=" + (contactArrayAdapter != null ? contactArrayAdapter.getCount() : 0));

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "getThreadHeader - contactArrayAdapter.count=" + (contactArrayAdapter != null ? contactArrayAdapter.getCount() : 0));
        }

        if (contactArrayAdapter != null
                && contactArrayAdapter.getCount() != 0) {
            int position = contactArrayAdapter.getContactPosition(phoneNumberClean);

            Log.v(TAG, "getThreadHeader - phoneNumberClean=" + phoneNumberClean + ", position=" + position);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "getThreadHeader - phoneNumberClean=" + phoneNumberClean + ", position=" + position);
            }

            if (position >= 0) {
                return (Contact) contactArrayAdapter.getItem(position);
            }
        }
        return null;
    }

    /**
     * Do ui changes based on orientation.
     * <p/>
     * Ensure the list item views get re-rendered.
     */
    private void doUIChangesBasedOnOrientation() {
        // The rotation value is only logged; the re-render below does not depend on it.
        Log.v(TAG, "doUIChangesBasedOnOrientation - called.");

        WindowManager winManager = (WindowManager) MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int rotation = winManager.getDefaultDisplay().getRotation();
        Log.v(TAG, "doUIChangesBasedOnOrientation - rotation: " + rotation);

        // invalidate the views so the text detail gets its proper height, based on the current orientation
        updateListItemDetails();
    }

    /**
     * Fetches the thread headers and renders them, then selects numberToShow if given. It returns
     * silently when offline. The request runs in doInBackground off the main thread, and
     * onPostExecute, on the main thread, renders the result only while the fragment is still
     * added.
     */
    private void populateFragmentUI(final String numberToShow) {
        Log.v(TAG, "populateFragmentUI - called");

        if (!isNetworkConnected()) {
            return;
        }

        // displays an activity indicator while the service request is in progress
        if (mRefreshTriggered) {
            // The loading dialog is shown only for refreshes started by the refresh broadcast;
            // ordinary loads run without it.
            mAppActivity.showLoadingDialog();
        }

        AsyncTask<String, Void, ServerResponse> getResultsTask = new AsyncTask<String, Void, ServerResponse>() {
            @Override
            protected ServerResponse doInBackground(String... args) {
                ServerResponse srvResponse = null;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // The server call carries a single "function" parameter naming the header query,
                // sent as a GET to "/content".
                nameValuePairs.add(new BasicNameValuePair("function", "GetDistinctMessageHeaders"));
                srvResponse = ServerRequestCallable.sendGetRequest("/content", nameValuePairs);

                return srvResponse;
            }
    
            @Override
            protected void onPostExecute(ServerResponse response) {

                // The dialog is dismissed and the flag cleared before the isAdded check, so the
                // dialog does not stay up if the fragment was removed meanwhile.
                if (mRefreshTriggered) {
                    // stops the activity indicator dialog
                    mAppActivity.dismissLoadingDialog();
                    mRefreshTriggered = false;
                }

                if (ThreadListFragment.this.isAdded()) {
                    // A response code of 0 is handled as success; any other code is passed to the
                    // activity's connectivity error display.
                    if (response.getResponseCode() == 0) {
                        String jsonString = response.getJsonString();
                        // The body is percent-decoded with Uri.decode before it is parsed into
                        // contacts.
                        jsonString = Uri.decode(jsonString);
                        populateListView(numberToShow, jsonString);
                    }
                    else {
                        // failed request, show error dialog
                        mAppActivity.showConnectivityError(response.getResponseCode());
                    }
                }
            }
        };
        // Started with no arguments; the number to select reaches onPostExecute through the
        // captured final parameter.
        getResultsTask.execute();
    }
    
    /**
     * Shares the fragment's monitor with updateContactList, so a server result and an
     * incoming-message update do not edit the rows at the same time. A successful load always
     * opens the selected thread.
     */
    private synchronized void populateListView(String phoneNumberClean, String response) {
        List<Contact> contactList = mContactHelper.getContactListFromJSON(response);

        // call the contact render method
        renderContactListView(contactList, phoneNumberClean, true);
    }

    /**
     * Copies the adapter's current rows into a list so the list-based overload can search and
     * clamp against them.
     */
    private void setSelectedNumber(String numberToShow) {
        List<Contact> contactList = new ArrayList<Contact>();
        int size = mContactListAdapter.getCount();

        for (int position = 0; position < size; position++) {
            contactList.add((Contact) mContactListAdapter.getItem(position));
        }

        setSelectedNumber(contactList, numberToShow);
    }

    /**
     * A non-blank number found in the list becomes the selection; an absent or unknown number
     * keeps the previous selection. Either way the index is clamped to the last row and then
     * checked and scrolled to. Example: 5 rows, selection 7, number not found gives selection 4.
     */
    private void setSelectedNumber(List<Contact> contactList, String numberToShow) {

        // If we have a numberToShow attempt to select that contact by getting the position of that contact
        // in the list
        if (!TextUtils.isEmpty(numberToShow)
                && numberToShow.trim().length() > 0) {
            int position = -1;
            int size = contactList.size();

            for (int i = 0; i < size; i++) {
                // Both sides are trimmed before comparing, and the first matching row wins if a
                // number appears twice.
                if (contactList.get(i).getContactPhoneNumberClean().trim().equals(numberToShow.trim())) {
                    position = i;
                    break;
                }
            }

            Log.d(TAG, "showContactListView - numberToShow/position: " + numberToShow + "/" + position);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "showContactListView - numberToShow/position: " + numberToShow + "/" + position);
            }
            // Was a position actually returned?
            if (position >= 0) {
                // A number missing from the list leaves the selection unchanged instead of
                // resetting it.
                mCurrentPressedPosition = position;
            }
        }

        // Before we render the view, be sure that the selected position is valid and available.
        if (mCurrentPressedPosition >= contactList.size()) {
            // Only the upper bound is clamped, because a removal or a shorter reload can leave the
            // old index past the end.
            mCurrentPressedPosition = contactList.size() - 1;
        }

        // Check the selected contact view, and make sure we scroll to it.
        mContactListView.setItemChecked(mCurrentPressedPosition, true);
        // Same 50-pixel offset as refreshListData, keeping the selected row near the top.
        mContactListView.setSelectionFromTop(mCurrentPressedPosition, 50);
    }
    
    /**
     * Builds a fresh adapter over contactList, refreshes the in-memory draft counts first so rows
     * show current drafts, re-renders, selects numberToShow and, when changeDetail is true, opens
     * the selected thread. It does nothing once the fragment is no longer added.
     */
    private void showContactListView(List<Contact> contactList, String numberToShow, boolean changeDetail) {

        Log.v(TAG, "showContactListView - isAdded=" + isAdded());
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "showContactListView - isAdded=" + isAdded());
        }

        if (!isAdded()) {
            return;
        }

        // updates cache of drafts in memory.
        DraftHelper.getInstance().updateDraftCounts();

        // Render the contact list view.
        mContactListAdapter = new ThreadListArrayAdapter(MyApp.getInstance(), mInflater, mHandler, mContactListView, contactList);

        // Notifies the list so the rows are re-rendered and re-measured for the current
        // orientation.
        doUIChangesBasedOnOrientation();

        // Must run before the detail callback below, which reads the index this call settles.
        setSelectedNumber(contactList, numberToShow);

        Log.v(TAG, "showContactListView - listener is null=" + (mThreadListFragmentListener == null) + ", changeDetail=" + changeDetail);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "showContactListView - listener is null=" + (mThreadListFragmentListener == null) + ", changeDetail=" + changeDetail);
        }

        if (mThreadListFragmentListener != null && changeDetail) {
            // The callers that pass true hand in non-empty lists, and setSelectedNumber has
            // already clamped the index below the list size.
            Contact contact = contactList.get(mCurrentPressedPosition);
            mThreadListFragmentListener.threadListItemClicked(contact);
        }
    }

    /**
     * With contacts, hides the empty-list message and renders them; with an empty list, installs
     * an empty adapter so old rows disappear and shows the empty-list message.
     */
    private void renderContactListView(List<Contact> contactList, String numberToShow, boolean changeDetail) {
        Log.v(TAG, "renderContactListView - called");

        if (contactList.size() > 0) {
            mThreadListFragmentListener.hideNoThreadsMessage();

            showContactListView(contactList, numberToShow, changeDetail);
        }
        else {
            // display no threads message (by creating an empty dummy contact list)
            mContactListAdapter = new ThreadListArrayAdapter(MyApp.getInstance(), mInflater, mHandler, mContactListView, new ArrayList<Contact>());
            // The selection index is left as it was; setSelectedNumber clamps it on the next
            // non-empty render.
            mThreadListFragmentListener.displayNoThreadsMessage();
        }
    }
    
    /**
     * Process contact item clicked.
     * <p/>
     * If the contact position reference is different the contact selected will be displayed,
     * otherwise only the list item views are refreshed.
     *
     * @param position clicked
     */
    private void processContactItemClicked(int position) {
        // When offline, the previously selected row is re-checked, because the list view has
        // already checked the tapped row, and nothing else happens. Tapping the selected row only
        // redraws rows. Tapping another row clears the app-held number, then either asks for
        // confirmation, if a response is being written in the detail pane, or switches at once.
        if (!isNetworkConnected()) {
            // reset previously checked position
            mContactListView.setItemChecked(mCurrentPressedPosition, true);
            // Returns before the analytics-free path and before the redraw, so an offline tap
            // changes nothing but the check mark.
            return;
        }

        Log.d(TAG, "processContactItemClicked - previouslyCheckedPosition/position: " + mCurrentPressedPosition + "/" + position);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "processContactItemClicked - previouslyCheckedPosition/position: " + mCurrentPressedPosition + "/" + position);
        }

        // If the selection is the same as what was last selected, do nothing.
        if (mCurrentPressedPosition != position) {

            // if user selected a thread we'll remove any number that needs to be show
            MyApp.getInstance().clearNumberToShow();

            // The detail fragment is looked up by tag each time, so this reflects the pane
            // currently attached.
            boolean isResponseFieldActive = getThreadDetailFragment().isResponseFieldActive();
            Log.v(TAG, "processContactItemClicked - isResponseFieldActive: " +  isResponseFieldActive);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "processContactItemClicked - isResponseFieldActive: " +  isResponseFieldActive);
            }

            if (isResponseFieldActive) {
                confirmDisplayMessagesForNewContact(position, getThreadDetailFragment().isPictureOnly());
            }
            else {
                displayMessagesForNewContact(position);
            }
        }

        // Runs for every online click, including a tap on the already selected row.
        updateListItemDetails();
    }

    /**
     * Notify object that contact selected has changed.
     * <p/>
     * Hide the soft keyboard, remember the selected position and notify the fragment listener
     * that the contact has changed.
     *
     * @param position
     */
    private void displayMessagesForNewContact(int position) {

        // A negative position is ignored. Otherwise the keyboard is hidden, the old and new
        // selections are recorded, and the listener opens the contact's thread. Example: switching
        // from row 2 to row 5 leaves previous 2 and current 5.
        if (position < 0) {
            return;
        }

        Contact contact = (Contact) mContactListAdapter.getItem(position);

        Log.d(TAG, "displayMessagesForNewContact  - phoneNumberClean: " + contact.getContactPhoneNumberClean());
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "displayMessagesForNewContact  - phoneNumberClean: " + contact.getContactPhoneNumberClean());
        }

        try {
            // The keyboard is hidden using the focused view's window token; with no focused view
            // there is nothing to hide, and any failure is ignored so the switch still happens.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (Exception ex) {
            // do nothing
        }

        // The old index must be saved before it is overwritten, or
        // resetToPreviouslyPressedPosition could not restore it.
        mPreviouslyPressedPosition = mCurrentPressedPosition;
        mCurrentPressedPosition = position;
        mThreadListFragmentListener.threadListItemClicked(contact);
    }

    /**
     * Lets the host undo the last row switch: the selection goes back to the saved index and that
     * row is checked again.
     */
    public void resetToPreviouslyPressedPosition() {
        mCurrentPressedPosition = mPreviouslyPressedPosition;

        if (mContactListView != null) {
            mContactListView.setItemChecked(mCurrentPressedPosition, true);
        }
    }

    /**
     * Confirm Display Messages For New Contact.
     * <p/>
     * Display an alert notifying the user that the acton of moving away from
     * the current contact thread will cause the current message reference to be removed/lost.
     *
     * @param isPictureOnly
     */
    private void confirmDisplayMessagesForNewContact(final int position, boolean isPictureOnly) {
        // Asks before leaving a thread with a response in progress. It does nothing for a negative
        // position, a missing or finishing activity, or an empty list. The prompt text depends on
        // whether the pending response is a picture only.
        Log.v(TAG, "confirmDisplayMessagesForNewContact - position=" + position + ", pictureOnly=" + isPictureOnly);

        if (position < 0) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (getActivity().isFinishing()) {
            return;
        }

        ThreadListArrayAdapter contactArrayAdapter =  getContactListViewAdapter();
        if (contactArrayAdapter == null
                || contactArrayAdapter.getCount() == 0) {
            return;
        }

        String message = null;

        // The picture-only flag only picks which of two string resources the dialog shows.
        if (isPictureOnly) {
            message = getString(R.string.confirmNavigateAwayFromPictureMessage);
        }
        else {
            message = getString(R.string.confirmNavigateAwayFromTextMessage);
        }

        // Yes sits in the negative button slot and Save as draft in the positive slot, which sets
        // where each appears in the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        // Handle Yes: show the selected thread
        builder.setNegativeButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            // Confirming switches to the tapped row; the unsent response is not saved.
            public void onClick(DialogInterface dialog, int which) {
                displayMessagesForNewContact(position);
            }
        });

        // Handle No
        builder.setNeutralButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            // Declining re-checks the selected row, because the list view already checked the
            // tapped one, and keeps the current thread.
            public void onClick(DialogInterface dialog, int which) {
                // Re-check previously selected contact list entry
                mContactListView.setItemChecked(mCurrentPressedPosition, true);
                // Closes the dialog without changing the selection or the detail pane.
                dialog.dismiss();
            }
        });


        // The draft option is offered only when the app has premium enabled, and is checked again
        // against the user's features when tapped.
        if (MyApp.getInstance().isPremiumEnabled()) {
            // Handle save as draft
            builder.setPositiveButton(getString(R.string.saveAsDraft), new DialogInterface.OnClickListener() {
                // Without the drafts feature the old row is re-checked and nothing is switched or
                // saved.
                public void onClick(DialogInterface dialog, int whichButton) {
                    // checks whether the user's pro level includes drafts
                    ProFeatureList.ProFeature drafts = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.DRAFTS);

                    if (isPremiumFeaturesEnabledForUser(drafts)) {
                        ThreadDetailFragment detailFragment = getThreadDetailFragment();
                        // The switch waits for the save callback, so the detail pane changes only
                        // after the draft has been saved.
                        detailFragment.saveDraft(new OnDraftSaveCompleteListener() {
                            @Override
                            public void onDraftSaveCompleted() {
                                displayMessagesForNewContact(position);
                            }
                        });
                    }
                    else {
                        // resume previously selected position
                        mContactListView.setItemChecked(mCurrentPressedPosition, true);
                    }
                }
            });
        }

        // The dialog is shown without waiting; the selection is decided later by whichever button
        // is tapped.
        builder.create().show();
    }

    /**
     * Callback given to ThreadDetailFragment.saveDraft so the thread switch can wait until the
     * draft is saved.
     */
    public interface OnDraftSaveCompleteListener {
        public void onDraftSaveCompleted();
    }


    /**
     * Get contact list adapter.
     * <p/>
     * Helper method used to manage grabbing the contact list ArrayAdapter.
     *
     * @return the adapter of the contact list view, or null if there is no list view
     */
    private ThreadListArrayAdapter getContactListViewAdapter() {
        // Returns null before onCreateView has set the list view; the list view's adapter must be
        // a ThreadListArrayAdapter, or the cast throws.
        Log.v(TAG, "getContactListViewAdapter - called.");
        ThreadListArrayAdapter contactArrayAdapter = null;
        if (mContactListView != null) {
            contactArrayAdapter =  (ThreadListArrayAdapter) mContactListView.getAdapter();
        }
        return contactArrayAdapter;
    }

    /**
     * Remove thread.
     * <p/>
     * Remove the thread specified by the contact item passed in.
     *
     * @param thread contact of the thread to remove
     */
    public void removeThread(Contact thread) {
        // Removes the row and, if any remain, clamps the selection to the new last row and opens
        // the thread now at the selected index. Example: 4 rows with selection 3, removing one
        // leaves 3 rows and selection 2. Failures opening it are ignored, and the empty-list
        // message is updated last.
        Log.v(TAG, "removeThread - called.");

        // Remove contact from the list view
        getContactListViewAdapter().remove(thread);

        // Both calls expect the list view to already have an adapter; the count is read after the
        // removal so the clamp uses the new size.
        int currentListSize = getContactListViewAdapter().getCount();

        if (currentListSize > 0) {
            if (mCurrentPressedPosition >= currentListSize) {
                // Only an index past the end is adjusted; a selection above the removed row keeps
                // its index, so it now points at the row that moved up.
                mCurrentPressedPosition = currentListSize - 1;
            }

            try {
                // Re-reads the row from the list view's adapter after the clamp, so the opened
                // thread is whatever now sits at the selection.
                Contact contact = (Contact) mContactListView.getAdapter().getItem(mCurrentPressedPosition);
                // Simulate the list view selection of a thread to refresh the message
                // view with a new thread (via update thread header & message list)
                mThreadListFragmentListener.threadListItemClicked(contact);
            }
            catch (Exception ex) {
                // error caught here, do nothing
            }
        }

        // Handle processing the no threads message when appropriate.  No message(s), display
        // the no thread(s) view.  Otherwise hide it.
        processNoThreadsMessage();

    }

    /**
     * Process No threads message.
     * <p/>
     * Handle the settings for the no threads message based on how many messages are left in
     * the current list view.
     */
    private void processNoThreadsMessage() {
        // Counts the rows in the list view's adapter, which must exist, and tells the listener to
        // show the empty-list message at zero or to hide it otherwise.
        int count = getContactListViewAdapter().getCount();
        Log.v(TAG, "processNoThreadsMessage - count: " + count);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "processNoThreadsMessage - count: " + count);
        }

        // Handle processing the no threads message when appropriate.  No message(s), display
        // the no thread(s) view.  Otherwise hide it.
        if (count <= 0) {
            // A count of zero or less shows the message; the selection index is left untouched.
            mThreadListFragmentListener.displayNoThreadsMessage();
        }
        else {
            mThreadListFragmentListener.hideNoThreadsMessage();
        }
    }

    /**
     * Animate thread header update.
     *
     * @param phoneNumberClean
     */
    private void animateThreadHeader(String phoneNumberClean) {
        // Posts an AnimateViewEvent carrying the clean number on the default EventBus; whatever is
        // subscribed to that event type performs the animation.
        AnimateViewEvent updatedEvent = new AnimateViewEvent();
        updatedEvent.setPhoneNumberClean(phoneNumberClean);
        EventBus.getDefault().post(updatedEvent);
    }

    /**
     * Update contact list.
     *
     * @param intent
     */
    private synchronized void updateContactList(Intent intent) {
        // Merges one message from the broadcast into the list and the open thread. Empty messages
        // are dropped, an empty list triggers a server load, event messages go only to the open
        // thread, and other messages move their thread to the top with a higher count, shifting
        // the selection to follow it. Early returns skip the empty-list check at the end; a caught
        // exception only logs and still reaches it.
        Log.v(TAG, "updateContactList - called.");

        // The intent must carry extras with "MSG_JSON"; a missing extras bundle throws before the
        // try block.
        final String msg_json = intent.getExtras().getString("MSG_JSON");

        Log.d(TAG, "updateContactList - msg_json: " + msg_json);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateContactList - msg_json: " + msg_json);
        }

        try {
            // create a new object to hold the message details
            final IncomingMessage incomingMessage = mMessageHelper.getIncomingMessage(msg_json);
            // Holds the event id when present; a non-empty event id later disables the count and
            // reorder step.
            String eventId = null;

            // A message with neither text nor an MMS key is dropped before the list is touched.
            if (incomingMessage.getMessageBody().trim().length() == 0 && incomingMessage.getMmsObjectKey().trim().length() == 0) {
                return;
            }

            ThreadListArrayAdapter contactArrayAdapter =  getContactListViewAdapter();
            if (contactArrayAdapter == null
                    || contactArrayAdapter.getCount() == 0) {
                // We have no contacts yet so let's go against the server and refresh the content.
                GetDistinctMessageHeadersAsyncTask getMessageHeadersTask = new GetDistinctMessageHeadersAsyncTask();
                // With no rows to update, a header task is started instead of editing the list.
                getMessageHeadersTask.execute();
                return;
            }

            // A negative value means the message's thread is not in the list yet and will be built
            // and inserted at the top.
            int incomingThreadPosition = contactArrayAdapter.getContactPosition(incomingMessage.getContactPhoneNumberClean());
            Log.d(TAG, "updateContactList - phonenumberClean/incomingThreadPosition/type: " + incomingMessage.getContactPhoneNumberClean() + "/" + incomingThreadPosition + "/" + incomingMessage.getType());
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "updateContactList - phonenumberClean/incomingThreadPosition/type: " + incomingMessage.getContactPhoneNumberClean() + "/" + incomingThreadPosition + "/" + incomingMessage.getType());
            }

            // ListView.getCheckedItemPosition returns -1 when no row is checked.
            int currentSelectedThreadPosition = mContactListView.getCheckedItemPosition();

            Log.d(TAG, "updateContactList - currentSelectedThreadPosition: " + currentSelectedThreadPosition);
            Log.d(TAG, "updateContactList - currentPressedPosition(1): " + mCurrentPressedPosition);

            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "updateContactList - currentSelectedThreadPosition: " + currentSelectedThreadPosition);
                Log.db(TAG, "updateContactList - currentPressedPosition(1): " + mCurrentPressedPosition);
            }

            // Compares list positions, not numbers, so it is true when the message's row is the
            // checked row.
            boolean isForCurrentThread = incomingThreadPosition == currentSelectedThreadPosition;

            Log.d(TAG, "updateContactList - isForCurrentThread: " + isForCurrentThread);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "updateContactList - isForCurrentThread: " + isForCurrentThread);
            }

            // Messages with an event id are only handled for the current thread.
            if (!TextUtils.isEmpty(incomingMessage.getEventId())) {
                // Event messages are handled only for the open thread and skip the count and
                // reorder step below.
                eventId = incomingMessage.getEventId();

                if (!isForCurrentThread) {
                    return;
                }
            }

            // Call-type messages skip all list changes and are only added to the open thread, in
            // the final else branch.
            if (!incomingMessage.isCallType()) {

                if (isForCurrentThread) {
                    // For the open thread with status route 2, the message is skipped if the
                    // detail pane already holds a message with this id, which avoids showing it
                    // twice.
                    if (incomingMessage.getStatusRoute() == 2) {

                        // get message id and check state of the message being shown
                        String messageid = incomingMessage.getMessageID();
                        // A non-negative position from the detail pane means the message id is
                        // already shown.
                        int messagePosition = getThreadDetailFragment().getMessagePosition(messageid);

                        Log.d(TAG, "updateContactList - message position for messageid " + messageid + ": " + messagePosition);
                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "updateContactList - message position for messageid " + messageid + ": " + messagePosition);
                        }

                        if (messagePosition >= 0) {
                            // the message is already shown, so let's quit here.
                            return;
                        }
                    }
                }

                // only update thread counts and positions when there is no event id.
                if (TextUtils.isEmpty(eventId)) {
                    // A thread already at the top keeps its place; only its count and timestamp
                    // change, and the selection is unaffected.
                    if (incomingThreadPosition == 0) {
                        // Up the message thread count for the existing item at the top of the thread list
                        Integer messageCount = ((Contact) contactArrayAdapter.getItem(incomingThreadPosition)).getMessagesThreadCount();
                        // Unboxes, adds one and reboxes, so a null count on the row would throw
                        // here and be caught below.
                        messageCount++;
                        ((Contact) contactArrayAdapter.getItem(incomingThreadPosition)).setMessagesThreadCount(messageCount);
                        ((Contact) contactArrayAdapter.getItem(incomingThreadPosition)).setServerTimeStamp(incomingMessage.getServerTimeStamp());
                        // Redraws the rows so the new count and time appear without reordering.
                        contactArrayAdapter.notifyDataSetChanged();
                    }
                    // thread is not at the top of the list, move or add it there
                    else {
                        // The contact that will be inserted at row 0, either built fresh or taken
                        // out of the list.
                        Contact contactToEdit = null;

                        // A thread not in the list is built either as a group, when the raw number
                        // contains "|", or from the contact database, falling back to the raw
                        // number as the display name when the stored name is blank.
                        if (incomingThreadPosition < 0) {
                            // construct the contact manually, or check contact db
                            String contactNumber = incomingMessage.getContactPhoneNumber();
                            // contact either exists in DB or has group ID attached
                            if (contactNumber.contains("|"))
                            {
                                // Group threads get a new Contact with the raw and clean numbers
                                // and a display name from MessageHelper.
                                contactToEdit = new Contact();
                                // We are dealing with a group, build the group display name.
                                contactToEdit.setContactPhoneNumber(incomingMessage.getContactPhoneNumber());
                                contactToEdit.setContactPhoneNumberClean(incomingMessage.getContactPhoneNumberClean());
                                contactToEdit.setDisplayName(MessageHelper.getInstance().getContactGroupDisplayName(contactNumber));
                            }
                            else
                            {
                                contactToEdit = mContactHelper.getContactFromDB(incomingMessage.getContactPhoneNumberClean());
                                // A blank stored name also causes the raw and clean numbers to be
                                // taken from the message.
                                if (contactToEdit.getDisplayName().trim().length() == 0)
                                {
                                    contactToEdit.setDisplayName(incomingMessage.getContactPhoneNumber());
                                    contactToEdit.setContactPhoneNumber(incomingMessage.getContactPhoneNumber());
                                    contactToEdit.setContactPhoneNumberClean(incomingMessage.getContactPhoneNumberClean());
                                }
                            }

                            // the new thread is inserted at the top, so the selection moves down by one
                            mCurrentPressedPosition++;

                            // Draft counts are refreshed only when the draft cache has no entry
                            // for this number.
                            boolean exists = DraftCache.getInstance().contains(contactToEdit.getContactPhoneNumber());
                            if (!exists) {

                                // update draft count, because text has been sent or a message is coming through
                                DraftHelper.getInstance().updateDraftCounts();
                            }
                        }
                        else {
                            // It's in the list, so grab the position
                            contactToEdit = (Contact) contactArrayAdapter.getItem(incomingThreadPosition);
                            // Removed here and re-inserted at row 0 below, so the row moves and is
                            // never duplicated.
                            contactArrayAdapter.remove(contactToEdit);

                            Integer messageThreadCount = contactToEdit.getMessagesThreadCount();
                            // The thread count grows by one per message, and the timestamp is
                            // replaced by the message's.
                            messageThreadCount += 1;

                            contactToEdit.setMessagesThreadCount(messageThreadCount);
                            contactToEdit.setServerTimeStamp(incomingMessage.getServerTimeStamp());

                            // If the moved thread was the selected one, the selection follows it
                            // to the top. A thread moved from below the selection shifts it down by one.
                            if (incomingThreadPosition == currentSelectedThreadPosition) {
                                // Moving the checked row means the selection moves with it to row
                                // 0.
                                mCurrentPressedPosition = 0;
                            }
                            else if (incomingThreadPosition > mCurrentPressedPosition) {
                                // Example: selection 2 and a message for row 5 put row 5 on top
                                // and the old selection at row 3. For row 1 the removal shifts the
                                // selection up and the insert shifts it back, so it stays 2.
                                mCurrentPressedPosition++;
                            }
                        }

                        // The new index is checked before the insert below redraws the rows.
                        mContactListView.setItemChecked(mCurrentPressedPosition, true);

                        Log.v(TAG, "updateContactList - inserting contact: " + contactToEdit.getDisplayName() + " into position 0.");
                        if (Log.shouldLogToDatabase()) {
                            Log.db(TAG, "updateContactList - inserting contact: " + contactToEdit.getDisplayName() + " into position 0.");
                        }

                        // The insert at row 0 is what makes the selection shifts above correct.
                        contactArrayAdapter.insert(contactToEdit, 0);
                    }

                    // Only threads other than the checked one are animated.
                    boolean doAnimation = currentSelectedThreadPosition != incomingThreadPosition;

                    Log.v(TAG, "updateContactList - incomingThreadPosition: " + incomingThreadPosition + ", currentSelectedThreadPosition: " + currentSelectedThreadPosition + ", doAnimation: " + doAnimation);
                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "updateContactList - incomingThreadPosition: " + incomingThreadPosition + ", currentSelectedThreadPosition: " + currentSelectedThreadPosition + ", doAnimation: " + doAnimation);
                    }

                    if (doAnimation) {
                        // Only incoming messages animate; the one-second delay lets the row settle
                        // at the top first.
                        if (incomingMessage.getInboxOutbox() == ApplicationConstants.MESSAGE_INDICATOR_INCOMING) {

                            // fire animation event after a delay
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animateThreadHeader(incomingMessage.getContactPhoneNumberClean());
                                }
                            }, 1000);
                        }
                    }

                    // Save contact list off in case of re-creation.
                    ThreadListState state = MyApp.getInstance().getThreadListState();

                    // When a retained state exists, its row list is replaced with the reordered
                    // rows so a re-created fragment shows the new order.
                    if (state != null) {
                        List<Contact> contactList = new ArrayList<Contact>();

                        for (int position = 0; position < contactArrayAdapter.getCount(); position++) {
                            // The loop bound comes from the list view's adapter while items are
                            // read from mContactListAdapter, so both must be the same object for
                            // the snapshot to match.
                            contactList.add((Contact) mContactListAdapter.getItem(position));
                        }

                        state.setRetainedContactList(contactList);
                    }

                    // Writes back whatever state was read, null included.
                    MyApp.getInstance().setThreadListState(state);

                    isForCurrentThread = incomingThreadPosition == currentSelectedThreadPosition;
                }

                // With a response in progress, a message is added only if its thread sits at the
                // selected index; otherwise only the open-thread check applies.
                boolean isResponseFieldActive = getThreadDetailFragment().isResponseFieldActive();

                Log.d(TAG, "updateContactList - currentPressedPosition(2): " + mCurrentPressedPosition);
                Log.d(TAG, "updateContactList - isResponseFieldActive: " + isResponseFieldActive);
                Log.d(TAG, "updateContactList - isForCurrentThread: " + isForCurrentThread);
                Log.d(TAG, "updateContactList - incomingThreadPosition: " + incomingThreadPosition);
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "updateContactList - currentPressedPosition(2): " + mCurrentPressedPosition);
                    Log.db(TAG, "updateContactList - isResponseFieldActive: " + isResponseFieldActive);
                    Log.db(TAG, "updateContactList - isForCurrentThread: " + isForCurrentThread);
                    Log.db(TAG, "updateContactList - incomingThreadPosition: " + incomingThreadPosition);
                }

                // test if a response is currently being written in the messenger and that the user
                // is on the appropriate thread to be placing the response.
                if ((!isResponseFieldActive || contactArrayAdapter.getContactPosition(incomingMessage.getContactPhoneNumberClean()) == mCurrentPressedPosition)
                        && isForCurrentThread) {
                    // at this point, all checks passsed, we can update the messages.
                    getThreadDetailFragment().addMessageToList(incomingMessage);
                }
            }
            else {
                if (isForCurrentThread) {
                    // Call-type messages never change the rows; they are only shown when their
                    // thread is the open one.
                    getThreadDetailFragment().addMessageToList(incomingMessage);
                }
            }
        }
        catch (Exception ex) {
            // Any failure, for example from parsing or a missing detail fragment, is logged and
            // leaves the rows as far as they were updated.
            Log.e(TAG, "updateContactList - error", ex);
        }

        // Handle processing the no threads message when appropriate.  No message(s), display
        // the no thread(s) view.  Otherwise hide it.
        processNoThreadsMessage();
    }

    /**
     * Process compose new result.
     * <p/>
     * Takes the phone numbers passed in with the intent after a message was sent, updates the
     * contact threads in the list, and updates the detail message view.
     *
     * @param intent
     */
    private void processComposeNewResult(Intent intent) {
        // Applies a compose result to the rows and the open thread. Each sent-to number is mapped
        // to a lookup key and matched to a row or a new contact, and its thread count is raised.
        // The rows are then rebuilt, the empty-list message updated, and a thread opened. An empty
        // list instead starts a server header load.
        Log.v(TAG, "processComposeNewResult - called.");

        // Use the phone numbers from the intent, tracked in a map to handle duplicates,
        // so positions in the list can be computed.
        ArrayList<String> phoneNumberList = intent.getStringArrayListExtra("ResultPhoneNumbers");
        // Clean number supplied with the result; for a single recipient it becomes the lookup key
        // when non-empty.
        String dataPhoneNumberClean = intent.getStringExtra("ResultPhoneNumberClean");
        // When true, the sent-to threads are placed at the top and the first row is opened; when
        // false, the existing order is kept and the first recipient's row is opened.
        boolean displayThread = intent.getBooleanExtra("ResultDisplayThread", false);

        Log.v(TAG, "processComposeNewResult - dataPhoneNumberClean: " + dataPhoneNumberClean + ", phoneNumberList: " + phoneNumberList + ", displayThread: " + displayThread);

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "processComposeNewResult - dataPhoneNumberClean: " + dataPhoneNumberClean + ", phoneNumberList: " + phoneNumberList + ", displayThread: " + displayThread);
        }

        ThreadListArrayAdapter contactArrayAdapter = getContactListViewAdapter();

        Log.v(TAG, "processComposeNewResult - contactArrayAdapter count: " + (contactArrayAdapter == null ? "n/a" : contactArrayAdapter.getCount()));

        if (contactArrayAdapter == null
                || contactArrayAdapter.getCount() == 0) {
            // We have no contacts yet so let's hit up the server
            GetDistinctMessageHeadersAsyncTask getMessageHeadersTask = new GetDistinctMessageHeadersAsyncTask();
            // A header task is started instead of merging into an empty list.
            getMessageHeadersTask.execute();
            return;
        }

        // Recipients' contacts in the order they will take in the rebuilt list when displayThread
        // is true.
        List<Contact> contactThreadList = new ArrayList<Contact>();
        // Maps each lookup key to its index in contactThreadList, so a number repeated in the
        // intent bumps the same contact instead of adding another.
        Map<String, Integer> contactNumberPositionMap = new HashMap<String, Integer>();
        boolean isAGroupMessage = false;

        if (phoneNumberList.size() > 1) {
            // More than one number means a group send, which changes how each lookup key is built.
            isAGroupMessage = true;
        }

        // Attempt to fetch the number and individual contact information from the contact list
        // view before adding a new contact to the list
        int position = 0;
        // Index to select afterwards: the adapter row of the first recipient, or -1 when that
        // number had no row.
        int newPosition = 0;

        for (String phoneNumber : phoneNumberList) {
            Log.d(TAG, "processComposeNewResult - phone number from intent: " + phoneNumber);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "processComposeNewResult - phone number from intent: " + phoneNumber);
            }

            // Starts as an empty key, so a single recipient without a supplied clean number falls
            // through to the fallback below.
            String cleanPhoneNumber = "";
            String cleanedPhoneNumber = ContactHelper.cleanPhoneNumber(phoneNumber);

            if (isAGroupMessage) {
                // Group members use the cleaned number, shortened to its last seven characters
                // when long enough.
                cleanPhoneNumber = cleanedPhoneNumber;
                // For group members the lookup key is the last 7 characters of the cleaned number,
                // as rows and contacts are keyed. Example: "+1 555-123-4567" cleans to
                // "15551234567" and gives "1234567". Shorter numbers are used whole.
                if (cleanedPhoneNumber.length() >= 0 && cleanedPhoneNumber.length() >= 7) {
                    // Keeps the last seven characters; for a cleaned length of 11 the substring
                    // starts at index 4.
                    int start = cleanedPhoneNumber.length() - 7;
                    cleanPhoneNumber = cleanedPhoneNumber.substring(start);
                }
            }
            else {
                // A single recipient uses the clean number supplied with the result, if any.
                if (!TextUtils.isEmpty(dataPhoneNumberClean)) {
                    cleanPhoneNumber = dataPhoneNumberClean;
                }
            }

            // If no key was found yet, the key falls back to the last 7 characters of the cleaned
            // number.
            if (TextUtils.isEmpty(cleanPhoneNumber) && !cleanPhoneNumber.contains("|")) {
                // Same rule as for group members: the cleaned number, cut to its last seven
                // characters when it has at least seven.
                cleanPhoneNumber = cleanedPhoneNumber;
                if (cleanedPhoneNumber.length() >= 7) {
                    int start = cleanedPhoneNumber.length() - 7;
                    cleanPhoneNumber = cleanedPhoneNumber.substring(start);
                }
            }

            Log.d(TAG, "processComposeNewResult - clean phone number from intent: " + cleanPhoneNumber);
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "processComposeNewResult - clean phone number from intent: " + cleanPhoneNumber);
            }

            // A key seen for the first time is matched against the rows; a repeated key reuses the
            // contact already collected.
            if (!contactNumberPositionMap.containsKey(cleanPhoneNumber)) {
                // A value of -1 or lower means the thread has no row yet.
                position =  contactArrayAdapter.getContactPosition(cleanPhoneNumber);

                Log.v(TAG, "processComposeNewResult - position: " + position);
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "processComposeNewResult - position: " + position);
                }

                Contact contact = null;

                if (position > -1) {
                    contact = (Contact) contactArrayAdapter.getItem(position);

                    Integer messageCount = contact.getMessagesThreadCount();
                    // The count is raised on the row object itself, so the change shows even when
                    // the list is rebuilt from the existing rows.
                    contact.setMessagesThreadCount(++messageCount);
                }
                else {
                    // A thread without a row gets its contact from the database; a blank name
                    // falls back to the raw number, with the lookup key as its clean number.
                    contact = mContactHelper.getContactFromDB(cleanPhoneNumber);

                    Log.v(TAG, "processComposeNewResult - displayName: " + contact.getDisplayName());
                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "processComposeNewResult - displayName: " + contact.getDisplayName());
                    }

                    if (contact.getDisplayName().trim().length() == 0) {
                        contact.setDisplayName(phoneNumber);
                        contact.setContactPhoneNumberClean(cleanPhoneNumber);
                    }
                }

                if (phoneNumber.contains("|")) {
                    // A raw number with "|" is a group, so the contact gets the group display name
                    // and keeps the raw number.
                    contact.setDisplayName(MessageHelper.getInstance().getContactGroupDisplayName(phoneNumber));
                    contact.setContactPhoneNumber(phoneNumber);
                }

                if (!displayThread) {
                    // Index at which the contact is placed in contactThreadList; -1 means the key
                    // has no earlier entry.
                    int contactDupePosition = -1;
                    if (contactNumberPositionMap.containsKey(cleanPhoneNumber)) {
                        contactDupePosition = contactNumberPositionMap.get(cleanPhoneNumber);
                    }

                    // In this branch the key is new, so the contact goes to index 0 and the map
                    // records 0.
                    if (contactDupePosition >= 0) {
                        // Remove the contact found before re-adding it to the list
                        contactThreadList.remove(contactDupePosition);
                    }
                    else {
                        // New entries are added at the top of the list
                        contactDupePosition = 0;
                    }

                    Log.v(TAG, "processComposeNewResult - mapPosition: " + contactDupePosition);
                    if (Log.shouldLogToDatabase()) {
                        Log.db(TAG, "processComposeNewResult - mapPosition: " + contactDupePosition);
                    }

                    // Only the first recipient sets the target, unless its row index was 0, in
                    // which case a later recipient can set it. Example: first recipient at adapter
                    // row 4 gives 4.
                    if (newPosition == 0) {
                        newPosition = position;
                    }

                    contactThreadList.add(contactDupePosition, contact);
                    // The map keeps the key so later repeats of the same number in the intent take
                    // the repeat branch.
                    contactNumberPositionMap.put(cleanPhoneNumber, contactDupePosition);
                }
                else {
                    // With displayThread, recipients are appended in intent order, and the map
                    // stores each one's index.
                    contactThreadList.add(contact);

                    contactNumberPositionMap.put(cleanPhoneNumber, contactThreadList.size() - 1);
                }
            }
            else {
                // A repeated key takes the stored index, bumps that contact's count and moves it.
                position = contactNumberPositionMap.get(cleanPhoneNumber);
                Contact contact = contactThreadList.get(position);
                contact.setMessagesThreadCount(contact.getMessagesThreadCount() + 1);

                // The stored index is never negative here, so the contact is always removed before
                // being placed again.
                if (position >= 0) {
                    // Remove the contact found before re-adding it to the list
                    contactThreadList.remove(position);
                }

                if (!displayThread) {
                    if (newPosition == 0) {
                        newPosition = position;
                    }
                    // Without displayThread the contact goes back to the same index.
                    contactThreadList.add(position, contact);
                }
                else {
                    // With displayThread the repeated contact moves to the end of the recipients.
                    contactThreadList.add(contact);
                }
            }
        }

        if (!displayThread) {
            // Without displayThread the collected recipients are discarded; the rebuilt list is
            // just the adapter's rows in their current order, with the counts already raised on
            // them.
            contactThreadList = new ArrayList<Contact>();
        }

        // Copies the adapter rows into the rebuilt list before the adapter is cleared.
        for (position = 0; position < contactArrayAdapter.getCount(); position++) {
            Contact contact = (Contact) contactArrayAdapter.getItem(position);
            if (!displayThread) {
                contactThreadList.add(contact);
            }
            else if (!contactNumberPositionMap.containsKey(contact.getContactPhoneNumberClean())) {
                // With displayThread, a row whose clean number is a recipient key is skipped,
                // since that thread is already at the top. Example: rows [A, B, C] and a send to C
                // give [C, A, B].
                contactThreadList.add(contact);
            }
        }

        Log.v(TAG, "processComposeNewResult - newContactList size: " + contactThreadList.size() + ", finalPosition: " + newPosition);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "processComposeNewResult - newContactList size: " + contactThreadList.size() + ", finalPosition: " + newPosition);
        }

        // The adapter is cleared and refilled in place, then set on the list view again so the
        // view resets to the new rows.
        contactArrayAdapter.clear();
        contactArrayAdapter.addAll(contactThreadList);
        // Setting the adapter again also means the list view's adapter is the one just refilled.
        mContactListView.setAdapter(contactArrayAdapter);

        // Handle processing the no threads message when appropriate.  No message(s), display
        // the no thread(s) view.  Otherwise hide it.
        processNoThreadsMessage();

        // Simulate the list view selection of a thread to refresh the message
        // view with a new thread (via update thread header & message list)
        mCurrentPressedPosition = newPosition;

        if (!displayThread) {
            // The target is opened only if it is a valid index into the rebuilt list; a -1 from a
            // recipient without a row fails this check.
            if (mCurrentPressedPosition >= 0 && contactThreadList.size() > 0 && contactThreadList.size() > mCurrentPressedPosition) {
                Contact contact = contactThreadList.get(mCurrentPressedPosition);
                // Opens the target thread and checks its row, so the detail pane shows the thread
                // just sent to.
                mThreadListFragmentListener.threadListItemClicked(contact);
                mContactListView.setItemChecked(mCurrentPressedPosition, true);
            }
            else {
                // Falls back to opening row 0.
                updateMessageList();
            }
        }
        else {
            // With displayThread, row 0 holds the first recipient, so opening row 0 shows the
            // thread just sent to.
            updateMessageList();
        }
    }

    /**
     * Run post contacts DB refresh process.
     * <p/>
     * Rerun the thread list layout logic based on the current thread selected and contact list.
     *
     */
    private void runPostContactsDBRefreshProcess() {

        // Re-renders the current rows after the contact database changes, keeping the selected
        // thread by its number and leaving the detail pane as it is.
        Log.v(TAG, "runPostContactsDBRefreshProcess - called");

        ThreadListArrayAdapter contactArrayAdapter;
        try {
            // A failure reading the adapter, such as a failed cast, only logs a warning and aborts
            // the refresh.
            contactArrayAdapter = getContactListViewAdapter();
        }
        catch (Exception ex) {
            Log.w(TAG, "runPostContactsDBRefreshProcess - error", ex);
            return;
        }

        // Nothing to re-render before the first load or when the list is empty.
        if (contactArrayAdapter == null
                || contactArrayAdapter.getCount() == 0) {
            return;
        }

        int contactCount = contactArrayAdapter.getCount();

        Log.v(TAG, "runPostContactsDBRefreshProcess - contactCount=" + contactCount);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "runPostContactsDBRefreshProcess - contactCount=" + contactCount);
        }

        // Always true after the empty check above; the body collects the rows and the selected
        // number.
        if (contactCount > 0) {
            String phoneNumberClean = "";
            List<Contact> contactList = new ArrayList<Contact>();

            for (int position = 0; position < contactCount; position++) {
                Contact contact = (Contact) contactArrayAdapter.getItem(position);

                if (position == mCurrentPressedPosition) {
                    // The selected row's number is captured so setSelectedNumber can find the same
                    // thread in the rebuilt list.
                    phoneNumberClean = contact.getContactPhoneNumberClean();
                }

                // blank out picture Base64 data string
                contact.setPhotoBase64String("");

                contactList.add(contact);
            }

            // A new adapter is built over the same contact objects; false keeps the detail pane
            // from being reopened.
            showContactListView(contactList, phoneNumberClean, false);
            // postInvalidate queues a redraw and can be called from any thread.
            mContactListView.postInvalidate();
        }
    }

    /**
     * Update thread header.
     * <p/>
     * Replace the contact item in the list: the contact is removed and, if its thread was in the
     * list, inserted again at its previous position. Ordering is essential here.
     *
     * @param contact
     */
    public void updateThreadHeader(Contact contact) {
        // Replaces one row with the given contact object while keeping its index. Example: a
        // number at row 2 is removed and the contact inserted back at row 2. An unknown number
        // only removes the contact. A null contact or an empty clean number changes nothing, and
        // the list view must already have an adapter.
        Log.v(TAG, "updateThreadHeader - called.");

        ThreadListArrayAdapter contactArrayAdapter = getContactListViewAdapter();

        if (contact != null) {

            String phoneNumberClean = contact.getContactPhoneNumberClean();

            if (!TextUtils.isEmpty(phoneNumberClean)) {
                // The index is read before the removal; read afterwards, it would be missing or
                // shifted.
                int position = contactArrayAdapter.getContactPosition(phoneNumberClean);

                Log.v(TAG, "updateThreadHeader - phoneNumberClean: " + phoneNumberClean + ", position: " + position);
                if (Log.shouldLogToDatabase()) {
                    Log.db(TAG, "updateThreadHeader - phoneNumberClean: " + phoneNumberClean + ", position: " + position);
                }

                // ArrayAdapter.remove deletes the first item equal to the given contact.
                contactArrayAdapter.remove(contact);

                if (position >= 0) {
                    contactArrayAdapter.insert(contact, position);
                }
            }
        }
    }

    /**
     * Re-checks the selected row without changing the selection, for example after the host
     * cancels a switch.
     */
    public void restToPrevious() {
        if (mContactListView != null) {
            mContactListView.setItemChecked(mCurrentPressedPosition, true);
        }
    }

    /**
     * Removes the selected row through removeThread, which opens the thread now at the selection,
     * then optionally tells the user the thread no longer exists. An empty list or no adapter
     * changes nothing.
     */
    public void noDataForSelectedThread(boolean showMessage) {
        // The selected thread has no data, remove it from the list view.
        ThreadListArrayAdapter contactArrayAdapter =  getContactListViewAdapter();
        if (contactArrayAdapter != null && contactArrayAdapter.getCount() > 0) {
            removeThread((Contact) contactArrayAdapter.getItem(mCurrentPressedPosition));

            if (showMessage) {
                showMessage(getString(R.string.showMessageAndLoadUITitle), getString(R.string.threadNoLongerExists));
            }
        }
    }

    private void refresh() {
        // The flag makes populateFragmentUI show the loading dialog, which the request's
        // completion dismisses.
        mRefreshTriggered = true;
        // Passing null keeps the current selection, clamped to the reloaded list.
        populateFragmentUI(null);
    }

    /**
     * Uses the onEvent name, which EventBus delivers on the posting thread, so the redraw is
     * posted through mHandler. Only events with an empty phone number redraw rows, and the first
     * event after onCreate only marks the list as loaded.
     */
    public void onEvent(UpdateDraftCountEvent updateDraftCountEvent) {
        Log.v(TAG, "updateDraftCount - mAlreadyLoaded: " + mAlreadyLoaded);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "updateDraftCount - mAlreadyLoaded: " + mAlreadyLoaded);
        }

        // The first event only marks the layout as loaded
        if (mAlreadyLoaded) {

            String phoneNumber = updateDraftCountEvent.getPhoneNumber();
            Log.v(TAG, "updateDraftCount - phoneNumber: " + phoneNumber);

            // only refresh the list here if the phone number is missing
            if (TextUtils.isEmpty(phoneNumber)) {
                // The redraw runs later on the handler's thread and reads the adapter then, not at
                // posting time.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ThreadListArrayAdapter messageThreadListAdapter = getContactListViewAdapter();
                        if (messageThreadListAdapter != null) {
                            messageThreadListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        else {
            // Nothing is redrawn for the first event.
            mAlreadyLoaded = true;
        }
    }

    public void onEventMainThread(DraftUpdatedEvent draftUpdatedEvent) {
        // Delivered on the main thread by EventBus, so the rows can be redrawn directly to show
        // the new draft state.
        updateDraftCount();
    }

    public void onEventMainThread(DraftDeletedEvent draftDeletedEvent) {
        // A deleted draft redraws the rows the same way as an updated one.
        updateDraftCount();
    }

    /**
     * Redraws every row if the list has an adapter; otherwise nothing happens.
     */
    private void updateDraftCount() {
        ThreadListArrayAdapter adapter = getContactListViewAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    private ThreadDetailFragment getThreadDetailFragment() {
        // Returns null when no fragment with this tag is in this fragment manager.
        return (ThreadDetailFragment) getFragmentManager().findFragmentByTag("ThreadDetailFragment");
    }
}
