/*
 * Receives the REFRESH_CONTACTS_INTENT action from two senders: a repeating alarm set by schedule
 * and an immediate broadcast sent by runNow. The alarm's intent carries showNotification but not
 * forceRefresh, so those runs must pass the two-day check in shouldDoContactRefresh. runNow sets
 * forceRefresh and skips that check. After each refresh a NOTIFY_OF_CONTACT_DB_CHANGE broadcast
 * goes out, optionally preceded by a notification.
 */
package com.pritevan.tablet.contacts.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Refreshes the contacts database from the phone, either on a schedule or on demand.
 */
public class RefreshContactsDbReceiver extends BroadcastReceiver {

    /**
     * Fetched on the first handled intent and reused by later calls on the same receiver instance.
     */
    private ContactHelper contactHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without extras are ignored. Both senders in this class always put extras, so
        // their intents get past this test.
        if (intent.getExtras() != null) {
            String action = intent.getAction();
            if (Log.shouldLogToDatabase()) {
                Log.db(RefreshContactsDbReceiver.class.getSimpleName(),
                        "onHandleIntent - action: " + action);
            }

            // When background work is not allowed, the intent is dropped with no refresh,
            // notification or change broadcast.
            boolean canRunBackgroundProcess = MyApp.getInstance().canRunBackgroundProcess();
            if (!canRunBackgroundProcess) {
                return;
            }

            if (contactHelper == null) {
                contactHelper = ContactHelper.getInstance();
            }

            //forceRefresh is set by runNow; the scheduled alarm leaves it out.
            boolean forceRefresh = intent.getBooleanExtra("forceRefresh", false);
            if (Log.shouldLogToDatabase()) {
                Log.db(RefreshContactsDbReceiver.class.getSimpleName(),
                        "onHandleIntent - forceRefresh: " + forceRefresh);
            }

            //Without forceRefresh, refresh only when enough time has passed since the last refresh.
            if (shouldDoContactRefresh(context) || forceRefresh) {
                contactHelper.refreshPhoneContactStore();

                boolean showNotification = intent.getBooleanExtra("showNotification", false);
                Boolean showVal = showNotification;
                if (Log.shouldLogToDatabase()) {
                    Log.db(RefreshContactsDbReceiver.class.getSimpleName(),
                            "onHandleIntent - showNotification: " + showVal);
                }

                if (showNotification) {
                    IncomingMessage incomingMessage = new IncomingMessage();
                    incomingMessage.setType(ApplicationConstants.MESSAGE_TYPE_INFORMATION);
                    // The notification is built as an information-type message whose
                    // cleaned-number field holds the localized "information" string rather than a
                    // phone number.
                    incomingMessage.setContactPhoneNumberClean(context.getString(R.string.information));
                    incomingMessage.setContactName(context.getString(R.string.contacts_refresh_completed_title));
                    incomingMessage.setMessageBody(context.getString(R.string.contacts_refresh_completed_message));
                    Util.generateNotification(context, incomingMessage);
                }

                // Sent after every refresh, whether or not a notification was shown.
                MyApp.getBroadcastManager().sendBroadcast(
                        new Intent("com.pritevan.tablet.receivers.NOTIFY_OF_CONTACT_DB_CHANGE"));
            }
        }
    }

    /**
     * 172800000 ms is 48 hours, matching the two-day threshold in shouldDoContactRefresh. The
     * first alarm is due at once and later ones roughly every 48 hours. Because the intent has no
     * forceRefresh, a run firing less than two days after the last refresh does nothing. RTC
     * alarms do not wake a sleeping device.
     */
    public static synchronized void schedule() {
        long triggerAtMilis = 172800000L;

        Log.i(RefreshContactsDbReceiver.class.getSimpleName(),
                "schedule - scheduling refresh of contacts in "+triggerAtMilis+" milliseconds");

        if (Log.shouldLogToDatabase()) {
            Log.db(RefreshContactsDbReceiver.class.getSimpleName(),
                    "schedule - scheduling refresh of contacts in "+triggerAtMilis+" milliseconds");
        }

        AlarmManager alarmMgr = (AlarmManager) MyApp.getInstance().getSystemService(Context.ALARM_SERVICE);

        Intent refreshIntent = new Intent("com.pritevan.tablet.receivers.REFRESH_CONTACTS_INTENT");
        refreshIntent.putExtra("showNotification", true);
        refreshIntent.setPackage(MyApp.getInstance().getPackageName());

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this intent and request code 0,
        // so each call rebuilds it with the current extras.
        int intentFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApp.getInstance(), 0,
                refreshIntent, intentFlag);

        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                triggerAtMilis, pendingIntent);
    }


    /**
     * Sends the refresh intent at once through the app's broadcast manager instead of the alarm.
     * forceRefresh is set, so the two-day check is bypassed.
     */
    public static synchronized void runNow(Context context, boolean showNotification) {
        if (Log.shouldLogToDatabase()) {
            Log.db(RefreshContactsDbReceiver.class.getSimpleName(),
                    "runNow - showNotification=" + showNotification);
        }

        Intent refreshContactsIntent = new Intent("com.pritevan.tablet.receivers.REFRESH_CONTACTS_INTENT");
        refreshContactsIntent.putExtra("forceRefresh", true);
        refreshContactsIntent.putExtra("showNotification", showNotification);
        refreshContactsIntent.setPackage(context.getPackageName());
        MyApp.getBroadcastManager().sendBroadcast(refreshContactsIntent);
    }

    /**
     * toDays truncates. Forty-seven hours since the last refresh gives 1 and returns false, while
     * 49 hours gives 2 and returns true.
     */
    private static boolean shouldDoContactRefresh(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        long lastContactRefreshTime = appPreferences.getLastContactRefreshTime();
        if (Log.shouldLogToDatabase()) {
            Log.db(RefreshContactsDbReceiver.class.getSimpleName(),
                    "shouldDoContactRefresh - lastContactRefreshTime: " + new Date(lastContactRefreshTime).toString());
        }

        long now = new Date().getTime();
        long difference = now - lastContactRefreshTime;
        Long diffInDays = TimeUnit.MILLISECONDS.toDays(difference);
        if (Log.shouldLogToDatabase()) {
            Log.db(RefreshContactsDbReceiver.class.getSimpleName(),
                    "onHandleIntent - diffInDays: " + diffInDays);
        }

        //If it has been two days since our last contact refresh, then we can go ahead and do it.
        //If not, we won't.
        if (diffInDays >= 2) {
            return true;
        } else {
            return false;
        }
    }
}
