/*
 * Registers a payment token with the server in the background and posts a
 * NewPaymentMethodCreatedEvent whose only payload is an error string. On a zero response code the
 * body is inspected for a create_card_error message. Any other code maps to a localized connection
 * or billing-info message. An empty error string in the posted event means no error was reported.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.NewPaymentMethodCreatedEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class CreateNewPaymentMethodAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    /**
     * Token supplied by the caller and sent unchanged to the server call.
     */
    private String mToken;

    public CreateNewPaymentMethodAsyncTask(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NewPaymentMethodCreatedEvent event = new NewPaymentMethodCreatedEvent();
        String errorMessage = "";

        ServerResponse response = UserBillingHelper.createNewPaymentMethod(mToken);

        if (response.getResponseCode() == 0) {
            String jsonString = response.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "doInBackground - json=" + jsonString);
            }

            try {
                // An empty body, or a body without create_card_error, leaves the error empty.
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject json = new org.json.JSONObject(jsonString);
                    if (json.has("create_card_error")) {
                        errorMessage = json.getString("create_card_error");
                    }
                }
            } catch (Exception ex) {
                // Malformed JSON is only logged, so the event is still posted with an empty error
                // string.
                Log.e(LOG_TAG, "doInBackground - error", ex);
            }

        } else {
            if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.connectionErrorMessage);
            } else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.internetErrorMessage);
            } else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
                errorMessage = mContext.getString(R.string.generalConnectionErrorMessage);
            } else {
                // Unrecognized codes use the billing-info error text, the same fallback the other
                // payment-method tasks use.
                errorMessage = mContext.getString(R.string.user_billing_info_error);
            }
        }

        event.setErrorString(errorMessage);
        EventBus.getDefault().post(event);

        return null;
    }


    private static final String LOG_TAG = "CreateNewPaymentMethodAsyncTask";
}
