/*
 * Declares an empty abstract class that has no members.
 */
package com.pritevan.tablet.settings.ui;

public abstract class ServerSwitchPreference$$ExternalSyntheticApiModelOutline2 {
}
