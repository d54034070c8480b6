/*
 * Shows the contact groups a user can pick from, reloading them in the background each time the
 * fragment resumes and reacting to bus events on the main thread. onResume shows a loading dialog
 * and starts the async task; the ContactGroupsRetrievedEvent handler dismisses it and either
 * attaches a fresh adapter or shows an empty-state message whose underlined part calls back into
 * the host activity. Add and remove events posted by row clicks update the adapter's static
 * selection list. It is registered with the default EventBus only from onStart to onStop, so
 * events posted outside that span are not delivered here.
 */
package com.pritevan.tablet.contacts.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.events.AddContactListItemEvent;
import com.pritevan.tablet.contacts.events.ContactGroupsRetrievedEvent;
import com.pritevan.tablet.contacts.events.RemoveContactListItemEvent;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.tasks.GetContactGroupsAsyncTask;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ContactListSelectorFragment extends AppFragment {
    public static final String RESULT_CONTACTGROUPITEMS = "result_contactgroupitems";

    /**
     * Set from the host activity in onAttach; used only by the empty-state link.
     */
    private ContactListSelectorFragmentListener mFragmentListener;

    public interface ContactListSelectorFragmentListener {
        public void showContactListSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // mView, read right after and by the retrieval handler, is set through the inherited
        // inflateView.
        inflateView(inflater, container, R.layout.fragment_contact_list_selector);
        RecyclerView contactListView = (RecyclerView)mView.findViewById(R.id.contactListView);
        // The layout manager is set once here, but an adapter is attached only when non-empty data
        // arrives.
        contactListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity lacks the interface the cast fails, and the error is rethrown with a
            // message naming the required interface.
            mFragmentListener = (ContactListSelectorFragmentListener)activity;
        } catch (Exception e) {
            throw new ClassCastException("Activity must implement ContactListSelectorFragmentListener");
        }
    }

    public void onStart() {
        super.onStart();
        // Registering here lets the onEventMainThread handlers receive events; onStop unregisters
        // before calling super.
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
        // Runs on every resume, so each return to this screen fetches the groups again; 0 is
        // passed as the sort order.
        getContactList(0);
    }

    private void getContactList(int sortBy) {
        // The dialog is dismissed when ContactGroupsRetrievedEvent arrives, on success or error.
        showLoadingDialog();
        GetContactGroupsAsyncTask contactGroupsTask = new GetContactGroupsAsyncTask(getActivity(), sortBy);
        contactGroupsTask.execute();
    }

    public void onEventMainThread(ContactGroupsRetrievedEvent event) {
        dismissLoadingDialog();

        // An empty error string means success; any text is treated as a failure and shown.
        if (TextUtils.isEmpty(event.getErrorString())) {
            List contactGroupList = event.getContactGroupList();
            if (Log.shouldLogToDatabase()) {
                Log.db("ContactListSelectorFragment", "onEventMainThread - contactGroupList size: " + contactGroupList.size()); 
            }
            if (contactGroupList.size() > 0) {
                // A new adapter is built on each load, but selections are static in the adapter
                // class, so groups selected earlier show as checked when they are equal to rows in
                // the new list.
                ContactListSelectorArrayAdapter adapter = new ContactListSelectorArrayAdapter(getActivity(), contactGroupList);
                RecyclerView contactListView = (RecyclerView)mView.findViewById(R.id.contactListView);
                contactListView.setAdapter(adapter);
                contactListView.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.noListTextView).setVisibility(View.GONE);
            }
            else {
                // With no groups, the list is hidden and the empty message shown in its place.
                mView.findViewById(R.id.contactListView).setVisibility(View.GONE);
                TextView noListTextView = (TextView)mView.findViewById(R.id.noListTextView);
                noListTextView.setVisibility(View.VISIBLE);

                //the underlined part of the message opens the contact list settings
                Util.addClickableSpanToUnderlinedArea(noListTextView, Html.fromHtml(getString(R.string.contact_list_selector_empty)),
                    new ClickableSpan[] {new ClickableSpan() {
                        public void onClick(View widget) {
                            mFragmentListener.showContactListSettings();
                        }
                    }
                });
            }
        }
        else {
            // On failure the previous list and its visibility are left as they were.
            showMessage(getString(R.string.error), event.getErrorString());
        }
    }

    /**
     * Only the shared selection list changes here; the clicked row has already flipped its own
     * checkbox and highlight, so no adapter refresh is needed. Events with a null group are
     * ignored.
     */
    public void onEventMainThread(AddContactListItemEvent event) {
        ContactGroup contactGroup = event.getContactGroup();
        if (contactGroup != null) {
            ContactListSelectorArrayAdapter.addContactGroupToSelectedList(contactGroup);
        }
    }

    /**
     * Mirror of the add handler; a group that was never selected is simply not found.
     */
    public void onEventMainThread(RemoveContactListItemEvent event) {
        ContactGroup contactGroup = event.getContactGroup();
        if (contactGroup != null) {
            ContactListSelectorArrayAdapter.removeContactGroupFromSelectedList(contactGroup);
        }
    }
}
