/*
 * Holds one row of the contact-list RecyclerView: the list name, the members' names joined with
 * commas, and edit, message and delete icons. The icons are drawn once in the constructor, while
 * bind sets the text and replaces the click listeners each time, so a recycled holder acts on the
 * group it is currently showing. The clicks send the group as EditContactGroupEvent,
 * CreateNewMessageContactListEvent or DeleteContactListEvent on the EventBus, which
 * ContactListFragment handles.
 */
package com.pritevan.tablet.contacts.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.contacts.events.CreateNewMessageContactListEvent;
import com.pritevan.tablet.contacts.events.DeleteContactListEvent;
import com.pritevan.tablet.contacts.events.EditContactGroupEvent;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ContactListItem extends RecyclerView.ViewHolder {

    private TextView mContactListName; // list name (text)
    private TextView mContactListContacts; // contact names (text)
    private ImageView mContactListItemEdit; // edit image
    private ImageView mContactListItemChat; // chat image
    private ImageView mContactListItemDelete; // delete image

    public ContactListItem(Context context, View view) {
        super(view);

        mContactListName = (TextView) view.findViewById(R.id.contactListName);
        mContactListContacts = (TextView) view.findViewById(R.id.contactListContacts);

        mContactListItemEdit = (ImageView) view.findViewById(R.id.contactListItemEdit);
        mContactListItemChat = (ImageView) view.findViewById(R.id.contactListItemChat);
        mContactListItemDelete = (ImageView) view.findViewById(R.id.contactListItemDelete);

        mContactListItemEdit.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_create));
        mContactListItemChat.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_chat));
        mContactListItemDelete.setImageDrawable(IconHelper.getListItemActionIcon(context, MaterialIcons.md_delete));
    }

    /**
     * Expects a group whose member list is not null, since the loop iterates it directly.
     */
    public void bind(final ContactGroup contactGroup) {

        mContactListName.setText(contactGroup.getName());
        List<ContactGroupItem> contactGroupList = contactGroup.getContactGroupList();

        StringBuilder contactGroupNames = new StringBuilder();

        // Each name is followed by ", " and the last two characters are cut afterwards; for
        // example Ann and Bob give "Ann, Bob, " and then "Ann, Bob".
        for (ContactGroupItem item : contactGroupList) {
            contactGroupNames.append(item.getOriginalContactName());
            contactGroupNames.append(", ");
        }

        if (contactGroupNames.length() > 0) {
            mContactListContacts.setText(contactGroupNames.substring(0, contactGroupNames.length() - 2));
        } else {
            // clear text left over from a recycled view
            mContactListContacts.setText("");
        }

        // Each listener captures the group bound now, so a click on a reused row posts that group
        // and not one bound earlier.
        mContactListItemEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditContactGroupEvent editContactGroupEvent = new EditContactGroupEvent();
                editContactGroupEvent.setContactGroup(contactGroup);
                EventBus.getDefault().post(editContactGroupEvent);
            }
        });

        mContactListItemChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateNewMessageContactListEvent createNewMessageContactListEvent = new CreateNewMessageContactListEvent();
                createNewMessageContactListEvent.setContactGroup(contactGroup);
                EventBus.getDefault().post(createNewMessageContactListEvent);
            }
        });

        mContactListItemDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteContactListEvent deleteContactListEvent = new DeleteContactListEvent();
                deleteContactListEvent.setContactGroup(contactGroup);
                EventBus.getDefault().post(deleteContactListEvent);
            }
        });

    }
}
