package com.pritevan.tablet.drafts.events;

/**
 * Draft was deleted event
 */
public class DraftDeletedEvent {

    public DraftDeletedEvent() {
    }
}
