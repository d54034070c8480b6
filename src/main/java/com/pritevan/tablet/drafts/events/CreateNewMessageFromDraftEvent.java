package com.pritevan.tablet.drafts.events;

import com.pritevan.tablet.drafts.data.Draft;

/**
 * Asks for a new message composed from a draft.
 */
public class CreateNewMessageFromDraftEvent {
    private Draft draft;

    public Draft getDraft() {
        return draft;
    }

    public void setDraft(Draft draft) {
        this.draft = draft;
    }
}
