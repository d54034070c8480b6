/*
 * Carries a payment method update as a pair of PaymentMethod values, new and old; unlike the other
 * billing events here, it has no error message field.
 */
package com.pritevan.tablet.billing.events;

import com.pritevan.tablet.billing.models.PaymentMethod;

public class UpdatePaymentMethodEvent {

    private PaymentMethod newPaymentMethod;
    private PaymentMethod oldPaymentMethod;

    public PaymentMethod getNewPaymentMethod() {
        return newPaymentMethod;
    }

    public void setNewPaymentMethod(PaymentMethod newPaymentMethod) {
        this.newPaymentMethod = newPaymentMethod;
    }

    public PaymentMethod getOldPaymentMethod() {
        return oldPaymentMethod;
    }

    public void setOldPaymentMethod(PaymentMethod oldPaymentMethod) {
        this.oldPaymentMethod = oldPaymentMethod;
    }
}
