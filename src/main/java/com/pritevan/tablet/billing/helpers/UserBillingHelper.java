/*
 * Links the app to the server's /userbilling endpoint. Request methods build form parameters and
 * post them through ServerRequestCallable, and each returns the raw ServerResponse. Most of them
 * take the billing mode from app preferences. The JSON parsers turn a returned customer object
 * into UserBillingInfo with its subscription, plan, cards and discount, and fill in defaults where
 * nested objects are absent. The same billing mode also selects which API key property
 * getStripApiKey reads.
 */
package com.pritevan.tablet.billing.helpers;

import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.billing.models.BilledCustomer;
import com.pritevan.tablet.billing.models.Coupon;
import com.pritevan.tablet.billing.models.Discount;
import com.pritevan.tablet.billing.models.PaymentMethod;
import com.pritevan.tablet.billing.models.Plan;
import com.pritevan.tablet.billing.models.Subscription;
import com.pritevan.tablet.billing.models.UserBillingInfo;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.AppProperties;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserBillingHelper {

    /**
     * Sent as billing_provider by every request here except two: createBilledCustomer uses the
     * customer's own provider, and retrieveCoupon sends no provider.
     */
    public final static String BILLING_PROVIDER_STRIPE = "stripe";

    /**
     * Copies the coupon fields one to one. The live-mode key is read as lowercase livemode while
     * the others are camelCase, so any change to server key names must follow each spelling.
     */
    public static Coupon getCouponFromJson(JSONHelper couponObj)
    {
        Coupon coupon = new Coupon();
        coupon.setId(couponObj.getString("id"));
        coupon.setDuration(couponObj.getString("duration"));
        coupon.setTimesRedeemed(couponObj.getInt("timesRedeemed"));
        coupon.setDurationInMonths(couponObj.getInt("durationInMonths"));
        coupon.setMaxRedemptions(couponObj.getInt("maxRedemptions"));
        coupon.setLiveMode(couponObj.getBoolean("livemode"));
        coupon.setPercentOff(couponObj.getInt("percentOff"));
        return coupon;
    }

    /**
     * Maps one entry of the customer's cards data array into a PaymentMethod.
     * getUserBillingInfoFromJson calls it once per card.
     */
    public static PaymentMethod getPaymentMethodFromJson(JSONHelper paymentMethodObject)
    {
        PaymentMethod paymentMethod = new PaymentMethod();

        paymentMethod.setId(paymentMethodObject.getString("id"));
        paymentMethod.setFingerprint(paymentMethodObject.getString("fingerprint"));
        paymentMethod.setExpirationMonth(paymentMethodObject.getInt("expMonth"));
        paymentMethod.setExpirationYear(paymentMethodObject.getInt("expYear"));
        paymentMethod.setCvcCheck(paymentMethodObject.getString("cvcCheck"));
        paymentMethod.setCustomer(paymentMethodObject.getString("customer"));
        paymentMethod.setType(paymentMethodObject.getString("type"));
        paymentMethod.setLast4(paymentMethodObject.getString("last4"));
        paymentMethod.setCountry(paymentMethodObject.getString("country"));
        return paymentMethod;
    }

    /**
     * Parses a whole customer object. The entire body sits in one try block, so any exception is
     * logged and the partly filled object is still returned. Fields set before the failure are
     * kept, and later ones stay at their defaults.
     */
    public static UserBillingInfo getUserBillingInfoFromJson(JSONHelper object)
    {
        UserBillingInfo userBillingInfo = new UserBillingInfo();

        try {

            userBillingInfo.setId(object.getString("id"));
            // The balance is read as an int and wrapped unscaled, so 1500 becomes BigDecimal 1500
            // with no decimal places.
            userBillingInfo.setAccountBalance(new BigDecimal(object.getInt("accountBalance")));
            userBillingInfo.setDelinquent(object.getBoolean("delinquent"));

            JSONHelper subscriptionObj = object.getJSONObject("subscription");
            // Subscription and Plan are created before the null check. Once parsing reaches
            // setSubscription, the info therefore carries a non-null subscription with a non-null
            // plan, even when the JSON has no subscription object.
            Subscription subscription = new Subscription();
            Plan plan = new Plan();
            if (subscriptionObj != null) {

                subscription.setId(subscriptionObj.getString("id"));
                subscription.setCanceledAt(subscriptionObj.getLong("canceledAt"));
                subscription.setCancelAtPeriodEnd(subscriptionObj.getBoolean("cancelAtPeriodEnd"));

                JSONHelper planObject = subscriptionObj.getJSONObject("plan");
                {
                    if (planObject != null) {
                        plan.setId(planObject.getString("id"));
                        plan.setAmount(planObject.getInt("amount"));
                        plan.setInterval(planObject.getString("interval"));
                        plan.setIntervalCount(planObject.getInt("intervalCount"));
                        plan.setName(planObject.getString("name"));
                        plan.setLiveMode(planObject.getBoolean("livemode"));
                        plan.setCurrency(planObject.getString("currency"));
                    }
                }



                // These fields are read only when a subscription object exists; otherwise the
                // subscription keeps its default field values.
                subscription.setStatus(subscriptionObj.getString("status"));
                subscription.setStart(subscriptionObj.getLong("start"));
                subscription.setCurrentPeriodEnd(subscriptionObj.getLong("currentPeriodEnd"));
                subscription.setCurrentPeriodStart(subscriptionObj.getLong("currentPeriodStart"));
                subscription.setQuantity(subscriptionObj.getInt("quantity"));
                subscription.setCustormer(subscriptionObj.getString("customer"));
            }
            subscription.setPlan(plan);

            userBillingInfo.setSubscription(subscription);

            userBillingInfo.setEmail(object.getString("email"));
            userBillingInfo.setCreated(object.getLong("created"));
            userBillingInfo.setDescription(object.getString("description"));
            userBillingInfo.setDefaultCard(object.getString("defaultCard"));
            userBillingInfo.setLiveMode(object.getBoolean("livemode"));

            List<PaymentMethod> paymentMethods = new ArrayList<>();

            // Without a cards object, the payment method list stays empty rather than null.
            JSONHelper cards = object.getJSONObject("cards");

            if (cards != null) {

                int count = cards.getInt("count");

                JSONHelper data[] = cards.getJSONArray("data");

                // the actual array length wins over the reported count
                if (count != data.length)
                    count = data.length;

                // Entries keep the array order. For example, a count of 3 with two data entries
                // loops twice, reading data[0] and data[1].
                for (int i = 0; i < count; i++) {
                    PaymentMethod paymentMethod = getPaymentMethodFromJson(data[i]);
                    paymentMethods.add(paymentMethod);

                }
            }
            userBillingInfo.setPaymentMethods(paymentMethods);

            // Metadata is not read from the JSON; it is always set to a new empty map.
            userBillingInfo.setMetadata(new HashMap<String, String>());

            // These defaults make sure the info carries a non-null discount and coupon even when
            // no discount object is present. A discount without a coupon keeps the empty Coupon.
            Discount discount = new Discount();
            Coupon coupon = new Coupon();
            JSONHelper discountObject = object.getJSONObject("discount");

            if (discountObject != null)
            {
                discount.setStart(discountObject.getLong("start"));
                discount.setCustomer(discountObject.getString("customer"));
                discount.setEnd(discountObject.getLong("end"));

                JSONHelper couponObj = discountObject.getJSONObject("coupon");
                if (couponObj != null)
                    coupon = getCouponFromJson(couponObj);
            }

            discount.setCoupon(coupon);
            userBillingInfo.setDiscount(discount);

        } catch (Exception e) {
            Log.v("UserBillingHelper", "getUserBillingInfoFromJson - error", e);
        }

        return userBillingInfo;
    }

    /**
     * Asks the server for the user's billing info under the preference billing mode; parsing the
     * response is left to the caller.
     */
    public static ServerResponse getUserBillingInfo()
    {
        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("billing_provider", BILLING_PROVIDER_STRIPE));
        params2.add(new BasicNameValuePair("billing_mode", getBillingMode()));

        return ServerRequestCallable.sendPostRequest("/userbilling?function=getUserBillingInfo", params2);
    }

    /**
     * Sends no subscription id; the request carries only provider and mode besides the function
     * name in the path.
     */
    public static ServerResponse cancelSubscription()
    {
        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("billing_provider", BILLING_PROVIDER_STRIPE));
        params2.add(new BasicNameValuePair("billing_mode", getBillingMode()));
        return ServerRequestCallable.sendPostRequest("/userbilling?function=cancelSubscription", params2);
    }

    /**
     * Only the card id is taken from paymentMethod, so a null argument throws before any request
     * is sent.
     */
    public static ServerResponse setDefaultCreditCard(PaymentMethod paymentMethod)
    {
        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("billing_provider", BILLING_PROVIDER_STRIPE));
        params2.add(new BasicNameValuePair("billing_mode", getBillingMode()));
        params2.add(new BasicNameValuePair("card_id", paymentMethod.getId()));
        return ServerRequestCallable.sendPostRequest("/userbilling?function=setDefaultCreditCard", params2);
    }

    /**
     * Expiration values go out as plain decimal strings, so month 7 is sent as "7", not "07".
     */
    public static ServerResponse updatePaymentMethod(PaymentMethod paymentMethod)
    {
        String expirationMonth = Integer.toString(paymentMethod.getExpirationMonth());
        String expirationYear = Integer.toString(paymentMethod.getExpirationYear());

        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("billing_provider", BILLING_PROVIDER_STRIPE));
        params2.add(new BasicNameValuePair("billing_mode", getBillingMode()));
        params2.add(new BasicNameValuePair("card_id", paymentMethod.getId()));
        params2.add(new BasicNameValuePair("exp_month", expirationMonth));
        params2.add(new BasicNameValuePair("exp_year", expirationYear));

        return ServerRequestCallable.sendPostRequest("/userbilling?function=updateCreditCardInfo", params2);
    }

    /**
     * Loads a canned billing JSON from the app's assets, sizing the buffer from available() and
     * decoding it as UTF-8. On IOException it prints the stack trace and returns null.
     */
    public static String getTestUserBillingInfoJson()
    {
        String json = null;
        try {

            InputStream is = MyApp.getInstance().getAssets().open("test_userbilling_json.txt");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * The mode match ignores case, so "TEST" or "Test" selects the test key. Any other mode string
     * falls through to the live key property.
     */
    public static String getStripApiKey()
    {
        if (getBillingMode().equalsIgnoreCase("test"))
        {
            return AppProperties.getProperty(MyApp.getInstance(), "STRIPE_API_KEY_TEST");
        }
        else
        {
            return AppProperties.getProperty(MyApp.getInstance(), "STRIPE_API_KEY_LIVE");
        }
    }

    /**
     * The helpers here call this each time rather than storing the mode. The exception is
     * createBilledCustomer, which takes its mode from the customer object.
     */
    public static String getBillingMode()
    {
        return AppPreferences.getBillingMode(MyApp.getInstance());
    }

    /**
     * Unlike the other requests, provider and mode come from the customer object. The coupon
     * parameter is added only when the code is neither null nor empty, so a blank coupon is left
     * out rather than sent empty.
     */
    public static ServerResponse createBilledCustomer(BilledCustomer billingCustomer)
    {
        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("billing_provider", billingCustomer.getBillingProvider()));
        params2.add(new BasicNameValuePair("billing_mode", billingCustomer.getMode()));
        params2.add(new BasicNameValuePair("token", billingCustomer.getTokenId()));
        params2.add(new BasicNameValuePair("plan_id", billingCustomer.getPlanId()));

        if (!TextUtils.isEmpty(billingCustomer.getCouponCode()))
        {
            params2.add(new BasicNameValuePair("coupon", billingCustomer.getCouponCode()));
        }

        return ServerRequestCallable.sendPostRequest("/userbilling?function=createBilledCustomer", params2);
    }

    /**
     * Looks up a coupon by id under the current billing mode; parsing the reply is left to the
     * caller.
     */
    public static ServerResponse retrieveCoupon(String couponId)
    {
        List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        params2.add(new BasicNameValuePair("billing_mode", getBillingMode()));
        params2.add(new BasicNameValuePair("coupon_id", couponId));
        return ServerRequestCallable.sendPostRequest("/userbilling?function=retrieveCoupon", params2);
    }

    /**
     * The tokenizedCardId is sent under the token key, the same parameter name
     * createBilledCustomer uses for its token.
     */
    public static ServerResponse createNewPaymentMethod(String tokenizedCardId)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("billing_provider", BILLING_PROVIDER_STRIPE));
        params.add(new BasicNameValuePair("billing_mode", getBillingMode()));
        params.add(new BasicNameValuePair("token", tokenizedCardId));
        return ServerRequestCallable.sendPostRequest("/userbilling?function=createNewCreditCard", params);
    }

}
