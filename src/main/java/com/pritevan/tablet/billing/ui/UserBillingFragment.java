/*
 * Shows the signed-in user's subscription plan and saved payment methods, and lets them add a
 * card, edit a card or choose a default card. When the view is created it checks whether the user
 * is premium. Users who are not premium see only a link text that asks the host to show the
 * upgrade modal. Premium users trigger a background fetch whose result arrives as a
 * UserBillingInfoRetrievedEvent. Events on the EventBus, received between onStart and onStop,
 * drive the rest: request events start background tasks behind a loading dialog, and result events
 * dismiss it and then refetch, patch the cached billing info or show the error text. The host
 * activity must implement the listener interface (checked in onAttach), and it receives the
 * billing info each time the payment list is rebuilt.
 */
package com.pritevan.tablet.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.CreditCardSetAsDefaultEvent;
import com.pritevan.tablet.billing.events.PaymentMethodUpdatedEvent;
import com.pritevan.tablet.billing.events.SetDefaultCreditCardEvent;
import com.pritevan.tablet.billing.events.SubscriptionCancelledEvent;
import com.pritevan.tablet.billing.events.UpdatePaymentMethodEvent;
import com.pritevan.tablet.billing.events.UserBillingInfoRetrievedEvent;
import com.pritevan.tablet.billing.models.Discount;
import com.pritevan.tablet.billing.models.Plan;
import com.pritevan.tablet.billing.models.Subscription;
import com.pritevan.tablet.billing.models.UserBillingInfo;
import com.pritevan.tablet.billing.tasks.GetUserBillingInfoAsyncTask;
import com.pritevan.tablet.billing.tasks.SetDefaultCreditCardAsyncTask;
import com.pritevan.tablet.billing.tasks.UpdatePaymentMethodAsyncTask;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Views found in onCreateView are kept as fields so that event handlers running later can toggle
 * and fill them, which means those handlers rely on onCreateView having already run.
 */
public class UserBillingFragment extends AppFragment {

    /**
     * Holds the last billing info from a successful fetch and is null until then; the cancellation
     * handler, the default-card handler and the payment list builder all read it.
     */
    private UserBillingInfo mUserBillingInfo;
    /**
     * Host activity, assigned in onAttach; the not-pro link click and every payment list rebuild
     * call into it.
     */
    private UserBillingFragmentListener mFragmentListener;

    private View mDivider1;
    private View mProgressWrapper;
    private View mPlanErrorWrapper;
    private TextView mPlanErrorTextView;
    private TextView mPlanInfoHeader;
    private TextView mPlanInfoLabel;
    private TextView mPlanPriceLabel;
    private TextView mPlanStatusLabel;
    private TextView mPaymentMethodsHeader;
    private TextView mPaymentMethodsAdd;
    private TextView mPlanInfoValue;
    private TextView mPlanPriceValue1;
    private TextView mPlanPriceValue2;
    private View mPlanPriceStrikeThrough;
    private TextView mPlanStatusValue;
    private TextView mPlanPaymentLabel;
    private TextView mPlanPaymentValue;
    private TextView mPlanPromoLabel;
    private TextView mPlanPromoValue;
    private TextView mPaymentNotPro;

    private RecyclerView mPaymentsListView;

    /**
     * The host activity must open the upgrade modal for a given source tag and accept the latest
     * billing info.
     */
    public interface UserBillingFragmentListener {
        void showGoProModal(String fromLocation);

        void setUserBillingInfo(UserBillingInfo userBillingInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_user_billing, container, false);

        mDivider1 = view.findViewById(R.id.divider1);
        mProgressWrapper = view.findViewById(R.id.progressWrapper);
        mPlanErrorWrapper = view.findViewById(R.id.plan_error_wrapper);
        mPlanErrorTextView = view.findViewById(R.id.plan_error);
        mPlanInfoHeader = view.findViewById(R.id.planInfoHeader);
        mPlanInfoLabel = view.findViewById(R.id.planInfoLabel);
        mPlanPriceLabel = view.findViewById(R.id.planPriceLabel);
        mPlanStatusLabel = view.findViewById(R.id.planStatusLabel);
        mPaymentMethodsHeader = view.findViewById(R.id.paymentMethodsHeader);

        mPlanInfoValue = view.findViewById(R.id.planInfoValue);
        mPlanPriceValue1 = view.findViewById(R.id.planPriceValue1);
        mPlanPriceValue2 = view.findViewById(R.id.planPriceValue2);
        mPlanPriceStrikeThrough = view.findViewById(R.id.planPriceStrikeThrough);
        mPlanPaymentLabel = view.findViewById(R.id.planPaymentLabel);
        mPlanPaymentValue = view.findViewById(R.id.planPaymentValue);
        mPlanStatusValue = view.findViewById(R.id.planStatusValue);
        mPlanPromoLabel = view.findViewById(R.id.planPromoLabel);
        mPlanPromoValue = view.findViewById(R.id.planPromoValue);

