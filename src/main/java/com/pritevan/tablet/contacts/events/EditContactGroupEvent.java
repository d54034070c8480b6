package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;

/**
 * Asks for the edit screen of a contact list.
 */
public class EditContactGroupEvent {
    private ContactGroup contactGroup;

    public ContactGroup getContactGroup() {
        return contactGroup;
    }

    public void setContactGroup(ContactGroup contactGroup) {
        this.contactGroup = contactGroup;
    }
}
