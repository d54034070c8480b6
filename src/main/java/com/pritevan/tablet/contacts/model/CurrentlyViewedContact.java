/*
 * A single static field, shared by every caller in the process, stores one Contact that stays null
 * until the setter runs and is replaced by each later call.
 */
package com.pritevan.tablet.contacts.model;

/**
 * Holds the Contact that is currently being viewed.
 */
public class CurrentlyViewedContact {

    private static Contact currentlyViewedContact;

    public static Contact getCurrentlyViewedContact() {
        return currentlyViewedContact;
    }

    public static void setCurrentlyViewedContact(Contact tempCurrentlyViewedContact) {
        currentlyViewedContact = tempCurrentlyViewedContact;
    }
}
