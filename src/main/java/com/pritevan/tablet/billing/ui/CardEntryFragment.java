/*
 * Collects a card number, expiry date and CVC, checks them locally, then runs a chain of
 * asynchronous steps. First a validation task runs, then token creation through the Stripe client,
 * then either a billed customer is created for the chosen plan or, when no plan was passed, a new
 * payment method is added. Each step's result reaches one of the onEventMainThread handlers, which
 * starts the next step or re-enables the form and shows the error. The header shows the plan name
 * and price, with the original price struck through when a coupon lowers it. While a request runs,
 * the inputs are disabled and the submit button is hidden, which also makes the close button do
 * nothing.
 */
package com.pritevan.tablet.billing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.BilledCustomerCreatedEvent;
import com.pritevan.tablet.billing.events.CreditCardTokenRetrievedEvent;
import com.pritevan.tablet.billing.events.CreditCardValidationCompletedEvent;
import com.pritevan.tablet.billing.events.NewPaymentMethodCreatedEvent;
import com.pritevan.tablet.billing.helpers.UserBillingHelper;
import com.pritevan.tablet.billing.models.BilledCustomer;
import com.pritevan.tablet.billing.models.Card;
import com.pritevan.tablet.billing.models.Coupon;
import com.pritevan.tablet.billing.models.Plan;
import com.pritevan.tablet.billing.tasks.CreateBilledCustomerAsyncTask;
import com.pritevan.tablet.billing.tasks.CreateNewPaymentMethodAsyncTask;
import com.pritevan.tablet.billing.tasks.ValidateCreditCardAsyncTask;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.brendanweinstein.views.FieldHolder;

public class CardEntryFragment extends AppFragment {

    /**
     * Used both as the logging tag and as the fragment manager tag under which CardEntryActivity
     * adds this fragment.
     */
    public static final String TAG = "CardEntryFragment";

    /**
     * Argument keys read in onCreate and onCreateView; the adjusted amount is scaled by 0.01 for
     * display, the same as the plan amount.
     */
    public static final String EXTRA_ADJUSTEDAMOUNT = "extra_adjusted_amount";
    public static final String EXTRA_PLAN = "extra_plan";
    public static final String EXTRA_COUPON = "extra_coupon";
    public static final String EXTRA_ADDING_CARD = "extra_adding_card";
    public static final String EXTRA_FROM_FEATURE = "extra_from_feature";

    private Plan mPlan;
    private Coupon mCoupon;
    /**
     * True when the screen only adds a card; in onCreateView this overrides the plan title and
     * hides all prices.
     */
    private boolean mAddingCard;
    /**
     * Discounted price, shown only when it is positive and a coupon is present.
     */
    private int mAdjustedAmount;

    private TextView mCardEntryTitleName, mCardEntryTitlePrice1, mCardEntryTitlePrice2, mCardEntrySubmit, mCardEntryMode;
    private View mCardEntryTitlePrice1StrikeThrough;
    private EditText mCardEntryExpirationMonth;
    private EditText mCardEntryExpirationYear;
    private EditText mCardEntryCvc;
    private ProgressBar mCardEntryProgressBar;

    private CardEntryFragmentListener mCardEntryFragmentListener;

    private FieldHolder mCardEntryCardNumber;

    /**
     * Feature that led to this screen, added to each analytics event as "Feature" when it isn't
     * empty; it is read only when a plan is present.
     */
    private String mFromFeature;

    /**
     * Implemented by the hosting activity; onAttach enforces this by casting the activity.
     */
    public interface CardEntryFragmentListener {
        void upgradeComplete();
        void close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration covers onCreate to onDestroy, so results that arrive while the fragment is
        // stopped are still delivered to it.
        EventBus.getDefault().register(this);
        // A missing plan or coupon leaves the field null; a null plan sends the token to the
        // add-payment-method path instead of the billed-customer path.
        mPlan = getArguments().getParcelable(EXTRA_PLAN);
        mCoupon = getArguments().getParcelable(EXTRA_COUPON);

        if(Log.shouldLogToDatabase()) Log.db(TAG, "onCreate - coupon: " + (mCoupon != null ? mCoupon.getId() : ""));

