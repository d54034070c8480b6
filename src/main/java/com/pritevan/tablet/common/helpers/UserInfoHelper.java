package com.pritevan.tablet.common.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.Subscription;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;

import org.json.JSONObject;

/**
 * Keeps the signed-in user's UserInfo in memory, built from the server's billing info: a user
 * with a subscription gets premium indicator 1 and the subscription's status, plan and dates.
 * The user's record on the server (name, status, phone number, referral code) fills the rest.
 */
public class UserInfoHelper {

    private static UserInfo sUserInfo;

    public static boolean initialize(Context context)
            throws MTServerConnectionException, InternetConnectionException {
        ServerResponse response = UserBillingHelper.getUserBillingInfo();
        if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
            throw new MTServerConnectionException(response.getErrorString());
        } else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
            throw new InternetConnectionException(response.getErrorString());
        } else if (response.getResponseCode() != 0) {
            return false;
        }

        UserInfo.UserInfoFull userInfoFull = new UserInfo.UserInfoFull();
        userInfoFull.setEmail(AppPreferences.getInstance(context).getAccountName());
        UserInfo.BillingInfo billingInfo = new UserInfo.BillingInfo();
        try {
            JSONHelper record = new JSONHelper(new JSONObject(ServerRequestCallable.sendGetRequest(
                    "/userinfo?function=getUserInfo", new ArrayList<NameValuePair>()).getJsonString())).getJSONObject("user_info");
            userInfoFull.setName(record.getString("name", null));
            userInfoFull.setStatus(record.getString("status", null));
            userInfoFull.setDevicePhonenumber(record.getString("devicePhonenumber", null));
            userInfoFull.setMyReferralCode(record.getString("myReferralCode", null));

            JSONObject json = new JSONObject(response.getJsonString());
            if (json.has("user_billing_info")) {
                Subscription subscription = UserBillingHelper.getUserBillingInfoFromJson(
                        new JSONHelper(json.getJSONObject("user_billing_info"))).getSubscription();
                if (!TextUtils.isEmpty(subscription.getStatus())) {
                    userInfoFull.setPremiumIndicator(1);
                    billingInfo.setStatus(subscription.getStatus());
                    billingInfo.setPlanIdentifier(subscription.getPlan().getId());
                    billingInfo.setPlanInterval(subscription.getPlan().getInterval());
                    billingInfo.setStartTimestamp(new Date(subscription.getStart() * 1000L));
                    billingInfo.setCurrentPeriodEndTimestamp(new Date(subscription.getCurrentPeriodEnd() * 1000L));
                }
            }
        } catch (Exception e) {
            Log.e("UserInfoHelper", "initialize - error", e);
            return false;
        }
        billingInfo.setLoaded(true);

        UserInfo userInfo = new UserInfo();
        userInfo.setUserInfoFull(userInfoFull);
        userInfo.setBillingInfo(billingInfo);
        sUserInfo = userInfo;
        return true;
    }

    public static void refreshUserInfo() {
        try {
            initialize(MyApp.getInstance());
        } catch (Exception e) {
            Log.e("UserInfoHelper", "refreshUserInfo - error", e);
        }
    }

    public static UserInfo getUserInfo() {
        return sUserInfo;
    }

    public static void resetUserInfo() {
        sUserInfo = null;
    }

    public static boolean isPremiumEnabled() {
        return sUserInfo != null && sUserInfo.isPremiumUser();
    }
}
