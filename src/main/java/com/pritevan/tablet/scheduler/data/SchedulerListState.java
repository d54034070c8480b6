package com.pritevan.tablet.scheduler.data;

import java.util.List;

/**
 * Holds the list contents, paging flag and scroll position so the scheduler list can be restored.
 */
public class SchedulerListState {

	private List retainedScheduledEventList;
	private boolean retainedHasMore;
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
	
	public int getRetainedFirstVisiblePosition() {
		return retainedFirstVisiblePosition;
	}
	public void setRetainedFirstVisiblePosition(int retainedFirstVisiblePosition) {
		this.retainedFirstVisiblePosition = retainedFirstVisiblePosition;
	}
}
