package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Log uploads (SERVER_API.md 2.13, sent here through the app's `env` setting instead of the log
 * hosts): the stand-in keeps each account's uploaded logs. User settings (2.10) and relayed phone
 * commands (2.2) are answered in StandInServer itself.
 */
public class SettingsEndpoints implements StandInServer.Endpoints {

	/** Uploaded log texts by account email. */
	public final Map<String, List<String>> logs = new HashMap<>();

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) {
		if (!path.equals("/logging/upload.php") && !path.equals("/upload/trace-logging.php")) {
			return null;
		}
		logs.computeIfAbsent(user.email, k -> new ArrayList<>()).add(p.get("body_content"));
		return "email sent successfully";
	}
}
