/*
 * Carries the outcome of setting a default card: an error message and the new default card, held
 * as a plain String rather than a PaymentMethod.
 */
package com.pritevan.tablet.billing.events;

public class CreditCardSetAsDefaultEvent
{
    private String errorString;
    private String newDefaultCard;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public String getNewDefaultCard() {
        return newDefaultCard;
    }

    public void setNewDefaultCard(String newDefaultCard) {
        this.newDefaultCard = newDefaultCard;
    }
}
