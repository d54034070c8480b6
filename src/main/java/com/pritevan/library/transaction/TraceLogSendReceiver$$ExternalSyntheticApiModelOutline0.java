/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pritevan.library.transaction;

public abstract class TraceLogSendReceiver$$ExternalSyntheticApiModelOutline0 {}
