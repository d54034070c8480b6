package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push area of the stand-in: the FCM data the server pushes to the tablet (msg_json, SERVER_API
 * §3), each made from what the server holds for the user. The calls the pushed jobs make back (a
 * reply, a picture upload, a message's detail) are DetailEndpoints' to answer.
 */
public class PushEndpoints {

	/** A text arriving from the phone: stored in the user's thread as received and unread, then pushed. */
	public static String incoming(StandInServer server, String email, String phoneNum, String body) throws Exception {
		JSONObject m = server.addMessage(server.user(email), phoneNum, body, 60, 0, System.currentTimeMillis()).put("is_read", false);
		return push("new_message", new JSONObject(m.toString()).put("stale_notif_flag", 0).put("gcm_message_id", "gcm-" + m.getString("id")));
	}

	/** The phone's report on a message the tablet sent (status_route 10 sent, -99 failed), kept on it and pushed. */
	public static String ack(StandInServer server, String email, String messageId, int statusRoute) throws Exception {
		return push("ack_processed", message(server.user(email), messageId).put("status_route", statusRoute));
	}

	/** A scheduled message's event changing status (710 sent, 799 failed). */
	public static String eventUpdate(StandInServer server, String email, String messageId, int status) throws Exception {
		return push("event_update_notify", new JSONObject().put("event_id", "ev-" + messageId).put("email", email).put("status", status)
				.put("type", "send_sms").put("ref_id", messageId).put("ts_event_trigger", System.currentTimeMillis()));
	}

	/** The battery state the user's phone reports, pushed with the phone's registration and its media upload settings. */
	public static String phoneStatus(StandInServer server, String email, int batteryLevel, boolean charging) throws Exception {
		JSONObject phone = server.user(email).devices.getJSONObject(0);
		return push("phone_status", new JSONObject().put("email", email).put("battery_level", String.valueOf(batteryLevel))
				.put("battery_is_charging", charging).put("battery_charging_method", charging ? 1 : 0).put("device_id", phone.getString("deviceRegistrationID"))
				.put("model", phone.getString("name")).put("current_version", "4.63").put("ts_phone_utc", String.valueOf(System.currentTimeMillis()))
				.put("media_settings", server.area(SettingsEndpoints.class).mediaSettings(email)));
	}

	/** The phone's priority ringer settings, as it answers getRingAlertInfo. */
	public static String ringAlertInfo(StandInServer server, String email) throws Exception {
		return push("ring_alert_info", new JSONObject(server.area(SettingsEndpoints.class).ringAlertInfo(email).toString()).put("email", email));
	}

	/** The phone's report that it took a setRingAlertInfo, with the settings it now holds. */
	public static String ringAlertInfoSet(StandInServer server, String email) throws Exception {
		return push("ring_alert_info_transaction_completed", new JSONObject().put("email", email).put("success", 1).put("client", "tablet")
				.put("transaction_type", "setRingAlertInfo").put("ring_alert_info", server.area(SettingsEndpoints.class).ringAlertInfo(email)));
	}

	/** A notice from the service to its users, with a link to open. */
	public static String generic(String body, String linkText, String url) throws Exception {
		JSONObject action = new JSONObject().put("type", "web_url").put("call_to_action", linkText).put("user_click_or_tap_action_content", url);
		return new JSONObject().put("generic_notification", new JSONArray().put(new JSONObject().put("body", body)
				.put("user_actions", new JSONArray().put(action)))).toString();
	}

	private static String push(String key, JSONObject data) throws Exception {
		return new JSONObject().put(key, data).toString();
	}

	private static JSONObject message(StandInServer.User user, String id) throws Exception {
		for (int i = 0; i < user.messages.length(); i++) {
			if (user.messages.getJSONObject(i).getString("id").equals(id)) {
				return user.messages.getJSONObject(i);
			}
		}
		return null;
	}
}
