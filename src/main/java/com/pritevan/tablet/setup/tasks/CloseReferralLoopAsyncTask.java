/*
 * Sends the referral code saved by ReferrerReceiver to the server's closeReferralLoop endpoint in
 * the background, and clears it once the server answers with response code 0.
 */
package com.pritevan.tablet.setup.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloseReferralLoopAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {

        AppPreferences prefs = AppPreferences.getInstance(MyApp.getInstance());
        String referralCode = prefs.getReferralCode();
        if (Log.shouldLogToDatabase()) Log.db("CloseReferralLoopAsyncTask", "doInBackground - referral code=" + referralCode);

        // Skips the request when no code is stored, including after an earlier success cleared it
        // to an empty string.
        if (!TextUtils.isEmpty(referralCode)) {
            List<NameValuePair> postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("referral_code", referralCode));

            long start = System.currentTimeMillis();
            // The call blocks this background thread; its duration in milliseconds is logged.
            ServerResponse response = ServerRequestCallable.sendPostRequest("/referral?function=closeReferralLoop&target_user_start_path=tablet", postParams);
            if (Log.shouldLogToDatabase())
                Log.db("CloseReferralLoopAsyncTask", "doInBackground - duration=" + (System.currentTimeMillis() - start) + ", response=" + response);

            // Any non-zero code keeps the referral code stored, so a later run of this task sends
            // it again.
            if (response.getResponseCode() == 0) {
                // make sure to delete referral code from prefs.
                prefs.setReferralCode("");
                prefs.commit();
            }
        }

        return null;
    }
}
