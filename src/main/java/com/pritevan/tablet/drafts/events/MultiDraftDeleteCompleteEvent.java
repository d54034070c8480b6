package com.pritevan.tablet.drafts.events;

/**
 * Multi Draft delete complete event
 */
public class MultiDraftDeleteCompleteEvent {

    public MultiDraftDeleteCompleteEvent() {
    }
}
