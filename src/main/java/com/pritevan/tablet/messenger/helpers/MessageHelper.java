/*
 * Translates between the messaging server's JSON and the app's message objects, and wraps server
 * calls for sending, deleting, fetching detail and fetching images. A lazily created single
 * instance holds two date formats shared by both parsers: one in the device time zone for phone
 * and carrier times, one in UTC for server time. Push payloads go through getIncomingMessage,
 * which picks the payload key, parses it, and then fills in a missing contact name from the cached
 * contact store. The display-name methods use the same last-seven-digit lookup key. Image fetches
 * run on the application executor and block until the result arrives.
 */
package com.pritevan.tablet.messenger.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.contants.SendAction;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.HttpHelper;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.concurrent.ApplicationExecutorService;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.callables.GetMessageImageCallable;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.data.SendSetup;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHelper {

	private final String TAG = "MessageHelper";
	
	private static MessageHelper instance = null;
	
	/**
	 * Creates the instance on first call and returns that same object afterwards.
	 */
	public static MessageHelper getInstance() {
		
		if (instance == null) {
			instance = new MessageHelper();
		}
		
		return instance;
	}
	
	private SimpleDateFormat sdf;
	private SimpleDateFormat utcSdf;
	
	/**
	 * Both formats use one pattern with US month names; only the time zone differs.
	 */
	private MessageHelper() {
		sdf = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
		utcSdf = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
		utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Server time is read as UTC, and phone and carrier times in the device zone. A missing
	 * timestamp falls back to the formatted current time. body and contact_name are URL-decoded.
	 */
	public Message getMessageFromJSON(final JSONHelper jsonHelper) throws ParseException, JSONException {
		final Message message = new Message();

		message.setMessageID(jsonHelper.getString("id"));
		message.setPriteVanUserEmail(jsonHelper.getString("email"));
		message.setContactPhoneNumber(jsonHelper.getString("phone_num"));
		message.setMightyID(jsonHelper.getString("mighty_id"));
		message.setType(jsonHelper.getInt("type"));
		message.setSourceClient(jsonHelper.getInt("source_client"));
		message.setIsRead(jsonHelper.getBoolean("is_read"));
		message.setIsStarred(jsonHelper.getBoolean("is_starred"));
		message.setStatusRoute(jsonHelper.getInt("status_route"));
		message.setMessageIDPhoneDB(jsonHelper.getString("msgid_phone_db"));
		message.setContactPhoneNumberClean(jsonHelper.getString("phone_num_clean"));
		message.setInboxOutbox(jsonHelper.getInt("inbox_outbox"));
		message.setPhoneForwardTimeStamp(sdf.parse(jsonHelper.getString("ts_phone_forward", sdf.format(new Date()))));
		message.setCarrierTimeStamp(sdf.parse(jsonHelper.getString("ts_carrier", sdf.format(new Date()))));
		message.setServerTimeStamp(utcSdf.parse(jsonHelper.getString("ts_server", sdf.format(new Date()))));
		message.setMmsObjectKey(jsonHelper.getString("mms_object_key"));
		message.setMessageBody(HttpHelper.urlDecodeString(jsonHelper.getString("body")));
		message.setContactName(HttpHelper.urlDecodeString(jsonHelper.getString("contact_name")));
		message.setContentAuthor(jsonHelper.getString("content_author"));
		message.setSize(jsonHelper.getInt("size"));
		message.setEventId(jsonHelper.getString("event_id"));
		
		// A message without event_list still gets an empty ScheduledEvent, never null.
		ScheduledEvent scheduledEvent = new ScheduledEvent();

		String eventListStr = jsonHelper.getString("event_list");

		if (!TextUtils.isEmpty(eventListStr)) {
			// event_list arrives URL-encoded JSON; it is decoded and parsed, its eventlist_details
			// object feeds the event, and the still-encoded string is kept.
			String eventListJSONStr = HttpHelper.urlDecodeString(eventListStr);

			JSONObject eventListJSON = new JSONObject(eventListJSONStr);

			JSONHelper eventListHelper = new JSONHelper(eventListJSON);

			JSONHelper eventDetails = eventListHelper.getJSONObject("eventlist_details");

			scheduledEvent = new ScheduledEvent(eventDetails);
			scheduledEvent.setJsonString(eventListStr);
		}

		message.setScheduledScheduledEvent(scheduledEvent);
		
		return message;
	}

	/**
	 * Same mapping as getMessageFromJSON, plus push-only fields: the stale flag, which is true
	 * only when stale_notif_flag equals 1, the push message id, additional_info and user actions.
	 */
	private IncomingMessage getIncomingMessageFromJSON(final JSONHelper jsonHelper) throws ParseException, JSONException {
		final IncomingMessage incomingMessage = new IncomingMessage();

		incomingMessage.setMessageID(jsonHelper.getString("id"));
		incomingMessage.setPriteVanUserEmail(jsonHelper.getString("email"));
		incomingMessage.setContactPhoneNumber(jsonHelper.getString("phone_num"));
		incomingMessage.setMightyID(jsonHelper.getString("mighty_id"));
		incomingMessage.setType(jsonHelper.getInt("type"));
		incomingMessage.setSourceClient(jsonHelper.getInt("source_client"));
		incomingMessage.setIsRead(jsonHelper.getBoolean("is_read"));
		incomingMessage.setIsStarred(jsonHelper.getBoolean("is_starred"));
		incomingMessage.setIsStaleNotification(jsonHelper.getInt("stale_notif_flag") == 1);
		incomingMessage.setStatusRoute(jsonHelper.getInt("status_route"));
		incomingMessage.setMessageIDPhoneDB(jsonHelper.getString("msgid_phone_db"));
		incomingMessage.setGcmMessageId(jsonHelper.getString("gcm_message_id"));
		incomingMessage.setContactPhoneNumberClean(jsonHelper.getString("phone_num_clean"));
		incomingMessage.setInboxOutbox(jsonHelper.getInt("inbox_outbox"));
		incomingMessage.setPhoneForwardTimeStamp(sdf.parse(jsonHelper.getString("ts_phone_forward", sdf.format(new Date()))));
		incomingMessage.setCarrierTimeStamp(sdf.parse(jsonHelper.getString("ts_carrier", sdf.format(new Date()))));
		incomingMessage.setServerTimeStamp(utcSdf.parse(jsonHelper.getString("ts_server", sdf.format(new Date()))));
		incomingMessage.setMmsObjectKey(jsonHelper.getString("mms_object_key"));
		String messageBody = jsonHelper.getString("body");
		incomingMessage.setMessageBody(HttpHelper.urlDecodeString(messageBody));
		incomingMessage.setContactName(HttpHelper.urlDecodeString(jsonHelper.getString("contact_name")));
		incomingMessage.setContentAuthor(jsonHelper.getString("content_author"));
		incomingMessage.setSize(jsonHelper.getInt("size"));
		incomingMessage.setAdditionalInfo(jsonHelper.getString("additional_info"));

		// A missing or empty user_actions array yields an empty list rather than null.
		JSONHelper[] userActions = jsonHelper.getJSONArray("user_actions");
		List<Message.UserAction> userActionsList = new ArrayList<Message.UserAction>();
		if (userActions != null && userActions.length > 0) {
			for (int i = 0; i < userActions.length; i++) {
				Message.UserAction userAction = new Message.UserAction(userActions[i]);
				userActionsList.add(userAction);
			}
		}
		incomingMessage.setUserActions(userActionsList);

		incomingMessage.setEventId(jsonHelper.getString("event_id"));


		// Same event_list handling as getMessageFromJSON.
		ScheduledEvent scheduledEvent = new ScheduledEvent();

		String eventListStr = jsonHelper.getString("event_list");

		if (!TextUtils.isEmpty(eventListStr)) {
			String eventListJSONStr = HttpHelper.urlDecodeString(eventListStr);

			JSONObject eventListJSON = new JSONObject(eventListJSONStr);

			JSONHelper eventListHelper = new JSONHelper(eventListJSON);

			JSONHelper eventDetails = eventListHelper.getJSONObject("eventlist_details");

			scheduledEvent = new ScheduledEvent(eventDetails);
			scheduledEvent.setJsonString(eventListStr);
		}

		incomingMessage.setScheduledScheduledEvent(scheduledEvent);

		return incomingMessage;
	}
	
	/**
	 * Builds form pairs from the setup and posts them; optional fields are sent only when
	 * non-empty, and the trigger time only when positive.
	 */
	public ServerResponse sendToPhone(SendSetup sendSetup) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        SendAction sendAction = sendSetup.getSendAction();

        String actionStr = "";

        // Two actions use fixed camel-case names; any other is its enum name lowercased, for
        // example SEND_SMS becomes send_sms. A null action sends an empty action string.
        if (sendAction == SendAction.GET_RING_ALERT_INFO) {
            actionStr = "getRingAlertInfo";
        } else if (sendAction == SendAction.SET_RING_ALERT_INFO) {
            actionStr = "setRingAlertInfo";
        } else if (sendAction != null) {
            actionStr = sendAction.toString().toLowerCase(Locale.US);
        }

		// Only action and mms_object_key are URI-encoded here; the other values are passed as
		// given.
		nameValuePairs.add(new BasicNameValuePair("action", Uri.encode(actionStr)));
		nameValuePairs.add(new BasicNameValuePair("action_data", sendSetup.getActionData()));

		if (!TextUtils.isEmpty(sendSetup.getPhoneNumber())) {
			nameValuePairs.add(new BasicNameValuePair("phone", sendSetup.getPhoneNumber()));
		}

		if (!TextUtils.isEmpty(sendSetup.getSendType())) {
			nameValuePairs.add(new BasicNameValuePair("type", sendSetup.getSendType()));
		}

		if (!TextUtils.isEmpty(sendSetup.getMmsObjectKey())) {
			nameValuePairs.add(new BasicNameValuePair("mms_object_key", Uri.encode(sendSetup.getMmsObjectKey())));
		}

		if (sendSetup.getEventTriggerTimestamp() > 0) {
			nameValuePairs.add(new BasicNameValuePair("ts_event_trigger", sendSetup.getEventTriggerTimestamp() + ""));
		}

		if (!TextUtils.isEmpty(sendSetup.getDraftId())) {
			nameValuePairs.add(new BasicNameValuePair("draft_id", sendSetup.getDraftId()));
		}

		String requestPath = "/client?function=send&deviceType=" + sendSetup.getDeviceType();

		// SMS sends go through the dedicated send-message endpoint
		if (sendAction == SendAction.SEND_SMS) {
			requestPath = "/client-send-message?function=send&deviceType=" + sendSetup.getDeviceType();
		}

		final ServerResponse serverResponse = ServerRequestCallable.sendPostRequest(requestPath, nameValuePairs);

		return serverResponse;
	}
	
	/**
	 * Deletes a whole conversation by cleaned number through a POST request.
	 */
	public ServerResponse deleteAllForPhone(String phoneNumberClean) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("phone_num_clean", Uri.encode(phoneNumberClean)));
		return ServerRequestCallable.sendPostRequest("/content?function=deleteMessagesByPhoneNum", nameValuePairs);
	}
	
	/**
	 * Deletes one message by id; this call uses a GET request.
	 */
	public ServerResponse deleteSingleMessageForPhone(String id) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", Uri.encode(id)));
		return ServerRequestCallable.sendGetRequest("/content?function=deleteMessagesByMsgID", nameValuePairs);
	}
	
	// Fetches the message image on the executor and waits for the result, null on failure
	private Bitmap retryGetMessageImage(String blobkey, int width, int height) {
		
		   // Runs the download at the executor's APPENGINE priority.
		   Future<?> future = ApplicationExecutorService.submit(
		            new GetMessageImageCallable(blobkey, width, height),
		            ApplicationExecutorService.Priority.APPENGINE);

		   Bitmap image = null;
				   
		   try {
	            // get() blocks until the request is completed
		   	image = (Bitmap)future.get(); 
		   } catch (Exception e) {
	            // Any failure, including interruption or an exception inside the task, is logged
	            // and leaves image null.
	            Log.e(TAG, "getMessageImage - error", e); 
		   }
		   
		   return image;
		   
	   }
	
   public Bitmap getMessageImage(String blobkey, int width, int height) {
		
		// Only when both sizes are negative are they replaced with the display size; if just one
		// is negative, both pass through unchanged.
		if (width < 0 && height < 0) {
			
			MyApp app = MyApp.getInstance();
        	
        	// Default to the size of the screen
			Object service = app.getSystemService(Context.WINDOW_SERVICE);    	
			Display display = ((WindowManager) service).getDefaultDisplay();
        	
			// Width takes the display width; height is then set to the display height.
			height = width = display.getWidth() ;
			height = display.getHeight();
		}
		// One retry: a second fetch runs only if the first returns null, and a second null is
		// returned to the caller.
		Bitmap image = retryGetMessageImage(blobkey, width, height);
		
		if (image == null) {
			image = retryGetMessageImage(blobkey, width, height);
		}
		
		return image;
	   
   }
   
	/**
	 * Splits on '|' and looks up each number; a number with no cached name shows as given. Names
	 * are joined with ", " and the trailing separator is cut off.
	 */
	public String getContactGroupDisplayName(String groupPhoneNumber) {
		String result = "";
		
		String[] numbers = groupPhoneNumber.split("\\|");
		for (String phone : numbers) {
			String phoneClean = ContactHelper.cleanPhoneNumber(phone);
			// Lookup key is the last seven digits of the cleaned number; for example, 123456789
			// becomes 3456789. Shorter numbers are used whole.
			if (phoneClean.length() > 7) {
				phoneClean = phoneClean.substring(phoneClean.length() - 7);
			}
			JSONObject cachedContactJSON = ContactHelper.getInstance().getContactJSONFromDB(phoneClean);
			JSONHelper jsonHelper = new JSONHelper(cachedContactJSON);
			String name = jsonHelper.getString("contact_name");
			if (name.trim().length() <= 0) {
				// Contact wasn't found, use their phone number instead
				name = phone;
			}
			result += name + ", ";
		}
		
		result = result.substring(0, result.length() - 2);
		
		return result;
	}

	/**
	 * Any parse or lookup exception returns a fresh empty IncomingMessage, as does a payload with
	 * none of the known keys.
	 */
	public IncomingMessage getIncomingMessage(String jsonString) {
		IncomingMessage result = new IncomingMessage();
		try {
			String jsonKey;
			JSONHelper jh = null;
			JSONObject json = new JSONObject(jsonString);
			// Keys are tested in this order, and the first one present wins; the chosen key is
			// stored on the result.
			if (json.has("new_message")) {
				jsonKey = "new_message";
			} else if (json.has("new_content")) {
				jsonKey = "new_content";
			} else if (json.has("ack_processed")) {
				jsonKey = "ack_processed";
			} else if (json.has("initial_mms_wakeup")) {
				jsonKey = "initial_mms_wakeup";
			} else if (json.has("event_update_notify")) {
				jsonKey = "event_update_notify";
			} else {
				return result;
			}

			if (jsonKey.trim().length() > 0) {
				json = new JSONObject(jsonString);
				json = json.getJSONObject(jsonKey);
				jh = new JSONHelper(json);
			} else {
				json = new JSONObject();
				jh = new JSONHelper(json);
			}
			
			result = getIncomingMessageFromJSON(jh);
			result.setJsonKey(jsonKey);
			
			String phoneNum = result.getContactPhoneNumber();
			
			// If the JSON from push server didn't have the contact name, use cached contact name if we have it
			if (TextUtils.isEmpty(result.getContactName())) {
				// A '|' in the number marks a group; its name is built from each member.
				if (!TextUtils.isEmpty(phoneNum) && phoneNum.contains("|")) {
					// It's a group conversation, build a name from the name of each contact
					result.setContactName(getContactGroupDisplayName(phoneNum));
				} else {
					String phoneNumberClean = result.getContactPhoneNumberClean();
					String name = "";
					
					// When a content author is present, it replaces both the lookup key, trimmed
					// to seven digits, and the fallback number shown.
					if (!TextUtils.isEmpty(result.getContentAuthor())) {
						phoneNumberClean = result.getContentAuthor();

						phoneNumberClean = ContactHelper.cleanPhoneNumber(phoneNumberClean);
						if (phoneNumberClean.length() > 7) {
							phoneNumberClean = phoneNumberClean.substring(phoneNumberClean.length() - 7);
						}

						phoneNum = result.getContentAuthor();
					}
					
					JSONObject cachedContactJSON = ContactHelper.getInstance().getContactJSONFromDB(phoneNumberClean);
					JSONHelper jsonHelper = new JSONHelper(cachedContactJSON);					
					name = jsonHelper.getString("contact_name");
					// A blank cached name falls back to the number; the cached photo string is
					// copied either way.
					if (name.trim().length() > 0) {
						result.setContactName(name);
					} else {
						result.setContactName(phoneNum);
					}
					
					result.setContactPhotoUri(jsonHelper.getString("photo_string"));
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "getIncomingMessage - error", e);
			result = new IncomingMessage();
		}

		return result;
	}
	
	/**
	 * A response code of 0 counts as success. Any other code, or a body that fails to parse, gives
	 * null.
	 */
	public Message getMessageFromBlobKey(String blobKey) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("function", "getMessageFromBlobKey"));
		nameValuePairs.add(new BasicNameValuePair("blob-key", blobKey));
		ServerResponse response = ServerRequestCallable.sendGetRequest("/content", nameValuePairs);
		
		if (response.getResponseCode() == 0) {
			try {
				
				JSONObject json = new JSONObject(response.getJsonString());
				return getMessageFromJSON(new JSONHelper(json));
				
			} catch (Exception e) {
				Log.w(TAG, "error", e);
			}
		}
		
		return null;
	}
	
	/**
	 * Names a single number or a '|' group from the contact cache. Group members without a name
	 * use their formatted number. A still-blank result becomes the whole number formatted for the
	 * device country, and an empty format becomes the raw number.
	 */
	public String getDisplayName(String number) {
		String result = "";
		String deviceCountry = MyApp.getInstance().getCurrentCountryIso();
		
		if (number.contains("|")) {
			String[] numbers = number.split("\\|");
			for (String phone : numbers) {
				String phoneClean = ContactHelper.cleanPhoneNumber(phone);
				if (phoneClean.length() > 7) {
					phoneClean = phoneClean.substring(phoneClean.length() - 7);
				}
				JSONObject cachedContactJSON = ContactHelper.getInstance().getContactJSONFromDB(phoneClean);
				JSONHelper jsonHelper = new JSONHelper(cachedContactJSON);
				String name = jsonHelper.getString("contact_name");
				if (TextUtils.isEmpty(name)) {
					name = Contact.formatNumber(phone, deviceCountry);
				}
				result += name + ", ";
			}
			
			result = result.substring(0, result.length() - 2);
		} else {
			String phoneNumberClean = ContactHelper.cleanPhoneNumber(number);
			if (phoneNumberClean.length() > 7) {
				phoneNumberClean = phoneNumberClean.substring(phoneNumberClean.length() - 7);
			}
			JSONObject cachedContactJSON = ContactHelper.getInstance().getContactJSONFromDB(phoneNumberClean);
			JSONHelper jsonHelper = new JSONHelper(cachedContactJSON);
			
			// Single numbers use the same seven-digit lookup key as groups.
			result = jsonHelper.getString("contact_name");
		}

		if (result.trim().length() <= 0) {
			result = Contact.formatNumber(number, deviceCountry);
		}
		
		if (TextUtils.isEmpty(result)) {
			result = number;
		}
		
		return result;
	}

	/**
	 * Posts the message id and returns the raw server response without parsing it.
	 */
	public ServerResponse getMessageDetail(String mightyId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("id", mightyId));

		ServerResponse response = ServerRequestCallable.sendPostRequest("/content?function=getMessageDetail", nameValuePairs);

		return response;
	}
}
