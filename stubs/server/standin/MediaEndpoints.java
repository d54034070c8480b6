package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Media area of the stand-in (SERVER_API.md §2.4): the photos and videos the phone synced (seeded as
 * small files made here), their share collections, and the files themselves.
 */
public class MediaEndpoints implements StandInServer.Endpoints {

	/** What the server keeps of one user's media. */
	public static class Store {
		public final JSONArray media = new JSONArray();
		public final JSONArray collections = new JSONArray();
		public final Map<String, byte[]> files = new HashMap<>();
		public int unseen;
	}

	/** Stores a file as the phone's sync would upload it (type 70 photo, 71 video; origin 250 = sync). */
	public static JSONObject add(StandInServer server, StandInServer.User user, String name, int type, byte[] bytes, int origin, long time) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String id = server.nextId();
		byte[] thumbnail = type == 70 ? bytes : png(new Color(0x404040));
		JSONObject m = new JSONObject().put("id", id).put("email", user.email).put("device_media_id", "dev-" + id)
				.put("blob_key", "blob-" + id).put("type", type).put("display_name", name).put("title", name)
				.put("size", bytes.length).put("mime_type", type == 70 ? (name.endsWith(".jpg") ? "image/jpeg" : "image/png") : "video/mp4")
				.put("device_source_type", "PHONE").put("device_id", "phone-reg-1").put("collection_id", "")
				.put("media_origin", origin).put("thumbnail_str", new JSONObject().put("value", Base64.getEncoder().encodeToString(thumbnail)))
				.put("ts_server", utc.format(new Date(time))).put("date_added", time).put("date_modified", time);
		user.media.media.put(m);
		user.media.files.put(id, bytes);
		user.media.unseen++;
		return m;
	}

	/** A seed entry: {display_name, type, color (photos), minutes_ago}. */
	public static void seed(StandInServer server, StandInServer.User user, JSONObject s) throws Exception {
		byte[] bytes = s.getInt("type") == 70 ? png(Color.decode(s.getString("color")))
				// a tiny MP4 header (ftyp box) stands for the video's file
				: new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
		add(server, user, s.getString("display_name"), s.getInt("type"), bytes, 250,
				System.currentTimeMillis() - s.optLong("minutes_ago") * 60000L);
		user.media.unseen = 0;
	}

	static byte[] png(Color color) throws Exception {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		Store store = user.media;
		// the app's R.string.mediaUploadPath
		if (path.equals("/mediaupload") && function.equals("createNewMedia")) {
			JSONObject edited = find(store, "id", p.get("media_id"));
			String name = edited == null ? "edited.jpg" : "edited-" + edited.getString("display_name").replaceAll("\\.[a-z0-9]+$", "") + ".jpg";
			JSONObject m = add(server, user, name, 70, Base64.getDecoder().decode(p.get("media_base64str")), 0, System.currentTimeMillis());
			return new JSONObject().put("media_info", m).toString();
		}
		if (path.equals("/collections")) {
			return collections(server, user, function, p);
		}
		if (!path.equals("/media")) {
			return null;
		}
		switch (function) {
			case "getMedia": {
				int start = Integer.parseInt(p.getOrDefault("start_range", "0"));
				int num = Integer.parseInt(p.getOrDefault("num", "12"));
				JSONArray page = new JSONArray();
				for (int i = store.media.length() - 1; i >= 0 && page.length() < num; i--) {
					JSONObject m = store.media.getJSONObject(i);
					if ((!p.containsKey("media_origin") || m.getInt("media_origin") == Integer.parseInt(p.get("media_origin"))) && start-- <= 0) {
						page.put(m);
					}
				}
				return new JSONObject().put("media", page).toString();
			}
			case "getMediaInfo":
			case "getMediaByBlobKey": {
				JSONObject m = function.equals("getMediaInfo") ? find(store, "device_media_id", p.get("device_media_id")) : find(store, "blob_key", p.get("blob-key"));
				return m == null ? "ERROR" : new JSONObject().put("media_info", m).toString();
			}
			case "getUserMediaInfo": {
				int photos = 0;
				long size = 0;
				for (int i = 0; i < store.media.length(); i++) {
					photos += store.media.getJSONObject(i).getInt("type") == 70 ? 1 : 0;
					size += store.media.getJSONObject(i).getLong("size");
				}
				// sizes in MB, as the app shows them (quota / 1000 = GB)
				JSONObject info = new JSONObject().put("email", user.email).put("unseen_media_count", store.unseen)
						.put("total_media_size", size / 1e6).put("media_count_photos", photos)
						.put("media_count_videos", store.media.length() - photos).put("is_over_quota", size / 1e6 > 1000).put("quota_size", 1000.0);
				if ("1".equals(p.get("reset_unseen_count"))) {
					store.unseen = 0;
				}
				return new JSONObject().put("user_media_info", info).toString();
			}
			case "deleteMedia": {
				JSONObject m = find(store, "id", p.get("id"));
				if (m == null) {
					return "ERROR";
				}
				for (int i = 0; i < store.media.length(); i++) {
					if (store.media.getJSONObject(i) == m) {
						store.media.remove(i);
					}
				}
				store.files.remove(m.getString("id"));
				return "OK";
			}
			case "fetchViaServingUrl":
			case "fetchFile": {
				JSONObject m = find(store, "id", p.get("id"));
				m = m != null ? m : find(store, "blob_key", p.get("id"));
				return m == null ? null : StandInServer.binary(store.files.get(m.getString("id")));
			}
			default:
				return null;
		}
	}

	/** A share link (collection) over the given media ids, as the app or the web app makes one. */
	public static JSONObject share(StandInServer server, StandInServer.User user, String name, JSONArray ids) throws Exception {
		String id = server.nextId();
		JSONObject c = new JSONObject().put("id", id).put("email", user.email)
				.put("shareid", Long.toString(Math.abs((user.email + id).hashCode()), 36) + id).put("name", name);
		for (int i = 0; i < ids.length(); i++) {
			JSONObject m = find(user.media, "id", ids.getString(i));
			if (m != null) {
				m.put("collection_id", id);
			}
		}
		user.media.collections.put(c);
		return c;
	}

	private String collections(StandInServer server, StandInServer.User user, String function, Map<String, String> p) throws Exception {
		Store store = user.media;
		switch (function) {
			case "createMediaCollection":
				return new JSONObject().put("collections", share(server, user, p.get("name"),
						new JSONObject(p.get("media_id")).getJSONArray("media_ids"))).toString();
			case "getCollectionInfo": {
				JSONObject c = find(store.collections, "id", p.get("id"));
				return c == null ? "ERROR" : new JSONObject().put("collections", c).toString();
			}
			case "deleteMediaCollection": {
				for (int i = store.collections.length() - 1; i >= 0; i--) {
					if (store.collections.getJSONObject(i).getString("id").equals(p.get("id"))) {
						store.collections.remove(i);
					}
				}
				for (int i = 0; i < store.media.length(); i++) {
					if (store.media.getJSONObject(i).getString("collection_id").equals(p.get("id"))) {
						store.media.getJSONObject(i).put("collection_id", "");
					}
				}
				return new JSONObject().put("collections", "success").toString();
			}
			default:
				return null;
		}
	}

	private static JSONObject find(Store store, String key, String value) throws Exception {
		return find(store.media, key, value);
	}

	private static JSONObject find(JSONArray list, String key, String value) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}
}
