package com.pritevan.tablet.billing.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.Coupon;
import com.pritevan.tablet.billing.models.Plan;
import com.pritevan.tablet.common.helpers.JSONHelper;

import org.json.JSONObject;

/**
 * The Go Pro page with the app's answers to its bridge: the page's upgrade opens the card form and
 * its coupon lookup asks the server. The page calls both on the WebView's bridge thread, off the
 * main thread.
 */
public class GoProFragment extends com.pritevan.library.web.ui.GoProFragment {

    /**
     * The price comes as the page shows it (for example "4.99"), the plan's amount is in cents; the
     * coupon is a code the server holds.
     */
    @Override
    @JavascriptInterface
    public boolean startUpgrade(String benefits, String price, String priceDuration, String paymentType, String key, String coupon) {
        Plan plan = new Plan();
        plan.setId(key);
        plan.setName(benefits);
        plan.setAmount((int) Math.round(Double.parseDouble(price) * 100));
        plan.setInterval(priceDuration);

        Intent intent = new Intent(getActivity(), CardEntryActivity.class);
        intent.putExtra(CardEntryFragment.EXTRA_PLAN, plan);
        if (!TextUtils.isEmpty(coupon)) {
            try {
                JSONObject answer = new JSONObject(retrieveCoupon(coupon));
                Coupon found = UserBillingHelper.getCouponFromJson(new JSONHelper(answer.getJSONObject("coupon")));
                intent.putExtra(CardEntryFragment.EXTRA_COUPON, found);
                intent.putExtra(CardEntryFragment.EXTRA_ADJUSTEDAMOUNT, plan.getAmount() * (100 - found.getPercentOff()) / 100);
            } catch (Exception e) {
                return false;
            }
        }
        startActivity(intent);
        return true;
    }

    @Override
    @JavascriptInterface
    public String retrieveCoupon(String startCoupon) {
        return UserBillingHelper.retrieveCoupon(startCoupon).getJsonString();
    }
}
