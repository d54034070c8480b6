package com.pritevan.tablet.scheduler.events;

/**
 * Asks for the history of a scheduled event.
 */
public class ShowScheduledEventHistoryEvent {
	private String eventId;

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
}
