/*
 * Sends an edited payment method to the server in the background and posts a
 * PaymentMethodUpdatedEvent. The event holds the old method, the new one parsed from the server's
 * reply, and an error string. On a zero response code the body is parsed: an update_card_error
 * value becomes a shortened error, and otherwise UserBillingHelper converts the update_card
 * object. Non-zero codes map to localized connection or billing-info messages and leave the new
 * method unset.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.PaymentMethodUpdatedEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.PaymentMethod;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class UpdatePaymentMethodAsyncTask extends AsyncTask<Void, Void, Void> {

    private PaymentMethod mOldPaymentMethod;
    private PaymentMethod mNewPaymentMethod;
    private Context mContext;

    public UpdatePaymentMethodAsyncTask(Context context, PaymentMethod oldPaymentMethod, PaymentMethod newPaymentMethod) {
        mContext = context;
        mNewPaymentMethod = newPaymentMethod;
        mOldPaymentMethod = oldPaymentMethod;
    }

    @Override
    protected Void doInBackground(Void... params) {
        PaymentMethodUpdatedEvent event = new PaymentMethodUpdatedEvent();
        // The old method is attached before anything else, so every posted event carries it
        // whatever the outcome.
        event.setOldPaymentMethod(mOldPaymentMethod);
        String errorMessage = "";

        ServerResponse response = UserBillingHelper.updatePaymentMethod(mNewPaymentMethod);

        if (response.getResponseCode() == 0) {
            String jsonString = response.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "doInBackground - json=" + jsonString);
            }

            try {
                // The body is not checked for emptiness first. An empty body, invalid JSON or a
                // missing update_card object throws and is reported as a parse error.
                JSONObject json = new org.json.JSONObject(jsonString);
                if (json.has("update_card_error")) {
                    // "Error: card expired" becomes "card expired". A text with no space gives
                    // indexOf -1, so substring(0) keeps it whole.
                    errorMessage = json.getString("update_card_error");
                    // drop the first word of the server message
                    errorMessage = errorMessage.substring(errorMessage.indexOf(" ") + 1);
                    if (Log.shouldLogToDatabase()) {
                        Log.db(LOG_TAG, "doInBackground - errorMessage: " + errorMessage);
                    }
                } else {
                    JSONHelper updateCardJson = new JSONHelper(json.getJSONObject("update_card"));
                    PaymentMethod pm = UserBillingHelper.getPaymentMethodFromJson(updateCardJson);
                    event.setNewPaymentMethod(pm);
                }

            } catch (Exception ex) {
                // Any parsing failure is reported with the payment-method parse error, and no new
                // method is set on the event.
                errorMessage = mContext.getString(R.string.payment_method_parse_error);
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
        EventBus.getDefault().post(event);

        return null;
    }

    private static final String LOG_TAG = "UpdatePaymentMethodAsyncTask";
}
