package com.pritevan.tablet.billing.events;

import com.pritevan.tablet.billing.models.Card;

/**
 * Result of asking Stripe for a card token; errorString is set on failure.
 */
public class CreditCardTokenRetrievedEvent {
    private Card card;
    private String token;
    private String errorString;

    public void setCard(Card card) {
        this.card = card;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }
}
