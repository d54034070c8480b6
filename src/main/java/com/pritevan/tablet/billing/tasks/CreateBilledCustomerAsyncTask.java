/*
 * Sends a BilledCustomer to the server in the background and posts a BilledCustomerCreatedEvent
 * carrying an error string and a UserBillingInfo. On a zero response code, the JSON body holds
 * either an error message, which is shortened, or a user_billing_info object that
 * UserBillingHelper turns into the posted info. Non-zero codes map to localized messages. The info
 * starts as an empty UserBillingInfo, so subscribers receive a non-null object even when creation
 * fails.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.BilledCustomerCreatedEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.BilledCustomer;
import com.pritevan.tablet.billing.models.UserBillingInfo;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class CreateBilledCustomerAsyncTask extends AsyncTask<Void, Void, Void> {

    private BilledCustomer mBilledCustomer;
    private Context mContext;

    public CreateBilledCustomerAsyncTask(Context context, BilledCustomer billedCustomer) {
        mBilledCustomer = billedCustomer;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        BilledCustomerCreatedEvent event = new BilledCustomerCreatedEvent();
        String errorMessage = "";
        ServerResponse response = UserBillingHelper.createBilledCustomer(mBilledCustomer);
        UserBillingInfo userBillingInfo = new UserBillingInfo();

        if (response.getResponseCode() == 0) {
            String jsonString = response.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "doInBackground - json=" + jsonString);
            }

            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject json = new JSONObject(jsonString);
                    if (json.has("user_billing_info_error")) {
                        errorMessage = json.getString("user_billing_info_error");
                        // Keeps only the text after the first colon and the space that follows it.
                        // For "Error: Your card was declined." indexOf returns 5, so substring(7)
                        // yields "Your card was declined." A message without a colon is kept
                        // whole.
                        if (errorMessage.indexOf(":") > -1) {
                            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 2);
                        }
                    }
                    else {
                        userBillingInfo = UserBillingHelper.getUserBillingInfoFromJson(new JSONHelper(json.getJSONObject("user_billing_info")));
                    }
                }
            } catch (Exception ex) {
                // A parse failure is only logged: the error keeps whatever was set so far, and the
                // info stays empty. If a colon ends the message, substring throws and the full
                // server text is kept as the error.
                Log.e(LOG_TAG, "doInBackground - error", ex);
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
                // Any other non-zero code falls back to the generic billing-info error text.
                errorMessage = mContext.getString(R.string.user_billing_info_error);
            }
        }

        event.setErrorString(errorMessage);
        event.setUserBillingInfo(userBillingInfo);
        EventBus.getDefault().post(event);

        return null;
    }

    private static final String LOG_TAG = "CreateBilledCustomerAsyncTask";
}
