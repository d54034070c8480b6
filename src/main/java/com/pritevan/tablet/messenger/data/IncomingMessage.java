/*
 * Decides, from a message's type and direction, whether it should raise a notification, counts as
 * a call, or should show a popup. showPopup combines the other two methods with a check that there
 * is content to show.
 */
package com.pritevan.tablet.messenger.data;

import com.pritevan.tablet.common.contants.ApplicationConstants;

public class IncomingMessage extends Message {

	private final String TAG = "IncomingMessage";
	
	public IncomingMessage(){
		
	}

	/**
	 * @return the showNotification
	 */
	public Boolean showNotificationForThisMessage() {
		// Stays false for any type not listed in either branch.
		Boolean showNotficationOnPhone = false;
		
		//types 80 and 81 always qualify; 10, 11, 20 and 21 only with inboxOutbox 60
		if((this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_INCOMING_CALL) ||
				(this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_MISSED_CALL) ||
				((this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_MMS) && (this.getInboxOutbox().intValue()==ApplicationConstants.MESSAGE_INDICATOR_INCOMING)) ||
				((this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_SMS) && (this.getInboxOutbox().intValue()==ApplicationConstants.MESSAGE_INDICATOR_INCOMING)) || 
				((this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTONLY) && (this.getInboxOutbox().intValue()==ApplicationConstants.MESSAGE_INDICATOR_INCOMING)) ||
				((this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTPIC) && (this.getInboxOutbox().intValue()==ApplicationConstants.MESSAGE_INDICATOR_INCOMING))){
			//allow these through
			
			if(this.getContactPhoneNumberClean().length()>0){
				// A call or incoming text with an empty clean phone number, the constructor
				// default, gets no notification.
				showNotficationOnPhone = true;
			}
		}else if((this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_INFORMATION) ||
				(this.getType().intValue() == ApplicationConstants.MESSAGE_TYPE_GENERIC_NOTIFICATION)){
			// These two types qualify without any phone number check.
			showNotficationOnPhone = true;
		}
		
		return showNotficationOnPhone;
	}
	
	public Boolean isCallType() {
		// The range is inclusive: 80 and 85 both count as calls.
		return (this.getType().intValue() >= 80) && (this.getType().intValue() <= 85);
	}
	
	public Boolean showPopup() {
		// An incoming SMS whose body is only spaces and whose MMS key is empty gives false,
		// because trim leaves both lengths at 0.
		return showNotificationForThisMessage() && !isCallType() 
				&& (this.getMessageBody().trim().length()>0 || this.getMmsObjectKey().trim().length()>0);
	}
}
