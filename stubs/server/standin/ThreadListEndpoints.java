package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The thread list's post-launch checks: the user's media storage use (§2.4 getUserMediaInfo, from
 * the media the phone uploaded, against the storage quota) and the draft counts per number (§2.7).
 */
public class ThreadListEndpoints implements StandInServer.Endpoints {

	/** Media storage of an account, in MB (the app shows quota / 1000 as GB). */
	static final double QUOTA_MB = 1000;

	/** How many of each user's media the app has been told about (reset_unseen_count=1). */
	private final Map<String, Integer> seen = new HashMap<>();

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		switch (path + "#" + function) {
			case "/media#getUserMediaInfo":
				double totalMb = 0;
				int photos = 0;
				for (int i = 0; i < user.media.length(); i++) {
					JSONObject m = user.media.getJSONObject(i);
					totalMb += m.optLong("size") / 1e6;
					photos += m.optInt("type") == 70 ? 1 : 0;
				}
				int unseen = user.media.length() - seen.getOrDefault(user.email, 0);
				if ("1".equals(p.get("reset_unseen_count"))) {
					seen.put(user.email, user.media.length());
				}
				return new JSONObject().put("user_media_info", new JSONObject().put("email", user.email)
						.put("unseen_media_count", unseen).put("total_media_size", totalMb).put("media_count_photos", photos)
						.put("media_count_videos", user.media.length() - photos).put("is_over_quota", totalMb > QUOTA_MB)
						.put("quota_size", QUOTA_MB)).toString();
			case "/draft#getDraftCounts":
				Map<String, Integer> counts = new LinkedHashMap<>();
				for (int i = 0; i < user.drafts.length(); i++) {
					counts.merge(user.drafts.getJSONObject(i).getString("phone_num"), 1, Integer::sum);
				}
				JSONArray list = new JSONArray();
				for (Map.Entry<String, Integer> c : counts.entrySet()) {
					list.put(new JSONObject().put("phone_num", c.getKey()).put("count", c.getValue()));
				}
				return new JSONObject().put("draft_counts", list).toString();
			default:
				return null;
		}
	}
}
