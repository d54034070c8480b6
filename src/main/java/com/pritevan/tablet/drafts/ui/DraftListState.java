package com.pritevan.tablet.drafts.ui;

import java.util.List;

/**
 * Draft list, phone number and scroll position kept on MyApp while the list screen is away.
 */
public class DraftListState {
    private List retainedDraftList;
    private String retainedPhoneNumber;
    private int retainedFirstVisisblePosition;

    public void setRetainedDraftList(List retainedDraftList) {
        this.retainedDraftList = retainedDraftList;
    }

    public void setRetainedPhoneNumber(String retainedPhoneNumber) {
        this.retainedPhoneNumber = retainedPhoneNumber;
    }

    public void setRetainedFirstVisisblePosition(int retainedFirstVisisblePosition) {
        this.retainedFirstVisisblePosition = retainedFirstVisisblePosition;
    }
}
