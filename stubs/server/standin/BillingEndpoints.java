package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Billing, send counts and media use: SERVER_API.md 2.11, 2.12 (/cap, /test) and /media getUserMediaInfo.
 * Nothing the app sends makes a user pro: a subscription comes only from a test's own setPremium, and
 * a card is added only for a Stripe token a test's own call put in {@link #tokens}.
 */
public class BillingEndpoints implements StandInServer.Endpoints {
	static final int SEND_LIMIT = 25;

	/** The card Stripe would hold for each token, set by a test's own call. */
	public final Map<String, JSONObject> tokens = new HashMap<>();

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		JSONObject billing = user.billing;
		JSONObject subscription = billing.optJSONObject("subscription");
		JSONArray cards = billing.getJSONObject("cards").getJSONArray("data");
		switch (path + "#" + function) {
			case "/cap#getCurrentMonthCounts":
				Calendar now = Calendar.getInstance();
				int sms = 0, mms = 0;
				for (int i = 0; i < user.messages.length(); i++) {
					JSONObject m = user.messages.getJSONObject(i);
					Calendar at = Calendar.getInstance();
					at.setTimeInMillis(m.getLong("time"));
					if (m.getInt("inbox_outbox") == 61 && at.get(Calendar.MONTH) == now.get(Calendar.MONTH) && at.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
						if (m.getInt("type") == 11) mms++; else sms++;
					}
				}
				return new JSONObject().put("current_month_counts", new JSONObject().put("id", user.email).put("email", user.email)
						.put("month", now.get(Calendar.MONTH) + 1).put("year", now.get(Calendar.YEAR))
						.put("count_send_sms", sms).put("count_send_mms", mms).put("send_limit", SEND_LIMIT)).toString();
			case "/media#getUserMediaInfo":
				double quota = subscription != null ? 5000 : 1000;
				return new JSONObject().put("user_media_info", new JSONObject().put("email", user.email).put("unseen_media_count", 0)
						.put("total_media_size", 0.0).put("media_count_photos", 0).put("media_count_videos", 0)
						.put("is_over_quota", false).put("quota_size", quota)).toString();
			case "/test#setUserPremium":
				return new JSONObject().put("error", "refused").toString();
			case "/userbilling#createBilledCustomer":
				return new JSONObject().put("user_billing_info_error", "Your card was declined.").toString();
			case "/userbilling#createNewCreditCard":
				JSONObject card = tokens.get(p.get("token"));
				if (subscription == null || card == null) {
					return new JSONObject().put("create_card_error", "Your card was declined.").toString();
				}
				cards.put(card.put("customer", billing.getString("id")));
				billing.getJSONObject("cards").put("count", cards.length());
				return new JSONObject().toString();
			case "/userbilling#updateCreditCardInfo":
				JSONObject found = card(cards, p.get("card_id"));
				if (found == null) {
					return new JSONObject().put("update_card_error", "No such card.").toString();
				}
				found.put("expMonth", Integer.parseInt(p.get("exp_month"))).put("expYear", Integer.parseInt(p.get("exp_year")));
				return new JSONObject().put("update_card", found).toString();
			case "/userbilling#setDefaultCreditCard":
				if (card(cards, p.get("card_id")) != null) {
					billing.put("defaultCard", p.get("card_id"));
				}
				return new JSONObject().put("set_default_card", billing.getString("defaultCard")).toString();
			case "/userbilling#cancelSubscription":
				if (subscription == null) {
					return new JSONObject().put("cancel_subscription_error", "No subscription.").toString();
				}
				subscription.put("canceledAt", System.currentTimeMillis() / 1000).put("cancelAtPeriodEnd", true);
				return new JSONObject().toString();
			default:
				return null;
		}
	}

	private static JSONObject card(JSONArray cards, String id) throws Exception {
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getJSONObject(i).getString("id").equals(id)) {
				return cards.getJSONObject(i);
			}
		}
		return null;
	}
}
