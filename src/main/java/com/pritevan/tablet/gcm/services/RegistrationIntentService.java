/*
 * Fetches the FCM token, then either registers it with the server or broadcasts an auth-error
 * status to the UI. onHandleIntent runs on the IntentService worker thread.
 * RegistrationJobIntentService's background task also calls it directly.
 * startRegistrationIntentServiceWithIntent starts this service and falls back to the job queue
 * when starting it throws.
 */
package com.pritevan.tablet.gcm.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.gcm.utils.FCMInstanceIDUtils;
import com.pritevan.tablet.setup.helpers.DeviceRegistrar;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Uses the application context rather than the service itself, so the method still
            // works on an instance that was never started as a service.
            Context context = MyApp.getInstance().getApplicationContext();
            String token = FCMInstanceIDUtils.getToken(context);
            if(!TextUtils.isEmpty(token)){
                DeviceRegistrar.registerWithServer(context, token);
            } else {
                // A null or empty token sends a local UI broadcast with the auth-error status
                // instead of attempting registration.
                Intent broadcastIntent = new Intent("com.pritevan.tablet.notifier.UPDATE_UI");
                broadcastIntent.putExtra("Status", ApplicationConstants.DEVICE_REGISTER_AUTH_ERROR_STATUS);
                MyApp.getBroadcastManager().sendBroadcast(broadcastIntent);
            }
        } catch (Exception e) {
            // Every failure, including one from registration, is logged and swallowed, so callers
            // never see an error.
            Log.e("RegistrationIntentService", "Failed to complete token refresh", e);
        }
    }


    public static void startRegistrationIntentServiceWithIntent(Context context, Intent registrationIntent){

        if(Log.shouldLogToDatabase()){
            Log.db("RegistrationIntentService", "startRegistrationIntentServiceWithIntent - called");
        }

        try{
            registrationIntent.setClass(context, RegistrationIntentService.class);
            context.startService(registrationIntent);
        } catch (Exception e) {
            // If startService throws, the exception is reported to Crashlytics. The same intent is
            // then retargeted at the job-based service and enqueued under its fixed job id.
            FirebaseCrashlytics.getInstance().recordException(e);
            registrationIntent.setClass(context, RegistrationJobIntentService.class);
            RegistrationJobIntentService.enqueueWork(context, registrationIntent);
        }

    }



}
