/*
 * Collects app-wide constants (message types and sources, provider URIs, intent actions,
 * notification channel ids) and static helpers that need no instance. The server address flows
 * through setBaseUrl, which stores either a staging host or getDefaultBaseUrl into AppPreferences,
 * and getBaseUrl, which reads that stored value back. getDefaultBaseUrl in turn asks getUrlHost,
 * which checks the stored account against the test-accounts cache. Other helpers read HTTP
 * response bodies, post a general-channel notification, compute past dates and report whether an
 * account has an auth token.
 */
package com.pritevan.tablet.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.TestAccountsCache;
import com.pritevan.tablet.messenger.ui.MessagesActivity;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;

public class Texty {
    public static final String TYPE_INITIATED_FROM_PHONE = "1";
    public static final String SOURCE_INCOMING_MESSAGE_FROM_CHROME = "2";
    public static final String SOURCE_SMS_FROM_PHONE = "0";
    public static final String SOURCE_CLIENT_PHONE = "30";
    public static final String SOURCE_CLIENT_TABLET = "33";

    public static final String TYPE_SMS = "10";
    public static final String TYPE_MMS = "11";
    public static final String TYPE_ACK = "1";
    public static final String TYPE_CALLING_NOW = "80";
    public static final String TYPE_MISSED_CALL = "81";
    public static final String TYPE_REMOTE_CALL_FROM_CLIENT = "82";
    public static final String TYPE_OUTGOING_CALL = "83";
    public static final String TYPE_INCOMING_CALL_ANSWERED = "84";

    public static final String TEXTVIEW_PATH = "app";

    public static final String MMS_SMS_CONTENT_URI = "content://mms-sms";
    public static final String SMS_CONTENT_URI = "content://sms";
    public static final String SMS_MMS_INBOX_URI = "content://sms/inbox";
    public static final String SMS_MMS_OUTBOX_URI = "content://sms/sent";
    public static final String RECEIVED_MMS_CONTENT_URI = "content://mms/inbox";
    public static final String SENT_MMS_CONTENT_URI = "content://mms/sent";
    public static final String MMS_PART_URI = "content://mms/part";
    public static final String INBOX_MESSAGE = "60";
    public static final String OUTBOX_MESSAGE = "61";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String PACKAGE_TEXTY = "package:com.pritevan.tablet.notifier";
    public static final String AUTH_PERMISSION_ACTION = "com.pritevan.tablet.notifier.AUTH_PERMISSION";
    public static final String SENT = "com.pritevan.tablet.notifier.SMS_SENT";
    public static final String DELIVERED = "com.pritevan.tablet.notifier.SMS_DELIVERED";
    public static final String ACTION_ACCOUNT_CONFIGURED = "com.pritevan.tablet.notifier.ACCOUNT_CONFIGURED";
    public static final String ACTION_UPDATE_UI = "com.pritevan.tablet.notifier.UPDATE_UI";
    public static final String ACTION_CONNECTIVITY_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String WEBAPP_URL = "https://webapp.example";
    public static final String AUTH_TOKEN_TYPE = "ah";
    public static final String MIGHTY_TEXT_DATABASE_NAME = "pritevan";

    /**
     * The numeric values 1 to 6 match the message type codes of Android's SMS content provider.
     */
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String MMS_IMAGESERVE_FETCH_PATH = "/imageserve?function=fetchFile&id=";

    public static final String[] MESSAGING_APP_ACTIVITIES = {
            "com.pritevan.tablet.ui.ApplicationUIFragmentActivity",
            "com.pritevan.tablet.messenger.ui.NewMessageActivity"
    };

    public static final String ACTION_DATA_MARK_SINGLE_MESSAGE_READ = "mark_single_message_read";
    public static final String ACTION_DATA_MARK_WHOLE_THREAD_READ = "mark_whole_thread_read";

    public static final String ACTION_UPDATE_SMS_STATUS_TO_READ = "update_sms_status_to_read";

    public static final String ACTION_GET_LATEST_MESSAGES_FROM_PHONE = "get_latest_messages_from_phone";

    public static final String ACTION_SEND_SMS = "send_sms";
    public static final String ACTION_SEND_MMS = "send_mms";
    public static final String ACTION_SEND_C2DM = "send_c2dm";
    public static final String ACTION_RING_PHONE = "ring_phone";
    public static final String ACTION_CONTROL_RINGER_ON = "control_ringer_on";
    public static final String ACTION_CONTROL_RINGER_OFF = "control_ringer_off";
    public static final String ACTION_SET_ENV = "set_env";
    public static final String ACTION_MAKE_AUTOMATED_CALL = "make_automated_call";

    // Notification channels
    public static final String MESSAGES_NOTIF_CHANNEL_ID = "messages_notif_channel";
    public static final String DEFAULT_NOTIF_CHANNEL_ID = "default_notif_channel";
    public static final String GENERAL_NOTIF_CHANNEL_ID = "general_notif_channel";

    /**
     * Process-wide mutable flag with no synchronization; it starts false and nothing in this class
     * writes it.
     */
    public static boolean phoneStateIsRinging = false;

    public static final int GRACE_DAYS_FOR_FORWARDING_MESSAGES = 7;

    public static final String ACTION_PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    public static final String ACTION_PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";
    public static final String ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    public static final String MESSAGING_PACKAGE_NAME = "com.pritevan.tablet";


