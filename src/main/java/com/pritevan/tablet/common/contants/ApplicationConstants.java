/*
 * Shared numeric and string codes for message and call types, media types, result keys, device
 * registration states, quick reply states and server response outcomes. Declared in an interface,
 * so an implementing class can use the names without a prefix.
 */
package com.pritevan.tablet.common.contants;

public interface ApplicationConstants {

	/**
	 * Negative values, so they stay apart from the positive message type codes below.
	 */
	int MESSAGE_TYPE_LOW_BATTERY = -100;
	int MESSAGE_TYPE_FULL_BATTERY = -200;
	
	int MEDIA_ORIGIN_PHOTOS_VIDEOS_SYNC = 250;
	
	int MESSAGE_INDICATOR_INCOMING = 60;
	int MESSAGE_INDICATOR_OUTGOING = 61;
	
	int MESSAGE_TYPE_SMS = 10;
	int MESSAGE_TYPE_MMS = 11;
	int MESSAGE_TYPE_GROUP_TEXTONLY = 20;
	int MESSAGE_TYPE_GROUP_TEXTPIC = 21;
	
	int MESSAGE_TYPE_INCOMING_CALL = 80;
	int MESSAGE_TYPE_MISSED_CALL = 81;
	int MESSAGE_TYPE_REMOTE_CALL_FROM_CLIENT = 82;
	int MESSAGE_TYPE_OUTGOING_CALL = 83;
	int MESSAGE_TYPE_INCOMING_CALL_ANSWERED = 84;
	int MESSAGE_TYPE_CALL_ENDED = 85;
	
	int MESSAGE_TYPE_INFORMATION = 600;
	int MESSAGE_TYPE_GENERIC_NOTIFICATION = 700;
	
	//from JSON response
	String JSON_TYPE_MEDIA_UPLOADED = "media_uploaded";
	String JSON_TYPE_NEW_MEDIA = "new_media";
	
	//data Types
	int MEDIA_TYPE_IMAGE = 70;
	int MEDIA_TYPE_VIDEO = 71;
	
	String RESULT_DISPLAY_THREAD = "ResultDisplayThread";
	String RESULT_EVENTID_LIST = "ResultEventIdList";
	String RESULT_MESSAGE = "ResultMessage";
	String RESULT_MESSAGEIDS = "ResultMessageId";
	String RESULT_PHONENUMBERS = "ResultPhoneNumbers";
	String RESULT_FROM_FORWARD = "ResultFromForward";
	String RESULT_PHONE_NUMBER_CLEAN = "ResultPhoneNumberClean";
	
	int DEVICE_REGISTER_REGISTERED_STATUS = 1;
	int DEVICE_REGISTER_AUTH_ERROR_STATUS = 2;
	int DEVICE_REGISTER_UNREGISTERED_STATUS = 3;
	int DEVICE_REGISTER_ERROR_STATUS = 4;
	int DEVICE_REGISTER_PHONE_NOT_REGISTERED = 5;
	int DEVICE_REGISTER_INVALID_JSON = 6;
	
	/**
	 * sendRequest in ServerRequestCallable sets each of these in place of an HTTP status when a
	 * request fails, except USERINFOFULL, which it does not set.
	 */
	int SERVER_RESPONSE_UNCAUGHT = -1;
	int SERVER_RESPONSE_MTCONNECTION_EXCEPTION = -9901;
	int SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION = -9902;
	int SERVER_RESPONSE_PENDINGAUTH_EXCEPTION = -9903;
	int SERVER_RESPONSE_USERINFOFULL_EXCEPTION = -9904;
	int SERVER_RESPONSE_OUTOFMEMORY_ERROR = -9905;
	
	//quick reply status types
	int QUICK_REPLY_STATUS_MESSAGES_REMAINING = 0;
	int QUICK_REPLY_STATUS_NO_MESSAGES_REMAINING = 1;
	int QUICK_REPLY_STATUS_REMOVING_MESSAGE = 2;
	
	/**
	 * Continues the -99xx sequence after SERVER_RESPONSE_OUTOFMEMORY_ERROR.
	 */
	int GENERAL_ERROR = -9906;
}
