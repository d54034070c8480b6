/*
 * Posts a premium value to a server test endpoint. This happens only when the stored account name
 * is listed in TestAccountsCache and the stored billing mode equals "test", compared ignoring
 * case. No event is posted; a failed request is only logged.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.common.cache.TestAccountsCache;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateAdminPremiumAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    @Override
    protected Void doInBackground(Void... params) {
        String accountName = AppPreferences.getInstance(mContext).getAccountName();
        boolean isTestAccount = false;
        boolean isTestMode = false;

        // An empty or null account name skips the cache lookup, so the request is not sent.
        if (!TextUtils.isEmpty(accountName)) {
            if (TestAccountsCache.getInstance().isTestAccount(accountName)) {
                isTestAccount = true;
            }
        }

        if ("test".equalsIgnoreCase(AppPreferences.getBillingMode(mContext))) {
            isTestMode = true;
        }

        if (isTestAccount && isTestMode) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The value is sent as the literal string "999" in a form field named premium.
                nameValuePairs.add(new BasicNameValuePair("premium", "999"));
                ServerRequestCallable.sendPostRequest("/test?function=setUserPremium", nameValuePairs);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "doInBackground - error: " + ex.getMessage());
            }
        }

        return null;
    }

    private static final String LOG_TAG = "UpdateAdminPremiumAsyncTask";
}
