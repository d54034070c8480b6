package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Templates and the signature (a template named MTSignature), kept per user: SERVER_API.md 2.9. */
public class TemplatesEndpoints implements StandInServer.Endpoints {

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if (!path.equals("/usertemplates")) {
			return null;
		}
		switch (function) {
			case "getAllUserTemplates":
				JSONArray list = new JSONArray();
				for (int i = 0; i < user.templates.length(); i++) {
					list.put(wire(user, user.templates.getJSONObject(i)));
				}
				return new JSONObject().put("user_templates", list).toString();
			case "createUserTemplate":
				JSONObject content = new JSONObject(p.get("content"));
				return new JSONObject().put("user_templates", wire(user, add(server, user, content.getString("name"), content.getString("body")))).toString();
			case "updateUserTemplateInfo":
				int at = find(user, p.get("id"));
				if (at < 0) {
					return new JSONObject().put("user_template", "not found").toString();
				}
				content = new JSONObject(p.get("content"));
				user.templates.getJSONObject(at).put("name", content.getString("name")).put("body", content.getString("body")).put("ts_updated", now());
				return new JSONObject().put("user_template", "success").toString();
			case "deleteUserTemplate":
				at = find(user, p.get("id"));
				if (at >= 0) {
					user.templates.remove(at);
				}
				return new JSONObject().put("num_deleted", at < 0 ? 0 : 1).toString();
			default:
				return null;
		}
	}

	/** Stores a template as the server would on createUserTemplate (also a test's own call). */
	public static JSONObject add(StandInServer server, StandInServer.User user, String name, String body) throws Exception {
		JSONObject template = new JSONObject().put("id", server.nextId()).put("name", name).put("body", body).put("ts_updated", now());
		user.templates.put(template);
		return template;
	}

	/** The stored template's index, or -1. */
	private static int find(StandInServer.User user, String id) throws Exception {
		for (int i = 0; i < user.templates.length(); i++) {
			if (user.templates.getJSONObject(i).getString("id").equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** A stored template as the app reads it: content.value is a JSON string of URL-encoded body and name. */
	private static JSONObject wire(StandInServer.User user, JSONObject t) throws Exception {
		String value = new JSONObject().put("body", URLEncoder.encode(t.getString("body"), "UTF-8"))
				.put("name", URLEncoder.encode(t.getString("name"), "UTF-8")).toString();
		return new JSONObject().put("id", t.getString("id")).put("email", user.email).put("ts_updated", t.getString("ts_updated"))
				.put("content", new JSONObject().put("value", value));
	}

	private static String now() {
		return new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US).format(new Date());
	}
}
