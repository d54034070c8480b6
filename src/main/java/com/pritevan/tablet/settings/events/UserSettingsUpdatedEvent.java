/*
 * Carries the outcome of a user-settings update. It holds a success flag, an error string and the
 * UserSettings involved, all set through setters after construction. Only the flag and the error
 * string have getters.
 */
package com.pritevan.tablet.settings.events;

import com.pritevan.tablet.settings.data.UserSettings;

public class UserSettingsUpdatedEvent {

    private boolean mSuccess;
    private String errorSring;
    private UserSettings mUserSettings;

    public void setUserSettings(UserSettings userSettings) {
        mUserSettings = userSettings;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public String getErrorSring() {
        return errorSring;
    }

    public void setErrorSring(String errorSring) {
        this.errorSring = errorSring;
    }
}
