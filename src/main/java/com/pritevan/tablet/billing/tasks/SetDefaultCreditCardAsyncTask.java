/*
 * Asks the server, in the background, to make a payment method the default card, and posts a
 * CreditCardSetAsDefaultEvent. On a zero response code, the body's set_default_card string is
 * stored in the event as the new default. Any other code maps to a localized connection or
 * billing-info message. The new default is set only when a zero code comes with a readable body.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.CreditCardSetAsDefaultEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.PaymentMethod;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class SetDefaultCreditCardAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private PaymentMethod mPaymentMethod;

    public SetDefaultCreditCardAsyncTask(Context context, PaymentMethod paymentMethod) {
        mContext = context;
        mPaymentMethod = paymentMethod;
    }

    @Override
    protected Void doInBackground(Void... params) {
        CreditCardSetAsDefaultEvent event = new CreditCardSetAsDefaultEvent();
        String errorMessage = "";
        ServerResponse response = UserBillingHelper.setDefaultCreditCard(mPaymentMethod);

        if (response.getResponseCode() == 0) {
            String jsonString = response.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db(LOG_TAG, "doInBackground - json: " + jsonString);
            }

            try {
                // The body is not checked for emptiness first. An empty or null body, invalid JSON
                // or a missing set_default_card key all throw and land in the catch.
                JSONObject json = new JSONObject(jsonString);
                event.setNewDefaultCard(json.getString("set_default_card"));
            }
            catch (Exception ex) {
                // Any parse failure is reported with the default-card parse error, and no new
                // default is set on the event.
                errorMessage = mContext.getString(R.string.payment_method_default_parse_error);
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

    private static final String LOG_TAG = "SetDefaultCreditCardAsyncTask";
}
