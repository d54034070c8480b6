package com.pritevan.tablet.drafts.events;

import com.pritevan.tablet.drafts.data.Draft;

/**
 * Asks for a draft to be deleted, after confirmation.
 */
public class DeleteDraftEvent {
    private Draft draft;

    public Draft getDraft() {
        return draft;
    }

    public void setDraft(Draft draft) {
        this.draft = draft;
    }
}
