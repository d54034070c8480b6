/*
 * Checks a card's number, expiry date and CVC with Stripe's card model in the background. It then
 * posts a CreditCardValidationCompletedEvent carrying the card, a validity flag and an error
 * string. The checks run in that order, and only the first failure is reported.
 */
package com.pritevan.tablet.billing.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.CreditCardValidationCompletedEvent;
import com.pritevan.tablet.billing.models.Card;
import com.pritevan.tablet.common.util.Log;

import de.greenrobot.event.EventBus;

public class ValidateCreditCardAsyncTask extends AsyncTask<Void, Void, Void> {

    private Card mCard;
    private Context mContext;

    public ValidateCreditCardAsyncTask(Context context, Card card) {
        mCard = card;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final CreditCardValidationCompletedEvent event = new CreditCardValidationCompletedEvent();
        event.setCard(mCard);
        String errorMessage = "";

        try {
            com.stripe.android.model.Card cardToSave = new com.stripe.android.model.Card(
                    mCard.getCardNumber(),
                    Integer.valueOf(mCard.getCardExpirationMonth()),
                    Integer.valueOf(mCard.getCardExpirationYear()),
                    mCard.getCvc());


            if (!cardToSave.validateNumber()) {
                errorMessage = mContext.getString(R.string.card_entry_invalid_number);
            }
            else if (!cardToSave.validateExpiryDate()) {
                errorMessage = mContext.getString(R.string.card_entry_invalid_date);
            }
            else if (!cardToSave.validateCVC()) {
                errorMessage = mContext.getString(R.string.card_entry_invalid_cvc);
            }

            // The card counts as valid only when all three checks passed and left the message
            // empty.
            event.setCardValid(TextUtils.isEmpty(errorMessage));
        }
        catch (Exception ex) {
            // Reached, for example, when the month or year is not numeric. setCardValid is then
            // skipped, and the event is still posted with the validation error.
            errorMessage = mContext.getString(R.string.card_entry_validation_error);
            Log.e(LOG_TAG, "doInBackground - error", ex);
        }

        event.setErrorString(errorMessage);
        EventBus.getDefault().post(event);
        return null;
    }

    private static final String LOG_TAG = "ValidateCreditCardAsyncTask";
}
