/*
 * Bundles a retrieved list of drafts with paging and display values: the start index, a phone
 * number, whether more items remain, whether to show the recipient, and a list position.
 */
package com.pritevan.tablet.drafts.events;

import java.util.List;

public class DraftItemsRetrievedEvent {
    /**
     * A raw List, so element types are not checked; DraftHelper.getDraftList builds its lists from
     * Draft objects.
     */
    private List draftList;
    private int fromIndex;
    private String phoneNumber;
    private boolean more;
    private boolean showRecipient;
    private int firstVisiblePosition;

    public List getDraftList() {
        return draftList;
    }

    public void setDraftList(List draftList) {
        this.draftList = draftList;
    }

    public void setFromIndex(int fromIndex) {
        this.fromIndex = fromIndex;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public boolean isShowRecipient() {
        return showRecipient;
    }

    public void setShowRecipient(boolean showRecipient) {
        this.showRecipient = showRecipient;
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public void setFirstVisiblePosition(int firstVisiblePosition) {
        this.firstVisiblePosition = firstVisiblePosition;
    }
}
