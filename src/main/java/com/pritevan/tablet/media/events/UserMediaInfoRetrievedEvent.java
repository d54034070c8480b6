package com.pritevan.tablet.media.events;

import com.pritevan.tablet.media.data.UserMediaInfo;

/**
 * Result of a user media info request; an empty error string with media info means success,
 * otherwise the error string holds a message to show.
 */
public class UserMediaInfoRetrievedEvent {

    private String errorString;
    private UserMediaInfo userMediaInfo;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public UserMediaInfo getUserMediaInfo() {
        return userMediaInfo;
    }

    public void setUserMediaInfo(UserMediaInfo userMediaInfo) {
        this.userMediaInfo = userMediaInfo;
    }

}
