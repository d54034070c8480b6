/*
 * Carries a raw list of scheduled events, a flag saying whether more can be loaded and a first
 * position. The fields stay null, false and 0 until set.
 */
package com.pritevan.tablet.scheduler.events;

import java.util.List;

public class ScheduledEventsRetrievedEvent {

	private boolean hasMoreEvents;
	private List scheduledEventList;
	private int firstPosition;
	
	public int getFirstPosition() {
		return firstPosition;
	}
	public void setFirstPosition(int firstPosition) {
		this.firstPosition = firstPosition;
	}
	public boolean isHasMoreEvents() {
		return hasMoreEvents;
	}
	public void setHasMoreEvents(boolean hasMoreEvents) {
		this.hasMoreEvents = hasMoreEvents;
	}
	public List getScheduledEventList() {
		return scheduledEventList;
	}
	public void setScheduledEventList(List scheduledEventList) {
		this.scheduledEventList = scheduledEventList;
	}
	
}
