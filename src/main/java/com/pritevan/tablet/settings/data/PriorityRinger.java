package com.pritevan.tablet.settings.data;

/**
 * The phone's priority-ringer setting: whether it is on and the text that makes it ring.
 */
public class PriorityRinger {
    private boolean enabled;
    private String alertText;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAlertText() {
        return alertText;
    }

    public void setAlertText(String alertText) {
        this.alertText = alertText;
    }
}
