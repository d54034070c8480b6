/*
 * Holds app-wide constants: backend and web app addresses and paths, Android SMS and MMS provider
 * URIs, string codes for message sources and types, intent action names and the database name.
 * Static helpers save the environment-specific base URL through AppPreferences and read the stored
 * account name. Others build web links, format the current time, and return the app version,
 * device id, phone number and a past date.
 */
package com.pritevan.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Constants class to define app-wide constants
 */
public class Texty
{
    /**
     * This is the value setBaseUrl stores for the "prod" environment.
     */
    public static final String BASE_DEFAULT_URL = "https://app-backend.example";
    public static final String URL_HOST = "app-backend.example";
    public static final String URL_SCHEME = "https";

    public static final String REGISTER_PATH = "/register";
    public static final String UNREGISTER_PATH = "/unregister";
    public static final String NOTIFY_PATH = "/notify";
    public static final String TEXTVIEW_PATH = "app";

    public static final String MMS_IMAGESERVE_FETCH_PATH = "/imageserve?function=fetchFile&id=";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String AUTH_TOKEN_TYPE = "ah";
    public static final String AUTH_URL = "/_ah/login";
    public static final String WHITELIST_PATH = "/whitelist";
    public static final String FORWARD_PATH = "/fwdmessage";
    public static final String IMAGE_UPLOAD_PATH = "/imageupload";
    public static final int GRACE_DAYS_FOR_FORWARDING_MESSAGES = 7;
    /**
     * Source and type codes are kept as strings, so compare them as text, not as numbers.
     */
    public static final String SOURCE_SMS_FROM_PHONE = "0";
    public static final String SOURCE_CLIENT_PHONE = "30";
    public static final String SOURCE_CLIENT_TABLET = "33";
    public static final String SOURCE_INCOMING_MESSAGE_FROM_CHROME = "2";
    public static final String TYPE_INITIATED_FROM_PHONE = "1";

    /**
     * Content URIs of the Android telephony provider, covering the combined conversation list and
     * the SMS and MMS tables and folders.
     */
    public static final String MMS_SMS_CONTENT_URI = "content://mms-sms";
    public static final String SMS_CONTENT_URI = "content://sms";
    public static final String MMS_CONTENT_URI = "content://mms";
    public static final String MMS_PART_URI = "content://mms/part";
    public static final String SENT_MMS_CONTENT_URI = "content://mms/sent";
    public static final String RECEIVED_MMS_CONTENT_URI = "content://mms/inbox";
    public static final String SMS_MMS_INBOX_URI = "content://sms/inbox";
    public static final String SMS_MMS_OUTBOX_URI = "content://sms/sent";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String INBOX_MESSAGE = "60";
    public static final String OUTBOX_MESSAGE = "61";
    public static final String TYPE_SMS = "10";
    public static final String TYPE_MMS = "11";

    public static final String TYPE_ACK = "1";
    public static final String TYPE_OUTGOING_CALL = "83";
    public static final String TYPE_CALLING_NOW = "80";
    public static final String TYPE_MISSED_CALL = "81";
    public static final String TYPE_REMOTE_CALL_FROM_CLIENT = "82";
    public static final String TYPE_INCOMING_CALL_ANSWERED = "84";

    /**
     * Same numeric values as the message type column of the Android SMS provider.
     */
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;
    public static final String WEBAPP_URL = "https://webapp.example";

    /**
     * SENT and DELIVERED are full action names under the notifier package namespace, unlike the
     * short ACTION_ names below.
     */
    public final static String SENT = "com.pritevan.tablet.notifier.SMS_SENT";
    public final static String DELIVERED = "com.pritevan.tablet.notifier.SMS_DELIVERED";

