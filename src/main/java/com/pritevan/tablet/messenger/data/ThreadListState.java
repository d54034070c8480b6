package com.pritevan.tablet.messenger.data;

import java.util.List;

/**
 * Holds the thread listing's view state so it can be rebuilt; fields start as null, null and false
 * until set.
 */
public class ThreadListState {
	
	/** Number of the thread to show when the thread listing is restored **/
	private String retainedNumberToShow;
	
	/** Contact list retained for restoring the thread listing view **/
	private List retainedContactList;
	
	/** Whether the thread should be shown when the thread listing is restored **/
	private boolean retainedShowThread;

	public String getRetainedNumberToShow() {
		return retainedNumberToShow;
	}

	public void setRetainedNumberToShow(String retainedNumberToShow) {
		this.retainedNumberToShow = retainedNumberToShow;
	}

	public List getRetainedContactList() {
		return retainedContactList;
	}

	public void setRetainedContactList(List retainedContactList) {
		this.retainedContactList = retainedContactList;
	}
	
	public void setRetainedShowThread(boolean retainedShowThread) {
		this.retainedShowThread = retainedShowThread;
	}

	public boolean getRetainedShowThread() {
		return retainedShowThread;
	}
	
}
