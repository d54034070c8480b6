package com.pritevan.tablet.settings.events;

import com.pritevan.tablet.settings.data.UserSettings;

/**
 * Result of fetching user settings; errorString is set on failure.
 */
public class UserSettingsRetrievedEvent {
    private String errorString;
    private UserSettings userSettings;

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }
}
