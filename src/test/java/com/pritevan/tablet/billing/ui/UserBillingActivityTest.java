package com.pritevan.tablet.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.library.web.ui.GoProFragment;
import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.library.web.ui.ShowProFeatureFragment;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.UpdatePaymentMethodEvent;
import com.pritevan.tablet.billing.models.PaymentMethod;
import com.pritevan.tablet.billing.tasks.CancelSubscriptionAsyncTask;

import de.greenrobot.event.EventBus;

import me.brendanweinstein.views.FieldHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.Host;

/** Billing and Go Pro, from the program's start: drawer Settings, header Billing; pro features gate to the Go Pro screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = UserBillingActivityTest.FirstStateWebView.class)
public class UserBillingActivityTest {

    /** A WebView restores nothing from no saved state, as Android's does (Robolectric's throws on null). */
    @Implements(WebView.class)
    public static class FirstStateWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    private Host host;

    @Before
    public void linkedTablet() throws Exception {
        host = new Host(true);
        host.linked();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private Activity open() throws Exception {
        host.clickSettingsHeader("com.pritevan.tablet.settings.BILLING");
        host.follow(5000);
        Activity screen = host.followDrawn(5000);
        assertTrue(screen instanceof UserBillingActivity);
        return screen;
    }

    private static JSONObject card(String id, String last4) throws Exception {
        return new JSONObject().put("id", id).put("fingerprint", "fp" + id).put("expMonth", 12).put("expYear", 2030)
                .put("cvcCheck", "pass").put("customer", "").put("type", "Visa").put("last4", last4).put("country", "US");
    }

    @Test
    public void aFreeUserMeetsTheGoProScreenForTheFeature() throws Exception {
        host.clickSettingsHeader("pref_header_key_drafts");
        Intent gate = shadowOf(host.app).getNextStartedActivity();
        FragmentActivity screen = (FragmentActivity) host.launch(ShowProFeatureActivity.class, gate);
        assertEquals(6, screen.getSupportFragmentManager().findFragmentByTag(ShowProFeatureFragment.TAG).getArguments().getInt(ShowProFeatureFragment.EXTRA_FEATURE));
    }

    @Test
    public void theGoProModalOpensFromTheUsageLink() throws Exception {
        host.clickSettingsHeader("com.pritevan.tablet.settings.USAGE");
        host.follow(5000);
        Activity usage = host.followDrawn(5000);
        ((com.pritevan.tablet.usage.ui.UsageActivity) usage).onRemoveSendLimitClicked();
        FragmentActivity modal = (FragmentActivity) host.follow(5000);
        assertTrue(modal instanceof GoProActivity);
        assertEquals("remove-send-limit-link-usage-pane", modal.getSupportFragmentManager().findFragmentByTag("GoProFragment").getArguments().getString(GoProFragment.EXTRA_FROM_FEATURE));
        modal.findViewById(R.id.activityWrapper).performClick();
        assertTrue(modal.isFinishing());
    }

    @Test
    public void aFreeUserSeesNoSubscription() throws Exception {
        Activity screen = open();
        host.settle(300);
        assertTrue(screen.findViewById(R.id.paymentMethodNotPro).isShown());
        assertTrue(!screen.findViewById(R.id.paymentMethodsAdd).isShown());
    }

    @Test
    public void aPremiumUserSeesThePlanAndCards() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        JSONObject billing = host.server.user(Host.EMAIL).billing;
        billing.getJSONObject("cards").put("count", 1).put("data", new JSONArray().put(card("card_1", "4242")));
        billing.put("defaultCard", "card_1");
        Activity screen = open();
        host.waitFor(() -> Host.screenText(screen).contains("4242"), 10000);
        assertTrue(Host.screenText(screen).contains("Pro"));
        assertTrue(Host.screenText(screen).contains("$4.99"));
    }

    @Test
    public void anAddedCardIsRefused() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open();
        host.waitFor(() -> screen.findViewById(R.id.paymentMethodsAdd).isShown(), 10000);
        screen.findViewById(R.id.paymentMethodsAdd).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        Activity entry = host.launch(CardEntryActivity.class, next);
        ((FieldHolder) entry.findViewById(R.id.cardEntryCardNumber)).getCardNumHolder().getCardField().setText("4242424242424242");
        ((EditText) entry.findViewById(R.id.cardEntryExpirationMonth)).setText("12");
        ((EditText) entry.findViewById(R.id.cardEntryExpirationYear)).setText("30");
        ((EditText) entry.findViewById(R.id.cardEntryCvc)).setText("123");
        entry.findViewById(R.id.cardEntrySubmit).performClick();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals("Card payments are not available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, host.server.user(Host.EMAIL).billing.getJSONObject("cards").getJSONArray("data").length());
    }

    @Test
    public void anEmptyCardNumberIsRefusedByTheForm() throws Exception {
        Activity entry = host.launch(CardEntryActivity.class, new Intent().putExtra("extra_adding_card", true));
        ((EditText) entry.findViewById(R.id.cardEntryExpirationMonth)).setText("12");
        ((EditText) entry.findViewById(R.id.cardEntryExpirationYear)).setText("30");
        ((EditText) entry.findViewById(R.id.cardEntryCvc)).setText("123");
        entry.findViewById(R.id.cardEntrySubmit).performClick();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals(entry.getString(R.string.card_entry_required_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tappingACardMakesItTheDefault() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        JSONObject billing = host.server.user(Host.EMAIL).billing;
        billing.getJSONObject("cards").put("count", 2).put("data", new JSONArray().put(card("card_1", "4242")).put(card("card_2", "1881")));
        billing.put("defaultCard", "card_1");
        Activity screen = open();
        RecyclerView list = screen.findViewById(R.id.paymentMethodsListView);
        host.waitFor(() -> list.getChildCount() == 2, 10000);
        list.getChildAt(1).performClick();
        host.waitFor(() -> "card_2".equals(billing.optString("defaultCard")), 10000);
    }

    @Test
    public void updatesACardsExpiry() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        JSONObject billing = host.server.user(Host.EMAIL).billing;
        billing.getJSONObject("cards").put("count", 1).put("data", new JSONArray().put(card("card_1", "4242")));
        Activity screen = open();
        host.waitFor(() -> Host.screenText(screen).contains("12/2030"), 10000);
        // the code's edit dialog that posts this event is missing: post it as it would
        PaymentMethod card = new PaymentMethod();
        card.setId("card_1");
        card.setExpirationMonth(3);
        card.setExpirationYear(2031);
        UpdatePaymentMethodEvent event = new UpdatePaymentMethodEvent();
        event.setOldPaymentMethod(card);
        event.setNewPaymentMethod(card);
        EventBus.getDefault().post(event);
        host.waitFor(() -> Host.screenText(screen).contains("03/2031"), 10000);
    }

    @Test
    public void cancelsTheSubscription() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open();
        host.waitFor(() -> Host.screenText(screen).contains("Active"), 10000);
        // nothing in the code starts this task: run it as its caller would
        new CancelSubscriptionAsyncTask(screen).execute();
        host.waitFor(() -> screen.findViewById(R.id.plan_error_wrapper).isShown(), 10000);
        assertTrue(host.server.user(Host.EMAIL).billing.getJSONObject("subscription").getLong("canceledAt") > 0);
    }
}
