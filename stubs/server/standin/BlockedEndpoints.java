package standin;

import org.json.JSONObject;

import java.util.Map;

/** Blocked numbers, kept per user as {clean: number}: SERVER_API.md 2.6 (all GET). */
public class BlockedEndpoints implements StandInServer.Endpoints {

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if (!path.equals("/block")) {
			return null;
		}
		switch (function) {
			case "getAllBlockedNumbers":
				return new JSONObject().put("phone_nums", user.blockedNumbers).toString();
			case "addBlockedNumber":
				user.blockedNumbers.put(StandInServer.clean(p.get("phone_num")), p.get("phone_num"));
				return new JSONObject().put("num_added", "1").toString();
			case "deleteBlockedNumber":
				Object removed = user.blockedNumbers.remove(StandInServer.clean(p.get("phone_num")));
				return new JSONObject().put("num_deleted", removed == null ? "0" : "1").toString();
			default:
				return null;
		}
	}
}
