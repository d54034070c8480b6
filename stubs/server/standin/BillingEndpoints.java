package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing: SERVER_API.md 2.11, 2.12 (/test); send counts and media use are DetailEndpoints' and MediaEndpoints'.
 * Nothing the app sends makes a user pro: a subscription comes only from a test's own setPremium, and
 * a card is added only for a Stripe token a test's own call put in {@link #tokens}.
 */
public class BillingEndpoints implements StandInServer.Endpoints {
	/** The card Stripe would hold for each token, set by a test's own call. */
	public final Map<String, JSONObject> tokens = new HashMap<>();
	/** The coupon the server holds, from seed.json. */
	public JSONObject coupon;

	@Override
	public String answer(StandInServer server, StandInServer.User user, String path, String function, Map<String, String> p) throws Exception {
		JSONObject billing = user.billing;
		JSONObject subscription = billing.optJSONObject("subscription");
		JSONArray cards = billing.getJSONObject("cards").getJSONArray("data");
		switch (path + "#" + function) {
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
			case "/userbilling#retrieveCoupon":
				if (coupon == null || !coupon.getString("id").equals(p.get("coupon_id"))) {
					return new JSONObject().put("coupon_error", "No such coupon: " + p.get("coupon_id")).toString();
				}
				return new JSONObject().put("coupon", coupon).toString();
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
