/*
 * A marker type with no data; receivers act on its class alone.
 */
package com.pritevan.tablet.common.events;

public class PhoneStatusUpdatedEvent {
    public PhoneStatusUpdatedEvent() {
    }
}
