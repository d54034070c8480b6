package standin;

import org.json.JSONObject;

import java.util.Map;

/**
 * New message area of the stand-in (SERVER_API §2.2): a text or picture sent as one group MMS
 * (send_sms_multiple_group_mms / send_mms_multiple_group_mms, phones joined by "|") is stored once
 * as outgoing in the group's own thread, keyed by a number the server gives the group, and answered
 * "OK{id}<MULTIPLE_GROUP_MMS>{"success_id":{"phone_num_clean":key}}</MULTIPLE_GROUP_MMS>". Texts to
 * single recipients are DetailEndpoints' sends.
 */
public class ComposeEndpoints implements StandInServer.Endpoints {

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if (!(path + "#" + function).equals("/client#send") || !p.getOrDefault("action", "").matches("send_(sms|mms)_multiple_group_mms")) {
			return null;
		}
		String group = p.get("phone");
		String key = groupKey(server, user, group);
		JSONObject m = server.addMessage(user, group, p.getOrDefault("action_data", ""), 61, 33, System.currentTimeMillis())
				.put("phone_num_clean", key).put("status_route", 2);
		if (p.containsKey("mms_object_key")) {
			m.put("type", 11).put("mms_object_key", p.get("mms_object_key"));
		}
		return "OK{" + m.getString("id") + "}<MULTIPLE_GROUP_MMS>" + new JSONObject().put("success_id",
				new JSONObject().put("phone_num_clean", Integer.parseInt(key))) + "</MULTIPLE_GROUP_MMS>";
	}

	/** The thread key of the group: the one it already has, else a new number. */
	private static String groupKey(StandInServer server, StandInServer.User user, String group) throws Exception {
		for (int i = 0; i < user.messages.length(); i++) {
			JSONObject m = user.messages.getJSONObject(i);
			if (m.getString("phone_num").equals(group)) {
				return m.getString("phone_num_clean");
			}
		}
		return server.nextId();
	}
}
