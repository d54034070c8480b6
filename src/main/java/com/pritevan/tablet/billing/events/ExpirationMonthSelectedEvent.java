/*
 * Holds a selected expiration month as an int with a setter.
 */
package com.pritevan.tablet.billing.events;

public class ExpirationMonthSelectedEvent {
    private int month;

    public void setMonth(int month) {
        this.month = month;
    }
}
