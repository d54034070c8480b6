package com.pritevan.tablet.messenger.data;

import android.graphics.Bitmap;

import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Message record whose fields default to empty strings, zeros, false and the current time, so most
 * getters never return null.
 */
public class Message {
	
	private final String TAG = "Message";
	
    private String messageID;
    private String priteVanUserEmail;
    private String contactPhoneNumber;
    private String contactPhoneNumberClean;
    private Integer type;
    private Integer sourceClient;
    private Integer statusRoute;
    private Integer inboxOutbox;
    private Boolean isRead;
    private Boolean isStarred;
    private String messageBody;
    private String mmsObjectKey;
    private String statusText;
    private String contactName;
    private Boolean isStaleNotification;
    private Boolean inProgress;
    private String contactPhotoUri;
    private Bitmap pendingBitmap;
    private MediaObject pendingUploadObject;
    private String additionalInfo;
    /**
     * Stays null unless setUserActions is called, and getJsonString writes null as an empty
     * array.
     */
    private List userActions; //this stores list of objects of type UserAction
    private Long pendingID;
    
    private String contentAuthor;
    private Integer size;
    private String mightyID;
    private String messageIDPhoneDB;
    private String eventId;
    private ScheduledEvent scheduledScheduledEvent;
    private Long pendingEventTriggerTimestamp;

    private Date localServerTimeStamp;
    private Date phoneForwarTimeStamp;
    private Date carrierTimeStamp;
    private Date serverTimeStamp;
    
    //gcm runtime message 
	private String gcmMessageId;
    
    public Message(){
    	messageID = "";
    	priteVanUserEmail = "";
    	contactPhoneNumber = "";
    	contactPhoneNumberClean = "";
    	type=0;
    	sourceClient=0;
    	statusRoute=0;
    	inboxOutbox=0;
    	isRead=false;
    	isStarred=false;
    	messageBody="";
    	mmsObjectKey="";
    	statusText="";
    	isStaleNotification=false;
    	inProgress=false;
    	contactName="";
    	contactPhotoUri = "";
    	pendingBitmap = null;
    	// Zero here means no pending id has been assigned.
    	pendingID=new Long(0);
    	
    	contentAuthor = "";
        size = 0;
        mightyID = "";
        messageIDPhoneDB = "";
        // jsonKey is declared further down, but this still assigns the field.
        jsonKey = "";
        eventId = "";
        additionalInfo = ""; 
        gcmMessageId = "";
        
        // Each timestamp defaults to construction time until a setter replaces it.
        this.localServerTimeStamp = new Date();
        this.phoneForwarTimeStamp = new Date();
        this.carrierTimeStamp = new Date();
        this.serverTimeStamp = new Date();
        
        this.scheduledScheduledEvent = new ScheduledEvent();
		this.pendingEventTriggerTimestamp = new Long(0);
    }
    
	public boolean isGroupMessage() {
		return (this.type.intValue()==ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTONLY ||
				this.type.intValue()==ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTPIC) ? true : false;
	}
    
