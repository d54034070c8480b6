package com.pritevan.tablet.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.library.web.ui.ShowProFeatureFragment;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.models.Plan;

import me.brendanweinstein.views.FieldHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/** Billing and Go Pro, from the program's start: drawer Settings, header Billing; pro features gate to the Go Pro screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UserBillingActivityTest {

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
        FragmentActivity screen = (FragmentActivity) host.follow(5000);
        assertEquals(6, screen.getSupportFragmentManager().findFragmentByTag(ShowProFeatureFragment.TAG).getArguments().getInt(ShowProFeatureFragment.EXTRA_FEATURE));
        assertTrue(screen.findViewById(R.id.learnWebViewProgress).isShown());
    }

    @Test
    public void theProFeatureScreenKeepsOnePageWhenTurned() throws Exception {
        host.clickSettingsHeader("pref_header_key_drafts");
        Intent intent = host.follow(5000).getIntent();
        ActivityController<ShowProFeatureActivity> turned = Robolectric.buildActivity(ShowProFeatureActivity.class, intent).setup().recreate();
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().size());
        turned.pause().stop().destroy();
    }

    private FragmentActivity goPro() throws Exception {
        host.clickSettingsHeader("com.pritevan.tablet.settings.USAGE");
        host.follow(5000);
        Activity usage = host.followDrawn(5000);
        ((com.pritevan.tablet.usage.ui.UsageActivity) usage).onRemoveSendLimitClicked();
        return (FragmentActivity) host.follow(5000);
    }

    @Test
    public void theGoProModalOpensFromTheUsageLink() throws Exception {
        FragmentActivity modal = goPro();
        assertTrue(modal instanceof GoProActivity);
        assertEquals("remove-send-limit-link-usage-pane", modal.getSupportFragmentManager().findFragmentByTag("GoProFragment").getArguments().getString(GoProFragment.EXTRA_FROM_FEATURE));
        modal.findViewById(R.id.activityWrapper).performClick();
        assertTrue(modal.isFinishing());
    }

    @Test
    public void theGoProPageLooksUpCouponsAndOpensTheCardFormWithThePlan() throws Exception {
        GoProFragment page = (GoProFragment) goPro().getSupportFragmentManager().findFragmentByTag("GoProFragment");
        // the page calls its bridge on the WebView's own thread
        String[] answers = new String[2];
        Thread bridge = new Thread(() -> {
            answers[0] = page.retrieveCoupon("SPRING20");
            answers[1] = page.retrieveCoupon("NOSUCH");
            page.startUpgrade("Pro <br>No limits", "4.99", "month", "card", "pro_monthly", "SPRING20");
        });
        bridge.start();
        host.waitFor(() -> !bridge.isAlive(), 10000);
        assertEquals(20, new JSONObject(answers[0]).getJSONObject("coupon").getInt("percentOff"));
        assertTrue(new JSONObject(answers[1]).has("coupon_error"));
        Activity form = host.follow(5000);
        assertEquals("pro_monthly", form.getIntent().<Plan>getParcelableExtra(CardEntryFragment.EXTRA_PLAN).getId());
        String shown = Host.screenText(form);
        assertTrue(shown, shown.contains("$4.99") && shown.contains("$3.99"));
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
    public void aCardRefusedWhileTheUserIsAwayFreesTheFormOnReturn() throws Exception {
        ActivityController<CardEntryActivity> away = Robolectric.buildActivity(CardEntryActivity.class, new Intent().putExtra("extra_adding_card", true)).setup();
        Activity entry = away.get();
        ((FieldHolder) entry.findViewById(R.id.cardEntryCardNumber)).getCardNumHolder().getCardField().setText("4242424242424242");
        ((EditText) entry.findViewById(R.id.cardEntryExpirationMonth)).setText("12");
        ((EditText) entry.findViewById(R.id.cardEntryExpirationYear)).setText("30");
        ((EditText) entry.findViewById(R.id.cardEntryCvc)).setText("123");
        entry.findViewById(R.id.cardEntrySubmit).performClick();
        away.pause().stop();
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        away.restart().resume();
        assertTrue(entry.findViewById(R.id.cardEntrySubmit).isShown());
        away.pause().stop().destroy();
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
        screen.findViewById(R.id.paymentMethodEdit).performClick();
        AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) expiry.findViewById(R.id.paymentMethodExpMonth)).setValue(3);
        ((NumberPicker) expiry.findViewById(R.id.paymentMethodExpYear)).setValue(2031);
        expiry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> Host.screenText(screen).contains("03/2031"), 10000);
        assertEquals(2031, billing.getJSONObject("cards").getJSONArray("data").getJSONObject(0).getInt("expYear"));
    }

    @Test
    public void cancelsTheSubscription() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open();
        host.waitFor(() -> Host.screenText(screen).contains("Active"), 10000);
        Menu menu = ((Toolbar) screen.findViewById(R.id.main_toolbar)).getMenu();
        host.waitFor(() -> menu.findItem(R.id.cancelSubscription).isVisible(), 5000);
        menu.performIdentifierAction(R.id.cancelSubscription, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> screen.findViewById(R.id.plan_error_wrapper).isShown(), 10000);
        assertTrue(Host.screenText(screen).contains("Your Pro plan expires on"));
        assertTrue(host.server.user(Host.EMAIL).billing.getJSONObject("subscription").getLong("canceledAt") > 0);
    }
}
