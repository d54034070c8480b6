package com.pritevan.tablet.contacts.model;

import java.util.List;

/**
 * Contact lists and paging flag kept on MyApp so the list can be restored without a fetch.
 */
public class ContactListState {
    private List contactGroupList;
    private boolean hasMoreItems;

    public boolean isHasMoreItems() {
        return hasMoreItems;
    }

    public List getContactGroupList() {
        return contactGroupList;
    }

    public void setContactGroupList(List contactGroupList) {
        this.contactGroupList = contactGroupList;
    }

    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }
}
