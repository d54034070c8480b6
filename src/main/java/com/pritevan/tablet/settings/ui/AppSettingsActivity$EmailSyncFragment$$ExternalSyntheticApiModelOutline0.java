/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.pritevan.tablet.settings.ui;

public abstract class AppSettingsActivity$EmailSyncFragment$$ExternalSyntheticApiModelOutline0 {
}
