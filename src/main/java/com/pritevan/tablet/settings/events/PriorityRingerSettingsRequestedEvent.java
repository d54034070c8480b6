/*
 * Holds a single mutable error string for a priority-ringer settings request result.
 */
package com.pritevan.tablet.settings.events;

public class PriorityRingerSettingsRequestedEvent {

    private String errorString;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

}