    public static void setBaseUrl(Context context, String env) {

        AppPreferences appPreferences = AppPreferences.getInstance(context);

        if (!env.equalsIgnoreCase("prod")) {

            appPreferences.setEnvironment("https://" + env + ".staging-host.example");
        } else {

            appPreferences.setEnvironment(getDefaultBaseUrl());
        }

        appPreferences.commit();
    }


    /**
     * Returns the production host unless all three conditions hold: an account name is stored,
     * TestAccountsCache lists it as a test account, and the debug-URL preference is on.
     */
    public static String getUrlHost() {
        String host = "app-host.example";
        AppPreferences p = AppPreferences.getInstance(MyApp.getInstance());
        String account = p.getAccountName();
        if (account != null && TestAccountsCache.getInstance().isTestAccount(account) && p.useDebugUrl()) {
            host = "debug-host.example";
        }
        return host;
    }

    /**
     * Returns an int in [min, max] from Random.nextInt() modulo the range width, with negative
     * remainders flipped positive. Example rand(1, 6): nextInt() % 6 lies in -5..5, its absolute
     * value in 0..5, so the result is 1..6. A new Random is created on each call.
     */
    public static int rand(int min, int max) {
        Random rand = new Random();
        int random = (rand.nextInt() % (max - min + 1));
        if (random < 0) {
            random = -random;
        }
        int result = min + random;
        return result;
    }

    public static String getUrlScheme() {
        return "https";
    }

    public static String getDefaultBaseUrl() {
        return Texty.getUrlScheme() + "://" + Texty.getUrlHost();
    }

    /**
     * Returns whatever setBaseUrl last stored rather than getDefaultBaseUrl, so a staging choice
     * keeps applying until it is changed.
     */
    public static String getBaseUrl() {
        AppPreferences appPreferences = AppPreferences.getInstance(MyApp.getInstance());
        return appPreferences.getEnvironment();
    }

    /**
     * Formats the current moment with Locale.US, so the full month name is always English whatever
     * the device language.
     */
    public static String getCurrentTime() {

        String date_format = "dd MMMMM yyyy, H:mm:ss:FF";
        SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Reads versionName of this app's own package; if the package manager cannot find it, logs and
     * returns the empty string.
     */
    public static String getVersion(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Texty", "version not found");
        }
        return version;
    }

    public static String getTOSLink() {
        Locale locale = Locale.getDefault();
        return constructLink(locale, "/tos");
    }

    public static String getPPLink() {
        Locale locale = Locale.getDefault();
        return constructLink(locale, "/privacy");
    }

    public static String getGOSMSIssueLink() {
        Locale locale = Locale.getDefault();
        return constructLink(locale, "/go-sms-issue");
    }

    private static String constructLink(Locale locale, String path) {
        // The locale is currently ignored.
        return "http://webapp.example" + path;
    }

    public static String getAccount(Context context) {
        AppPreferences p = AppPreferences.getInstance(context);
        return p.getAccountName();
    }

    /**
     * Reads the whole body as text, appending "\n" after every line including the last, so a body
     * "a\r\nb" becomes "a\nb\n". Any exception, including a null entity, yields the literal string
     * "Error" instead of being thrown.
     */
    public static String process(HttpResponse response) {
        try {
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            inputStream.close();
            return builder.toString();
        } catch (Exception e) {
            return "Error";
        }
    }

    /**
     * Posts one auto-cancelling notification on the general channel that opens MessagesActivity
     * when tapped.
     */
    public static void notify(Context context, String header, String body) {

        // A fixed id means each call replaces the notification from the previous call instead of
        // adding another.
        int notificationId = 77777;
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MessagesActivity.class);
        // Pins the intent to this app's own package as well as its explicit activity class.
        notificationIntent.setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 for this intent
        // and refreshes its extras; Android 12 and later require mutability to be stated
        // explicitly, here FLAG_MUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder notificationBuilder = Util.getNotificationBuilderForGeneralChannel(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_notif_white);
        notificationBuilder.setTicker(context.getString(R.string.app_name));
        notificationBuilder.setContentTitle(header);
        notificationBuilder.setContentText(body);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setWhen(System.currentTimeMillis());

        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);

    }

    /**
     * Steps back 24 hours per day from now, e.g. days = 7 subtracts 168 hours, keeping the time of
     * day.
     */
    public static Date getPastDate(int days) {
        Calendar aPostCal = Calendar.getInstance();
        aPostCal.add(Calendar.HOUR, -(24 * days));
        return aPostCal.getTime();
    }

    /**
     * True only when both the account name and the device registration id are stored and
     * AppEngineClient reports an auth token for that account; if either value is missing it
     * returns false without creating the client. Both the account name and the result are logged
     * to the database when that logging is on.
     */
    public static boolean isAccountConfigured(Context context) {

        AppPreferences appPreferences = AppPreferences.getInstance(context);

        String accountName = appPreferences.getAccountName();
        String deviceRegId = appPreferences.getDeviceRegistrationId();
        if (Log.shouldLogToDatabase()) {
            Log.db("Texty", "isAccountConfigured - accountName: " + accountName);
        }
        boolean result = false;
        if (accountName != null && deviceRegId != null) {
            System.currentTimeMillis();
            AppEngineClient apiClient = new AppEngineClient(context, accountName);
            result = apiClient.checkIfAuthTokenExists(context, accountName);
        }
        if (Log.shouldLogToDatabase()) {
            Log.db("Texty", "isAccountConfigured - isAccountConfigured: " + result);
        }
        return result;
    }

}
