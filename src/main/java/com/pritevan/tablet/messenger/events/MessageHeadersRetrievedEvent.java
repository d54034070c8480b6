/*
 * Marker event with no fields; its type alone carries the signal.
 */
package com.pritevan.tablet.messenger.events;

public class MessageHeadersRetrievedEvent {
}
