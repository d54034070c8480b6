/*
 * Reports a subscription cancellation through an error message alone, carrying no subscription
 * details.
 */
package com.pritevan.tablet.billing.events;

public class SubscriptionCancelledEvent {
    private String errorString;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
