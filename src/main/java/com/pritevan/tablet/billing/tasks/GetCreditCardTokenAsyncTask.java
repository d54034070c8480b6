/*
 * Turns the stored card into a Stripe card, asks Stripe for a token, and reports the result in a
 * CreditCardTokenRetrievedEvent that always carries the original card. The event is posted from
 * the TokenCallback, with either the token id or Stripe's error message. If building the card or
 * the client throws, it is posted from the catch block instead, with a generic card-entry error.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.CreditCardTokenRetrievedEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.Card;
import com.pritevan.tablet.common.util.Log;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

import de.greenrobot.event.EventBus;

public class GetCreditCardTokenAsyncTask extends AsyncTask<Void, Void, Void>{

    private Card mCard;
    private Context mContext;

    @Override
    protected Void doInBackground(Void... params) {
        // Declared final so the anonymous callback can fill in and post this same event.
        final CreditCardTokenRetrievedEvent event = new CreditCardTokenRetrievedEvent();
        event.setCard(mCard);

        try {
            // Integer.valueOf throws NumberFormatException for a non-numeric month or year, which
            // sends control to the catch block.
            com.stripe.android.model.Card cardToSave = new com.stripe.android.model.Card(
                    mCard.getCardNumber(),
                    Integer.valueOf(mCard.getCardExpirationMonth()),
                    Integer.valueOf(mCard.getCardExpirationYear()),
                    mCard.getCvc());

            String apiKey = UserBillingHelper.getStripApiKey();

            Stripe stripe = new Stripe(MyApp.getInstance(), apiKey);

            stripe.createToken(
                    cardToSave,
                    new TokenCallback() {

                        @Override
                        public void onError(Exception error) {
                            // Stripe's exception message is passed through as is, without
                            // localization.
                            event.setErrorString(error.getMessage());
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onSuccess(Token token) {
                            event.setToken(token.getId());
                            EventBus.getDefault().post(event);
                        }
                    });

        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "doInBackground - error", ex);
            event.setErrorString(mContext.getString(R.string.card_entry_generic_error));
            EventBus.getDefault().post(event);
        }

        return null;
    }

    private static final String LOG_TAG = "GetCreditCardTokenAsyncTask";
}
