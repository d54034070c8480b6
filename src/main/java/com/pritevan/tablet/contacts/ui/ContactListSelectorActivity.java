/*
 * Lets the user pick contact groups from a dialog and returns all their members to the caller. The
 * activity shows an empty layout and puts its real UI in an AlertDialog, sized through Util
 * helpers when shown and again on orientation changes. Each resume fetches the groups and shows
 * them in a ContactListSelectorArrayAdapter. Add and remove events update the selection through
 * that adapter's static methods. OK merges the members of the selected groups without duplicates
 * and returns them; Cancel or dismissing the dialog finishes the activity.
 */
package com.pritevan.tablet.contacts.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.events.AddContactListItemEvent;
import com.pritevan.tablet.contacts.events.ContactGroupsRetrievedEvent;
import com.pritevan.tablet.contacts.events.RemoveContactListItemEvent;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;
import com.pritevan.tablet.contacts.tasks.GetContactGroupsAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ContactListSelectorActivity extends AppFragmentActivityImpl implements ContactListSelectorFragment.ContactListSelectorFragmentListener {

    private AlertDialog mAlertDialog;
    private RecyclerView mContactListView;
    private int mCurrentThemeId;

    private TextView mNoListTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme must be applied before onCreate
        setTheme(mCurrentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.CONTACTLIST_SELECTOR));

        setActionBarEnabled(false);

        super.onCreate(savedInstanceState);

        // The visible UI is the dialog built below; the activity's own layout is empty.
        setContentView(R.layout.empty_layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.fragment_contact_list_selector, null, false);

        mContactListView = (RecyclerView) layout.findViewById(R.id.contactListView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mContactListView.setLayoutManager(layoutManager);

        mNoListTextView = (TextView) layout.findViewById(R.id.noListTextView);

        // OK builds the result in doneButtonClicked; Cancel and any dismissal of the dialog end
        // the activity.
        builder.setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doneButtonClicked();
            }

        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                }).setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }

                });
        mAlertDialog = builder.create();

        mAlertDialog.show();

        // The size is applied after show() and applied again in onConfigurationChanged when the
        // orientation changes.
        int height = Util.getSelectorWindowHeight(this);
        int width = Util.getSelectorWindowWidth(this);

        //Effectively the height and width of the Dialog
        mAlertDialog.getWindow().setLayout(width, height);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the groups from the first row.
        getContactList(0, 100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // only change window size for landscape or portrait orientation
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            int height = Util.getSelectorWindowHeight(this);
            int width = Util.getSelectorWindowWidth(this);

            //Effectively the height and width of the Dialog
            mAlertDialog.getWindow().setLayout(width, height);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getActiveDrawerItem() {
        return 14;
    }

    /**
     * Returns the merged members as a parcelable list under "result_contactgroupitems" with
     * RESULT_OK and closes the activity.
     */
    public void returnResults(ArrayList<ContactGroupItem> contactGroupItemList) {
        Intent data=new Intent();
        data.putParcelableArrayListExtra("result_contactgroupitems", contactGroupItemList);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void showContactListSettings() {
        showContactLists(true);
    }

    private void getContactList(int startNumber, int totalRequested) {
        showLoadingDialog();
        GetContactGroupsAsyncTask getContactGroupsAsyncTask = new GetContactGroupsAsyncTask(this, startNumber);
        getContactGroupsAsyncTask.execute();
    }

    /**
     * There is no paging here: the groups of one result replace the adapter. An empty result shows
     * the no-list text with a link to showContactListSettings.
     */
    public void onEventMainThread(ContactGroupsRetrievedEvent contactGroupsRetrievedEvent) {
        dismissLoadingDialog();

        if (TextUtils.isEmpty(contactGroupsRetrievedEvent.getErrorString())) {
            List<ContactGroup> mContactGroups = contactGroupsRetrievedEvent.getContactGroupList();

            if (mContactGroups.size() > 0) {
                ContactListSelectorArrayAdapter contactListSelectorArrayAdapter = new ContactListSelectorArrayAdapter(this, mContactGroups);
                mContactListView.setAdapter(contactListSelectorArrayAdapter);
                mContactListView.setVisibility(View.VISIBLE);
                mNoListTextView.setVisibility(View.GONE);
            } else {
                mContactListView.setVisibility(View.GONE);
                mNoListTextView.setVisibility(View.VISIBLE);

                Spanned spanned = Html.fromHtml(mNoListTextView.getText().toString());

                ClickableSpan[] clickableSpans = new ClickableSpan[] {

                        new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                showContactListSettings();
                            }
                        }
                };

                // set the clickable part of the text
                Util.addClickableSpanToUnderlinedArea(mNoListTextView, spanned, clickableSpans);
            }
        } else {
            showMessage(getString(R.string.error), contactGroupsRetrievedEvent.getErrorString());
        }
    }

    /**
     * The selection is not kept in this activity but in ContactListSelectorArrayAdapter, which
     * doneButtonClicked reads back.
     */
    public void onEventMainThread(AddContactListItemEvent addContactListItemEvent) {

        ContactGroup contactGroup = addContactListItemEvent.getContactGroup();

        if (contactGroup != null) {
            ContactListSelectorArrayAdapter.addContactGroupToSelectedList(contactGroup);
        }
    }

    public void onEventMainThread(RemoveContactListItemEvent removeContactListItemEvent) {

        ContactGroup contactGroup = removeContactListItemEvent.getContactGroup();

        if (contactGroup != null) {
            ContactListSelectorArrayAdapter.removeContactGroupFromSelectedList(contactGroup);
        }
    }

    /**
     * Example: selected group A with {x, y} and group B with {y, z} give [x, y, z] in that order,
     * since duplicates are found with contains and so with equals. With no selection, or only
     * empty groups, the activity finishes without calling setResult.
     */
    private void doneButtonClicked() {

        List<ContactGroup> selectedcontactGroupList = ContactListSelectorArrayAdapter.getSelectedcontactGroupList();

        if (selectedcontactGroupList != null && selectedcontactGroupList.size() > 0) {
            List<ContactGroupItem> contactGroupItemList;

            ArrayList<ContactGroupItem> combinedContactList = new ArrayList<>();

            for (ContactGroup c: selectedcontactGroupList) {

                contactGroupItemList = c.getContactGroupList();

                if (contactGroupItemList != null && contactGroupItemList.size() > 0) {
                    for (ContactGroupItem ci : contactGroupItemList) {
                        // don't add a contact that is already in the list
                        if (!combinedContactList.contains(ci)) {
                            combinedContactList.add(ci);
                        }
                    }
                }
            }

            if (combinedContactList.size() > 0) {
                returnResults(combinedContactList);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