        mPaymentMethodsAdd = view.findViewById(R.id.paymentMethodsAdd);
        // Opens the card-entry activity, whose result comes back through onActivityResult.
        mPaymentMethodsAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCreditCardModal();

            }
        });

        mPaymentsListView = view.findViewById(R.id.paymentMethodsListView);
        mPaymentsListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mPaymentNotPro = view.findViewById(R.id.paymentMethodNotPro);
        // The not-pro string is parsed as HTML, and the helper receives the parsed text plus a
        // one-element span array; a click on that span asks the host to show the upgrade modal
        // tagged billing-tab-link.
        Spanned text = Html.fromHtml(getString(R.string.pref_billing_not_pro));
        ClickableSpan notProSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Log.v("UserBillingFragment", "onClick - called");
                mFragmentListener.showGoProModal("billing-tab-link");
            }
        };
        ClickableSpan [] spans = new ClickableSpan[1];
        spans[0] = notProSpan;
        Util.addClickableSpanToUnderlinedArea(mPaymentNotPro, text, spans);

        // Runs the premium check and, for premium users, the fetch as soon as the views exist.
        getUserBillingInfo();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here with a ClassCastException,
            // rather than with a later failure on first use of the listener.
            mFragmentListener = (UserBillingFragmentListener) activity;
        } catch (Exception e) {
            throw new ClassCastException("parent activity must implement UserBillingFragmentListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return with code 101, the code used by showAddCreditCardModal, reloads
        // billing info; every other result goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    getUserBillingInfo();
                    return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering with priority 1 delivers events to this fragment before subscribers of lower
        // priority; because it unregisters in onStop, events posted while the fragment is stopped
        // are not handled here.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Collapses every plan and payment view and shows only the not-pro link text; used for users
     * who are not premium and when the fetched info has an empty id.
     */
    private void showPromoString() {
        mDivider1.setVisibility(View.GONE);
        mPlanInfoHeader.setVisibility(View.GONE);
        mPlanInfoLabel.setVisibility(View.GONE);
        mPlanPriceLabel.setVisibility(View.GONE);
        mPlanStatusLabel.setVisibility(View.GONE);
        mPaymentMethodsHeader.setVisibility(View.GONE);
        mPaymentMethodsAdd.setVisibility(View.GONE);
        mPlanInfoValue.setVisibility(View.GONE);
        mPlanPriceValue1.setVisibility(View.GONE);
        mPlanPriceValue2.setVisibility(View.GONE);
        mPlanPriceStrikeThrough.setVisibility(View.GONE);
        mPlanPaymentLabel.setVisibility(View.GONE);
        mPlanPaymentValue.setVisibility(View.GONE);
        mPlanStatusValue.setVisibility(View.GONE);
        mPlanPromoLabel.setVisibility(View.GONE);
        mPlanPromoValue.setVisibility(View.GONE);
        mPaymentMethodsAdd.setVisibility(View.GONE);
        mPaymentNotPro.setVisibility(View.VISIBLE);
    }

    /**
     * A null user info counts as not premium and shows the promo text. Premium users get the promo
     * text hidden and the spinner shown, and the spinner stays until UserBillingInfoRetrievedEvent
     * arrives.
     */
    private void getUserBillingInfo() {
        boolean proUser = false;
        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if (userInfo != null) {
            if (userInfo.isPremiumUser())
                proUser = true;
        }

        if (proUser) {
            mPaymentNotPro.setVisibility(View.GONE);
            mProgressWrapper.setVisibility(View.VISIBLE);
            new GetUserBillingInfoAsyncTask(getActivity()).execute();
        }
        else {
            showPromoString();
        }
    }

    /**
     * Shows the loading dialog and starts the update task with the old and new payment methods;
     * the PaymentMethodUpdatedEvent handler dismisses that dialog.
     */
    public void onEvent(UpdatePaymentMethodEvent event) {
        showLoadingDialog();
        new UpdatePaymentMethodAsyncTask(getActivity(), event.getOldPaymentMethod(), event.getNewPaymentMethod()).execute();
    }

    /**
     * On success, records analytics with the current plan id, which needs mUserBillingInfo from an
     * earlier fetch, then refetches so the cancelled state is displayed; on error, shows the
     * message.
     */
    public void onEventMainThread(SubscriptionCancelledEvent event) {
        dismissLoadingDialog();

        if (TextUtils.isEmpty(event.getErrorString())) {
            Analytics.get().addData("Plan", mUserBillingInfo.getSubscription().getPlan().getId()).addData("os", "Android").recordKissMetricsEvent("Pro-User-Cancelled");
            Analytics.get().logIntercomEvent("Pro-User-Cancelled");
            getUserBillingInfo();
        }
        else
            showMessage(getString(R.string.error), event.getErrorString());
    }

    /**
     * Success refetches everything rather than patching the cached info; an error string is shown
     * in a dialog.
     */
    public void onEventMainThread(PaymentMethodUpdatedEvent event) {
        dismissLoadingDialog();

        if (TextUtils.isEmpty(event.getErrorString())) {
            Analytics.get().recordKissMetricsEvent("billing-card-edit-exp-date");
            Toast.makeText(getActivity(), R.string.payment_method_successfully, Toast.LENGTH_LONG).show();
            getUserBillingInfo();
        }
        else
            showMessage(getString(R.string.error), event.getErrorString());
    }

    /**
     * Unlike the other result handlers, success patches the cached info with the new default card
     * and rebuilds only the list, with no refetch. If nothing has been fetched yet, success does
     * nothing beyond closing the dialog.
     */
    public void onEventMainThread(CreditCardSetAsDefaultEvent event) {
        dismissLoadingDialog();

        if (TextUtils.isEmpty(event.getErrorString())) {
            if (mUserBillingInfo != null) {
                Toast.makeText(getActivity(), R.string.default_card_updated, Toast.LENGTH_LONG).show();

                mUserBillingInfo.setDefaultCard(event.getNewDefaultCard());

                updatePaymentMethodList();
            }
        }
        else
            showMessage(getString(R.string.error), event.getErrorString());
    }

    /**
     * Starts the set-default task behind the loading dialog; the CreditCardSetAsDefaultEvent
     * handler dismisses it.
     */
    public void onEventMainThread(SetDefaultCreditCardEvent event) {
        showLoadingDialog();
        new SetDefaultCreditCardAsyncTask(getActivity(), event.getPaymentMethod()).execute();
    }

    /**
     * Fills the plan section from the fetched info; the spinner is hidden whether or not the fetch
     * succeeded.
     */
    public void onEventMainThread(UserBillingInfoRetrievedEvent event) {

        mProgressWrapper.setVisibility(View.GONE);

        if (TextUtils.isEmpty(event.getErrorString())) {
            mUserBillingInfo = event.getUserBillingInfo();

            // An empty id means there is no billing record, so the not-pro view is shown and the
            // rest of the rendering is skipped.
            if (TextUtils.isEmpty(mUserBillingInfo.getId())) {
                showPromoString();
                return;
            }

            Subscription subscription = mUserBillingInfo.getSubscription();
            Plan plan = subscription.getPlan();

            // Timestamps are treated as Unix seconds, so each is multiplied by 1000L, making the
            // product a long, and then formatted as full month name, day and four-digit year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");

            String lowerCaseIntervalString = dateFormat.format(new Date((subscription.getStart() * 1000L)));
            String valueStr = getString(R.string.plan_info_signed_up, plan.getName(), lowerCaseIntervalString);
            mPlanInfoValue.setText(valueStr);

            // A discount counts as a promo if it ends after the current billing period, or if it
            // has no end (0) but carries a coupon id. For example, period end 1000 with discount
            // end 2000 gives a promo, while a discount end of 500 gives none.
            Discount discount = mUserBillingInfo.getDiscount();
            boolean promo = false;
            if (discount.getEnd() > subscription.getCurrentPeriodEnd())
                promo = true;
            if (discount.getEnd() == 0) {
                if (!TextUtils.isEmpty(discount.getCoupon().getId())) {
                    promo = true;
                }
            }
            Log.v("UserBillingFragment","onEventMainThread - isPromo: " + promo + ", discount end: " + discount.getEnd());
            if (Log.shouldLogToDatabase()) {
                Log.db("UserBillingFragment", "onEventMainThread - isPromo: " + promo + ", discount end: " + discount.getEnd());
            }
            if (promo) {
                // Plan amounts are in cents. For example, amount 999 with 20 percent off puts
                // $9.99 in the first label with the strike-through view shown, then 9.99 - 0.2 *
                // 9.99 = 7.992, formatted as $7.99 with the interval in the second label.
                double amount = (plan.getAmount() * 0.01);
                double discountPercent = discount.getCoupon().getPercentOff();
                double discountedAmount = amount - ((discountPercent * 0.01) * amount);
                mPlanPriceValue1.setText(NumberFormat.getCurrencyInstance(Locale.US).format(amount));
                mPlanPriceValue1.setVisibility(View.VISIBLE);
                valueStr = getString(R.string.plan_price_value, NumberFormat.getCurrencyInstance(Locale.US).format(discountedAmount), plan.getInterval());
                mPlanPriceValue2.setText(" " + valueStr);
                mPlanPriceValue2.setVisibility(View.VISIBLE);
                mPlanPriceStrikeThrough.setVisibility(View.VISIBLE);
            }
            else {
                // Without a promo, one label shows the full price (999 becomes $9.99 with the
                // interval). The second label and the strike-through are hidden so that an earlier
                // promo rendering does not linger.
                valueStr = getString(R.string.plan_price_value, NumberFormat.getCurrencyInstance(Locale.US).format(plan.getAmount() * 0.01), plan.getInterval());
                mPlanPriceValue1.setText(valueStr);
                mPlanPriceValue1.setVisibility(View.VISIBLE);
                mPlanPriceValue2.setVisibility(View.GONE);
                mPlanPriceStrikeThrough.setVisibility(View.GONE);
            }

            // A cancelled subscription shows the expiration message with the period end date and
            // hides the next-payment row and the add-card link. Otherwise, past_due and unpaid
            // hide the next-payment row, and any other status shows the period end date there.
            long cancelledAt = subscription.getCanceledAt();
            String status = subscription.getStatus();
            String dateStr = dateFormat.format(new Date((subscription.getCurrentPeriodEnd() * 1000L)));
            if (cancelledAt > 0) {
                mPlanErrorWrapper.setVisibility(View.VISIBLE);
                mPlanPaymentLabel.setVisibility(View.GONE);
                mPlanPaymentValue.setVisibility(View.GONE);

                String messageString = getString(R.string.pro_expiration_message, dateStr);
                mPlanErrorTextView.setText(messageString);
                mPaymentMethodsAdd.setVisibility(View.GONE);
            }
            else {
                mPlanErrorWrapper.setVisibility(View.GONE);
                if (status.equals("past_due") || status.equals("unpaid")) {
                    mPlanPaymentLabel.setVisibility(View.GONE);
                    mPlanPaymentValue.setVisibility(View.GONE);
                }
                else {
                    mPlanPaymentLabel.setVisibility(View.VISIBLE);
                    mPlanPaymentValue.setVisibility(View.VISIBLE);
                    mPlanPaymentValue.setText(dateStr);
                }
            }

            // past_due and unpaid get their own strings in bold, opaque red (0xFFFF0000); any
            // other status is shown as received with its first letter capitalised, so active
            // becomes Active.
            if (status.equals("past_due")) {
                mPlanStatusValue.setText(R.string.user_billing_status_pastdue);
                mPlanStatusValue.setTextColor(0xFFFF0000);
                mPlanStatusValue.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else if (status.equals("unpaid")) {
                mPlanStatusValue.setText(R.string.user_billing_status_unpaid);
                mPlanStatusValue.setTextColor(0xFFFF0000);
                mPlanStatusValue.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else {
                StringBuilder stringBuilder = new StringBuilder(subscription.getStatus());
                String capStr = stringBuilder.substring(0, 1).toUpperCase();
                stringBuilder.replace(0, 1, capStr);
                mPlanStatusValue.setText(stringBuilder.toString());
            }

            // The promo end date row appears only for a promo that has a real end, so an
            // open-ended coupon promo (end 0) still shows the discounted price but no end date.
            if (promo && discount.getEnd() > 0) {
                dateStr = dateFormat.format(new Date((discount.getEnd() * 1000L)));
                mPlanPromoValue.setText(dateStr);
                mPlanPromoValue.setVisibility(View.VISIBLE);
                mPlanPromoLabel.setVisibility(View.VISIBLE);
            }
            else {
                mPlanPromoValue.setVisibility(View.GONE);
                mPlanPromoLabel.setVisibility(View.GONE);
            }

            // Rebuilding the list also passes the newly fetched info to the host.
            updatePaymentMethodList();
        }
        else
            showMessage(getString(R.string.error), event.getErrorString());

        EventBus.getDefault().cancelEventDelivery(event);
    }

    /**
     * Builds a fresh adapter from the cached info on every call, passing the default card along
     * with the list, and needs mUserBillingInfo to be non-null.
     */
    private void updatePaymentMethodList() {
        List paymentMethods = mUserBillingInfo.getPaymentMethods();
        PaymentMethodArrayAdapter adapter = new PaymentMethodArrayAdapter(
                getActivity(),
                mUserBillingInfo.getDefaultCard(),
                paymentMethods);

        mPaymentsListView.setAdapter(adapter);
        mFragmentListener.setUserBillingInfo(mUserBillingInfo);


    }

    /**
     * The extra tells the card-entry screen it is adding a card; request code 101 must match the
     * case in onActivityResult, or the list will not reload after a card is added.
     */
    private void showAddCreditCardModal() {

        Intent intent = new Intent(getActivity(), CardEntryActivity.class);
        intent.putExtra("extra_adding_card", true);
        startActivityForResult(intent, 101);
    }
}
