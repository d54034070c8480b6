/*
 * Adapts a list of contact groups into RecyclerView rows and keeps a static, class-wide record of
 * which groups are selected. Each row is inflated from a layout, and each bind asks that record
 * whether its group is selected, so the checkbox and highlight match it. The record is created on
 * the first add and shared by every adapter instance, so it outlives any single list. The
 * fragment's event handlers change it through the static add and remove methods, and the getter
 * exposes it.
 */
package com.pritevan.tablet.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.contacts.model.ContactGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ContactListSelectorArrayAdapter extends RecyclerView.Adapter<ContactListSelectorItem> {
    private Context mContext;
    private List mContactGroupList;
    /**
     * Static, so selections persist when a new adapter replaces the old one; null until the first
     * add.
     */
    private static List mSelectedContactGroupList;
    
    public ContactListSelectorArrayAdapter(Context context, List contactGroupList) {
        mContext = context;
        mContactGroupList = contactGroupList;
    }

    public int getItemCount() {
        return mContactGroupList.size();
    }

    @Override
    public ContactListSelectorItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.contact_list_selector_item, parent, false);

        return new ContactListSelectorItem(view);
    }

    @Override public void onBindViewHolder(ContactListSelectorItem holder, final int position) {
        // The list is raw, so this cast fails at runtime if an element is not a ContactGroup.
        ContactGroup contactGroup = (ContactGroup)mContactGroupList.get(position);
        holder.bind(contactGroup, isContactGroupSelected(contactGroup));
    }

    /**
     * Adds only when no equal group is already present, so repeated add events for one group leave
     * a single entry.
     */
    static public void addContactGroupToSelectedList(ContactGroup contactGroup) {
        if (mSelectedContactGroupList == null) {
            mSelectedContactGroupList = new ArrayList<ContactGroup>();
        }
        
        if (!isContactGroupSelected(contactGroup)) {
            mSelectedContactGroupList.add(contactGroup);
        }
    }

    /**
     * Removes the first element equal to the group; does nothing if the list was never created or
     * is empty.
     */
    static public void removeContactGroupFromSelectedList(ContactGroup contactGroup) {
        if (mSelectedContactGroupList != null && mSelectedContactGroupList.size() > 0) {
            mSelectedContactGroupList.remove(contactGroup);
        }
    }

    /**
     * A linear scan using equals; false for a null group or when nothing is selected.
     */
    static private boolean isContactGroupSelected(ContactGroup contactGroup) {
        boolean result = false;

        if (contactGroup != null && mSelectedContactGroupList != null && mSelectedContactGroupList.size() > 0) {
            Iterator iter = mSelectedContactGroupList.iterator();
            while (iter.hasNext()) {
                 ContactGroup cg = (ContactGroup)iter.next();
                 if (cg.equals(contactGroup)) {
                     result = true;
                     break;
                 }
            }
        }

        return result;
    }

    /**
     * Returns the live list rather than a copy, or null if nothing was ever added; once created,
     * it stays non-null even after every group is removed.
     */
    static public List<ContactGroup> getSelectedcontactGroupList() {
        return mSelectedContactGroupList;
    }
}
