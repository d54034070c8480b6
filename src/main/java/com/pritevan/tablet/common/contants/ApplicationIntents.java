/*
 * Intent action names and extra keys that parts of the app use to start activities and send
 * broadcasts to each other. Declared in an interface, so an implementing class can use the names
 * without a prefix. The actions are grouped by what they drive: editing and forwarding in the UI,
 * then receiver broadcasts for phone status, contacts, messages, media, notifications, logs and
 * battery level. The extra keys are grouped in the same way for replies, ACK processing, photo
 * updates and forwarded or draft content.
 */
package com.pritevan.tablet.common.contants;

public interface ApplicationIntents {

	/**
	 * Actions and extras match by exact string, so senders and receivers should both refer to
	 * these constants; changing a value breaks any filter, receiver or stored intent that still
	 * uses the old text.
	 */
	String ACTION_EDIT_DRAFT = "com.pritevan.tablet.ui.EDIT_DRAFT";
	String ACTION_COMPOSE_NEW_FROM_DRAFT = "com.pritevan.tablet.ui.COMPOSE_NEW_FROM_DRAFT";
	String ACTION_COMPOSE_NEW_FORWARD = "com.pritevan.tablet.ui.COMPOSE_NEW_FORWARD";
	
	String ACTION_GET_PHONE_CONTACT_PHOTOS = "com.pritevan.tablet.receivers.GET_PHONE_CONTACT_PHOTOS";
	String ACTION_UPDATE_PHONE_STATUS = "com.pritevan.tablet.receivers.UPDATE_PHONE_STATUS";
	String ACTION_REQUEST_PHONE_STATUS = "com.pritevan.tablet.receivers.REQUEST_PHONE_STATUS";
	String ACTION_UPDATE_CONTACT_PHOTO_VIEW = "com.pritevan.tablet.receivers.UPCATE_CONTACT_PHOTO_VIEW";
	String ACTION_REFRESH_UI = "com.pritevan.tablet.receivers.REFRESH_UI";
	String ACTION_UPDATE_CONTACT_PHOTO = "com.pritevan.tablet.receiveres.UPDATE_CONTACT_PHOTO";
	String ACTION_UPDATE_CONTACT_LIST = "com.pritevan.tablet.receivers.UPDATE_CONTACT_LIST";
	String ACTION_DEVICE_NOTIFICATION = "com.pritevan.tablet.receivers.DEVICE_NOTIFICATION";
	String ACTION_UPDATE_MESSAGE_LIST = "com.pritevan.tablet.receivers.UPDATE_MESSAGE_LIST";
	String ACTION_SHOW_RETRY_TOAST = "com.migtytext.tablet.receivers.SHOW_RETRY_TOAST";
	String ACTION_CLEAR_LOGS_BUFFER = "com.pritevan.tablet.receivers.CLEAR_LOGS_BUFFER";
	String ACTION_GENERIC_NOTIFICATION = "com.pritevan.tablet.receivers.GENERIC_NOTIFICATION";
	String ACTION_NEW_MEDIA_ARRIVED = "com.pritevan.tablet.receivers.NEW_MEDIA_ARRIVED";
	String ACTION_RING_ALERT_INFO_RECEIVED = "com.pritevan.tablet.receivers.RING_ALERT_INFO_RECEIVED";
	String ACTION_RING_ALERT_INFO_TRANSACTION_COMPLETED = "com.pritevan.tablet.receivers.RING_ALERT_INFO_TRANSACTION_COMPLETED";
	String ACTION_NOTIFICATION_REPLY_INTENT = "com.pritevan.tablet.receivers.NOTIFICATION_REPLY_INTENT";
	String ACTION_CLOSE_ALL_QUICKREPLY = "com.pritevan.tablet.receivers.CLOSE_ALL_QUICKREPLY";
	String ACTION_PROCESS_ACK = "com.pritevan.tablet.receivers.PROCESS_ACK";
	String ACTION_NOTIFY_OF_CONTACT_DB_CHANGE = "com.pritevan.tablet.receivers.NOTIFY_OF_CONTACT_DB_CHANGE";
	String ACTION_CLOSE_VIEW_IMAGE = "com.pritevan.tablet.receivers.CLOSE_VIEW_IMAGE";
	String ACTION_EVENT_UPDATE_NOTIFY = "com.pritevan.tablet.receivers.EVENT_UPDATE_NOTIFY";
	String ACTION_WAKELOCK_CLEAR = "com.pritevan.tablet.receivers.WAKELOCK_CLEAR";
	String ACTION_REFRESH_CONTACTS_INTENT = "com.pritevan.tablet.receivers.REFRESH_CONTACTS_INTENT";
	String ACTION_ACCOUNT_UNREGISTERED = "com.pritevan.tablet.notifier.ACCOUNT_UNREGISTERED";
	String ACTION_START_BACKGROUND_PROCESSES = "com.pritevan.tablet.receivers.START_BACKGROUND_PROCESS";
	String ACTION_UPDATE_BATTERY_LEVEL = "com.pritevan.tablet.UPDATE_BATTERY_LEVEL";
	String ACTION_DEBUG_TOAST = "com.pritevan.tablet.receivers.DEBUG_TOAST";
	String ACTION_NOTIFICATION_INTENT = "com.pritevan.tablet.receivers.NEW_MESSAGE_NOTIFICATION_INTENT";
	String ACTION_SCHEDULE_NOTIFCATION_CANCEL = "com.pritevan.tablet.receivers.SCHEDULE_NOTIFICATION_CANCEL";
	String ACTION_SEND_LOG = "com.pritevan.tablet.receivers.SEND_LOG";
	String ACTION_SEND_INITIAL_LOG = "com.pritevan.tablet.receivers.SEND_INITIAL_LOG";
	String ACTION_NOTIFICATION_PRESSED = "com.pritevan.tablet.receivers.NOTIFICATION_PRESSED";
	String ACTION_NOTIFICATION_CLEARED = "com.pritevan.tablet.receivers.NOTIFICATION_CLEARED";
	
