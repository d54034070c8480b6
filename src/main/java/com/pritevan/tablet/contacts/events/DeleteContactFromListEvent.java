/*
 * Holds the group item that a request asks to delete.
 */
package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroupItem;

public class DeleteContactFromListEvent {

    private ContactGroupItem contactGroupItem;

    public ContactGroupItem getContactGroupItem() {
        return contactGroupItem;
    }

    public void setContactGroupItem(ContactGroupItem contactGroupItem) {
        this.contactGroupItem = contactGroupItem;
    }
}
