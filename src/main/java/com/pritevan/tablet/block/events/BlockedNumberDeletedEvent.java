package com.pritevan.tablet.block.events;

/**
 * Result of a delete request; deleted is false when the server rejected it or the request failed.
 */
public class BlockedNumberDeletedEvent {
	private boolean deleted;
	private String phoneNumber;
	private String errorString;

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getErrorString() {
		return errorString;
	}
}
