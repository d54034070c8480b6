/*
 * Binds a list of ContactGroup objects to a RecyclerView. Each row inflates contact_list_item into
 * a ContactListItem holder, and binding passes the group at that position to the holder's bind.
 * The list is held by reference, and getContactGroups returns that same list, so callers that
 * change it must notify the adapter afterwards.
 */
package com.pritevan.tablet.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.contacts.model.ContactGroup;

import java.util.List;

class ContactListArrayAdapter extends RecyclerView.Adapter<ContactListItem> {
    private List mContactGroups;
    private Context mContext;

    public ContactListArrayAdapter(Context context, List contactGroups) {
        mContext = context;
        mContactGroups = contactGroups;
    }

    @Override
    public int getItemCount() {
        return mContactGroups.size();
    }

    @Override
    public ContactListItem onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.contact_list_item, viewGroup, false);
        // The holder receives the context as well as its row view.
        return new ContactListItem(mContext, view);
    }

    @Override
    public void onBindViewHolder(ContactListItem contactListItem, int i) {
        // The cast requires every element of the list to be a ContactGroup.
        ContactGroup contactGroup = (ContactGroup) mContactGroups.get(i);
        contactListItem.bind(contactGroup);
    }

    public List getContactGroups() {
        return mContactGroups;
    }


}
