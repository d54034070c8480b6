/*
 * Polls the phone's status. schedule sets an inexact repeating alarm that broadcasts to this
 * receiver, and each broadcast sends a GET_PHONE_STATUS request off the main thread. If the reply
 * text contains DEVICE_NOT_REGISTERED, a PhoneStatusRequestErrorEvent is posted on the default
 * EventBus for subscribers to handle.
 */
package com.pritevan.tablet.common.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.contants.SendAction;
import com.pritevan.tablet.common.events.PhoneStatusRequestErrorEvent;
import com.pritevan.tablet.messenger.data.SendSetup;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

import de.greenrobot.event.EventBus;

public class RequestPhoneStatusReceiver extends BroadcastReceiver {

    /**
     * Uses MyApp as the context, so callers need not pass one. Each call builds the same action,
     * component and request code 0, so the PendingIntent matches the earlier one and the new alarm
     * replaces it rather than adding a second.
     */
    public synchronized static void schedule() {
        final Context context = MyApp.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.pritevan.tablet.receivers.REQUEST_PHONE_STATUS");
        String packageName = MyApp.getInstance().getPackageName();
        intent.setPackage(packageName);
        // The explicit component delivers the broadcast only to this receiver.
        ComponentName componentName = new ComponentName(packageName, RequestPhoneStatusReceiver.class.getName());
        intent.setComponent(componentName);
        // RTC, unlike RTC_WAKEUP, does not wake the device, so a poll that falls due while it
        // sleeps waits until it wakes.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Request the phone status every ten minutes
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 600000L, pendingIntent);
    }

    @Override
    public void onReceive(Context context, final Intent i) {
        final String intentAction = i.getAction();
        final MyApp myApp = MyApp.getInstance();
        if (intentAction.equals("com.pritevan.tablet.receivers.REQUEST_PHONE_STATUS")) {
            // Skips the request when MyApp reports that background work is not allowed. The alarm
            // keeps firing, so later ticks try again.
            if (!myApp.canRunBackgroundProcess()) {
                return;
            }
            // The send runs on a background thread because onReceive runs on the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SendSetup sendSetup = new SendSetup(SendAction.GET_PHONE_STATUS);
                    sendSetup.setActionData("checkphonestatus");
                    final String responseString = MessageHelper.getInstance().sendToPhone(sendSetup).getJsonString();
                    if (!TextUtils.isEmpty(responseString)) {
                        if (responseString.indexOf("DEVICE_NOT_REGISTERED") > -1) {
                            final EventBus eventBus = EventBus.getDefault();
                            eventBus.post(new PhoneStatusRequestErrorEvent());
                        }
                    }
                    return null;
                }
            }.execute();
        }
    }

}
