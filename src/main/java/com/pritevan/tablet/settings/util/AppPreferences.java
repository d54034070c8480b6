/*
 * Reads and writes the app's settings, counters, account and notification state, mostly in the
 * default SharedPreferences file. Instance setters only stage changes on one editor that belongs
 * to that instance and is created lazily. Nothing is saved until commit() is called on the same
 * instance, and getters read the saved file, so they still return the old value until then. The
 * two cookie keys go instead to a separate SecurePreferences store, whose key is built from
 * Build.SERIAL and the account name. The static helpers open the default preferences themselves
 * and commit straight away, apart from setColorTheme, which goes through a temporary instance.
 */
package com.pritevan.tablet.settings.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.library.content.SecurePreferences;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.common.util.ThemeUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class AppPreferences {

    /**
     * These strings are the keys on disk, so renaming one makes existing installs read that
     * getter's default instead of the stored value.
     */
    private final String ENVIRONMENT_KEY = "env";
    private final String POST_INSTALL_LOGS_KEY = "postInstallLogsSent";
    private final String PHONE_STATUS_KEY = "phone_status";
    private final String ACCOUNT_NAME_KEY = "accountName";
    private final String REGISTERED_KEY = "registration";
    private final String LAST_C2DM_TIMESTAMP_KEY = "ts_last_c2dm";
    private final String NEW_USER_KEY = "newUser";
    private final String NOTIFICATIONS_USED_KEY = "notificationsUsed";
    private final String NOTIFICATION_COUNT_KEY = "notificationCount";
    private final String NOTIFICATION_MESSAGES_KEY = "notificationMessages";
    private final String AUTH_COOKIE_KEY = "authCookie";
    private final String HAS_OPENED_BEFORE_KEY = "hasAppOpenedBefore";
    private final String DEVICE_REGISTRATION_ID_KEY = "deviceRegistrationID";
    private final String PHONE_NUMBERS_STORED_COUNT_KEY = "phoneNumbersStoredCount";
    private final String LAST_CONTACT_REFRESH_TIME_KEY = "lastContactRefreshTime";
    private final String LAST_PUSH_PHONE_CONTACT_COUNT = "lastPushPhoneContactCount";
    private final String COOKIE_KEY = "cookie";
    private final String USER_SETTINGS_KEY = "user_settings";
    private final String DISPLAY_FIRST_THREAD_KEY = "displayFirstThread";
    private final String LOADED_ONCE_KEY = "loadedOnce";
    private final String APPRATER_DONT_SHOW_AGAIN_KEY = "dontshowagain";
    private final String APPRATER_LAUNCH_COUNT = "launch_count";
    private final String APPRATER_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    private final String PHONE_APK_VERSION = "phoneApkVersion";
    private final String PREF_DEBUG_ENABLED = "pref_key_debug_logging_enabled";

    private final String PREF_SHOW_NOTIFICATIONS_KEY =
            "showNotifications";
    private final String PREF_SHOW_LOW_BATTERY_NOTIFICATIONS_KEY =
            "showLowBatteryNotifications";
    private final String PREF_SHOW_FULL_BATTERY_NOTIFICATIONS_KEY =
            "showFullBatteryNotifications";

    public final static String PREF_NOTIFICATION_RINGTONE_KEY =
            "notificationRingtone";
    public final static String NOTIFICATION_RINGTONE_SILENT_VALUE =
            "silent";
    private final String PREF_SHOW_QUICK_REPLY_KEY =
            "showQuickReply";
    private final String PREF_SHOW_QUICK_REPLY_DIM_SCREEN_KEY =
            "showQuickReplyDimScreen";
    private final String PREF_SHOW_QUICK_REPLY_TIMEOUT_KEY =
            "showQuickReplyTimeoutKey";
    private final String PREF_SHOW_QUICK_REPLY_SCREEN_ON =
            "showQuickReplyScreenOn";
    private final String PREF_SHOW_QUICK_REPLY_OVER_LOCK =
            "showQuickReplyOverLock";
    private final String PREF_USE_DEBUG_URL =
            "prefUseDebugUrl";
    private final String PREF_INSTALL_REFERRAL_CODE =
            "referral_code";
    private final String PREF_INSTALL_TARGET_USER_START_PATH =
            "target_user_start_path";
    public static final String PREF_BILLING_MODE = "pref_billing_mode";
    public static final String BILLING_MODE_TEST_VALUE = "test";

    /**
     * File name passed to SecurePreferences for the cookie store, kept apart from the default
     * preferences file.
     */
    private final String PREF_SECURE_FILE = "pritevan-pref";
    private SharedPreferences sharedPreferences = null;
    private SecurePreferences securePreferences = null;
    /**
     * Holds staged writes for this instance; getEditor creates it on the first write and keeps it
     * after commit, so later writes reuse it.
     */
    private SharedPreferences.Editor editor = null;
    /**
     * Keys read and written through securePreferences instead of sharedPreferences; only the
     * constructor adds to it, putting in the two cookie keys.
     */
    private Set securedKeySet;

    public static final String COLOR_THEME = "pref_key_color_theme";

    /**
     * sharedPreferences must be assigned before getAccountName runs, because that method reads it.
     * The secure store's key is Build.SERIAL followed by the account name saved at this moment,
     * and a null name is joined as the text "null". A later setAccountName therefore does not
     * change the store of an instance that already exists.
     */
    private AppPreferences(Context context)
    {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        securedKeySet = new HashSet();
        securedKeySet.add(AUTH_COOKIE_KEY);
        securedKeySet.add(COOKIE_KEY);

        String serial = getAccountName();
        securePreferences = new SecurePreferences(context, PREF_SECURE_FILE, Build.SERIAL + serial, true);
    }

    public String getEnvironment() {
        // Falls back to Texty.getDefaultBaseUrl() when no environment has been saved.
        return sharedPreferences.getString(ENVIRONMENT_KEY, Texty.getDefaultBaseUrl());
    }
    public void setEnvironment(String environment)
    {
        // Like every instance setter, this only stages the value. It is saved by commit() on this
        // same instance, and getEnvironment returns the old value until then.
        getEditor().putString(ENVIRONMENT_KEY,environment);
    }

    public boolean getQuickReplyScreenOn()
    {
        return sharedPreferences.getBoolean(PREF_SHOW_QUICK_REPLY_SCREEN_ON, true);
    }

    public boolean getShowQuickReplyOverLock()
    {
        return sharedPreferences.getBoolean(PREF_SHOW_QUICK_REPLY_OVER_LOCK, false);
    }

    public int getQuickReplyTimeout()
    {

        // The timeout is stored as text and parsed here, so "45" gives 45 and an unset key gives
        // 30. A stored string that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        String pref = sharedPreferences.getString(PREF_SHOW_QUICK_REPLY_TIMEOUT_KEY, "30");
        return Integer.valueOf(pref);
    }

    public boolean getQuickReplyDimScreen()
    {
        return sharedPreferences.getBoolean(PREF_SHOW_QUICK_REPLY_DIM_SCREEN_KEY, false);
    }

    public long getAppRaterDateFirstLaunched()
    {
        return sharedPreferences.getLong(APPRATER_DATE_FIRST_LAUNCHED, 0);
    }
    public void setPhoneApkVersion(BigDecimal version)
    {
        // Stored as BigDecimal.toString(), so a version of 2.10 stays "2.10". getPhoneApkVersion
        // returns it as text, or "0.0" when it was never set.
        getEditor().putString(PHONE_APK_VERSION, version.toString());
    }

    public void setBillingMode(String billingMode) {
        // TextUtils.isEmpty is true for both null and "", so clearing the mode removes the key and
        // the static getBillingMode then falls back to "live".
        if (TextUtils.isEmpty(billingMode)) {
            getEditor().remove(PREF_BILLING_MODE);
        } else {
            getEditor().putString(PREF_BILLING_MODE, billingMode);
        }
    }

    public String getPhoneApkVersion()
    {
        return sharedPreferences.getString(PHONE_APK_VERSION, "0.0");
    }

    public void setAppRaterDateFirstLaunched(long value)
    {
        getEditor().putLong(APPRATER_DATE_FIRST_LAUNCHED, value);

    }

    public long getAppRaterLaunchCount()
    {
        return sharedPreferences.getLong(APPRATER_LAUNCH_COUNT, 0);
    }
    public void setAppRaterLaunchCount(long value)
    {
        getEditor().putLong(APPRATER_LAUNCH_COUNT,value);
    }

    public boolean getAppRaterDontShowAgain()
    {
        return sharedPreferences.getBoolean(APPRATER_DONT_SHOW_AGAIN_KEY, false);
    }

    public void setAppRaterDontShowAgain(boolean value)
    {
        getEditor().putBoolean(APPRATER_DONT_SHOW_AGAIN_KEY,value);
    }
    public void setLoadedOnce(boolean value)
    {
        getEditor().putBoolean(LOADED_ONCE_KEY, value);
    }

    public void setUserSettings(String settings) {
        getEditor().putString(USER_SETTINGS_KEY, settings);
    }

    public long getLastContactRefreshTime() {
        return sharedPreferences.getLong(LAST_CONTACT_REFRESH_TIME_KEY, 0);
    }

    public void setLastContactRefreshTime(long count) {
        getEditor().putLong(LAST_CONTACT_REFRESH_TIME_KEY, count);
    }

    public void setLastPushContactCount(long count) {
        getEditor().putLong(LAST_PUSH_PHONE_CONTACT_COUNT, count);
    }

    public long getLastPushContactCount() {
        return sharedPreferences.getLong(LAST_PUSH_PHONE_CONTACT_COUNT, 0);
    }

    public long getPhoneNumbersStoredCount() {
        return sharedPreferences.getLong(PHONE_NUMBERS_STORED_COUNT_KEY, 0);
    }

    public void setPhoneNumbersStoredCount(long count) {
        getEditor().putLong(PHONE_NUMBERS_STORED_COUNT_KEY, count);
    }

    public String getDeviceRegistrationId() {
        return sharedPreferences.getString(DEVICE_REGISTRATION_ID_KEY, null);
    }

    public void setDeviceRegistrationId(String registrationId) {
        // A null or empty id removes the key, so getDeviceRegistrationId returns null rather than
        // an empty string. The same pattern is used by setAccountName and setPhoneStatus.
        if (registrationId == null || TextUtils.isEmpty(registrationId)) {
            getEditor().remove(DEVICE_REGISTRATION_ID_KEY);
        } else {
            getEditor().putString(DEVICE_REGISTRATION_ID_KEY, registrationId);
        }
    }

    public boolean getHasOpenedBefore() {
        return sharedPreferences.getBoolean(HAS_OPENED_BEFORE_KEY, false);
    }

    public void setHasOpenedBefore(boolean hasOpened) {
        getEditor().putBoolean(HAS_OPENED_BEFORE_KEY, hasOpened);
    }

    public boolean getShowQuickReply()
    {
        return sharedPreferences.getBoolean(PREF_SHOW_QUICK_REPLY_KEY, false);
    }

    public String getNotificationRingtone() {
        return sharedPreferences.getString(PREF_NOTIFICATION_RINGTONE_KEY, null);
    }

    public void removeNotificationRingtone() {
        getEditor().remove(PREF_NOTIFICATION_RINGTONE_KEY);
    }

    public void setNotificationRingtone(String uri) {
        getEditor().putString(PREF_NOTIFICATION_RINGTONE_KEY, uri);
    }

    public boolean getShowNotifications() {
        return sharedPreferences.getBoolean(PREF_SHOW_NOTIFICATIONS_KEY, true);
    }

    public boolean getShowLowBatteryNotification() {
        return sharedPreferences.getBoolean(PREF_SHOW_LOW_BATTERY_NOTIFICATIONS_KEY, true);
    }

    public boolean getShowFullBatteryNotification() {
        return sharedPreferences.getBoolean(PREF_SHOW_FULL_BATTERY_NOTIFICATIONS_KEY, true);
    }

    public String getNotificationMessages() {
        return sharedPreferences.getString(NOTIFICATION_MESSAGES_KEY, "");
    }

    public void setNotificationMessage(String message) {
        // Removing the key makes getNotificationMessages return its "" default.
        if (message == null || TextUtils.isEmpty(message)) {
            getEditor().remove(NOTIFICATION_MESSAGES_KEY);
        } else {
            getEditor().putString(NOTIFICATION_MESSAGES_KEY, message);
        }
    }

    public void setNotificationCount(long count) {
        // A count of zero removes the key instead of storing 0; setNotificationsUsed does the
        // same.
        if (count == 0) {
            getEditor().remove(NOTIFICATION_COUNT_KEY);
        } else {
            getEditor().putLong(NOTIFICATION_COUNT_KEY, count);
        }
    }

    public void setNotificationsUsed(long count) {
        if (count == 0) {
            getEditor().remove(NOTIFICATIONS_USED_KEY);
        } else {
            getEditor().putLong(NOTIFICATIONS_USED_KEY, count);
        }
    }

    public void setNewUser(boolean isNew) {
        getEditor().putBoolean(NEW_USER_KEY, isNew);
    }

    public void setLastC2DMTimestamp(long timestamp) {
        getEditor().putLong(LAST_C2DM_TIMESTAMP_KEY, timestamp);
    }

    public void setRegistered(boolean isRegistered) {
        getEditor().putBoolean(REGISTERED_KEY, isRegistered);
    }

    public boolean isDebuggingEnabled() {
        return sharedPreferences.getBoolean(PREF_DEBUG_ENABLED, false);
    }

    public String getAccountName() {
        return sharedPreferences.getString(ACCOUNT_NAME_KEY, null);
    }

    public boolean useDebugUrl() {
        return sharedPreferences.getBoolean(PREF_USE_DEBUG_URL, false);
    }

    public void setAccountName(String accountName) {
        // Removing the name means the next instance built by getInstance keys its secure store
        // with "null" in place of an account name.
        if (accountName == null || TextUtils.isEmpty(accountName)) {
            getEditor().remove(ACCOUNT_NAME_KEY);
        } else {
            getEditor().putString(ACCOUNT_NAME_KEY, accountName);
        }
    }

    public String getPhoneStatus() {
        return sharedPreferences.getString(PHONE_STATUS_KEY, null);
    }

    public void setPhoneStatus(String phoneStatus) {
        if (phoneStatus == null || TextUtils.isEmpty(phoneStatus)) {
            getEditor().remove(PHONE_STATUS_KEY);
        } else {
            getEditor().putString(PHONE_STATUS_KEY, phoneStatus);
        }
    }

    public String getReferralCode() {
        return sharedPreferences.getString(PREF_INSTALL_REFERRAL_CODE, "");
    }

    public void setReferralCode(String referralCode) {
        getEditor().putString(PREF_INSTALL_REFERRAL_CODE, referralCode);
    }

    public void setTargetUserStartPath(String startPath) {
        getEditor().putString(PREF_INSTALL_TARGET_USER_START_PATH, startPath);
    }

    public String getCookie() {
        // The constructor always adds COOKIE_KEY to securedKeySet, so the cookie is read from the
        // secure store and setCookie writes there too.
        if (securedKeySet.contains(COOKIE_KEY)) {
            return securePreferences.getString(COOKIE_KEY);
        } else {
            return sharedPreferences.getString(COOKIE_KEY, "");
        }
    }

    public void setCookie(String authCookie) {
        if (securedKeySet.contains(COOKIE_KEY)) {
            // This write does not go through getEditor, so commit() does not cover it.
            securePreferences.put(COOKIE_KEY, authCookie);
        } else {
            getEditor().putString(COOKIE_KEY, authCookie);
        }
    }

    public void commit() {
        // Saves every change staged on this instance's editor, synchronously on the calling
        // thread.
        getEditor().commit();
    }

    public static AppPreferences getInstance(Context context)
    {
        // Each call builds a new object with its own editor and secure store. Changes staged on
        // one instance are not saved by another instance's commit().
        return new AppPreferences(context);
    }

    private android.content.SharedPreferences.Editor getEditor()
    {
        // The editor is created only on the first write, so an instance that is only read never
        // opens one.
        if (editor == null) {
            editor = sharedPreferences.edit();
        }

        return editor;
    }

    /**
     * This static helper uses its own editor and commits at once, so no commit() call is needed.
     * getLastTimeForFullBatteryAlert reads the same literal key and returns 0 until it is set.
     */
    public static void setLastTimeForFullBatteryAlert(Context context, long timeStamp) {
        SharedPreferences
                sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("lastTimeForFullBatteryAlert", timeStamp);
        editor.commit();
    }

    public static long getLastTimeForFullBatteryAlert(Context context) {
        SharedPreferences
                sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong("lastTimeForFullBatteryAlert", 0);
    }

    public static String getColorTheme(Context context)
    {
        SharedPreferences sharedPref =
           PreferenceManager.getDefaultSharedPreferences(context);

        // The default comes from the pref_color_theme_default string resource, so it can differ by
        // locale or configuration.
        String theme = sharedPref.getString(COLOR_THEME, context.getString(R.string.pref_color_theme_default));
        return theme;
    }

    public static void setColorTheme(Context context, String theme)
    {
        // Builds a full instance, including its secure store, only to stage the theme and commit
        // it straight away.
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        appPreferences.setColorTheme(theme);
        appPreferences.commit();
    }

    public void setColorTheme(String theme)
    {
        // ThemeUtils is called before the value is staged, so it runs even if the caller never
        // commits.
        ThemeUtils.setColorTheme(theme);
        getEditor().putString(COLOR_THEME, theme);
    }

    public static String getBillingMode(Context context) {
        SharedPreferences
                sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns "live" when the key is unset or has been removed by setBillingMode.
        String theme = sharedPref.getString(PREF_BILLING_MODE, "live");
        return theme;
    }

    public static String getBillingModeDescription(Context context, String mode) {
        // values and entries are parallel arrays: a match at index i returns entries[i], so a mode
        // equal to values[1] gives entries[1]. With no match, including a null mode, the mode is
        // returned unchanged.
        String[] values = context.getResources().getStringArray(R.array.billing_mode_values);
        String[] entries = context.getResources().getStringArray(R.array.billing_mode_entries);

        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(mode)) {
                return entries[i];
            }
        }

        return mode;
    }

    public static JSONArray getSuccessfulSentMessageArray(Context context) {
        JSONArray messagesArray = new JSONArray();
        SharedPreferences
                sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The ids are stored as JSON array text. An unset or empty value gives an empty array, and
        // text that cannot be parsed is reported to Crashlytics before an empty array is returned.
        String messagesString = sharedPref.getString(PREF_SUCCESSFULLY_SENT_MSGS, "");
        if (messagesString.length() > 0) {
            try {
                messagesArray = new JSONArray(messagesString);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return messagesArray;
    }

    public static void addMessageIdToSuccessfulSentMessageArray(Context context, String messageId) {
        // The duplicate check ignores case, so if "ABC" is already stored, adding "abc" returns
        // early and nothing is written.
        JSONArray sentMessageArray = getSuccessfulSentMessageArray(context);
        try {
            for (int i = 0; i < sentMessageArray.length(); i++) {
                if (sentMessageArray.getString(i).equalsIgnoreCase(messageId)) {
                    return;
                }
            }
        } catch (Exception e) {
            // If reading an element fails, the error is recorded and the id is still appended
            // below.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The whole array is serialized and written back with an immediate commit, replacing the
        // previous text.
        sentMessageArray.put(messageId);
        String newMessageString = sentMessageArray.toString();
        SharedPreferences
                sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_SUCCESSFULLY_SENT_MSGS, newMessageString);
        editor.commit();
    }

    /**
     * Holds the JSON array text of sent message ids. Being static final, it can be used by the
     * methods above its declaration.
     */
    public static final String PREF_SUCCESSFULLY_SENT_MSGS = "pref_successfully_sent_msgs";
    public static final String PREF_IN_APP_REVIEW_DISPLAYED = "pref_in_app_review_displayed";

    public static boolean hasInAppReviewBeenDisplayed(Context context) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Stays false until setInAppReviewBeenDisplayed stores true.
        boolean hasBeenDisplayed = sharedPref.getBoolean(PREF_IN_APP_REVIEW_DISPLAYED, false);
        return hasBeenDisplayed;
    }

    public static void setInAppReviewBeenDisplayed(Context context, boolean displayed) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_IN_APP_REVIEW_DISPLAYED, displayed);
        editor.commit();
    }
}
