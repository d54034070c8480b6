/*
 * Cancels the user's subscription on a background thread and reports the outcome by posting a
 * SubscriptionCancelledEvent on the default EventBus. A zero response code means the server
 * answered: the user settings are reloaded, and the JSON body is checked for a server error
 * message. Any other code is mapped to a localized connection or cancel-failure message. The event
 * is posted once at the end, with an empty error string when no error was found.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.SubscriptionCancelledEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.helpers.UserSettingsHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class CancelSubscriptionAsyncTask extends AsyncTask<Void, Void, Void> {
    private Context mContext;

    public CancelSubscriptionAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String errorString = "";
        ServerResponse response = UserBillingHelper.cancelSubscription();
        SubscriptionCancelledEvent event = new SubscriptionCancelledEvent();

        if (response.getResponseCode() == 0) {
            try {
                // Refreshes settings after a successful call; if the refresh throws, the failure
                // is only logged and the cancel result is still reported.
                UserSettingsHelper.getUserSettingsFromServer();
            } catch (Exception ex) {
                if (Log.shouldLogToDatabase()) {
                    Log.e(LOG_TAG, "doInBackground - error: ", ex);
                }
            }

            String jsonString = response.getJsonString();
            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "doInBackground - json: " + jsonString);
            }

            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject object = new org.json.JSONObject(jsonString);
                    // A body without this key leaves the error empty, so the event is posted with
                    // no error text.
                    if (object.has("cancel_subscription_error")) {
                        errorString = object.getString("cancel_subscription_error");
                    }
                }

            } catch (Exception ex) {
                Log.e(LOG_TAG, "");
                // JSON that cannot be parsed is reported with the generic cancel-failure text
                // rather than with an empty error.
                errorString = mContext.getString(R.string.user_billing_cancel_error);
            }

        }
        else {
            if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
                errorString = mContext.getString(R.string.connectionErrorMessage);
            }
            else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
                errorString = mContext.getString(R.string.internetErrorMessage);
            }
            else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
                errorString = mContext.getString(R.string.generalConnectionErrorMessage);
            }
            else {
                // Codes other than zero and the three named connection codes fall back to the
                // generic cancel-failure text.
                errorString = mContext.getString(R.string.user_billing_cancel_error);
            }
        }

        event.setErrorString(errorString);
        EventBus.getDefault().post(event);

        return null;
    }

    private static final String LOG_TAG = "CancelSubscriptionAsyncTask";
}
