/*
 * Reports creation of a new payment method through an error message alone, with no payment data.
 */
package com.pritevan.tablet.billing.events;

public class NewPaymentMethodCreatedEvent {
    private String errorString;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
