/*
 * Holds the views of one contact-group row and keeps its checkbox and highlight in step with
 * selection. bind fills in the name and a comma-joined list of member names, and wires both the
 * checkbox and the whole row to one toggle. The toggle reads the row's selected flag as the
 * current state, posts an add or remove event on the default EventBus, then flips both views. The
 * row updates its own views, while the fragment's handlers update the shared selection list.
 */
package com.pritevan.tablet.contacts.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.contacts.events.AddContactListItemEvent;
import com.pritevan.tablet.contacts.events.RemoveContactListItemEvent;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;

public class ContactListSelectorItem extends RecyclerView.ViewHolder {
    private RelativeLayout mContactListWrapper;
    private TextView mContactListName;
    private TextView mContactListContacts;
    private CheckBox mContactListCheckbox;

    public ContactListSelectorItem(View itemView) {
        super(itemView);
        mContactListWrapper = (RelativeLayout)itemView.findViewById(R.id.contactListWrapper);
        mContactListName = (TextView)itemView.findViewById(R.id.contactListName);
        mContactListContacts = (TextView)itemView.findViewById(R.id.contactListContacts);
        mContactListCheckbox = (CheckBox)itemView.findViewById(R.id.contactListItemCheckbox);
    }

    /**
     * Listeners are replaced on every bind, so a recycled holder always acts on the group it
     * currently shows.
     */
    public void bind(final ContactGroup contactGroup, boolean isSelected) {
        mContactListCheckbox.setChecked(isSelected);
        // A checkbox click has already toggled the box before onClick runs; doClick then sets it
        // from the wrapper's state, so the two views end up agreeing.
        mContactListCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                doClick(contactGroup);
            }
        });

        mContactListWrapper.setSelected(isSelected);
        mContactListWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick(contactGroup);
            }
        });

        mContactListName.setText(contactGroup.getName());
        List contactGroupList = contactGroup.getContactGroupList();
        StringBuilder contactNames = new StringBuilder();
        Iterator iter = contactGroupList.iterator();
        while (iter.hasNext()) {
            ContactGroupItem item = (ContactGroupItem)iter.next();
            contactNames.append(item.getOriginalContactName());
            contactNames.append(", ");
        }

        // Each name is followed by ", ", so the last two characters are trimmed: "Ann" and "Bo"
        // give "Ann, Bo, " of length 9, and substring(0, 7) is "Ann, Bo".
        if (contactNames.length() > 0) {
            int strLen = contactNames.length();
            mContactListContacts.setText(contactNames.substring(0, strLen - 2));
        } else {
            mContactListContacts.setText("");
        }
    }

    private void doClick(ContactGroup contactGroup) {
        // The wrapper's selected flag, set in bind and flipped below, is the state this toggle
        // relies on.
        boolean isSelected = mContactListWrapper.isSelected();
        if (isSelected) {
            RemoveContactListItemEvent removeEvent = new RemoveContactListItemEvent();
            removeEvent.setContactGroup(contactGroup);
            // Posted from the click handler on the main thread, the event reaches the fragment's
            // main-thread handler before post returns.
            EventBus.getDefault().post(removeEvent);
        } 
        else {
            AddContactListItemEvent addEvent = new AddContactListItemEvent();
            addEvent.setContactGroup(contactGroup);
            EventBus.getDefault().post(addEvent);
        }

        // Both views are flipped after posting, so the next click posts the opposite event.
        mContactListWrapper.setSelected(!isSelected);
        mContactListCheckbox.setChecked(!isSelected);
    }
}
