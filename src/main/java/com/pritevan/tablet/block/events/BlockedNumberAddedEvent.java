/*
 * Reports the outcome of adding a number: the task sets added and the number, and the fragment
 * reads isAdded to choose between reloading and showing an error.
 */
package com.pritevan.tablet.block.events;

public class BlockedNumberAddedEvent {
    private boolean added;
    private String phoneNumber;
    private String errorString;

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

	public String getErrorString() {
		return errorString;
	}

}
