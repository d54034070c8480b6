/*
 * Reports the outcome of a cancel request: the event concerned, whether the request succeeded, an
 * error string and a message id. Every field keeps its Java default, null or false, until its
 * setter is called.
 */
package com.pritevan.tablet.scheduler.events;

import com.pritevan.tablet.scheduler.data.ScheduledEvent;

public class ScheduledEventCancelledEvent {


	private String messageId;
	private ScheduledEvent event;
	private String errorString;
	private boolean cancelRequestSuccessful;

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public ScheduledEvent getEvent() {
		return event;
	}
	public void setEvent(ScheduledEvent event) {
		this.event = event;
	}
	public String getErrorString() {
		return errorString;
	}
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
	public boolean isCancelRequestSuccessful() {
		return cancelRequestSuccessful;
	}
	public void setCancelRequestSuccessful(boolean cancelRequestSuccessful) {
		this.cancelRequestSuccessful = cancelRequestSuccessful;
	}

}
