package com.pritevan.tablet.usage.events;

import com.pritevan.tablet.usage.data.MonthCounts;

/**
 * Result of fetching this month's send counts; errorString is empty on success.
 */
public class CurrentMontCountsRetrievedEvent {
	private String errorString;
	private MonthCounts currentMontCounts;

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public MonthCounts getCurrentMontCounts() {
		return currentMontCounts;
	}

	public void setCurrentMontCounts(MonthCounts currentMontCounts) {
		this.currentMontCounts = currentMontCounts;
	}
}
