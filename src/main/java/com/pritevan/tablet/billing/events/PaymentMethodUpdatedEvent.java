package com.pritevan.tablet.billing.events;

import com.pritevan.tablet.billing.models.PaymentMethod;

/**
 * Result of updating a card; errorString is set on failure, else newPaymentMethod holds the server's card.
 */
public class PaymentMethodUpdatedEvent {
    private String errorString;
    private PaymentMethod oldPaymentMethod;
    private PaymentMethod newPaymentMethod;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setOldPaymentMethod(PaymentMethod oldPaymentMethod) {
        this.oldPaymentMethod = oldPaymentMethod;
    }

    public void setNewPaymentMethod(PaymentMethod newPaymentMethod) {
        this.newPaymentMethod = newPaymentMethod;
    }
}