	/**
	 * @return the messageID
	 */
	public String getMessageID() {
		return messageID;
	}
	/**
	 * @param messageID the messageID to set
	 */
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	/**
	 * @return the priteVanUserEmail
	 */
	private String getPriteVanUserEmail() {
		return priteVanUserEmail;
	}
	/**
	 * @param priteVanUserEmail the priteVanUserEmail to set
	 */
	public void setPriteVanUserEmail(String priteVanUserEmail) {
		this.priteVanUserEmail = priteVanUserEmail;
	}
	/**
	 * @return the contactPhoneNumber
	 */
	public String getContactPhoneNumber() {
		return contactPhoneNumber;
	}
	/**
	 * @param contactPhoneNumber the contactPhoneNumber to set
	 */
	public void setContactPhoneNumber(String contactPhoneNumber) {
		this.contactPhoneNumber = contactPhoneNumber;
	}
	/**
	 * 
	 * @return contactPhoneNumberClean
	 */
	public String getContactPhoneNumberClean() {
		return contactPhoneNumberClean;
	}
	/**
	 * 
	 * @param contactPhoneNumberClean
	 */
	public void setContactPhoneNumberClean(String contactPhoneNumberClean){
		this.contactPhoneNumberClean = contactPhoneNumberClean;
	}
	/**
	 * @return the messageBody
	 */
	public String getMessageBody() {
		return messageBody;
	}
	/**
	 * @param messageBody the messageBody to set
	 */
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	
	/**
	 * @return the mightyID
	 */
	private String getMightyID() {
		return mightyID;
	}
	/**
	 * @param mightyID the mightyID to set
	 */
	public void setMightyID(String mightyID) {
		this.mightyID = mightyID;
	}
	/**
	 * @return the messageIDPhoneDB
	 */
	private String getMessageIDPhoneDB() {
		return messageIDPhoneDB;
	}
	/**
	 * @param messageIDPhoneDB the messageIDPhoneDB to set
	 */
	public void setMessageIDPhoneDB(String messageIDPhoneDB) {
		this.messageIDPhoneDB = messageIDPhoneDB;
	}
	/**
	 * @return the phoneForwarTimeStamp
	 */
	private Date getPhoneForwarTimeStamp() {
		return phoneForwarTimeStamp;
	}
	/**
	 * @param phoneForwarTimeStamp the phoneForwarTimeStamp to set
	 */
	public void setPhoneForwardTimeStamp(Date phoneForwarTimeStamp) {
		this.phoneForwarTimeStamp = phoneForwarTimeStamp;
	}
	/**
	 * @return the carrierTimeStamp
	 */
	private Date getCarrierTimeStamp() {
		return carrierTimeStamp;
	}
	/**
	 * @param carrierTimeStamp the carrierTimeStamp to set
	 */
	public void setCarrierTimeStamp(Date carrierTimeStamp) {
		this.carrierTimeStamp = carrierTimeStamp;
	}
	/**
	 * @return the serverTimeStamp
	 */
	public Date getServerTimeStamp() {
		return serverTimeStamp;
	}
	/**
	 * @param serverTimeStamp the serverTimeStamp to set
	 */
	public void setServerTimeStamp(Date serverTimeStamp) {
		this.serverTimeStamp = serverTimeStamp;
	}
	/**
	 * @return the type
	 */
	public Integer getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(Integer type) {
		this.type = type;
	}
	/**
	 * @return the sourceClient
	 */
	public Integer getSourceClient() {
		return sourceClient;
	}
	/**
	 * @param sourceClient the sourceClient to set
	 */
	public void setSourceClient(Integer sourceClient) {
		this.sourceClient = sourceClient;
	}
	/**
	 * @return the statusRoute
	 */
	public Integer getStatusRoute() {
		return statusRoute;
	}
	/**
	 * @param statusRoute the statusRoute to set
	 */
	public void setStatusRoute(Integer statusRoute){
		this.statusRoute = statusRoute;
	}
	/**
	 * 
	 * @return inboxOutbox
	 */
	public Integer getInboxOutbox(){
		return inboxOutbox;
	}
	/**
	 * 
	 * @param inboxOutbox
	 */
	public void setInboxOutbox(Integer inboxOutbox){
		this.inboxOutbox = inboxOutbox;
	}
	/**
	 * @return the isRead
	 */
	private Boolean getIsRead() {
		return isRead;
	}
	/**
	 * @param isRead the isRead to set
	 */
	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}
	/**
	 * @return the isStarred
	 */
	private Boolean getIsStarred() {
		return isStarred;
	}
	/**
	 * @param isStarred the isStarred to set
	 */
	public void setIsStarred(Boolean isStarred) {
		this.isStarred = isStarred;
	}
	
	/**
	 * @return the mmsObjectKey
	 */
	public String getMmsObjectKey() {
		return mmsObjectKey;
	}

	/**
	 * @param mmsObjectKey the mmsObjectKey to set
	 */
	public void setMmsObjectKey(String mmsObjectKey) {
		this.mmsObjectKey = mmsObjectKey;
	}

	/**
	 * @return the statusText
	 */
	public String getStatusText() {
		return statusText;
	}
	/**
	 * @param statusText the statusText to set
	 */
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	
	
	
	/**
	 * @return the contactName
	 */
	public String getContactName() {
		return contactName;
	}

	/**
	 * @param contactName the contactName to set
	 */
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getJsonString() {
		// The carrier and forward timestamps use the device zone, while the server timestamp is
		// formatted in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a",Locale.US);
		
		//For Server Format UTC TimeZone format ie. Jul 05, 2013 11:47:42 PM
		SimpleDateFormat sdfUTC = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a",Locale.US);
		sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		String messageText = getMessageBody();		
        
        try{
        	// Body and contact name are URL-encoded so quotes and other special characters cannot
        	// break the hand-built JSON; the remaining string fields are inserted as they are.
        	messageText = URLEncoder.encode(messageText, "UTF-8");
        }catch(Exception e){
        	Log.w(TAG,"error",e);
        }
        
		String contactName = getContactName();		
        
        try{
        	contactName = URLEncoder.encode(contactName, "UTF-8");
        }catch(Exception e){
        	Log.w(TAG,"error",e);
        }
		

		String statusText = "";
		
		try{
		// Any exception while building the string, such as a user action of the wrong type, makes the
		// method return an empty string instead of partial JSON.
		statusText = "{\"new_content\":{\"id\":\"" + getMessageID() + 
				"\",\"content_author\":\"" +  getContentAuthor() +
				"\",\"size\":" +  getSize() +
				",\"contact_name\":\"" + contactName +
				"\",\"mms_object_key\":\"" +  getMmsObjectKey() +
				"\",\"email\":\""  + getPriteVanUserEmail() + 
				"\",\"ts_carrier\":" + "\"" + sdf.format(getCarrierTimeStamp()) + "\""  + 
				",\"ts_server\":" + "\"" + sdfUTC.format(getServerTimeStamp()) + "\"" +
				",\"phone_num\":"  + "\"" + getContactPhoneNumber() + "\"" + 
				",\"body\":" + "\"" + messageText + "\"" + 
				",\"ts_phone_forward\":"  + "\"" + sdf.format(getPhoneForwarTimeStamp()) + "\"" + 
				",\"mighty_id\":" + "\"" +  getMightyID() + "\"" + 
				",\"type\":"  + getType() + "" + 
				",\"source_client\":"  + getSourceClient() + "" + 
				",\"is_read\":" + getIsRead() + "" + 
				",\"is_starred\":" + getIsStarred() + "" + 
				",\"status_route\":"  + getStatusRoute() + "" + 
				",\"msgid_phone_db\":" + "\"" +  getMessageIDPhoneDB() + "\"" + 
				",\"phone_num_clean\":" + "\"" + getContactPhoneNumberClean() + "\"" +
				",\"inbox_outbox\":"  + getInboxOutbox() + "" +				
				", \"gcm_message_id\":\""+ getGcmMessageId() +"\"" +
				",\"additional_info\":\""+ getAdditionalInfo() +"\"" +
				",\"user_actions\":"+ getJsonArrayStringFromArrayList(userActions) +"" +
				",\"event_id\":\""+ getEventId() +"\"" +
				",\"event_list\":\""+ getScheduledScheduledEvent().getJsonString() +"\"}}";
		}catch(Exception e){
			Log.e(TAG,"getJsonString - error",e);
			statusText = "";
		}
		
		return statusText;
	}
	
	public void setContactPhotoUri(String photoUri){
		contactPhotoUri = photoUri;
	}

	/**
	 * @return the contentAuthor
	 */
	public String getContentAuthor() {
		return contentAuthor;
	}

	/**
	 * @param contentAuthor the contentAuthor to set
	 */
	public void setContentAuthor(String contentAuthor) {
		this.contentAuthor = contentAuthor;
	}

	/**
	 * @return the size
	 */
	private Integer getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(Integer size) {
		this.size = size;
	}

	/**
	 * @return the eventId
	 */
	public String getEventId() {
		return eventId;
	}

	/**
	 * @param eventId the eventId to set
	 */
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	/**
	 * @return the scheduledScheduledEvent
	 */
	public ScheduledEvent getScheduledScheduledEvent() {
		return scheduledScheduledEvent;
	}

	/**
	 * @param scheduledScheduledEvent the scheduledScheduledEvent to set
	 */
	public void setScheduledScheduledEvent(ScheduledEvent scheduledScheduledEvent) {
		this.scheduledScheduledEvent = scheduledScheduledEvent;
	}

	/**
	 * @return the gcmMessageId
	 */
	private String getGcmMessageId() {
		return gcmMessageId;
	}

	/**
	 * @param gcmMessageId the gcmMessageId to set
	 */
	public void setGcmMessageId(String gcmMessageId) {
		this.gcmMessageId = gcmMessageId;
	}

	/**
	 * @return the isStaleNotification
	 */
	public Boolean getIsStaleNotification() {
		return isStaleNotification;
	}

	/**
	 * @param isStaleNotification the isStaleNotification to set
	 */
	public void setIsStaleNotification(Boolean isStaleNotification) {
		this.isStaleNotification = isStaleNotification;
	}

	/**
	 * @return the inProgress
	 */
	public Boolean getInProgress() {
		return inProgress;
	}

	/**
	 * @param inProgress the inProgress to set
	 */
	public void setInProgress(Boolean inProgress) {
		this.inProgress = inProgress;
	}

	/**
	 * @return the pendingBitmap
	 */
	public Bitmap getPendingBitmap() {
		return pendingBitmap;
	}

	/**
	 * @param pendingBitmap the pendingBitmap to set
	 */
	public void setPendingBitmap(Bitmap pendingBitmap) {
		this.pendingBitmap = pendingBitmap;
	}

	/**
	 * @return the pendingID
	 */
	public Long getPendingID() {
		return pendingID;
	}

	/**
	 * @param pendingID the pendingID to set
	 */
	public void setPendingID(Long pendingID) {
		this.pendingID = pendingID;
	}

	/**
	 * @return the pendingUploadObject
	 */
	public MediaObject getPendingUploadObject() {
		return pendingUploadObject;
	}

	/**
	 * @param pendingUploadObject the pendingUploadObject to set
	 */
	public void setPendingUploadObject(MediaObject pendingUploadObject) {
		this.pendingUploadObject = pendingUploadObject;
	}

	/**
	 * @return the pendingEventTriggerTimestamp
	 */
	public Long getPendingEventTriggerTimestamp() {
		return pendingEventTriggerTimestamp;
	}

	/**
	 * @param pendingEventTriggerTimestamp the pendingEventTriggerTimestamp to set
	 */
	public void setPendingEventTriggerTimestamp(Long pendingEventTriggerTimestamp) {
		this.pendingEventTriggerTimestamp = pendingEventTriggerTimestamp;
	}

	private String jsonKey;
	public String getJsonKey() {
		return jsonKey;
	}

	public void setJsonKey(String jsonKey) {
		this.jsonKey = jsonKey;
	}
	
	public String getAdditionalInfo() {
		// Null is written to the JSON as an empty string.
		return additionalInfo == null ? "" : additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	
	public List getUserActions() {
		return userActions;
	}

	public void setUserActions(List userActions) {
		this.userActions = userActions;
	}
	
	/**
	 * Not set by the constructor, so it starts false.
	 */
	private boolean justReceived;

	public boolean isJustReceived() {
		return justReceived;
	}

	public void setJustReceived(boolean justReceived) {
		this.justReceived = justReceived;
	}
	
	public static class UserAction {
		private String type;
		private String call_to_action;
		private String user_click_or_tap_action_content;
		
		public UserAction(){
			
		}
		
		public UserAction(JSONHelper jsonHelper) {
			this.type = jsonHelper.getString("type");
			this.call_to_action = jsonHelper.getString("call_to_action");
			this.user_click_or_tap_action_content = jsonHelper.getString("user_click_or_tap_action_content");
		}
		
		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * @return the call_to_action
		 */
		public String getCall_to_action() {
			return call_to_action;
		}

		/**
		 * @param call_to_action the call_to_action to set
		 */
		public void setCall_to_action(String call_to_action) {
			this.call_to_action = call_to_action;
		}

		/**
		 * @return the user_click_or_tap_action_content
		 */
		public String getUser_click_or_tap_action_content() {
			return user_click_or_tap_action_content;
		}

		/**
		 * @param user_click_or_tap_action_content the user_click_or_tap_action_content to set
		 */
		public void setUser_click_or_tap_action_content(
				String user_click_or_tap_action_content) {
			this.user_click_or_tap_action_content = user_click_or_tap_action_content;
		}
		
		public String getJsonString(){
			// Fields are inserted without escaping, and a null field is written as the text null.
			String jsonString = String.format("{\"type\": \"%s\", \"call_to_action\":\"%s\", \"user_click_or_tap_action_content\": \"%s\"}",
					this.type,this.call_to_action,this.user_click_or_tap_action_content);
			return jsonString;
		}	
	}
	
	/**
	 * Builds "[a,b]" from each UserAction's JSON, with no comma before the first item, and gives
	 * "[]" for an empty list.
	 */
	private String getJsonArrayStringFromArrayList(List userActionList) {
		StringBuilder sb = new StringBuilder("");
		sb.append("[");
		for(int i=0;userActionList!=null && i<userActionList.size();i++) {
			if(i>0){
				sb.append(",");
			}
			// Every element must be a UserAction, or the cast throws.
			UserAction ua = (UserAction) userActionList.get(i);
			sb.append(ua.getJsonString());
		}		
		sb.append("]");
		return sb.toString();
	}
}