        // Missing keys read as 0 and false, so no discount is shown and the add-card layout is not
        // forced.
        mAdjustedAmount = getArguments().getInt(EXTRA_ADJUSTEDAMOUNT);
        mAddingCard = getArguments().getBoolean(EXTRA_ADDING_CARD);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Any failure of the cast is rethrown as a ClassCastException naming the required
            // interface, so a host without the listener fails at attach time rather than at the
            // first callback.
            mCardEntryFragmentListener = (CardEntryFragmentListener) activity;
        } catch(Exception e) {
            throw new ClassCastException("Activity must implement CardEntryFragmentListener");
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the bus would keep delivering to,
        // and holding, a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_entry, container, false);

        mCardEntryTitleName = (TextView) view.findViewById(R.id.cardEntryTitleName);
        mCardEntryTitlePrice1 = (TextView) view.findViewById(R.id.cardEntryTitlePrice1);
        mCardEntryTitlePrice2 = (TextView) view.findViewById(R.id.cardEntryTitlePrice2);
        mCardEntryTitlePrice1StrikeThrough = view.findViewById(R.id.cardEntryTitlePrice1StrikeThrough);
        mCardEntryProgressBar = (ProgressBar) view.findViewById(R.id.cardEntryProgressBar);

        if(mPlan != null) {

            String planTitle = mPlan.getName();

            // Cuts the title from the character before the first "<": "Pro Monthly <b>" becomes
            // "Pro Monthly", because the -1 also drops the space before the markup.
            if(planTitle.contains("<")) {
                planTitle = planTitle.substring(0, planTitle.indexOf("<") - 1);
            }

            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);

            // The plan amount is in cents: 1999 * 0.01 formats as "$19.99", always in US currency
            // format whatever the device locale.
            String amount1 = format.format(mPlan.getAmount() * 0.01);

            mCardEntryTitleName.setText(planTitle + " ");


            // Both conditions must hold. With a plan amount of 1999 and an adjusted amount of 999,
            // the header reads the name, a struck-through "$19.99", then " $9.99". A zero adjusted
            // amount or a missing coupon hides both prices.
            if(mAdjustedAmount > 0 && mCoupon != null) {
                mCardEntryTitlePrice1.setText(amount1);
                mCardEntryTitlePrice1.setVisibility(View.VISIBLE);

                String amount2 = format.format(mAdjustedAmount * 0.01);

                mCardEntryTitlePrice2.setText(" " + amount2);
                mCardEntryTitlePrice2.setVisibility(View.VISIBLE);
                mCardEntryTitlePrice1StrikeThrough.setVisibility(View.VISIBLE);
            } else {
                mCardEntryTitlePrice1.setVisibility(View.GONE);
                mCardEntryTitlePrice2.setVisibility(View.GONE);
                mCardEntryTitlePrice1StrikeThrough.setVisibility(View.GONE);
            }
        }

        // Runs after the plan block, so the add-card mode always replaces the plan title and
        // prices.
        if(mAddingCard) {
            mCardEntryTitleName.setText(R.string.add_credit_card);
            mCardEntryTitlePrice1.setVisibility(View.GONE);
            mCardEntryTitlePrice2.setVisibility(View.GONE);
            mCardEntryTitlePrice1StrikeThrough.setVisibility(View.GONE);
        }

        mCardEntryCardNumber = ((FieldHolder) view.findViewById(R.id.cardEntryCardNumber));
        // Limits the holder to the number field; expiry and CVC come from the separate EditTexts
        // below.
        mCardEntryCardNumber.cardNumberEntryOnly();
        mCardEntryExpirationMonth = (EditText) view.findViewById(R.id.cardEntryExpirationMonth);
        mCardEntryExpirationYear = (EditText) view.findViewById(R.id.cardEntryExpirationYear);
        mCardEntryCvc = (EditText) view.findViewById(R.id.cardEntryCvc);

        mCardEntrySubmit = (TextView) view.findViewById(R.id.cardEntrySubmit);
        mCardEntrySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        mCardEntryMode = (TextView)view.findViewById(R.id.cardEntryMode);
        // The label naming the test billing mode appears only when the stored mode equals "test",
        // ignoring case.
        String billingMode = AppPreferences.getBillingMode(getActivity());
        if(billingMode.equalsIgnoreCase("test")) {
            mCardEntryMode.setVisibility(View.VISIBLE);
            String modeString = getString(R.string.card_entry_mode, AppPreferences.getBillingModeDescription(getActivity(), "test"));
            mCardEntryMode.setText(modeString);
        } else {
            mCardEntryMode.setVisibility(View.GONE);
        }

