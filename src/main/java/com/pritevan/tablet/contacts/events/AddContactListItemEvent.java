package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;

/**
 * Posted when a contact list is checked in the selector.
 */
public class AddContactListItemEvent {
    private ContactGroup contactGroup;

    public ContactGroup getContactGroup() {
        return contactGroup;
    }

    public void setContactGroup(ContactGroup contactGroup) {
        this.contactGroup = contactGroup;
    }
}
