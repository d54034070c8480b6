package com.pritevan.tablet.messenger.data;

import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.media.data.MediaObject;

import java.util.List;

/**
 * Holds a thread view's state so it can be restored later; fields stay null, false or 0 until set.
 */
public class ThreadDetailState {
		
	private MediaObject retainedMediaObject;
	private List retainedMessageList;
	/**
	 * retainedContact can be set but has no getter here.
	 */
	private Contact retainedContact;
	private String firstVisibleMessageId;
	/**
	 * Records whether more messages could be loaded when the state was saved.
	 */
	private boolean retainedHasMore;
	private String retainedMessageText;
	/**
	 * Defaults to 0 here, while SendSetup uses -1 for an unset trigger time.
	 */
	private long eventTriggerTimestamp;
	
	public ThreadDetailState(){
		
	}

	/**
	 * @return the retainedMediaObject
	 */
	public MediaObject getRetainedMediaObject() {
		return retainedMediaObject;
	}

	/**
	 * @param retainedMediaObject the retainedMediaObject to set
	 */
	public void setRetainedMediaObject(MediaObject retainedMediaObject) {
		this.retainedMediaObject = retainedMediaObject;
	}

	/**
	 * @return the retainedMessageList
	 */
	public List getRetainedMessageList() {
		return retainedMessageList;
	}

	/**
	 * @param retainedMessageList the retainedMessageList to set
	 */
	public void setRetainedMessageList(List retainedMessageList) {
		this.retainedMessageList = retainedMessageList;
	}

	/**
	 * @param retainedContact the retainedContact to set
	 */
	public void setRetainedContact(Contact retainedContact) {
		this.retainedContact = retainedContact;
	}

	/**
	 * @return the firstVisibleMessageId
	 */
	public String getFirstVisibleMessageId() {
		return firstVisibleMessageId;
	}

	/**
	 * @param firstVisibleMessageId the firstVisibleMessageId to set
	 */
	public void setFirstVisibleMessageId(String firstVisibleMessageId) {
		this.firstVisibleMessageId = firstVisibleMessageId;
	}

	/**
	 * @return the retainedHasMore
	 */
	public boolean isRetainedHasMore() {
		return retainedHasMore;
	}

	/**
	 * @param retainedHasMore the retainedHasMore to set
	 */
	public void setRetainedHasMore(boolean retainedHasMore) {
		this.retainedHasMore = retainedHasMore;
	}

	/**
	 * @return the retainedMessageText
	 */
	public String getRetainedMessageText() {
		return retainedMessageText;
	}

	/**
	 * @param retainedMessageText the retainedMessageText to set
	 */
	public void setRetainedMessageText(String retainedMessageText) {
		this.retainedMessageText = retainedMessageText;
	}

	/**
	 * @return the eventTriggerTimestamp
	 */
	public long getEventTriggerTimestamp() {
		return eventTriggerTimestamp;
	}

	/**
	 * @param eventTriggerTimestamp the eventTriggerTimestamp to set
	 */
	public void setEventTriggerTimestamp(long eventTriggerTimestamp) {
		this.eventTriggerTimestamp = eventTriggerTimestamp;
	}	
}
