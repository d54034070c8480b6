package standin;

import org.json.JSONObject;

import java.util.Map;

/**
 * Setup area of the stand-in (SERVER_API.md §2.12): the install referral that a newly linked tablet
 * closes, and the user's record (/userinfo getUserInfo) with the user's own referral code.
 * /register and /api getAllDeviceRegistrations are answered by StandInServer itself.
 */
public class SetupEndpoints implements StandInServer.Endpoints {

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		if (path.equals("/referral") && function.equals("closeReferralLoop")) {
			user.referrals.put(new JSONObject().put("referral_code", p.get("referral_code"))
					.put("target_user_start_path", p.get("target_user_start_path")));
			return new JSONObject().put("code", 0).toString();
		}
		if (path.equals("/userinfo") && function.equals("getUserInfo")) {
			return new JSONObject().put("user_info", new JSONObject().put("email", user.email)
					.put("myReferralCode", user.referralCode)).toString();
		}
		return null;
	}
}
