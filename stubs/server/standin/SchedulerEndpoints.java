package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scheduled messages (shared/ref/SERVER_API.md §2.8): a send carrying ts_event_trigger (§2.2)
 * becomes an event holding its message, relayed to the phone, which confirms it at once; each
 * status change is kept in the event's history. Cancelling asks the phone, which confirms it.
 * Later changes the phone reports (sent, failed) come from a test's own call to {@link #setStatus}.
 */
public class SchedulerEndpoints implements StandInServer.Endpoints {

	public static final int PENDING_SENT_TO_DEVICE = 701, DEVICE_SCHEDULED_CONFIRMED = 702,
			EVENT_CANCEL_REQUESTED_TO_DEVICE = 704, EVENT_CANCEL_CONFIRMED = 705;

	private final Map<String, JSONArray> eventsByEmail = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> messageByEvent = new ConcurrentHashMap<>();
	private final Map<String, JSONArray> historyByEvent = new ConcurrentHashMap<>();

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if ((path.equals("/client-send-message") || "send_mms".equals(p.get("action"))) && p.containsKey("ts_event_trigger")) {
			JSONObject event = schedule(server, user, p.get("phone"), p.get("action_data"), p.getOrDefault("mms_object_key", ""),
					Long.parseLong(p.get("ts_event_trigger")));
			return "OK {" + event.getString("ref_id") + "}<SCHEDULED_EVENT_DETAILS>:" + new JSONArray().put(event(event))
					+ "</SCHEDULED_EVENT_DETAILS>";
		}
		if (!path.equals("/event")) {
			return null;
		}
		switch (function) {
			case "getEventsFullDetails": {
				JSONArray events = events(user);
				int start = Integer.parseInt(p.getOrDefault("start_range", "0"));
				int num = Integer.parseInt(p.getOrDefault("num", "21"));
				JSONArray page = new JSONArray();
				for (int i = events.length() - 1 - start; i >= 0 && page.length() < num; i--) {
					page.put(event(events.getJSONObject(i)));
				}
				return new JSONObject().put("eventlist_full_details", page).toString();
			}
			case "cancelEvent": {
				JSONObject event = find(user, p.get("event_id"));
				if (event == null) {
					return null;
				}
				if (event.getInt("status") == DEVICE_SCHEDULED_CONFIRMED) {
					setStatus(server, user, event.getString("event_id"), EVENT_CANCEL_REQUESTED_TO_DEVICE);
					setStatus(server, user, event.getString("event_id"), EVENT_CANCEL_CONFIRMED);
				}
				return new JSONObject().put("eventlist_details", event(event)).toString();
			}
			case "getEventHistory":
				return new JSONObject().put("eventhistory", historyByEvent.getOrDefault(p.get("event_id"), new JSONArray())).toString();
			default:
				return null;
		}
	}

	/** Keeps a scheduled text (the message in the thread, its event and history) as a send with ts_event_trigger does. */
	public JSONObject schedule(StandInServer server, StandInServer.User user, String phone, String body, String mmsObjectKey, long trigger) throws Exception {
		synchronized (server) {
			JSONObject message = server.addMessage(user, phone, body, 61, 33, System.currentTimeMillis());
			message.put("status_route", 0).put("mms_object_key", mmsObjectKey).put("type", mmsObjectKey.isEmpty() ? 10 : 11);
			String deviceId = "";
			for (int i = 0; i < user.devices.length(); i++) {
				if ("PHONE".equals(user.devices.getJSONObject(i).getString("type"))) {
					deviceId = user.devices.getJSONObject(i).getString("deviceRegistrationID");
				}
			}
			JSONObject event = new JSONObject().put("event_id", server.nextId()).put("email", user.email).put("status", 0)
					.put("device_id", deviceId).put("type", "scheduled_message").put("ref_id", message.getString("id"))
					.put("ts_creation", now()).put("ts_event_trigger", trigger);
			message.put("event_id", event.getString("event_id"));
			events(user).put(event);
			messageByEvent.put(event.getString("event_id"), message);
			setStatus(server, user, event.getString("event_id"), PENDING_SENT_TO_DEVICE);
			setStatus(server, user, event.getString("event_id"), DEVICE_SCHEDULED_CONFIRMED);
			return event;
		}
	}

	/** A status the phone reports for an event (710 sent, 799 failed...), kept in its history; returns the event as the push carries it. */
	public JSONObject setStatus(StandInServer server, StandInServer.User user, String eventId, int status) throws Exception {
		synchronized (server) {
			JSONObject event = find(user, eventId);
			event.put("status", status);
			historyByEvent.computeIfAbsent(eventId, k -> new JSONArray()).put(new JSONObject().put("id", eventId + "-" + status)
					.put("event_id", eventId).put("email", user.email).put("status", status).put("info", "").put("ts", now()));
			JSONObject message = messageByEvent.get(eventId);
			message.put("event_list", URLEncoder.encode(new JSONObject().put("eventlist_details", event).toString(), "UTF-8"));
			if (status == 710) {
				message.put("status_route", 10);
			}
			return event(event);
		}
	}

	/** The user's events, oldest first. */
	public JSONArray events(StandInServer.User user) {
		return eventsByEmail.computeIfAbsent(user.email, k -> new JSONArray());
	}

	private JSONObject find(StandInServer.User user, String eventId) throws Exception {
		JSONArray events = events(user);
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getString("event_id").equals(eventId)) {
				return events.getJSONObject(i);
			}
		}
		return null;
	}

	/** An event as the app reads it: with its message in ref_obj. */
	private JSONObject event(JSONObject event) throws Exception {
		return new JSONObject(event.toString()).put("ref_obj",
				new JSONObject().put("message", new JSONArray().put(messageByEvent.get(event.getString("event_id")))).toString());
	}

	private static String now() {
		SimpleDateFormat utc = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(new Date());
	}
}
