package com.pritevan.tablet.scheduler.data;

import java.util.List;

/**
 * Holds the list contents, paging flag, left-out event count and scroll position so the scheduler
 * list can be restored.
 */
public class SchedulerListState {

	private List retainedScheduledEventList;
	private boolean retainedHasMore;
	private int retainedDroppedRowCount;
	private int retainedFirstVisiblePosition;
	
	public List getRetainedScheduledEventList() {
		return retainedScheduledEventList;
	}
	public void setRetainedScheduledEventList(List retainedScheduledEventList) {
		this.retainedScheduledEventList = retainedScheduledEventList;
	}
	/**
	 * Whether more pages can be loaded; stays false unless set.
	 */
	public boolean isRetainedHasMore() {
		return retainedHasMore;
	}
	public void setRetainedHasMore(boolean retainedHasMore) {
		this.retainedHasMore = retainedHasMore;
	}
	
	/**
	 * Events the server sent that the list left out for having no body.
	 */
	public int getRetainedDroppedRowCount() {
		return retainedDroppedRowCount;
	}
	public void setRetainedDroppedRowCount(int retainedDroppedRowCount) {
		this.retainedDroppedRowCount = retainedDroppedRowCount;
	}
	
	public int getRetainedFirstVisiblePosition() {
		return retainedFirstVisiblePosition;
	}
	public void setRetainedFirstVisiblePosition(int retainedFirstVisiblePosition) {
		this.retainedFirstVisiblePosition = retainedFirstVisiblePosition;
	}
}
