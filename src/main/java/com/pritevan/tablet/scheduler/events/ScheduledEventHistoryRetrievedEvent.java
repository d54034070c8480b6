/*
 * Carries a raw list of history entries, held by reference and null until set.
 */
package com.pritevan.tablet.scheduler.events;

import java.util.List;

public class ScheduledEventHistoryRetrievedEvent {

	private List scheduledEventHistoryItemList;
	
	public List getScheduledEventHistoryItemList() {
		return scheduledEventHistoryItemList;
	}
	public void setScheduledEventHistoryItemList(
			List scheduledEventHistoryItemList) {
		this.scheduledEventHistoryItemList = scheduledEventHistoryItemList;
	}
	
}
