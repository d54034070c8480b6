package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Log uploads (SERVER_API.md 2.13, sent here through the app's `env` setting instead of the log
 * hosts): the stand-in keeps each account's uploaded logs. User settings (2.10) and relayed phone
 * commands (2.2) are answered in StandInServer itself; of those commands, the phone's media upload
 * settings (device_setting_media_sync PHOTO_ON|PHOTO_OFF|VIDEO_ON|VIDEO_OFF) and its priority
 * ringer (setRingAlertInfo "enabled|alert|33") are held here for what the phone pushes back
 * (PushEndpoints.phoneStatus, ringAlertInfo, ringAlertInfoSet).
 */
public class SettingsEndpoints implements StandInServer.Endpoints {

	/** Uploaded log texts by account email. */
	public final Map<String, List<String>> logs = new HashMap<>();

	private final Map<String, JSONObject> mediaSettings = new HashMap<>();

	/** The phone's media upload settings (the media_settings of its status report): all off until a command turns one on. */
	public synchronized JSONObject mediaSettings(String email) throws Exception {
		if (!mediaSettings.containsKey(email)) {
			mediaSettings.put(email, new JSONObject().put("photo_upload", "0").put("video_upload", "0")
					.put("network_trigger", "wifi").put("upload_charging", "0"));
		}
		return mediaSettings.get(email);
	}

	private final Map<String, JSONObject> ringAlertInfo = new HashMap<>();

	/** The phone's priority ringer: off, with the phone's own alert word, until a command sets it. */
	public synchronized JSONObject ringAlertInfo(String email) throws Exception {
		if (!ringAlertInfo.containsKey(email)) {
			ringAlertInfo.put(email, new JSONObject().put("enabled", 0).put("alert_string", "URGENT"));
		}
		return ringAlertInfo.get(email);
	}

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if (path.equals("/client") && "device_setting_media_sync".equals(p.get("action"))) {
			String[] setting = p.getOrDefault("action_data", "").split("_");
			if (setting.length == 2 && setting[0].matches("PHOTO|VIDEO")) {
				mediaSettings(user.email).put(setting[0].toLowerCase() + "_upload", setting[1].equals("ON") ? "1" : "0");
			}
			return "OK";
		}
		if (path.equals("/client") && "setRingAlertInfo".equals(p.get("action"))) {
			String[] ringer = p.getOrDefault("action_data", "").split("\\|");
			ringAlertInfo(user.email).put("enabled", Integer.parseInt(ringer[0])).put("alert_string", ringer[1]);
			return "OK";
		}
		if (!path.equals("/logging/upload.php") && !path.equals("/upload/trace-logging.php")) {
			return null;
		}
		logs.computeIfAbsent(user.email, k -> new ArrayList<>()).add(p.get("body_content"));
		return "email sent successfully";
	}
}
