/*
 * Holds the Contact that was updated.
 */
package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.Contact;

public class ContactUpdatedEvent {
    private Contact mContact;

    public Contact getContact() {
        return mContact;
    }

    public void setContact(Contact mContact) {
        this.mContact = mContact;
    }
}
