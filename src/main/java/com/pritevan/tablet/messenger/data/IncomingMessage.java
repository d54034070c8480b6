package com.pritevan.tablet.messenger.data;

public class IncomingMessage extends Message {

	private final String TAG = "IncomingMessage";
	
	public IncomingMessage(){
		
	}

	/**
	 * @return the showNotification
	 */
	public Boolean showNotificationForThisMessage() {
		Boolean showNotficationOnPhone = false;
		
		//types 80 and 81 always qualify; 10, 11, 20 and 21 only with inboxOutbox 60
		if((this.getType().intValue() == 80) ||
				(this.getType().intValue() == 81) ||
				((this.getType().intValue() == 11) && (this.getInboxOutbox().intValue()==60)) ||
				((this.getType().intValue() == 10) && (this.getInboxOutbox().intValue()==60)) || 
				((this.getType().intValue() == 20) && (this.getInboxOutbox().intValue()==60)) ||
				((this.getType().intValue() == 21) && (this.getInboxOutbox().intValue()==60))){
			//allow these through
			
			if(this.getContactPhoneNumberClean().length()>0){
				showNotficationOnPhone = true;
			}
		}else if((this.getType().intValue() == 600) ||
				(this.getType().intValue() == 700)){
			showNotficationOnPhone = true;
		}
		
		return showNotficationOnPhone;
	}
	
	public Boolean isCallType() {
		// Covers types 80 to 85 inclusive, so 80 and 81 notify but never pop up.
		return (this.getType().intValue() >= 80) && (this.getType().intValue() <= 85);
	}
	
	public Boolean showPopup() {
		return showNotificationForThisMessage() && !isCallType() 
				&& (this.getMessageBody().trim().length()>0 || this.getMmsObjectKey().trim().length()>0);
	}
}
