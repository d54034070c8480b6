/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pritevan.library.ui;

public abstract class ApplicationNewsActivity$$ExternalSyntheticApiModelOutline0 {}
