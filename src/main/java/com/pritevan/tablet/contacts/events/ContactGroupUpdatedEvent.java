/*
 * Holds an updated flag together with the new group, the old group and an error string. All of
 * them keep their defaults (false or null) until they are set.
 */
package com.pritevan.tablet.contacts.events;

import com.pritevan.tablet.contacts.model.ContactGroup;

public class ContactGroupUpdatedEvent {
    private boolean updated;
    private ContactGroup newContactGroup;
    private ContactGroup oldContactGroup;
    private String errorString;

    public ContactGroupUpdatedEvent() {

    }

    /**
     * Stores the group as it was before the update.
     */
    public void setOldContactGroup(ContactGroup oldContactGroup) {
        this.oldContactGroup = oldContactGroup;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public ContactGroup getNewContactGroup() {
        return newContactGroup;
    }

    public void setNewContactGroup(ContactGroup contactGroup) {
        this.newContactGroup = contactGroup;
    }

}
