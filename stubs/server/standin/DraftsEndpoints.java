package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drafts (shared/ref/SERVER_API.md §2.7): each user's drafts as the app saved them, newest last;
 * counts, lists, updates and deletes are computed from them.
 */
public class DraftsEndpoints implements StandInServer.Endpoints {

	private final Map<String, JSONArray> draftsByEmail = new ConcurrentHashMap<>();

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if (!path.equals("/draft")) {
			return null;
		}
		JSONArray drafts = drafts(user);
		switch (function) {
			case "getDraftCounts": {
				Map<String, JSONObject> counts = new LinkedHashMap<>();
				for (int i = 0; i < drafts.length(); i++) {
					JSONObject d = drafts.getJSONObject(i);
					JSONObject count = counts.get(d.getString("phone_num_clean"));
					if (count == null) {
						counts.put(d.getString("phone_num_clean"), count = new JSONObject().put("phone_num", d.getString("phone_num")).put("count", 0));
					}
					count.put("count", count.getInt("count") + 1);
				}
				return new JSONObject().put("draft_counts", new JSONArray(counts.values())).toString();
			}
			case "getDrafts": {
				String clean = p.containsKey("phone_num") ? StandInServer.clean(p.get("phone_num")) : null;
				int start = Integer.parseInt(p.getOrDefault("start_range", "0"));
				int num = Integer.parseInt(p.getOrDefault("num", "50"));
				JSONArray page = new JSONArray();
				int seen = 0;
				for (int i = drafts.length() - 1; i >= 0 && page.length() < num; i--) {
					JSONObject d = drafts.getJSONObject(i);
					if ((clean == null || clean.equals(d.getString("phone_num_clean"))) && seen++ >= start) {
						page.put(d);
					}
				}
				return new JSONObject().put("messages", page).toString();
			}
			case "createDraft":
				return new JSONObject().put("created_draft", addDraft(server, user, p.get("phone_num"), p.get("msg_body"),
						Integer.parseInt(p.getOrDefault("type", "10")), p.getOrDefault("mms_object_key", ""))).toString();
			case "updateDraft": {
				JSONObject d = find(drafts, p.get("id"));
				if (d == null) {
					return "ERROR";
				}
				d.put("phone_num", p.get("phone_num")).put("phone_num_clean", StandInServer.clean(p.get("phone_num")))
						.put("body", p.get("msg_body")).put("type", Integer.parseInt(p.getOrDefault("type", "10")))
						.put("mms_object_key", p.getOrDefault("mms_object_key", "")).put("ts_server", now());
				return new JSONObject().put("updated_draft", d).toString();
			}
			case "deleteDrafts": {
				List<String> ids = Arrays.asList(p.getOrDefault("ids", "").split("\\|"));
				int deleted = 0;
				for (int i = drafts.length() - 1; i >= 0; i--) {
					if (ids.contains(drafts.getJSONObject(i).getString("id"))) {
						drafts.remove(i);
						deleted++;
					}
				}
				return new JSONObject().put("num_deleted", deleted).toString();
			}
			default:
				return null;
		}
	}

	/** The user's drafts, oldest first. */
	public JSONArray drafts(StandInServer.User user) {
		return draftsByEmail.computeIfAbsent(user.email, k -> new JSONArray());
	}

	/** Stores a draft as the app's createDraft would (also a test's own call). */
	public JSONObject addDraft(StandInServer server, StandInServer.User user, String phoneNum, String body, int type, String mmsObjectKey) throws Exception {
		synchronized (server) {
			JSONObject d = new JSONObject().put("id", server.nextId()).put("email", user.email).put("phone_num", phoneNum)
					.put("phone_num_clean", StandInServer.clean(phoneNum)).put("body", body).put("mms_object_key", mmsObjectKey)
					.put("type", type).put("source_client", 33).put("is_read", true).put("is_starred", false)
					.put("status_route", 0).put("inbox_outbox", 61).put("ts_server", now());
			drafts(user).put(d);
			return d;
		}
	}

	private static JSONObject find(JSONArray drafts, String id) throws Exception {
		for (int i = 0; i < drafts.length(); i++) {
			if (drafts.getJSONObject(i).getString("id").equals(id)) {
				return drafts.getJSONObject(i);
			}
		}
		return null;
	}

	private static String now() {
		SimpleDateFormat utc = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(new Date());
	}
}
