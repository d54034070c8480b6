/*
 * Event carrying one flag that says whether to show the bulk-delete icon.
 */
package com.pritevan.tablet.drafts.events;

public class DisplayBulkDeleteDraftsEvent {
    private boolean showDeleteIcon;

    public boolean isShowDeleteIcon() {
        return showDeleteIcon;
    }

    public void setShowDeleteIcon(boolean showDeleteIcon) {
        this.showDeleteIcon = showDeleteIcon;
    }
}
