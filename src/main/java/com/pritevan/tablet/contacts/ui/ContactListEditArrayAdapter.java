/*
 * Adapts a list of ContactGroupItem entries to a RecyclerView for the list edit screen. Rows are
 * inflated from contact_list_edit_item using one inflater created at construction, then wrapped in
 * ContactListEditItem holders. Binding passes the item at each position to the holder's bind.
 */
package com.pritevan.tablet.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import java.util.List;

class ContactListEditArrayAdapter extends RecyclerView.Adapter<ContactListEditItem> {
    private List mContactGroupItemList;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public ContactListEditArrayAdapter(Context context, List contactGroupItemList) {
        mContext = context;
        // Held by reference; the item count reads this list directly, so edits to it show once the
        // adapter is notified.
        mContactGroupItemList = contactGroupItemList;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemCount() {
        return mContactGroupItemList.size();
    }

    @Override
    public ContactListEditItem onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = mLayoutInflater.inflate(R.layout.contact_list_edit_item, viewGroup, false);
        return new ContactListEditItem(mContext, view);
    }

    @Override
    public void onBindViewHolder(ContactListEditItem contactListEditItem, int i) {
        // Position i indexes the list directly, and the cast requires every element to be a
        // ContactGroupItem.
        ContactGroupItem contactGroupItem = (ContactGroupItem) mContactGroupItemList.get(i);
        contactListEditItem.bind(contactGroupItem);
    }


}
