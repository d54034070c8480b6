/*
 * Holds a selected expiration year as an int with a setter.
 */
package com.pritevan.tablet.billing.events;

public class ExpirationYearSelectedEvent {
    private int year;

    public void setYear(int year) {
        this.year = year;
    }
}
