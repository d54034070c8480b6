package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;

/**
 * Asks for a new message addressed to a contact list.
 */
public class CreateNewMessageContactListEvent {
    private ContactGroup contactGroup;

    public ContactGroup getContactGroup() {
        return contactGroup;
    }

    public void setContactGroup(ContactGroup contactGroup) {
        this.contactGroup = contactGroup;
    }
}
