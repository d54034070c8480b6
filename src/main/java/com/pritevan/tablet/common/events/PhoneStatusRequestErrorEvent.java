/*
 * Has no fields, so only its class tells receivers what happened.
 */
package com.pritevan.tablet.common.events;

public class PhoneStatusRequestErrorEvent {
    public PhoneStatusRequestErrorEvent() {
    }
}
