/*
 * Registers and unregisters this tablet's push registration id with the app server, and checks
 * whether an account already has a phone registered. registerWithServer and unregisterWithServer
 * both go through makeRequest, which posts the same form fields to a path that differs per action.
 * Each wraps its work in an analytics session. Registration reports its outcome to the UI by a
 * local broadcast carrying a Status extra and stores the id in AppPreferences on success, while
 * unregistration stops the background process instead. The run*Thread methods move these blocking
 * network calls onto a new thread.
 */
package com.pritevan.tablet.setup.helpers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.contants.DeviceType;
import com.pritevan.tablet.common.data.Device;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.DeviceHelper;
import com.pritevan.tablet.common.util.AppEngineClient;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.MightyStrings;
import com.pritevan.tablet.common.util.ServerClient;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceRegistrar {
    public static final String ACCOUNT_NAME_EXTRA = "AccountName";

    /**
     * Returns true when at least one device registered to the account has type PHONE, and false
     * for an empty list. The saved cookie is cleared and committed before the device list is
     * fetched. Exceptions from the lookup propagate to the caller.
     */
    public static boolean hasRegisteredPhone(Context context, String account) throws Exception {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        appPreferences.setCookie(null);
        appPreferences.commit();

        DeviceHelper deviceHelper = new DeviceHelper();
        List<Device> deviceList = deviceHelper.getAllRegisteredDevicesList(account);

        boolean hasPhone = false;
        // The loop does not stop at the first phone, which gives the same result.
        for (Device device : deviceList) {
            if (device.getDeviceType() == DeviceType.PHONE) {
                hasPhone = true;
            }
        }

        return hasPhone;
    }

    public static void registerWithServer(Context context, String regid) {
        HttpResponse resp;

        Analytics.get().startGoogleAnalyticsSession();
        // One intent serves every outcome; each branch only sets its Status extra before the
        // single broadcast below.
        final Intent intent = new Intent("com.pritevan.tablet.notifier.UPDATE_UI");
        try {
            if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - calling makeRequest");
            resp = makeRequest(context, regid, MightyStrings.getRegisterPath());
            if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - response statuscode " + resp.getStatusLine().getStatusCode());

            // Status codes map to Status values: 200 stores the id and sends REGISTERED, 400 sends
            // AUTH_ERROR, and any other code sends ERROR. Both failure branches also record an
            // analytics event named after the code, e.g. RegisterWithMTServerError-500.
            if (resp.getStatusLine().getStatusCode() == 200) {
                AppPreferences appPreferences = AppPreferences.getInstance(context);
                if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - deviceRegistrationID: " + regid);
                appPreferences.setDeviceRegistrationId(regid);
                appPreferences.commit();

                intent.putExtra("Status", ApplicationConstants.DEVICE_REGISTER_REGISTERED_STATUS);
            } else if (resp.getStatusLine().getStatusCode() == 400) {
                if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - registration id FAILED to sent to MT server, error=" + resp.getStatusLine().getStatusCode());
                intent.putExtra("Status", ApplicationConstants.DEVICE_REGISTER_AUTH_ERROR_STATUS);
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "RegisterWithMTServerError-" + resp.getStatusLine().getStatusCode(), "User: " + Texty.getAccount(context), 1);
            } else {
                if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - Registration error " + String.valueOf(resp.getStatusLine().getStatusCode()));
                intent.putExtra("Status", ApplicationConstants.DEVICE_REGISTER_ERROR_STATUS);
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "RegisterWithMTServerError-" + resp.getStatusLine().getStatusCode(), "User: " + Texty.getAccount(context), 1);
            }
            MyApp.getBroadcastManager().sendBroadcast(intent);

        } catch (AppEngineClient.PendingAuthException e) {
            if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - Displaying Google App Engince Permission Dialog");
            Log.w("DeviceRegistrar", "registerWithServer - PendingAuthException", e);
            if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - PendingAuthException=" + e.getMessage());
            Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "RegisterWithMTServerError-PendingAuthException: " + e.getMessage(), "User: " + Texty.getAccount(context), 1);
        } catch (Exception ex) {
            Log.e("DeviceRegistrar", "registerWithServer - Registration error " + ex.getMessage(), ex);
            if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "registerWithServer - Registration error " + ex.getMessage());
            intent.putExtra("Status", ApplicationConstants.DEVICE_REGISTER_ERROR_STATUS);
            MyApp.getBroadcastManager().sendBroadcast(intent);
            Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "RegisterWithMTServerError-Exception: " + ex.getMessage(), "User: " + Texty.getAccount(context), 1);
        }
        // Runs on every path because both catch blocks swallow their exception.
        Analytics.get().stopGoogleAnalyticsSession();
    }

    public static void unregisterWithServer(Context context, String regid) {
        HttpResponse response;
        Analytics.get().startGoogleAnalyticsSession();

        try {
            response = makeRequest(context, regid, MightyStrings.getUnregisterPath());
            if (Log.shouldLogToDatabase())
                Log.db("DeviceRegistrar", "unregisterWithServer - status code: " + response.getStatusLine().getStatusCode());

            // On success the background process is stopped and the phone status cleared; nothing
            // here clears the stored registration id. Other codes and exceptions are only logged
            // and tracked, and no path broadcasts.
            if (response.getStatusLine().getStatusCode() == 200) {
                AppPreferences appPreferences = AppPreferences.getInstance(context);
                appPreferences.commit();
                MyApp.getInstance().stopBackgroundProcess();
                MyApp.getInstance().setPhoneStatus(null);
            } else {
                if (Log.shouldLogToDatabase())
                    Log.db("DeviceRegistrar", "unregisterWithServer - Unregistration error " + String.valueOf(response.getStatusLine().getStatusCode()));
                Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "UnregistrationWithMTServer-" + response.getStatusLine().getStatusCode(), "User: " + Texty.getAccount(context), 1);
            }
        } catch (Exception e) {
            Log.e("DeviceRegistrar", "unregisterWithServer - Unregistration error: " + e.getMessage());
            if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "unregisterWithServer - Unregistration error: " + e.getMessage());
            Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "UnregistrationWithMTServer_exception-" + e.getMessage(), "User: " + Texty.getAccount(context), 1);
        }
        Analytics.get().stopGoogleAnalyticsSession();
    }

    /**
     * Starts a new thread on each call, so two quick calls send two unregister requests at once,
     * and the caller gets no result or completion signal.
     */
    public static void runUnregisterWithServerThread(final Context context, final String deviceRegistrationID) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                unregisterWithServer(context, deviceRegistrationID);
            }
        });
        thread.start();
    }

    /**
     * Same threading as the unregister variant; the outcome reaches the UI only through the
     * broadcast registerWithServer sends, when it sends one.
     */
    public static void runRegisterWithServerThread(final Context context, final String deviceRegistrationID) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                registerWithServer(context, deviceRegistrationID);
            }
        });
        thread.start();
    }

    /**
     * Builds the POST form for both register and unregister: devregid carries the given id,
     * deviceType and deviceName are fixed values, and deviceId is the Android ID. Only urlPath
     * differs between the two actions.
     */
    private static HttpResponse makeRequest(final Context context, final String regId, String urlPath) throws Exception {
        List<NameValuePair> vars = new ArrayList<NameValuePair>();
        vars.add(new BasicNameValuePair("devregid", regId));
        vars.add(new BasicNameValuePair("deviceType", "gcm"));
        vars.add(new BasicNameValuePair("deviceName", "Tablet"));
        // ANDROID_ID can be null, in which case the deviceId field is left out of the form.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (null != deviceId) {
            vars.add(new BasicNameValuePair("deviceId", deviceId));
        }

        if (Log.shouldLogToDatabase()) Log.db("DeviceRegistrar", "makeRequest - deviceName/deviceId/devregid/urlPath: Tablet/" + deviceId + "/" + regId + "/" + urlPath);
        ServerClient serverClient = new ServerClient(context);
        // The response is returned unchecked, so callers read its status code themselves; request
        // failures propagate as exceptions to the callers' catch blocks.
        HttpResponse resp = serverClient.makeRequest(urlPath, "POST", vars, false);

        return resp;
    }
}
