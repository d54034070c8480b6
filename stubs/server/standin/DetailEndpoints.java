package standin;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Thread detail area of the stand-in (SERVER_API §2.2, §2.3, §2.12 /cap, the picture upload and
 * /imageserve): texts and pictures sent from the tablet are stored in the thread as outgoing
 * (source_client 33) and answered "OK{id}"; a free user at the month's send limit gets
 * SEND_LIMIT_ERROR{count,limit}, a user with no phone DEVICE_NOT_REGISTERED. Uploaded picture bytes
 * are kept and served back. The phone's acknowledgement is given as the push it would send, built from
 * this state; scheduled sends and their events are SchedulerEndpoints'.
 */
public class DetailEndpoints implements StandInServer.Endpoints {

	public static final int SEND_LIMIT = 25;

	/** What this area keeps for an account beside the server's User: uploaded files, one-time upload URLs. */
	private static class State {
		final Map<String, byte[]> files = new HashMap<>();
		final Set<String> uploadUrls = new HashSet<>();
		boolean uploadsFail;
	}

	private static final Map<StandInServer.User, State> STATES = new WeakHashMap<>();

	private static State state(StandInServer.User user) {
		synchronized (STATES) {
			return STATES.computeIfAbsent(user, u -> new State());
		}
	}

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		State state = state(user);
		if (state.uploadUrls.remove(path)) {
			if (state.uploadsFail) {
				throw new IllegalStateException("blob store unavailable");
			}
			String key = "blob-" + server.nextId();
			state.files.put(key, filePart(p.get("multipart")));
			return key;
		}
		switch (path + "#" + function) {
			case "/client-send-message#send":
			case "/client#send":
				if (!p.getOrDefault("action", "").matches("send_sms|send_mms")) {
					return null;
				}
				if (!hasPhone(user)) {
					return "DEVICE_NOT_REGISTERED";
				}
				int count = monthCount(user, 10) + monthCount(user, 11);
				if (!user.billing.has("subscription") && count >= SEND_LIMIT) {
					return "SEND_LIMIT_ERROR{" + count + "," + SEND_LIMIT + "}";
				}
				JSONObject m = server.addMessage(user, p.get("phone"), p.getOrDefault("action_data", ""), 61, 33, System.currentTimeMillis());
				m.put("status_route", 2);
				if (p.containsKey("mms_object_key")) {
					m.put("type", 11).put("mms_object_key", p.get("mms_object_key"));
				}
				return "OK{" + m.getString("id") + "}";
			case "/content#deleteMessagesByMsgID":
				return remove(user, "id", p.get("id"), false)[0] == 0 ? "ERROR" : new JSONObject().put("num_deleted", 1).toString();
			case "/content#deleteMessagesByPhoneNum":
				int[] removed = remove(user, "phone_num_clean", p.get("phone_num_clean"), true);
				return new JSONObject().put("num_deleted", removed[0]).put("num_not_deleted_scheduled", removed[1]).toString();
			case "/content#getMessageDetail":
				JSONObject detail = message(user, p.get("id"));
				return detail == null ? null : new JSONObject().put("message", detail).toString();
			case "/imageserve#fetchFile":
			case "/imageserve#fetchViaServingUrl":
				JSONObject mms = message(user, p.get("id"));
				byte[] bytes = mms == null ? null : state.files.get(mms.getString("mms_object_key"));
				return bytes == null ? null : StandInServer.BYTES + new String(bytes, StandardCharsets.ISO_8859_1);
			case "/imageupload#":
				String url = "/imageupload/" + UUID.randomUUID();
				state.uploadUrls.add(url);
				return server.baseUrl() + url;
			case "/cap#getCurrentMonthCounts":
				Calendar now = Calendar.getInstance();
				return new JSONObject().put("current_month_counts", new JSONObject().put("id", user.email).put("email", user.email)
						.put("month", now.get(Calendar.MONTH) + 1).put("year", now.get(Calendar.YEAR))
						.put("count_send_sms", monthCount(user, 10)).put("count_send_mms", monthCount(user, 11))
						.put("send_limit", SEND_LIMIT)).toString();
			default:
				return null;
		}
	}

	/** The phone's acknowledgement of a text it sent: the message, now status 10, as the ack_processed push. */
	public static String ack(StandInServer server, String email, String id) throws Exception {
		JSONObject m = message(server.user(email), id).put("status_route", 10);
		return new JSONObject().put("ack_processed", m).toString();
	}

	/** A picture the phone forwarded from a thread: its bytes kept under a new blob key, and the MMS in the thread. */
	public static JSONObject addPicture(StandInServer server, String email, String phoneNum, String body, byte[] image) throws Exception {
		String key = "blob-" + server.nextId();
		state(server.user(email)).files.put(key, image);
		return server.addMessage(server.user(email), phoneNum, body, 60, 0, System.currentTimeMillis()).put("type", 11).put("mms_object_key", key);
	}

	/** A test's own call: the blob store fails, so each picture upload is answered with an error status (500). */
	public static void failUploads(StandInServer server, String email) {
		state(server.user(email)).uploadsFail = true;
	}

	/** The bytes kept under a blob key, or null. */
	public static byte[] file(StandInServer server, String email, String key) {
		return state(server.user(email)).files.get(key);
	}

	/** A draft kept for the account, as createDraft stores it. */
	public static JSONObject addDraft(StandInServer server, String email, String phoneNum, String body, String mmsObjectKey, int type) throws Exception {
		return server.area(DraftsEndpoints.class).addDraft(server, server.user(email), phoneNum, body, type, mmsObjectKey);
	}

	private static boolean hasPhone(StandInServer.User user) throws Exception {
		for (int i = 0; i < user.devices.length(); i++) {
			if ("PHONE".equals(user.devices.getJSONObject(i).getString("type"))) {
				return true;
			}
		}
		return false;
	}

	/** This month's texts (type 10) or pictures (type 11) sent from the tablet. */
	private static int monthCount(StandInServer.User user, int type) throws Exception {
		Calendar start = Calendar.getInstance();
		start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1, 0, 0, 0);
		int count = 0;
		for (int i = 0; i < user.messages.length(); i++) {
			JSONObject m = user.messages.getJSONObject(i);
			if (m.getInt("source_client") == 33 && m.getInt("type") == type && m.getLong("time") >= start.getTimeInMillis()) {
				count++;
			}
		}
		return count;
	}

	private static JSONObject message(StandInServer.User user, String id) throws Exception {
		for (int i = 0; i < user.messages.length(); i++) {
			if (user.messages.getJSONObject(i).getString("id").equals(id)) {
				return user.messages.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject eventOf(JSONObject m) throws Exception {
		return m.getString("event_list").isEmpty() ? null
				: new JSONObject(URLDecoder.decode(m.getString("event_list"), "UTF-8")).getJSONObject("eventlist_details");
	}

	/** Removes the messages whose field has the value, keeping scheduled ones still to send when asked; {removed, kept}. */
	private static int[] remove(StandInServer.User user, String field, String value, boolean keepScheduled) throws Exception {
		int[] counts = new int[2];
		for (int i = user.messages.length() - 1; i >= 0; i--) {
			JSONObject m = user.messages.getJSONObject(i);
			if (m.getString(field).equals(value)) {
				if (keepScheduled && eventOf(m) != null && eventOf(m).getInt("status") == 702) {
					counts[1]++;
				} else {
					user.messages.remove(i);
					counts[0]++;
				}
			}
		}
		return counts;
	}

	/** The bytes of the myFile part of a multipart upload. */
	private static byte[] filePart(String body) {
		String boundary = body.substring(0, body.indexOf("\r\n"));
		int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"myFile\"")) + 4;
		return body.substring(start, body.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
	}
}