        if(mPlan != null) {

            // The feature extra is read only here, inside the plan branch, so on add-card screens
            // mFromFeature stays null and no event carries a Feature value.
            if(getArguments() != null && getArguments().containsKey(EXTRA_FROM_FEATURE)) {
                mFromFeature = getArguments().getString(EXTRA_FROM_FEATURE);
            }

            // place card entry event
            Analytics analytics = Analytics.get();
            if(!TextUtils.isEmpty(mFromFeature)) {
                analytics.addData("Feature", mFromFeature);
            }
            analytics
                    .addData("Plan", mPlan.getId())
                    .addData("Modal-Version", "v1")
                    .addData("os", "Android")
                    .recordKissMetricsEvent("Tablet-Pro-Billing-Form-Display");

        }

        // The maximum lengths come from integer resources and drive focus hopping: month moves to
        // year and year moves to CVC; the CVC field has no watcher, so focus stays there.
        int expirationMonthLength = getResources().getInteger(R.integer.card_month_maxlength);
        int expirationYearLength = getResources().getInteger(R.integer.card_year_maxlength);
        int cvcLength = getResources().getInteger(R.integer.card_cvc_maxlength);

        mCardEntryExpirationMonth.addTextChangedListener(new GoToNextFieldTextWatcher(expirationMonthLength, mCardEntryExpirationYear));
        mCardEntryExpirationYear.addTextChangedListener(new GoToNextFieldTextWatcher(expirationYearLength, mCardEntryCvc));

        ImageView closeButton = (ImageView) view.findViewById(R.id.cardEntryClose);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The submit button is hidden while a request runs and after a successful
                        // upgrade, so taps on close are ignored in those states and can't
                        // interrupt the flow.
                        if(mCardEntrySubmit.getVisibility() != View.VISIBLE){
                            return;
                        }

