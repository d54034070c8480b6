/*
 * Carries the outcome of creating a billed customer, pairing an error message with the resulting
 * billing info, as a plain mutable holder with no logic.
 */
package com.pritevan.tablet.billing.events;

import com.pritevan.tablet.billing.models.UserBillingInfo;

public class BilledCustomerCreatedEvent {
    private String errorString;
    private UserBillingInfo userBillingInfo;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public UserBillingInfo getUserBillingInfo() {
        return userBillingInfo;
    }

    public void setUserBillingInfo(UserBillingInfo userBillingInfo) {
        this.userBillingInfo = userBillingInfo;
    }
}
