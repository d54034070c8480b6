/*
 * Event object that carries a cleaned phone number for a view animation.
 */
package com.pritevan.tablet.messenger.events;

public class AnimateViewEvent {
	private String phoneNumberClean;

	public String getPhoneNumberClean() {
		return phoneNumberClean;
	}

	public void setPhoneNumberClean(String phoneNumberClean) {
		this.phoneNumberClean = phoneNumberClean;
	}
}
