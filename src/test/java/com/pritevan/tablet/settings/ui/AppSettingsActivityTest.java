package com.pritevan.tablet.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pritevan.library.ui.TraceLogListActivity;
import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.messenger.ui.QuickReplyPopupActivity;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.PushEndpoints;
import standin.SettingsEndpoints;

/** Settings and logs, from the program's start: drawer Settings, then a header. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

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

    private Activity open(int headerTitle) throws Exception {
        return open(host.app.getString(headerTitle));
    }

    private Activity open(String headerKeyOrTitle) throws Exception {
        host.clickSettingsHeader(headerKeyOrTitle);
        return host.follow(5000);
    }

    /** Clicks the preference with this key as a user would on the open category screen. */
    private void click(Activity screen, String key) {
        ListView list = (ListView) ((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0).getView();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        host.settle(100);
    }

    /** The last command of this action that the stand-in relayed to the phone, or null. */
    private JSONObject phoneCommand(String action) {
        JSONArray commands = host.server.user(Host.EMAIL).phoneCommands;
        for (int i = commands.length() - 1; i >= 0; i--) {
            if (action.equals(commands.optJSONObject(i).optString("action"))) {
                return commands.optJSONObject(i);
            }
        }
        return null;
    }

    /** Another Google account on the device, with its phone linked on the stand-in, becomes the tablet's account. */
    private void switchAccount(String email) throws Exception {
        Account account = new Account(email, "com.google");
        shadowOf(AccountManager.get(host.app)).addAccount(account);
        AccountManager.get(host.app).setAuthToken(account, "ah", "ah-token-" + email);
        host.server.addAccount(email, "ah-token-" + email);
        host.server.addDevice(host.server.user(email), "phone-reg-2", "PHONE", "Phone");
        AppPreferences prefs = AppPreferences.getInstance(host.app);
        prefs.setAccountName(email);
        prefs.commit();
    }

    private Preference pref(Activity screen, String key) {
        return ((android.support.v4.preference.PreferenceFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .getFragments().get(0)).findPreference(key);
    }

    @Test
    public void theThemeAndANotificationSettingAreKept() throws Exception {
        Activity screen = open(R.string.setting_display_category);
        click(screen, "pref_key_color_theme");
        RadioGroup options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_items);
        String picked = (String) options.getChildAt(options.getChildCount() - 1).getTag();
        options.getChildAt(options.getChildCount() - 1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(AppSettingsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(picked, AppPreferences.getColorTheme(host.app));
        assertEquals(52, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("has_seen_news", -1)); // the dark-theme news is done with

        host.stopAll();
        screen = open(R.string.settingsNotifTitle);
        assertTrue(Host.screenText(screen).contains("Default (Chime)")); // the device's default sound, as no sound was chosen
        click(screen, "showNotifications");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("showNotifications", true));
        host.stopAll();
        screen = open(R.string.settingsNotifTitle);
        assertFalse(((CheckBoxPreference) pref(screen, "showNotifications")).isChecked());
    }

    @Test
    public void quickReplyTurnedOnPopsUpForATextOnceTheUserLeavesTheApp() throws Exception {
        click(open(R.string.settingsQuickReplyTitle), "showQuickReply");
        host.stopAll();
        host.push(PushEndpoints.incoming(host.server, Host.EMAIL, "+1 555-010-0001", "Lunch?"));
        host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
        assertEquals(QuickReplyPopupActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachUserSeesAndCopiesTheReferralLinkWithTheirCode() throws Exception {
        for (String email : new String[] {Host.EMAIL, "second.user@example.com"}) {
            if (!email.equals(Host.EMAIL)) {
                switchAccount(email);
            }
            Activity screen = open(R.string.referralProgramSectionTitle);
            click(screen, "pref_key_referral_link");
            String link = ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
            assertEquals("https://app-host.example/r/" + host.server.user(email).referralCode, link);
            assertTrue(Host.screenText(screen).contains(link));
            assertEquals(host.app.getString(R.string.referralLinkCopyComplete), ShadowToast.getTextOfLatestToast());
            host.stopAll();
        }
    }

    @Test
    public void clearsTheImageCacheAndTheLogs() throws Exception {
        click(open(R.string.storageAndDeletion), "pref_key_clear_image_cache");
        Activity cleared = host.follow(5000);
        assertTrue(cleared instanceof ClearImagesCacheActivity && cleared.isFinishing());
        assertEquals(host.app.getString(R.string.clear_image_cache_success), ShadowToast.getTextOfLatestToast());

        host.stopAll();
        click(open(R.string.logging), "pref_key_clear_log");
        cleared = host.follow(5000);
        assertTrue(cleared instanceof ClearLogsActivity && cleared.isFinishing());
        assertEquals(host.app.getString(R.string.clear_debug_log_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void traceLogsAreViewedAndSentToTheStandIn() throws Exception {
        Activity screen = open(R.string.logging);
        click(screen, "pref_key_debug_logging_enabled");
        Log.i("SettingsTest", false, "trace entry %d", 42);
        click(screen, "pref_key_view_log");
        Activity logs = host.follow(5000);
        assertTrue(logs instanceof TraceLogListActivity);
        // newest first: the app's own error entries may fill the screen, so the entry is found by its class
        ((android.widget.EditText) logs.findViewById(com.pritevan.library.R.id.traceListFilter)).setText("SettingsTest");
        host.waitFor(() -> Host.screenText(logs).contains("trace entry 42"), 10000);

        click(screen, "pref_key_send_log");
        Activity sending = host.follow(5000);
        host.waitFor(sending::isFinishing, 10000);
        assertEquals(host.app.getString(R.string.send_log_success), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.area(SettingsEndpoints.class).logs.get(Host.EMAIL).get(0).contains("trace entry 42"));
    }

    @Test
    public void theLogIsSentInTheBackgroundAfterSetupWhenTraceLoggingIsOn() throws Exception {
        click(open(R.string.logging), "pref_key_debug_logging_enabled");
        host.app.scheduleInitialLogSend(); // as setup does once the tablet is linked
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        host.waitFor(() -> host.server.area(SettingsEndpoints.class).logs.containsKey(Host.EMAIL), 10000);
        assertTrue(host.server.area(SettingsEndpoints.class).logs.get(Host.EMAIL).get(0).contains("MODEL="));
        // the task's LogSentReceiver hears that the log is sent and lets go of the app's broadcast manager
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> listened = (Map<?, ?>) actions.get(MyApp.getBroadcastManager());
        host.waitFor(() -> !listened.containsKey("com.pritevan.library.intent.TraceLoggingSent"), 10000);
    }

    @Test
    public void theLogIsSentWithoutThePhoneStatePermission() throws Exception {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        click(open(R.string.logging), "pref_key_debug_logging_enabled");
        host.app.scheduleInitialLogSend();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        host.waitFor(() -> host.server.area(SettingsEndpoints.class).logs.containsKey(Host.EMAIL), 10000);
        assertTrue(host.server.area(SettingsEndpoints.class).logs.get(Host.EMAIL).get(0).contains("MODEL="));
    }

    /** Picks "1 year" (pro) in the retention dialog once the stand-in's settings are shown. */
    private Activity keepForAYear() throws Exception {
        Activity screen = open(R.string.storageAndDeletion);
        host.waitFor(() -> Host.screenText(screen).contains("Keep messages for: 30 days"), 10000);
        click(screen, "pref_key_message_storage_period");
        RadioGroup options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_items);
        options.getChildAt(3).findViewById(R.id.optionRadioButton).performClick();
        return screen;
    }

    @Test
    public void aPremiumUserChangesTheRetentionDays() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = keepForAYear();
        host.waitFor(() -> Host.screenText(screen).contains("Keep messages for: 1 year"), 10000);
        assertEquals(365, host.server.user(Host.EMAIL).userSettings.getInt("num_days_keep"));
    }

    @Test
    public void aPremiumUserAsksThePhoneForADayOfOlderMessages() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        click(open(R.string.storageAndDeletion), "pref_key_sync_older_messages");
        ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sync_older_messages_items)).getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> host.app.getString(R.string.setting_updated).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        JSONObject command = phoneCommand("export_messages");
        String[] range = command.getString("action_data").split(",");
        assertEquals(86400000L, Long.parseLong(range[1]) - Long.parseLong(range[0]), 1000);
    }

    @Test
    public void aPremiumUserTurnsOnEmailSyncAndTheStandInHoldsIt() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open("pref_header_key_email_sync");
        host.waitFor(() -> host.app.getUserSettings() != null, 10000);
        click(screen, "pref_key_email_sync");
        host.waitFor(((TwoStatePreference) pref(screen, "pref_key_email_sync"))::isChecked, 10000);
        assertTrue(host.server.user(Host.EMAIL).userSettings.getJSONObject("settings_list").getString("value").contains("\"email_bridge\":\"1\""));
    }

    @Test
    public void aPremiumUserTurnsOnPhotoUploadsOnThePhone() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open(R.string.photos_videos_title);
        host.waitFor(() -> phoneCommand("get_phone_status") != null, 10000);
        host.push(PushEndpoints.phoneStatus(host.server, Host.EMAIL, 80, false)); // the phone answers
        TwoStatePreference photos = (TwoStatePreference) pref(screen, "pref_key_photos_upload");
        host.waitFor(() -> pref(screen, "pref_key_photos_videos_header") == null, 10000); // the waiting note goes
        assertTrue(photos.isEnabled() && !photos.isChecked());

        click(screen, "pref_key_photos_upload");
        host.waitFor(() -> phoneCommand("device_setting_media_sync") != null, 10000);
        assertEquals("PHOTO_ON", phoneCommand("device_setting_media_sync").getString("action_data"));
        host.push(PushEndpoints.phoneStatus(host.server, Host.EMAIL, 80, false));
        host.waitFor(photos::isChecked, 4000);
        assertEquals(host.app.getString(R.string.photo_upload_setting_enabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPremiumUserTurnsOnThePriorityRingerOnThePhone() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open(R.string.priority_ringer_title);
        host.waitFor(() -> phoneCommand("getRingAlertInfo") != null, 10000);
        host.push(PushEndpoints.ringAlertInfo(host.server, Host.EMAIL)); // the phone answers
        host.waitFor(pref(screen, "pref_key_priority_ring_alert_text")::isEnabled, 10000);
        assertTrue(Host.screenText(screen).contains("URGENT"));

        click(screen, "pref_key_priority_ringer");
        host.waitFor(() -> phoneCommand("setRingAlertInfo") != null, 10000);
        assertEquals("1|URGENT|33", phoneCommand("setRingAlertInfo").getString("action_data"));
        host.push(PushEndpoints.ringAlertInfoSet(host.server, Host.EMAIL));
        host.waitFor(((TwoStatePreference) pref(screen, "pref_key_priority_ringer"))::isChecked, 5000);
        assertEquals(host.app.getString(R.string.setting_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugAndTestHeadersAreForTestAccountsOnly() throws Exception {
        host.clickSettingsHeader("pref_header_key_debug");
        host.settle(300);
        assertNull(shadowOf(host.app).getNextStartedActivity()); // a user's settings have no Debug header
        host.stopAll();

        switchAccount("test.account01@mail.example"); // listed in TestAccountsCache
        Activity debug = open("pref_header_key_debug");
        click(debug, "prefUseDebugUrl");
        assertTrue(Host.screenText(debug).contains("https://debug-host.example"));

        host.stopAll();
        click(open("pref_header_key_test"), "pref_key_test_low_battery");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1, 10000);
        assertEquals(host.app.getString(R.string.lowBatteryNotificationTitle),
                shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aFreeUserMeetsTheGoProGateForALongRetention() throws Exception {
        keepForAYear();
        host.settle(300);
        assertTrue(host.follow(5000) instanceof ShowProFeatureActivity);
        assertEquals(30, host.server.user(Host.EMAIL).userSettings.getInt("num_days_keep"));
    }
}
