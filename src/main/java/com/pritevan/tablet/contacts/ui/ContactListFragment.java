/*
 * Shows the user's contact groups in a paged RecyclerView, with a create button, an empty-state
 * text with a clickable area, and a swipe gesture that loads the next page. Fetches run through
 * GetContactGroupsAsyncTask, and the results come back as ContactGroupsRetrievedEvent on the
 * EventBus, which this fragment receives only between onStart and onStop. The edit, message and
 * delete buttons in ContactListItem rows post events that this fragment handles. On save, the
 * shown groups and hasMoreItems are put in the app-wide ContactListState, and onResume rebuilds
 * the list from that state instead of fetching. While the edit screen opened by editContactList is
 * showing, saving is skipped, so returning from it triggers a fresh fetch.
 */
package com.pritevan.tablet.contacts.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.events.ContactGroupCreatedEvent;
import com.pritevan.tablet.contacts.events.ContactGroupDeletedEvent;
import com.pritevan.tablet.contacts.events.ContactGroupsRetrievedEvent;
import com.pritevan.tablet.contacts.events.CreateNewMessageContactListEvent;
import com.pritevan.tablet.contacts.events.DeleteContactListEvent;
import com.pritevan.tablet.contacts.events.EditContactGroupEvent;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactListState;
import com.pritevan.tablet.contacts.tasks.CreateContactGroupAsyncTask;
import com.pritevan.tablet.contacts.tasks.DeleteContactGroupAsyncTask;
import com.pritevan.tablet.contacts.tasks.GetContactGroupsAsyncTask;
import com.pritevan.tablet.messenger.helpers.MessageSendHelper;
import com.pritevan.tablet.messenger.ui.NewMessageActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ContactListFragment extends AppFragment {
    public static final String TAG = "ContactListFragment";

    private LinearLayout mContactListCreate;
    private RecyclerView mContactListView;
    private RelativeLayout mProgressWrapper;
    private RelativeLayout mContactListViewWrapper;
    private TextView mNoContactListsTextView;
    private SwipyRefreshLayout mSwipeRefreshLayout;
    /**
     * Taken from the last successful result and forced to true when that result is empty; it
     * decides whether a swipe fetches another page and whether the swipe layout is enabled at all.
     */
    private boolean hasMoreItems;
    /**
     * True from editContactList until the next onResume; while true, onSaveInstanceState stores
     * nothing, so the edited list is fetched again on return.
     */
    private boolean mWaitingSubActivity;

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register to receive response of quickly sending message
        IntentFilter intentFilter = new IntentFilter();
        // Registered in onCreate and unregistered in onDestroy, so this receiver outlives onStop,
        // unlike the EventBus registration; onReceive guards with isAdded for that reason.
        intentFilter.addAction("com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST");

        MyApp.getBroadcastManager().registerReceiver(mUpdateMessageListReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MyApp.getBroadcastManager().unregisterReceiver(mUpdateMessageListReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_list, container, false);
        mContactListCreate = (LinearLayout) v.findViewById(R.id.contactListCreate);
        mContactListCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createContactList();
            }
        });


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        mContactListView = (RecyclerView) v.findViewById(R.id.contactListView);
        mContactListView.setLayoutManager(layoutManager);
        mSwipeRefreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setProgressBackgroundColor(ThemeUtils.getSwipeRefreshProgressBackgroundColor());
        mSwipeRefreshLayout.setColorSchemeResources(ThemeUtils.getSwipeRefreshColorSchemeResources());
		// A swipe asks for the page after the rows already shown; with no more items it only stops
		// the spinner so the indicator does not hang.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {

                if (hasMoreItems) {
                    Analytics.get().recordKissMetricsEvent("contacts-load-more-contact-lists");
                    // For example, with 20 rows shown the request starts at 20, and the result
                    // handler appends the new rows after those 20.
                    getContactList(getStartNumber());
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
			}
		});

        mProgressWrapper = (RelativeLayout) v.findViewById(R.id.progressWrapper);
        mContactListViewWrapper = (RelativeLayout) v.findViewById(R.id.contactListViewWrapper);
        mNoContactListsTextView = (TextView) v.findViewById(R.id.noContactListsTextView);

        // The text is parsed as HTML so that its underlined part can be made into a link that
        // creates a new list, the same action as the create button.
        Spanned spanned = Html.fromHtml(mNoContactListsTextView.getText().toString());

        ClickableSpan[] clickableSpans = new ClickableSpan[] {
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        createContactList();
                    }
                }
        };

        // set the clickable part of the text
        Util.addClickableSpanToUnderlinedArea(mNoContactListsTextView, spanned, clickableSpans);

        // color1 is for the pressed state; color2 is for the default
        // state.
        int color1 = IconHelper.COLOR_WHITE;
        int color2;

        // The order matters because a StateListDrawable uses the first entry whose states match,
        // and the empty state set matches every state, so it must come last; icons and colors pair
        // with these entries by index.
        int[][] states =new int[][] {
                new int[] {android.R.attr.state_pressed},
                new int[] {}
        };

        Icon[] icons = new Icon[]{MaterialIcons.md_add_circle, MaterialIcons.md_add_circle_outline};

        if (ThemeUtils.getColorTheme() == ThemeUtils.Theme.DARK) {
            color2 = IconHelper.COLOR_WHITE;
        } else {
            color2 = IconHelper.COLOR_TEAL;
        }

        // Pressed shows the filled icon in white; the default state shows the outline icon in
        // white on the dark theme and teal otherwise.
        int[] colors = new int[] {color1, color2};

        StateListDrawable drawable = IconHelper.getStateListIcon(getActivity(), icons, states, colors, 24);

        ImageView contactListCreateIcon = (ImageView) v.findViewById(R.id.contactListCreateIcon);
        contactListCreateIcon.setImageDrawable(drawable);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a result posted while the fragment is stopped is not
        // handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipping the save while editing leaves no ContactListState, which makes onResume fetch
        // the lists again and show the edits.
        if (mWaitingSubActivity) {
            return;
        }
        ContactListArrayAdapter contactListArrayAdapter =
                (ContactListArrayAdapter) mContactListView.getAdapter();

        // The adapter is null if no adapter was ever set, and in that case nothing is stored.
        if (contactListArrayAdapter != null) {
            ContactListState contactListState = new ContactListState();
            contactListState.setContactGroupList(contactListArrayAdapter.getContactGroups());
            contactListState.setHasMoreItems(hasMoreItems);
            MyApp.getInstance().setContactListState(contactListState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ContactListState contactListState = MyApp.getInstance().getContactListState();

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onResume - contactListState is null: " + (contactListState == null) );
        }

        // Restore path: an empty adapter is installed first, then the saved groups are passed
        // through the same handler as a network result, so no fetch is made.
        if (contactListState != null) {

            ContactListArrayAdapter contactListArrayAdapter
                    = new ContactListArrayAdapter(getActivity(), new ArrayList<ContactGroup>());
            mContactListView.setAdapter(contactListArrayAdapter);

            ContactGroupsRetrievedEvent contactGroupsRetrievedEvent =
                    new ContactGroupsRetrievedEvent();
            contactGroupsRetrievedEvent.setContactGroupList(contactListState.getContactGroupList());
            contactGroupsRetrievedEvent.setMoreItemsOnServer(contactListState.isHasMoreItems());
            onEventMainThread(contactGroupsRetrievedEvent);
        } else {
            ContactListArrayAdapter contactListArrayAdapter
                    = new ContactListArrayAdapter(getActivity(), new ArrayList<ContactGroup>());
            mContactListView.setAdapter(contactListArrayAdapter);
            // No saved state, so the first page is fetched from row 0.
            getContactList(0);
        }

        // The saved state is used once; a later resume without a new save fetches again.
        MyApp.getInstance().setContactListState(null);
        mWaitingSubActivity = false;
    }

    /**
     * Returns the number of rows currently in the adapter as the offset of the next page, or 0 if
     * there is no adapter.
     */
    private int getStartNumber() {
        int startNumber = 0;

        ContactListArrayAdapter contactListArrayAdapter = (ContactListArrayAdapter)mContactListView.getAdapter();

        if (contactListArrayAdapter != null) {
            startNumber = contactListArrayAdapter.getItemCount();
        }

        return startNumber;
    }

    private void getContactList(int startNumber) {
        // Only the spinner is visible until the ContactGroupsRetrievedEvent handler decides
        // between the list and the empty text.
        mProgressWrapper.setVisibility(View.VISIBLE);
        mContactListViewWrapper.setVisibility(View.GONE);
        mNoContactListsTextView.setVisibility(View.GONE);

        GetContactGroupsAsyncTask getContactGroupsAsyncTask = new GetContactGroupsAsyncTask(getActivity(), startNumber);
        getContactGroupsAsyncTask.execute();
    }

    /**
     * Handles both fetched pages and the restore from onResume: on success it rebuilds the adapter
     * and picks list or empty text; on error it shows the error message.
     */
    public void onEventMainThread(ContactGroupsRetrievedEvent contactGroupsRetrievedEvent) {
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressWrapper.setVisibility(View.GONE);

        if (TextUtils.isEmpty(contactGroupsRetrievedEvent.getErrorString())) {

            hasMoreItems = contactGroupsRetrievedEvent.isMoreItemsOnServer();

            List<ContactGroup> contactGroups = contactGroupsRetrievedEvent.getContactGroupList();

            List<ContactGroup> myContactGroups = new ArrayList<>();

            int startNumber = contactGroupsRetrievedEvent.getStartNumber();

            // A new list and adapter are built; for a later page the shown rows are kept and the
            // event's groups are appended to them.
            if (startNumber > 0) {
                ContactListArrayAdapter currentAdapter =
                        (ContactListArrayAdapter) mContactListView.getAdapter();
                if (currentAdapter != null) {
                    myContactGroups.addAll(currentAdapter.getContactGroups());
                }
            }
            myContactGroups.addAll(contactGroups);

            // Example: 20 rows shown and 10 new groups for start 20 gives a new adapter with 30
            // rows, scrolled to row 20, the first new group; a first page (start 0) scrolls to the
            // top.
            if (myContactGroups.size() > 0) {
                ContactListArrayAdapter contactListArrayAdapter
                        = new ContactListArrayAdapter(getActivity(), myContactGroups);

                mContactListView.setAdapter(contactListArrayAdapter);

                mContactListView.getLayoutManager().scrollToPosition(startNumber);

                mNoContactListsTextView.setVisibility(View.GONE);
                mContactListViewWrapper.setVisibility(View.VISIBLE);
            } else {
                mNoContactListsTextView.setVisibility(View.VISIBLE);
                mContactListViewWrapper.setVisibility(View.GONE);
                // With nothing to show, hasMoreItems is set to true so the swipe layout stays
                // enabled and the user can still request again.
                hasMoreItems = true;
            }

            // Once the server reports no more items, the swipe gesture is turned off.
            mSwipeRefreshLayout.setEnabled(hasMoreItems);
        } else {
            showMessage(getString(R.string.error), contactGroupsRetrievedEvent.getErrorString());
        }
    }

    /**
     * Groups without an id are ignored, so the editor opens only for a group with an id.
     */
    public void onEventMainThread(EditContactGroupEvent editContactGroupEvent) {
        ContactGroup contactGroup = editContactGroupEvent.getContactGroup();

        if (contactGroup != null && !TextUtils.isEmpty(contactGroup.getId())) {
            editContactList(contactGroup);
        }
    }

    /**
     * Opens a new message addressed to the tapped group, passed as a parcelable extra under
     * "extra_contactgroup".
     */
    public void onEventMainThread(CreateNewMessageContactListEvent event) {

        if (event.getContactGroup() != null) {
            Analytics.get().recordKissMetricsEvent("contacts-send-msg-to-contact-list");
            Intent intent = new Intent(getActivity(), NewMessageActivity.class);
            intent.putExtra("extra_contactgroup", event.getContactGroup());
            startActivity(intent);
        }
    }

    /**
     * The delete task starts only after the user confirms; the loading dialog shown here is closed
     * in the ContactGroupDeletedEvent handler.
     */
    public void onEventMainThread(final DeleteContactListEvent event) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.contact_list_delete, event.getContactGroup().getName()))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showLoadingDialog();
                        new DeleteContactGroupAsyncTask(getActivity(), event.getContactGroup()).execute();
                    }
                })
                .show();
    }

    /**
     * Three outcomes: an error string from the task, a confirmed delete that reloads from row 0
     * and shows a toast, or no error but not deleted, which shows a generic delete error.
     */
    public void onEventMainThread(ContactGroupDeletedEvent event) {
        dismissLoadingDialog();
        if (!TextUtils.isEmpty(event.getErrorString())) {
            showMessage(getString(R.string.error), event.getErrorString());
        } else if (event.isDeleted()) {
            Analytics.get().recordKissMetricsEvent("contacts-delete-list");
            // the lists are fetched again, so the deleted one leaves the screen
            getContactList(0);
            Toast.makeText(getActivity(), R.string.contact_list_deleted_success, Toast.LENGTH_SHORT).show();
        } else {
            showMessage(getString(R.string.error), getString(R.string.contact_list_delete_error));
        }
    }

    /**
     * Creates a group with a default name right away; the result is handled by the
     * ContactGroupCreatedEvent handler.
     */
    private void createContactList() {
        showLoadingDialog();

        Random r = new Random();
        // nextInt(100) returns 0 to 99, so the number put into the name is 1 to 100.
        int randomNumber = r.nextInt(100) + 1;

        String contactGroupName = getString(R.string.contact_list_new_name, randomNumber);

        CreateContactGroupAsyncTask createContactGroupAsyncTask = new CreateContactGroupAsyncTask(getActivity(), contactGroupName);
        createContactGroupAsyncTask.execute();
    }

    /**
     * On success it goes straight to the editor for the new group; a missing group without an
     * error string is treated as a failure too.
     */
    public void onEventMainThread(ContactGroupCreatedEvent contactGroupCreatedEvent) {
        dismissLoadingDialog();

        if (TextUtils.isEmpty(contactGroupCreatedEvent.getErrorString())) {
            if (contactGroupCreatedEvent.getNewContactGroup() != null) {
                Analytics.get().recordKissMetricsEvent("contacts-create-list")
                        .logIntercomEvent("pro-contacts-create-list");
                // clear list state so list will refresh when re-visited
                MyApp.getInstance().setContactListState(null);
                editContactList(contactGroupCreatedEvent.getNewContactGroup());
            } else {
                showMessage(getString(R.string.error), getString(R.string.contact_list_new_error));
            }
        } else {
            showMessage(getString(R.string.error), contactGroupCreatedEvent.getErrorString());
        }
    }

    /**
     * The flag is set before startActivity so that the onSaveInstanceState call made while leaving
     * skips storing the list.
     */
    private void editContactList(ContactGroup contactGroup) {
        mWaitingSubActivity = true;
        Intent intent = new Intent(getActivity(), ContactListEditActivity.class);
        intent.putExtra("extra_contactgroup", contactGroup);
        startActivity(intent);
    }

    /**
     * Forwards the quick-send result broadcast to MessageSendHelper, but only while the fragment
     * is attached to an activity.
     */
    private final BroadcastReceiver mUpdateMessageListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                MessageSendHelper.processComposeNewResult(context, intent);
            }
        }
    };
}
