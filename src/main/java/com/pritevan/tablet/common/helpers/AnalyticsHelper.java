/*
 * Sets up and feeds three analytics libraries, KISSmetrics, Intercom and Google Analytics, for the
 * account name from Texty.getAccount. initialize gives up at once when that account is empty, and
 * it sets each library up in its own try block so that one failure doesn't stop the others. Each
 * track method checks whether its library is ready, calls initialize once more if not, and returns
 * quietly if it is still not ready. For KISSmetrics and Intercom it then records a Crashlytics
 * exception when the cause is an empty account. Failures while sending are caught and logged.
 */
package com.pritevan.tablet.common.helpers;

import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kissmetrics.sdk.KISSmetricsAPI;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

class AnalyticsHelper {
    private static GoogleAnalytics mGa;
    /**
     * Set only by initialize; a non-null tracker is the sole readiness test used by the Google
     * Analytics methods.
     */
    private static Tracker mTracker;

    static void initialize() {
        MyApp context = MyApp.getInstance();
        String account = Texty.getAccount(context);

        // With a null or empty account no library is set up on this call, which leaves the track
        // methods to bail out after their retry.
        if (TextUtils.isEmpty(account)) {
            return;
        }

        try {
            KISSmetricsAPI.sharedAPI(
                    AppProperties.getProperty(context, "KISSMETRICS_API_KEY_LIVE"), context);
            KISSmetricsAPI.sharedAPI().identify(account);
        } catch (Exception e) {
        }

        try {
            String apiKey = AppProperties.getProperty(context, "INTERCOM_API_KEY");
            String intercomKey = AppProperties.getProperty(context, "INTERCOM_APP_ID");

            // Intercom is set up only on API 21 and above; isIntercomInitialized has the same
            // gate, so Intercom events are dropped on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intercom.initialize(context, apiKey, intercomKey);
                Intercom.client().registerIdentifiedUser(Registration.create().withEmail(account));
            }
        } catch (Exception e) {
        }

        try {
            mGa = GoogleAnalytics.getInstance(context);
            mTracker = mGa.newTracker("YOUR_GA_TRACKING_ID");
        } catch (Exception e) {
        }
    }

    /**
     * Resets only the Intercom client; the KISSmetrics and Google Analytics state is left as it
     * is.
     */
    public static void uninitialize() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intercom.client().reset();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ready means sharedAPI() returns non-null; an exception from it counts as not ready.
     */
    private static boolean isKissMetricsInitialized() {
        try {
            KISSmetricsAPI api = KISSmetricsAPI.sharedAPI();
            return (api != null);

        } catch (Exception e) {
        }

        return false;
    }

    static void trackKissMetricsEvent(String eventName, HashMap properties) {
        if (!isKissMetricsInitialized()) {
            // A second initialize covers a call made before an account existed; if the account is
            // still missing, the check below fails again.
            initialize();
        }

        if (!isKissMetricsInitialized()) {
            MyApp application = MyApp.getInstance();
            String account = Texty.getAccount(application);

            // Only an empty account is reported to Crashlytics; other setup failures end the call
            // silently.
            if (TextUtils.isEmpty(account)) {
                Exception stackTrace =
                        new Exception("[KissMetrics] Event: " + eventName + ", Error: no account found");
                FirebaseCrashlytics.getInstance().recordException(stackTrace);
            }

            return;
        }

        // Writes "Client" = "Tablet" into the caller's map, so the passed map is changed.
        properties.put("Client", "Tablet");

        try {
            KISSmetricsAPI api = KISSmetricsAPI.sharedAPI();
            api.record(eventName, properties);

        } catch (Exception e) {
            Log.w("AnalyticsHelper", "trackKissMetricsEvent - error: " + e.getMessage());
        }
    }

    private static boolean isIntercomInitialized() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intercom client = Intercom.client();
                return (client != null);
            }
        } catch (Exception e) {
        }

        return false;
    }

    static void trackIntercomEvent(String eventName, Map properties) {
        if (!isIntercomInitialized()) {
            initialize();
        }

        if (!isIntercomInitialized()) {
            MyApp application = MyApp.getInstance();
            String account = Texty.getAccount(application);

            if (TextUtils.isEmpty(account)) {
                Exception stackTrace =
                        new Exception("[Intercom] Event: " + eventName + ", Error: no account found");
                FirebaseCrashlytics.getInstance().recordException(stackTrace);
            }

            return;
        }

        // As in the KISSmetrics path, this adds the "Client" entry to the caller's map.
        properties.put("Client", "Tablet");

        try {
            Intercom client = Intercom.client();
            client.logEvent(eventName, properties);
        } catch (Exception e) {
            Log.w("AnalyticsHelper", "trackIntercomEvent - error: " + e.getMessage());
        }
    }

    private static boolean isGoogleAnalyticsInitialized() {
        boolean initialized = false;

        try {
            initialized = (mTracker != null);
        } catch (Exception e) {
        }

        return initialized;
    }

    static void trackGoogleAnalyticsEvent(String category, String action, String label, int value) {
        if (!isGoogleAnalyticsInitialized()) {
            initialize();
        }

        // Unlike the other two libraries, a missing tracker here is not reported to Crashlytics.
        if (!isGoogleAnalyticsInitialized()) {
            return;
        }

        try {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        } catch (Exception e) {
            Log.w("AnalyticsHelper", "trackGoogleAnalyticsEvent - error: " + e.getMessage());

        }
    }


    /**
     * Only makes sure the tracker exists; it sends nothing itself.
     */
    static void startGoogleAnalyticsSession() {
        if (!isGoogleAnalyticsInitialized()) {
            initialize();
        }

        if (!isGoogleAnalyticsInitialized()) {
            return;
        }
    }

    static void stopGoogleAnalyticsSession() {
        if (!isGoogleAnalyticsInitialized()) {
            return;
        }
    }

    static void trackGoogleAnalyticsPageView(String page) {
        if (!isGoogleAnalyticsInitialized()) {
            initialize();
        }

        if (!isGoogleAnalyticsInitialized()) {
            return;
        }

        try {
            Map<String, String> params = new HashMap<>();
            // The hit is sent as a map holding the single "pageview" key with the page name.
            params.put("pageview", page);
            mTracker.send(params);

        } catch (Exception e) {
            Log.w("AnalyticsHelper", "trackGoogleAnalyticsPageView - error: " + e.getMessage());

        }
    }

}
