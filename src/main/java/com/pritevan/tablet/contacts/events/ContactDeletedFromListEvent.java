/*
 * Holds the outcome of removing one item from a contact group: the item, a deleted flag, an error
 * string and the group.
 */
package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

public class ContactDeletedFromListEvent {
    private ContactGroupItem contactGroupItem;
    /**
     * Stays false until setDeleted is called.
     */
    private boolean deleted;
    /**
     * Stays null unless a failure message is set.
     */
    private String errorString;
    private ContactGroup contactGroup;


    public ContactGroupItem getContactGroupItem() {
        return contactGroupItem;
    }

    public void setContactGroupItem(ContactGroupItem contactGroupItem) {
        this.contactGroupItem = contactGroupItem;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setContactGroup(ContactGroup contactGroup) {
        this.contactGroup = contactGroup;
    }
}
