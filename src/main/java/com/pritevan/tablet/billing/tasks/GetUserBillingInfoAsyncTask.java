/*
 * Fetches the user's billing info in the background and posts a UserBillingInfoRetrievedEvent with
 * an error string and a UserBillingInfo. The info starts empty. It is replaced only when a zero
 * response code comes with a body holding a user_billing_info object, which UserBillingHelper
 * converts. Non-zero codes become localized connection or billing-info messages and leave the info
 * empty. A malformed body produces no error text.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.UserBillingInfoRetrievedEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.UserBillingInfo;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class GetUserBillingInfoAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    public GetUserBillingInfoAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserBillingInfoRetrievedEvent event = new UserBillingInfoRetrievedEvent();
        String errorMessage = "";
        ServerResponse response = UserBillingHelper.getUserBillingInfo();
        UserBillingInfo userBillingInfo = new UserBillingInfo();

        if (response.getResponseCode() == 0) {
            String jsonString = response.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "doInBackground - json=" + jsonString);
            }

            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject json = new JSONObject(jsonString);
                    // A missing key is not treated as an error: the event carries the empty info
                    // and an empty error string.
                    if (json.has("user_billing_info")) {
                        Object billingInfoObj = json.get("user_billing_info");
                        // JSONObject.get throws rather than returning null for a missing key, and
                        // a JSON null comes back as JSONObject.NULL, so this check passes whenever
                        // the key exists. getJSONObject then throws for a null or non-object
                        // value, and control reaches the catch.
                        if (billingInfoObj != null) {
                            userBillingInfo = UserBillingHelper.getUserBillingInfoFromJson(new JSONHelper(json.getJSONObject("user_billing_info")));
                        }
                    }
                }
            } catch (Exception ex) {
                // parse failures leave the empty billing info in place
            }

        } else {
            if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.connectionErrorMessage);
            } else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.internetErrorMessage);
            }
            else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
                errorMessage = mContext.getString(R.string.generalConnectionErrorMessage);
            }
            else {
                errorMessage = mContext.getString(R.string.user_billing_info_error);
            }
        }

        event.setErrorString(errorMessage);
        event.setUserBillingInfo(userBillingInfo);
        EventBus.getDefault().post(event);

        return null;
    }

    private static final String LOG_TAG = "GetUserBillingInfoAsyncTask";
}
