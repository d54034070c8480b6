/*
 * Carries a card validation result: the card that was checked, a validity flag and an error
 * message.
 */
package com.pritevan.tablet.billing.events;

import com.pritevan.tablet.billing.models.Card;

public class CreditCardValidationCompletedEvent {
    private Card card;
    /**
     * As a primitive, the flag starts false, so an event that is never set reports the card as
     * invalid.
     */
    private boolean cardValid;
    private String errorString;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public boolean isCardValid() {
        return cardValid;
    }

    public void setCardValid(boolean cardValid) {
        this.cardValid = cardValid;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
