/*
 * Holds one message string, which is null until setMessage is called.
 */
package com.pritevan.tablet.common.events;

public class ShowAppToastEvent {
    String message = null;

    public ShowAppToastEvent() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
