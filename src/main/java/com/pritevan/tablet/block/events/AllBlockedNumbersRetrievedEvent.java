/*
 * Carries the result of fetching the block list from a background task to event bus subscribers;
 * the raw list holds BlockedNumber items.
 */
package com.pritevan.tablet.block.events;

import java.util.List;

public class AllBlockedNumbersRetrievedEvent {
	private List blockedNumberList;

	public List getBlockedNumberList() {
		return blockedNumberList;
	}

	public void setBlockedNumberList(List blockedNumberList) {
		this.blockedNumberList = blockedNumberList;
	}
	

}
