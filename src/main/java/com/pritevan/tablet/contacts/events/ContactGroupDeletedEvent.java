/*
 * Holds a deleted flag, false by default, and an optional error string for a group deletion.
 */
package com.pritevan.tablet.contacts.events;

public class ContactGroupDeletedEvent {
    private boolean deleted;

    private String errorString;

    public ContactGroupDeletedEvent() {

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
}
