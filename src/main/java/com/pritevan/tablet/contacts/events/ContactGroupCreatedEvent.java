/*
 * Holds the newly created contact group or an error string. Both stay null until they are set.
 */
package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;

public class ContactGroupCreatedEvent {

    private ContactGroup newContactGroup;
    private String errorString;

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