	//Application Intents
	String ACTION_MAIN_UI = "com.pritevan.intent.action.MAIN_UI";
	
	/**
	 * Key of a boolean-style flag set by a sender; the name is a short plain string rather than a
	 * package-qualified one.
	 */
	String EXTRA_FLAG_FORCE_REFRESH = "forceRefresh";
	
	
	//Notification Intent
	String EXTRA_REPLY_TEXT = "REPLY_TEXT";
	String EXTRA_REPLY_PHONENUM_LIST = "REPLY_PHONENUM_LIST";
	String EXTRA_REPLY_NOTIFICATION_ID = "REPLY_NOTIFICATION_ID";
	String EXTRA_REPLY_CONTACT_NAME = "REPLY_CONTACT_NAME";
	String EXTRA_NUMBER_TO_SHOW= "NUMBER_TO_SHOW";
	/**
	 * Key for the attempt count carried along with a retried notification intent.
	 */
	String EXTRA_TRY_NUMBER = "TRY_NUMBER";
	String EXTRA_DISPLAY_FIRST_THREAD = "EXTRA_DISPLAY_FIRST_THREAD";
	
	//Processing ACK Intents
	String EXTRA_STATUS = "Status";
	String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	
	//Photo update intent extras
	String EXTRA_UPDATED_PHOTO = "UPDATED_PHOTO";
	String EXTRA_UPDATED_PHONE_NUMBER_CLEAN = "UPCATE_PHONE_NUMBER_CLEAN";
	
	String EXTRA_MEDIA_OBJECT_JSON = "mediaObjectJson";
	
	String EXTRA_AFTER_RESTART = "EXTRA_AFTER_RESTART";
	
	//extra forwarded object
	String EXTRA_FORWARDED_OBJECT = "com.pritevan.tablet.ui.FORWARDED_OBJECT";
	
	//from pritevan
	String EXTRA_FROM_PRITEVAN = "com.pritevan.tablet.ui.FROM_PRITEVAN";
	
	//extra draft message
	public static final String EXTRA_DRAFT = "DRAFT";
	
}
