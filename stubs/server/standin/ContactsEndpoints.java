package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Contacts area of the stand-in (SERVER_API.md §2.5): the photos of the phone's contacts (the
 * address book itself is answered by StandInServer) and the user's contact lists, kept per user.
 */
public class ContactsEndpoints implements StandInServer.Endpoints {

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if (path.equals("/phonecontact") && function.equals("getPhoneContactPhotos")) {
			String photo = user.contactPhotos.optString(StandInServer.clean(p.get("phone_num_clean")), "0");
			return new JSONObject().put("phone_contact_photo_status", photo).toString();
		}
		if (!path.equals("/contactgroup")) {
			return null;
		}
		JSONObject group = find(user, p.get("id"));
		switch (function) {
			case "getContactGroups":
				JSONArray page = new JSONArray();
				int start = Integer.parseInt(p.getOrDefault("start_range", "0"));
				int num = Integer.parseInt(p.getOrDefault("num", "101"));
				for (int i = start; i < Math.min(user.contactGroups.length(), start + num); i++) {
					page.put(wire(user, user.contactGroups.getJSONObject(i)));
				}
				return new JSONObject().put("contact_groups", page).toString();
			case "createContactGroup":
				group = list(server, user.email, p.get("name"));
				return new JSONObject().put("contact_group", wire(user, group)).toString();
			case "updateContactGroup":
				if (group == null) {
					return new JSONObject().put("update_contact_group", "not found").toString();
				}
				group.put("name", p.get("name"));
				return new JSONObject().put("update_contact_group", wire(user, group)).toString();
			case "deleteContactGroup":
				for (int i = 0; group != null && i < user.contactGroups.length(); i++) {
					if (user.contactGroups.getJSONObject(i) == group) {
						user.contactGroups.remove(i);
					}
				}
				return new JSONObject().put("num_deleted", group == null ? 0 : 1).toString();
			case "addNumberToContactGroup":
				if (group == null) {
					return new JSONObject().put("contact_group", "not found").toString();
				}
				putNumber(group, p.get("number"), p.get("source"), p.get("contact_name_original"));
				return new JSONObject().put("contact_group", wire(user, group)).toString();
			case "removeNumberFromContactGroup":
				Object removed = group == null ? null : group.getJSONObject("numbers").remove(StandInServer.clean(p.get("number")));
				return new JSONObject().put("num_deleted", removed == null ? 0 : 1).toString();
			default:
				return null;
		}
	}

	/** A list the user made earlier (a test's own call), with these numbers. */
	public static JSONObject list(StandInServer server, String email, String name, String... numbers) throws Exception {
		JSONObject group = new JSONObject().put("id", server.nextId()).put("name", name)
				.put("ts_creation", new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US).format(new Date())).put("numbers", new JSONObject());
		for (String number : numbers) {
			putNumber(group, number, "cloudcontact", number);
		}
		server.user(email).contactGroups.put(group);
		return group;
	}

	/** The push the server sends once the phone has uploaded its address book again. */
	public static String namesUpdated(String email) throws Exception {
		return new JSONObject().put("contacts-names-update-complete", new JSONObject().put("email", email)).toString();
	}

	/** The phone uploads a contact's photo (a test's own call) and the server pushes the notice the tablet gets. */
	public static String photoFromPhone(StandInServer server, String email, String phoneNum, Color color) throws Exception {
		server.user(email).contactPhotos.put(StandInServer.clean(phoneNum), Base64.getEncoder().encodeToString(MediaEndpoints.png(color)));
		return new JSONObject().put("contact_photo_refreshed_from_phone", new JSONObject().put("email", email).put("phone_num", phoneNum)).toString();
	}

	/** Keeps a number in a list, keyed by its clean form. */
	private static void putNumber(JSONObject group, String number, String source, String name) throws Exception {
		group.getJSONObject("numbers").put(StandInServer.clean(number), new JSONObject().put("number", number)
				.put("source", source).put("contact_name_original", name));
	}

	private static JSONObject find(StandInServer.User user, String id) throws Exception {
		for (int i = 0; i < user.contactGroups.length(); i++) {
			if (user.contactGroups.getJSONObject(i).getString("id").equals(id)) {
				return user.contactGroups.getJSONObject(i);
			}
		}
		return null;
	}

	/** A stored list as the app reads it: numbers.value is the URL-encoded JSON of its numbers. */
	private static JSONObject wire(StandInServer.User user, JSONObject group) throws Exception {
		return new JSONObject().put("id", group.getString("id")).put("email", user.email).put("name", group.getString("name"))
				.put("ts_creation", group.getString("ts_creation"))
				.put("numbers", new JSONObject().put("value", URLEncoder.encode(group.getJSONObject("numbers").toString(), "UTF-8")));
	}
}
