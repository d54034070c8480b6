/*
 * Holds a single mutable error string that is set and read around an older-messages sync.
 */
package com.pritevan.tablet.settings.data;

public class OlderMessagesSyncedEvent {

    private String errorString;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

}
