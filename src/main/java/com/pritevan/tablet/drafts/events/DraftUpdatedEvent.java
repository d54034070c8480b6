/*
 * Empty marker event; DraftHelper posts it after creating a new draft.
 */
package com.pritevan.tablet.drafts.events;

public class DraftUpdatedEvent {

    public DraftUpdatedEvent() {
    }
}
