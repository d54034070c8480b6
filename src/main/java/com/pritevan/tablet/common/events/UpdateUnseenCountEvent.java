/*
 * A data-free marker type; only its class identifies it to receivers.
 */
package com.pritevan.tablet.common.events;

public class UpdateUnseenCountEvent {
    public UpdateUnseenCountEvent() {
    }
}
