/*
 * Carries the outcome of fetching the user's billing info: an error message and the retrieved
 * UserBillingInfo, in the same shape as the billed-customer creation event.
 */
package com.pritevan.tablet.billing.events;

import com.pritevan.tablet.billing.models.UserBillingInfo;

public class UserBillingInfoRetrievedEvent {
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
