/*
 * Holds one page of contact groups: the list, where the page starts, whether the server has more,
 * and an error string.
 */
package com.pritevan.tablet.contacts.events;

import java.util.List;

public class ContactGroupsRetrievedEvent {
    /**
     * A raw List, so its element type is not checked here, and callers must cast the elements.
     */
    private List contactGroupList;
    private String errorString;
    /**
     * Defaults to 0 until set.
     */
    private int startNumber;
    /**
     * Defaults to false until set.
     */
    private boolean moreItemsOnServer;

    public List getContactGroupList() {
        return contactGroupList;
    }

    public void setContactGroupList(List contactGroupList) {
        this.contactGroupList = contactGroupList;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public int getStartNumber() {
        return startNumber;
    }

    public void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    public boolean isMoreItemsOnServer() {
        return moreItemsOnServer;
    }

    public void setMoreItemsOnServer(boolean moreItemsOnServer) {
        this.moreItemsOnServer = moreItemsOnServer;
    }
}
