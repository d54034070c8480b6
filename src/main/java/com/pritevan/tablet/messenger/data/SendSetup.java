package com.pritevan.tablet.messenger.data;

import com.pritevan.tablet.common.contants.SendAction;

/**
 * Outgoing request settings; every action uses device type "ac2dm".
 */
public class SendSetup {

	private String phoneNumber = "";
	private String mmsObjectKey = "";
	private SendAction sendAction;
	/**
	 * actionData and draftId stay null until set.
	 */
	private String actionData;
	private long eventTriggerTimestamp;
	private String sendType;
	private String deviceType;
	private String draftId;
	
	public SendSetup(SendAction sendAction){
		this.sendAction = sendAction;
		// -1 means no scheduled trigger time.
		this.eventTriggerTimestamp = -1;
		switch(sendAction){
		case SEND_SMS:
			// SMS, automated calls, fetching latest messages and marking a message read all send
			// type "10"; MMS sends "11".
			this.sendType = "10";
			this.deviceType = "ac2dm";
			break;
		case SEND_MMS:
			this.sendType = "11";
			this.deviceType = "ac2dm";
			break;
		case MAKE_AUTOMATED_CALL:
			this.sendType = "10";
			this.deviceType = "ac2dm";
			break;
		case GET_LATEST_MESSAGES_FROM_PHONE:
			this.sendType = "10";
			this.deviceType = "ac2dm";
			break;
		case MARK_SINGLE_MESSAGE_READ:
			this.sendType = "10";
			this.deviceType = "ac2dm";
			break;
		default:
			// Actions not listed get an empty send type.
			this.sendType = "";
			this.deviceType = "ac2dm";
		}
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @return the sendAction
	 */
	public SendAction getSendAction() {
		return sendAction;
	}

	/**
	 * @return the actionData
	 */
	public String getActionData() {
		return actionData;
	}

	/**
	 * @param actionData the actionData to set
	 */
	public void setActionData(String actionData) {
		this.actionData = actionData;
	}

	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * @return the sendType
	 */
	public String getSendType() {
		return sendType;
	}

	/**
	 * 
	 * @return mmsObjectKey ie. mighty_10133483453.jpg
	 */
	public String getMmsObjectKey() {
		return mmsObjectKey;
	}

	/**
	 * 
	 * @param mmsObjectKey - ie. mighty_10133483453.jpg
	 */
	public void setMmsObjectKey(String mmsObjectKey) {
		this.mmsObjectKey = mmsObjectKey;
	}

	/**
	 * 
	 * @return the eventTriggerTimestamp
	 */
	public long getEventTriggerTimestamp() {
		return eventTriggerTimestamp;
	}

	/**
	 * 
	 * @param eventTriggerTimestamp the eventTriggerTimestamp to set
	 */
	public void setEventTriggerTimestamp(long eventTriggerTimestamp) {
		this.eventTriggerTimestamp = eventTriggerTimestamp;
	}

	/**
	 * 
	 * @return the draftId
	 */
	public String getDraftId() {
		return draftId;
	}

	/**
	 * 
	 * @param draftId the draftId to set
	 */
	public void setDraftId(String draftId) {
		this.draftId = draftId;
	}	
}
