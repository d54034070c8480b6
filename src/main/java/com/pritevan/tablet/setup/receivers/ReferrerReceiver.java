/*
 * Handles the Play install-referrer broadcast. It records an analytics event, pulls referral_code
 * out of the referrer extra and saves it with a tablet start path in AppPreferences. It then hands
 * the same intent to the Google Analytics campaign receiver.
 */
package com.pritevan.tablet.setup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

// Android Play Broadcast Receiver for INSTALL_REFERRER..
public class ReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "ReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        Analytics.get()
                    .startGoogleAnalyticsSession()
                    .trackGoogleAnalyticsEvent("android-setup", "install_broadcast_receiver", "", 1)
                    .stopGoogleAnalyticsSession();

            // The referrer arrives still URL-encoded; getMapFromReferrer splits it on the encoded
            // separators.
            String referrer = extras.getString("referrer");

            Log.e(TAG, "Referrer is: " + referrer);

            Map referrerMap = getMapFromReferrer(referrer);
            String referralCode = (String) referrerMap.get("referral_code");
            Log.i(TAG, "referral_code=" + referralCode);

            Log.i(TAG, "target_user_start_path=" + "phone");

            // An empty or missing code leaves preferences untouched, so a code saved earlier is
            // kept.
            if (!TextUtils.isEmpty(referralCode)) {
                AppPreferences prefs = AppPreferences.getInstance(context);
                prefs.setReferralCode(referralCode);
                prefs.setTargetUserStartPath("tablet");
                prefs.commit();
            }

            // Any exception from the campaign receiver is recorded to Crashlytics instead of
            // escaping onReceive.
            try {
                new CampaignTrackingReceiver().onReceive(context, intent);
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /**
     * Splits on the encoded forms of & and = before decoding each part, e.g.
     * referral_code%3Dabc%26utm_source%3Dx gives {referral_code=abc, utm_source=x}. A later
     * duplicate key overwrites an earlier one. A part without %3D throws, and the catch then
     * returns the pairs read so far.
     */
    private Map getMapFromReferrer(String referrer) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            if (referrer != null) {
                String[] referrers = referrer.split("%26");

                for (String referrerValue : referrers) {
                    String[] keyValue = referrerValue.split("%3D");
                    map.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return map;
    }
}
