/*
 * Empty marker event that carries no data beyond its type.
 */
package com.pritevan.tablet.drafts.events;

public class RunBulkDeleteDraftsEvent {
    public RunBulkDeleteDraftsEvent() {
    }
}
