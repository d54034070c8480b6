/*
 * Holds the result of adding a number to a contact group: the new item, the resulting group, or an
 * error string. Each stays null until it is set.
 */
package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

public class NumberAddedToContactGroupEvent {

    private String errorString;
    private ContactGroupItem contactGroupItem;
    /**
     * The group as it stands after the number was added.
     */
    private ContactGroup newContactGroup;

    public NumberAddedToContactGroupEvent() {

    }

    public ContactGroupItem getContactGroupItem() {
        return contactGroupItem;
    }

    public void setContactGroupItem(ContactGroupItem contactGroupItem) {
        this.contactGroupItem = contactGroupItem;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public ContactGroup getNewContactGroup() {
        return newContactGroup;
    }

    public void setNewContactGroup(ContactGroup newContactGroup) {
        this.newContactGroup = newContactGroup;
    }
}
