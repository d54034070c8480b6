package com.pritevan.tablet.billing.events;

import com.pritevan.tablet.billing.models.PaymentMethod;

/**
 * Asks for a card to become the default payment method.
 */
public class SetDefaultCreditCardEvent {
    private PaymentMethod paymentMethod;

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
