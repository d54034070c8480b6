package com.pritevan.tablet.drafts.events;

import com.pritevan.tablet.drafts.data.Draft;

/**
 * Posted when a draft row is tapped.
 */
public class DraftListItemClickedEvent {
    private Draft draft;

    public Draft getDraft() {
        return draft;
    }

    public void setDraft(Draft draft) {
        this.draft = draft;
    }
}