                        // Falls back to finishing the activity directly when no listener is set.
                        if(mCardEntryFragmentListener != null) {
                            mCardEntryFragmentListener.close();
                        } else {
                            getActivity().finish();
                        }
                    }
                }
        );

        closeButton.setImageDrawable(IconHelper.getIcon(getActivity(), MaterialIcons.md_close, android.R.color.black, 36));

        return view;
    }

    /**
     * Records a submit-attempt event for plan flows and checks only that every field is filled. It
     * then hands the card to ValidateCreditCardAsyncTask; the outcome is handled by
     * onEventMainThread(CreditCardValidationCompletedEvent).
     */
    private void submit() {

        if(mPlan != null) {
            // record cc submit attempt KM metric
            Analytics analytics = Analytics.get();
            if(!TextUtils.isEmpty(mFromFeature)) {
                analytics.addData("Feature", mFromFeature);
            }
            analytics
                    .addData("Plan", mPlan.getId())
                    .addData("Modal-Version", "v1")
                    .addData("os", "Android")
                    .recordKissMetricsEvent("tablet-pro-user-cc-submit-attempt");
        }

        String cardNumber = mCardEntryCardNumber.getCardNumHolder().getCardField().getText().toString();

        // Keeps digits only, so "4242 4242-4242 4242" becomes "4242424242424242" and separators
        // typed into the field never reach validation.
        cardNumber = cardNumber.replaceAll("[^0-9]", "");

        String cardCvc = mCardEntryCvc.getText().toString();

        // Stays 0 when the text is empty or not a number; the check below treats 0 as missing.
        int cardExpirationMonth = 0;

        try {
            cardExpirationMonth = Integer.parseInt(mCardEntryExpirationMonth.getText().toString());
        } catch (Exception e) {

        }

        int cardExpirationYear = 0;

        try {
            cardExpirationYear = Integer.parseInt(mCardEntryExpirationYear.getText().toString());
        } catch (Exception e) {

        }

        // Only emptiness and a positive month and year are tested here; a month of 13 is not
        // rejected at this point.
        if(TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(cardCvc) || cardExpirationMonth <=0 || cardExpirationYear <= 0) {
            showMessage(getString(R.string.error), getString(R.string.card_entry_required_error));
            return;
        }

        Card card = new Card();
        card.setCardNumber(cardNumber);
        card.setCvc(cardCvc);
        card.setCardExpirationMonth(cardExpirationMonth);
        card.setCardExpirationYear(cardExpirationYear);

        // Disabling the form and hiding submit before the task starts blocks a second submission
        // while this one runs.
        showSubmitProgressBar();
        new ValidateCreditCardAsyncTask(getActivity(), card).execute();
    }

    /**
     * Uses the inline progress bar when the view exists; otherwise it falls back to the shared
     * loading dialog.
     */
    private void showSubmitProgressBar() {
        if(mCardEntryProgressBar != null) {
            mCardEntryCardNumber.getCardNumHolder().getCardField().setEnabled(false);
            mCardEntryExpirationMonth.setEnabled(false);
            mCardEntryExpirationYear.setEnabled(false);
            mCardEntryCvc.setEnabled(false);
            mCardEntrySubmit.setVisibility(View.INVISIBLE);
            mCardEntryProgressBar.setVisibility(View.VISIBLE);
        } else {
            showLoadingDialog();
        }
    }

    /**
     * Passing false keeps the submit button hidden, which also keeps the close button inactive.
     * The loading dialog is dismissed in either case, which covers the fallback path of
     * showSubmitProgressBar.
     */
    private void dismissSubmitProgressBar(boolean showSubmit) {
        if(mCardEntryProgressBar != null) {
            mCardEntryCardNumber.getCardNumHolder().getCardField().setEnabled(true);
            mCardEntryExpirationMonth.setEnabled(true);
            mCardEntryExpirationYear.setEnabled(true);
            mCardEntryCvc.setEnabled(true);
            mCardEntryProgressBar.setVisibility(View.GONE);
            if(showSubmit) {
                mCardEntrySubmit.setVisibility(View.VISIBLE);
            }
        }

        dismissLoadingDialog();
    }

    /**
     * Result of the first step. An error string takes priority over the validity flag. A valid
     * card is rebuilt as a Stripe card and sent for a token, and both token outcomes are passed
     * straight to the token handler below rather than posted on the bus.
     */
    public void onEventMainThread(CreditCardValidationCompletedEvent event) {

        if(TextUtils.isEmpty(event.getErrorString())) {

            if(event.isCardValid()) {

                Card card = event.getCard();
                final CreditCardTokenRetrievedEvent ccTokenRetrievedEvent = new CreditCardTokenRetrievedEvent();

                event.setCard(card);

                try {

                    // Month and year are boxed for the Stripe card constructor; an exception from
                    // building the card or starting token creation is reported through the same
                    // handler with a generic error.
                    com.stripe.android.model.Card newCard = new com.stripe.android.model.Card(card.getCardNumber(),
                            Integer.valueOf(card.getCardExpirationMonth()),
                            Integer.valueOf(card.getCardExpirationYear()), card.getCvc());

                    String stripeKey = UserBillingHelper.getStripApiKey();
                    new Stripe(MyApp.getInstance(), stripeKey).createToken(newCard, new TokenCallback() {
                        @Override
                        public void onError(Exception e) {
                            ccTokenRetrievedEvent.setErrorString(e.getMessage());
                            onEventMainThread(ccTokenRetrievedEvent);
                        }

                        @Override
                        public void onSuccess(Token token) {
                            ccTokenRetrievedEvent.setToken(token.getId());
                            onEventMainThread(ccTokenRetrievedEvent);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "doInBackground - error", e);
                    ccTokenRetrievedEvent.setErrorString(getString(R.string.card_entry_generic_error));
                    onEventMainThread(ccTokenRetrievedEvent);
                }



            } else {
                dismissSubmitProgressBar(true);
                showMessage(getString(R.string.error), getString(R.string.card_entry_validation_error));
            }

        } else {
            dismissSubmitProgressBar(true);
            showMessage(getString(R.string.error), event.getErrorString());
        }
    }

    /**
     * Second step. With a plan, the token becomes a billed customer for that plan, including the
     * coupon id when there is one; without a plan, it becomes a new payment method. On failure the
     * form is re-enabled and, for plan flows, a failed charge-status event is logged.
     */
    public void onEventMainThread(CreditCardTokenRetrievedEvent event) {

        if(TextUtils.isEmpty(event.getErrorString())) {
            String token = event.getToken();

            if(mPlan != null) {
                // record cc-submitted-to-stripe-for-pro-sign-up KM metric
                Analytics analytics = Analytics.get();
                if(!TextUtils.isEmpty(mFromFeature)) {
                    analytics.addData("Feature", mFromFeature);
                }
                analytics
                        .addData("Plan", mPlan.getId())
                        .addData("Modal-Version", "v1")
                        .addData("os", "Android")
                        .addData("charge-status", "success")
                        .recordKissMetricsEvent("cc-submitted-to-stripe-for-pro-sign-up");

                BilledCustomer billedCustomer = new BilledCustomer();
                billedCustomer.setBillingProvider("stripe");
                billedCustomer.setMode(UserBillingHelper.getBillingMode());
                billedCustomer.setPlanId(mPlan.getId());
                billedCustomer.setTokenId(token);
                billedCustomer.setCouponCode(mCoupon != null ? mCoupon.getId() : null);
                new CreateBilledCustomerAsyncTask(getActivity(), billedCustomer).execute();
            } else {
                new CreateNewPaymentMethodAsyncTask(getActivity(), token).execute();
            }


        } else {
            dismissSubmitProgressBar(true);
            showMessage(getString(R.string.error), event.getErrorString());

            if(mPlan != null) {
                // record cc-submitted-to-stripe-for-pro-sign-up KM metric
                Analytics analytics = Analytics.get();
                if(!TextUtils.isEmpty(mFromFeature)) {
                    analytics.addData("Feature", mFromFeature);
                }
                analytics
                        .addData("Plan", mPlan.getId())
                        .addData("Modal-Version", "v1")
                        .addData("os", "Android")
                        .addData("charge-status", "failed")
                        .recordKissMetricsEvent("cc-submitted-to-stripe-for-pro-sign-up");
            }
        }
    }

    /**
     * Final step of the add-card flow: on success it sets RESULT_OK on the host and finishes it,
     * so the caller can tell that a card was added.
     */
    public void onEventMainThread(NewPaymentMethodCreatedEvent event) {
        if(TextUtils.isEmpty(event.getErrorString())) {
            Analytics.get().recordKissMetricsEvent("billing-card-added");
            dismissSubmitProgressBar(true);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            dismissSubmitProgressBar(true);
            showMessage(getString(R.string.error), event.getErrorString());
        }
    }

    /**
     * Final step of the upgrade flow. On success it resets the cached user info and marks it
     * uninitialized, then re-enables the fields with submit still hidden. It records a sign-up
     * event for plan flows and finally tells the listener the upgrade is complete.
     */
    public void onEventMainThread(BilledCustomerCreatedEvent event) {
        if(TextUtils.isEmpty(event.getErrorString())) {

            String accountName = AppPreferences.getInstance(getActivity()).getAccountName();

            if(Log.shouldLogToDatabase()) Log.db(TAG, "onEventMainThread - Billed Customer Created: " + event.getUserBillingInfo().getId());

            // reset user info
            UserInfoHelper.resetUserInfo();
            MyApp.getInstance().setLastUserInfoInitialized(false);

            dismissSubmitProgressBar(false);

            if(mPlan != null) {
                // record pro sign-up KM metric and Intercom event
                Map<String, String> identifyMap = new HashMap<String, String>();
                Analytics analytics = Analytics.get();
                if(!TextUtils.isEmpty(mFromFeature)) {
                    analytics.addData("Feature", mFromFeature);
                }
                analytics
                        .addData("Plan", mPlan.getId())
                        .addData("Modal-Version", "v1")
                        .addData("os", "Android")
                        .recordKissMetricsEvent("Tablet-Pro-User-Signed-Up")
                        .logIntercomEvent("Pro-User-Signed-Up");
            }
            // Called even when mPlan is null; in CardEntryActivity this shows the upgrade dialog
            // and restarts the app.
            mCardEntryFragmentListener.upgradeComplete();
        } else {
            dismissSubmitProgressBar(true);
            showMessage(getString(R.string.error), event.getErrorString());
        }
    }

    /**
     * Moves focus when the text length reaches exactly the maximum. With a maximum of 2, typing
     * "1" stays in the month field and "12" jumps to the year; other lengths never move focus.
     */
    private class GoToNextFieldTextWatcher implements TextWatcher {

        private int mMaxLength;
        private View mNextView;

        public GoToNextFieldTextWatcher(int maxLength, View nextView) {
            mMaxLength = maxLength;
            mNextView = nextView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() == mMaxLength) {
                // A null next view turns the watcher into a no-op.
                if(mNextView != null) {
                    mNextView.requestFocus();
                }
            }
        }
    }

}
