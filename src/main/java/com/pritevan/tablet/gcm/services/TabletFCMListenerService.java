/*
 * Receives FCM messages, copies their data into a Bundle, and turns the msg_json payload into a
 * local broadcast whose action is picked by substring matching. A message is dropped when no
 * account is stored, when the payload is a health check, or when its embedded email names another
 * account. An optional delay field pauses handling first. A new token starts registration only
 * when an account is configured; send results and deleted-message notices are only logged.
 */
package com.pritevan.tablet.gcm.services;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.Map;

import org.json.JSONObject;

public class TabletFCMListenerService extends FirebaseMessagingService {

	// when tablet receives msg, includes: new_message, new_content, ack_processed, phone_status, contacts-names-update-complete
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		Map<String, String> data = remoteMessage.getData();

		Bundle extras = new Bundle();
		// Each data value becomes a string extra under the same key, and every pair is logged
		// verbatim.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			Log.v("TabletFCMListenerService", true, "onMessageReceived - key: %s, value: %s", key, value);
			extras.putString(key, value);
		}

		onMessageReceived(from, extras);
	}


	public void onMessageReceived(String from, Bundle extras) {

		Log.d("TabletFCMListenerService", "onMessageReceived - from: " + from);

		if (extras != null) {
			String msg = extras.getString("msg_json");
			Log.d("TabletFCMListenerService", "onMessageReceived - extras.msg_json: " + msg);

			AppPreferences pref = AppPreferences.getInstance(this);
			String accountName = pref.getAccountName();

			// With no stored account name nothing is delivered, even before the payload is
			// inspected.
			if(TextUtils.isEmpty(accountName)){
				return;
			}
			
			if (msg != null) {

                // A payload containing the health-check marker anywhere is discarded silently.
                if(msg.contains("CAPI_HEALTH_CHECK")){
                    return;
                }

				// optional delay in seconds before handling the message
                String delay = (String) extras.get("delay");
				if(delay != null){
                    try{
                        // For example, "3" becomes 3000 ms. A non-numeric value throws
                        // NumberFormatException, which is logged, and handling continues with no
                        // pause. The sleep blocks the thread delivering the message.
                        int delayTime = Integer.parseInt(delay) * 1000;
                        Thread.sleep(delayTime);
                    } catch (Exception e){
                        Log.e("TabletFCMListenerService", "onMessageReceived - error: ", e);
                    }
				}

				Intent intent = getCorrectIntentService(msg, accountName);
				if(intent != null){
					// The raw payload travels as the MSG_JSON extra, so receivers parse it
					// themselves.
					intent.putExtra("MSG_JSON", msg);
					try {
						Log.v("TabletFCMListenerService", String.format("onMessageReceived - action: %s", intent.getAction()));
						MyApp.getBroadcastManager().sendBroadcast(intent);
					} catch (Exception e) {
						Log.e("TabletFCMListenerService", "onMessageReceived - error", e);
					}
				} else {
					Log.e("TabletFCMListenerService", "onMessageReceived - no valid intent found for message: " + msg);
				}
				
			} else {
				Log.d("TabletFCMListenerService", "onMessageReceived - msg_json is null: " + msg);
			}
		} else {
			Log.e("TabletFCMListenerService", "onMessageReceived - C2DM message receiver called but NO parameters received!");
		}
	}

	/**
	 * Substrings are tested in a fixed order and the first match wins. For example, a payload
	 * mentioning both new_message and ack_processed is routed as new_message. The two ring alert
	 * types match only as the leading key, and the closing quote in each prefix keeps them apart.
	 * The matched word is then read back as a JSON key to find an optional email filter.
	 */
	private Intent getCorrectIntentService(String msg, String accountName) {

		Intent intent = null;
		String key = "";
		if (msg.contains("new_message")) {
			intent = new Intent("com.pritevan.tablet.receivers.NEW_MESSAGE_NOTIFICATION_INTENT");
			key = "new_message";
		} else if (msg.contains("new_content")) {
			intent = new Intent("com.pritevan.tablet.receivers.NEW_MESSAGE_NOTIFICATION_INTENT");
			key = "new_content";
		} else if (msg.contains("ack_processed")) {
			intent = new Intent("com.pritevan.tablet.receivers.PROCESS_ACK");
			key = "ack_processed";
		} else if (msg.contains("phone_status")) {
			intent = new Intent("com.pritevan.tablet.receivers.UPDATE_PHONE_STATUS");
			key = "phone_status";
		} else if (msg.contains("contacts-names-update-complete")) {
			intent = new Intent("com.pritevan.tablet.receivers.REFRESH_CONTACTS_INTENT");
			// Only the contacts-update action carries forceRefresh.
			intent.putExtra("forceRefresh", true);
			key = "contacts-names-update-complete";
		} else if (msg.contains("new_media")) {
			intent = new Intent("com.pritevan.tablet.receivers.NEW_MEDIA_ARRIVED");
			key = "new_media";
		} else if (msg.contains("media_uploaded")) {
			intent = new Intent("com.pritevan.tablet.receivers.NEW_MEDIA_ARRIVED");
			key = "media_uploaded";
		} else if (msg.contains("contact_photo_refreshed_from_phone")) {
			intent = new Intent("com.pritevan.tablet.receiveres.UPDATE_CONTACT_PHOTO");
			key = "contact_photo_refreshed_from_phone";
		} else if (msg.contains("initial_mms_wakeup")) {
			intent = new Intent("com.pritevan.tablet.receivers.NEW_MESSAGE_NOTIFICATION_INTENT");
			key = "initial_mms_wakeup";
		} else if (msg.contains("event_update_notify")) {
			intent = new Intent("com.pritevan.tablet.receivers.EVENT_UPDATE_NOTIFY");
			key = "event_update_notify";
		} else if (msg.contains("generic_notification")) {
			intent = new Intent("com.pritevan.tablet.receivers.GENERIC_NOTIFICATION");
			key = "generic_notification";
		} else if (msg.contains("device_notification")) {
			intent = new Intent("com.pritevan.tablet.receivers.DEVICE_NOTIFICATION");
			key = "device_notification";
		} else if (msg.startsWith("{\"ring_alert_info\"")) {
			intent = new Intent("com.pritevan.tablet.receivers.RING_ALERT_INFO_RECEIVED");
			key = "ring_alert_info";
		} else if(msg.startsWith("{\"ring_alert_info_transaction_completed\"")){
			intent = new Intent("com.pritevan.tablet.receivers.RING_ALERT_INFO_TRANSACTION_COMPLETED");
			key = "ring_alert_info_transaction_completed";
		}

		Log.v("TabletFCMListenerService", "getCorrectIntentService - key: " + key);
		// With no match the key stays empty, the intent is null, and null is returned.
		if(!TextUtils.isEmpty(key)){
			try{
				JSONObject json = new JSONObject(msg);
				// getJSONObject throws when the matched word is not a top-level object key, for
				// example when it appears only inside a value. The catch then returns the intent
				// unfiltered.
				JSONObject data = json.getJSONObject(key);
				String email = "";
				if(data.has("email")){
				    email = data.getString("email");
				}
				Log.v("TabletFCMListenerService", "getCorrectIntentService - accountName: " + accountName + ", email: " + email);
				// One fixed account name bypasses the email filter and receives every message.
				if("logs@vendor.example".equalsIgnoreCase(accountName)){
					return intent;
				}
                // A missing or empty email means the message is not targeted at any account, so it
                // is delivered.
                if(TextUtils.isEmpty(email)){
                    return intent;
                }
				// The comparison ignores case, so only a genuinely different address drops the
				// message.
				if(!email.equalsIgnoreCase(accountName)){
					Log.v("TabletFCMListenerService", "getCorrectIntentService - email is not empty and different than registered account. ignoring message.");
					return null;
				}
			} catch (Exception e) {
				return intent;
			}
		}

		return intent;
	}

	@Override
	public void onMessageSent(String msgId) {
		Log.v("TabletFCMListenerService", true, "onMessageSent - msgId: %s", msgId);
	}

	@Override
	public void onSendError(String msgId, Exception exception) {
		// Flattens the exception to "SimpleName: message" and passes it to the String overload,
		// which only logs it.
		onSendError(msgId, String.format("%s: %s", exception.getClass().getSimpleName(), exception.getMessage()));
	}

	public void onSendError(String msgID, String error) {
		Log.v("TabletFCMListenerService", true, "onSendError - msgId: %s, error: %s", msgID, error);
	}

	@Override
	public void onNewToken(String token) {
		boolean isAccountConfigured = Texty.isAccountConfigured(this);
		Log.v("TabletFCMListenerService", true, "onNewToken - isAccountConfigured: %b, hasToken: %b", isAccountConfigured, !TextUtils.isEmpty(token));
		// No registration starts when the token is empty or no account is configured.
		if(!TextUtils.isEmpty(token) && isAccountConfigured){
			// The empty intent is only a carrier; startRegistrationIntentServiceWithIntent sets
			// its target class.
			Intent registrationIntent = new Intent();
			RegistrationIntentService.startRegistrationIntentServiceWithIntent(this, registrationIntent);
		}
	}

	@Override
	public void onDeletedMessages() {
		Log.v("TabletFCMListenerService", true, "onDeletedMessages - called");
	}
}
