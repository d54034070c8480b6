package com.pritevan.tablet.scheduler.events;

/**
 * Asks for a scheduled event to be cancelled, after confirmation.
 */
public class CancelScheduledEventEvent {
	private String eventId;

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
}
