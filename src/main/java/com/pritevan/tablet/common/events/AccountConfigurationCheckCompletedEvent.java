/*
 * Carries the outcome of an account configuration check as one flag, which stays false until set.
 */
package com.pritevan.tablet.common.events;

public class AccountConfigurationCheckCompletedEvent {
    private boolean accountConfigured = false;

    public boolean isAccountConfigured() {
        return accountConfigured;
    }

    public void setAccountConfigured(boolean accountConfigured) {
        this.accountConfigured = accountConfigured;
    }
}
