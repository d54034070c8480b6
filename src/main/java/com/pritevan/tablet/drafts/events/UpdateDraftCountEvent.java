package com.pritevan.tablet.drafts.events;

/**
 * Asks draft-count badges to refresh; a null phone number means every count changed.
 */
public class UpdateDraftCountEvent {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
