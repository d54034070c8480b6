package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;

/**
 * Posted when a contact list is unchecked in the selector.
 */
public class RemoveContactListItemEvent {
    private ContactGroup contactGroup;

    public ContactGroup getContactGroup() {
        return contactGroup;
    }

    public void setContactGroup(ContactGroup contactGroup) {
        this.contactGroup = contactGroup;
    }
}