    public static final String ACTION_ACCOUNT_CONFIGURED = "com.pritevan.tablet.notifier.ACCOUNT_CONFIGURED";
    public static final String ACTION_UPDATE_UI = "com.pritevan.tablet.notifier.UPDATE_UI";
    public static final String ACTION_MAKE_AUTOMATED_CALL = "make_automated_call";
    public static final String ACTION_RING_PHONE = "ring_phone";
    public static final String ACTION_SET_ENV = "set_env";
    public static final String ACTION_CONTROL_RINGER_ON = "control_ringer_on";
    public static final String ACTION_CONTROL_RINGER_OFF = "control_ringer_off";
    public static final String ACTION_SEND_SMS = "send_sms";
    public static final String ACTION_SEND_MMS = "send_mms";
    public static final String ACTION_UPDATE_SMS_STATUS_TO_READ = "update_sms_status_to_read";
    public static final String ACTION_GET_LATEST_MESSAGES_FROM_PHONE = "get_latest_messages_from_phone";
    public static final String ACTION_DATA_MARK_SINGLE_MESSAGE_READ = "mark_single_message_read";
    public static final String ACTION_DATA_MARK_WHOLE_THREAD_READ = "mark_whole_thread_read";
    /**
     * This action and the three package actions below repeat the platform's own broadcast action
     * strings, so they must match exactly.
     */
    public static final String ACTION_CONNECTIVITY_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_SEND_C2DM = "send_c2dm";
    public static final String ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    public static final String ACTION_PACKAGE_INSTALL = "android.intent.action.PACKAGE_INSTALL";
    /**
     * Written in the "package:" URI form the platform uses for package-scoped intent data.
     */
    public static final String PACKAGE_TEXTY = "package:com.pritevan.tablet.notifier";

    public static final String AUTH_PERMISSION_ACTION = "com.pritevan.tablet.notifier.AUTH_PERMISSION";

    public static final String MIGHTY_TEXT_DATABASE_NAME = "pritevan";


    /**
     * Mutable static flag visible to the whole process; nothing in this class sets or reads it.
     */
    public static boolean phoneStateIsRinging = false;

    public static void setBaseUrl(Context context, String baseUrl)
    {

        AppPreferences prefs = AppPreferences.getInstance(context);
        if (!baseUrl.equalsIgnoreCase("prod")) {
            baseUrl = "https://" + baseUrl + ".app-backend.example";
            prefs.setEnvironment(baseUrl);
        }
        else {
            prefs.setEnvironment(BASE_DEFAULT_URL);
        }
        prefs.commit();
    }

    public static String getBaseUrl() {
        return "";
    }

    /**
     * Builds a new Locale.US formatter on each call, so concurrent callers share no formatter
     * state.
     */
    public static String getCurrentTime() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMMMM yyyy, H:mm:ss:FF", Locale.US);
        Date now = Calendar.getInstance().getTime();
        return sdfDate.format(now);
    }

    /**
     * Returns the installed package's versionName; when the package lookup fails, it logs and
     * returns the empty initial value.
     */
    public static String getVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo pInfo;
        String version = "";
        try {
            pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            LibraryLog.e(context.getPackageName(), "Texty", "version not found");
        }

        return version;
    }

    /**
     * Reads straight from TelephonyManager, which needs the phone-state permission on the device.
     */
    public static String getDeviceId(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static String getPhoneNum(Context context) {
        String phoneNum = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();

        return phoneNum;
    }

    /**
     * The three link getters differ only in the path they pass to constructLink.
     */
    public static String getTOSLink() {
        return constructLink(Locale.getDefault(), "/tos");
    }

    public static String getPPLink() {
        return constructLink(Locale.getDefault(), "/privacy");
    }

    public static String getGOSMSIssueLink() {
        return constructLink(Locale.getDefault(), "/go-sms-issue");
    }

    private static String constructLink(Locale locale, String serviceName) {
        return "http://webapp.example" + serviceName;
    }

    /**
     * Returns null when no account name has been saved.
     */
    public static String getAccount(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        return prefs.getAccountName();
    }

    /**
     * Moves back 24 hours per day using Calendar.HOUR, so 7 days gives 168 hours before now; a
     * negative count moves forward.
     */
    public static Date getPastDate(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -24 * days);
        return cal.getTime();

    }
}
