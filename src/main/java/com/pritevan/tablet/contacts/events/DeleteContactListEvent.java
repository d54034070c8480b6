package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;

/**
 * Asks for a whole contact group to be deleted.
 */
public class DeleteContactListEvent {
    private ContactGroup contactGroup;

    public DeleteContactListEvent() {

    }

    public ContactGroup getContactGroup() {
        return contactGroup;
    }

    public void setContactGroup(ContactGroup contactGroup) {
        this.contactGroup = contactGroup;
    }
}
