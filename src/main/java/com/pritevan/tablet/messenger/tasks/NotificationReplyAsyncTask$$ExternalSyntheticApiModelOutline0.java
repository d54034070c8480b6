/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pritevan.tablet.messenger.tasks;

public abstract class NotificationReplyAsyncTask$$ExternalSyntheticApiModelOutline0 {
}
