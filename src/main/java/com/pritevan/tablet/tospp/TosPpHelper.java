/*
 * Static helpers for the terms-of-service and privacy-policy consent flow. They check whether the
 * device's default time zone is in a fixed EU list, fetch the latest document group from the
 * server, and post a consent record that carries both the raw zone ID and the result of that EU
 * check. Accepted versions are kept only in an in-memory static list for the life of the process.
 * The force-dialog flag is stored in default shared preferences, so it survives restarts.
 */
package com.pritevan.tablet.tospp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.AppEngineClient;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TosPpHelper {

    private static final String TAG = "TosPpHelper";

    public static final String DOCUMENTGROUPS_PATH = "/documentgroups";
    public static final String USERCONSENTS_PATH = "/userconsents";

    public static final String PREFS_GDPR_FORCE_DIALOG = "force_gdpr_dialog";

    /**
     * Never persisted, so after a restart hasUserAcceptedTOSPP returns false until
     * setUserAcceptedTOSPP is called again; add does no duplicate check, so the same version can
     * appear more than once.
     */
    private static List userAcceptedTOSPP = new ArrayList<>();

    ////////////////////////////////////
    // European Union Time Zone Check //
    ////////////////////////////////////

    public static String[] getEuropeanUnionTimeZoneIDs() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // checks. The legacy alias "Poland" sits beside the region IDs because TimeZone.getID
        // returns whichever ID the default zone was set with.
        String[] arrTimeZoneIDs = new String[41];
        arrTimeZoneIDs[0] = "Europe/Vienna";
        arrTimeZoneIDs[1] = "Europe/Brussels";
        arrTimeZoneIDs[2] = "Europe/Sofia";
        arrTimeZoneIDs[3] = "Asia/Nicosia";
        arrTimeZoneIDs[4] = "Europe/Zagreb";
        arrTimeZoneIDs[5] = "Europe/Prague";
        arrTimeZoneIDs[6] = "Europe/Copenhagen";
        arrTimeZoneIDs[7] = "Europe/Tallinn";
        arrTimeZoneIDs[8] = "Europe/Helsinki";
        arrTimeZoneIDs[9] = "Europe/Paris";
        arrTimeZoneIDs[10] = "Indian/Reunion"; //Reunion,France
        arrTimeZoneIDs[11] = "America/Guadeloupe"; //Guadeloupe,France
        arrTimeZoneIDs[12] = "America/Martinique"; //Martinique,France
        arrTimeZoneIDs[13] = "America/Cayenne"; //French Guiana
        arrTimeZoneIDs[14] = "Indian/Mayotte"; //Mayotte
        arrTimeZoneIDs[15] = "America/Marigot";
        arrTimeZoneIDs[16] = "Europe/Berlin";
        arrTimeZoneIDs[17] = "Europe/Busingen";
        arrTimeZoneIDs[18] = "Europe/Athens";
        arrTimeZoneIDs[19] = "Europe/Budapest";
        arrTimeZoneIDs[20] = "Europe/Dublin";
        arrTimeZoneIDs[21] = "Europe/Riga";
        arrTimeZoneIDs[22] = "Europe/Vilnius";
        arrTimeZoneIDs[23] = "Europe/Luxembourg";
        arrTimeZoneIDs[24] = "Europe/Malta";
        arrTimeZoneIDs[25] = "Europe/Amsterdam";
        arrTimeZoneIDs[26] = "Europe/Warsaw";
        arrTimeZoneIDs[27] = "Europe/Lisbon"; //Mainland Portugal
        arrTimeZoneIDs[28] = "Atlantic/Madeira"; //Madeira (which is part of Portugal)
        arrTimeZoneIDs[29] = "Atlantic/Azores"; //Azores (which is part of Portugal)
        arrTimeZoneIDs[30] = "Europe/Bucharest";
        arrTimeZoneIDs[31] = "Europe/Bratislava";
        arrTimeZoneIDs[32] = "Europe/Ljubljana";
        arrTimeZoneIDs[33] = "Europe/Madrid"; //Spain (mainland)
        arrTimeZoneIDs[34] = "Africa/Ceuta"; //Spain - Ceuta
        arrTimeZoneIDs[35] = "Atlantic/Canary"; //Spain - Canary Islands
        arrTimeZoneIDs[36] = "Europe/Stockholm";
        arrTimeZoneIDs[37] = "Europe/London"; //United Kingdom
        arrTimeZoneIDs[38] = "America/Tortola"; //British Virgin Islands
        arrTimeZoneIDs[39] = "Europe/Rome"; //Italian mainland
        arrTimeZoneIDs[40] = "Poland";
        return arrTimeZoneIDs;
    }


    /**
     * Linear scan of the list against the default zone's ID. With equalsIgnoreCase, a zone
     * reported as "europe/paris" still matches "Europe/Paris". A null default zone is reported to
     * Crashlytics and counts as non-EU.
     */
    public static boolean isDefaultTimeZoneForEuropeanUnionMember() {

        long milliseconds = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();

        if (tz != null) {
            String timeZoneID = tz.getID();
            String[] arrTimeZoneIDs = TosPpHelper.getEuropeanUnionTimeZoneIDs();
            for (String euTimeZoneID : arrTimeZoneIDs) {
                if (euTimeZoneID.equalsIgnoreCase(timeZoneID)) {
                    return true;
                }
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unable to retrieve default TimeZone"));
        }
        return false;
    }

    ////////////////////////////////
    // Get Document Info Methods //
    ////////////////////////////////

    public static JSONObject getGDPRDocumentInfoFromServer() {

        // Stays null on any failure in the request, reading the body or JSON parsing; the error is
        // logged and reported, then null is returned, so callers must null-check.
        JSONObject jsonObject = null;
        AppEngineClient appEngineClient = new AppEngineClient(MyApp.getInstance());

        // The function selector travels in the query string, and the GET is sent with an empty
        // argument list.
        String endPoint = TosPpHelper.DOCUMENTGROUPS_PATH + "?function=getMostRecentDocumentsGroup";
        String json = "";

        try {

            HttpResponse response = appEngineClient.makeRequest(endPoint, "GET", new ArrayList<NameValuePair>());

            json = Texty.process(response);
            json = json.trim();

            jsonObject = new JSONObject(json);

        } catch (Exception e) {
            Log.e(TAG, "getGDPRDocumentList - error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return jsonObject;
    }


    ///////////////////////////////////////////
    // Record Document acceptances on server //
    ///////////////////////////////////////////

    public static JSONObject recordUserConsentToTosAndPpDocuments(String currentDocumentVersion) {

        // Unlike the fetch above, failures here are not swallowed: the catch rethrows the original
        // Throwable, so on success a parsed object is returned and on error the caller gets the
        // exception, never null.
        JSONObject jsonObject = null;
        JSONArray jsonArray = new JSONArray();

        try {

            TimeZone tz = TimeZone.getDefault();
            // Stays empty when there is no default zone, so the client_locale_info field is still
            // sent.
            String timeZoneID = "";
            if (tz != null) {
                timeZoneID = tz.getID();
            }

            String response;
            AppEngineClient appEngineClient;
            String endPoint;
            List<NameValuePair> args;

            // The document version goes into the client constructor, not into the form fields
            // below.
            appEngineClient = new AppEngineClient(MyApp.getInstance(), currentDocumentVersion);
            endPoint = TosPpHelper.USERCONSENTS_PATH + "?function=insertUserConsent";

            args = new ArrayList<>();
            args.add(new BasicNameValuePair("client_name", "phone"));
            args.add(new BasicNameValuePair("action", "consent"));
            args.add(new BasicNameValuePair("type", "tos-pp"));
            args.add(new BasicNameValuePair("client_locale_info", timeZoneID));
            // String concatenation turns the boolean into "true" or "false"; the EU time-zone scan
            // runs again on each call.
            args.add(new BasicNameValuePair("mt_eu_assessment", isDefaultTimeZoneForEuropeanUnionMember() + ""));

            HttpResponse httpResponse = appEngineClient.makeRequest(endPoint, "POST", args);
            response = Texty.process(httpResponse);
            response = response.trim();
            jsonObject = new JSONObject(response);

        } catch (Throwable t) {
            // Propagate any failure to the caller unchanged
            throw sneakyThrow(t);
        }

        return jsonObject;
    }


    public static void setUserAcceptedTOSPP(String version) {
        userAcceptedTOSPP.add(version);
    }

    /**
     * List.contains uses String.equals, so a version matches only if it is exactly equal,
     * including case.
     */
    public static boolean hasUserAcceptedTOSPP(String version) {
        boolean b = userAcceptedTOSPP.contains(version);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "hasUserAcceptedTOSPP - b: " + b);
        }
        return b;
    }

    public static void setForceDisplayGDPRDialog(boolean forceDisplay) {

        Context context = MyApp.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_GDPR_FORCE_DIALOG, forceDisplay);
        // commit writes synchronously, so a call to isForceDisplayGDPRDialogEnabled right after
        // this already sees the new value.
        editor.commit();
    }

    public static boolean isForceDisplayGDPRDialogEnabled() {

        Context context = MyApp.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the flag has never been written.
        boolean b = prefs.getBoolean(PREFS_GDPR_FORCE_DIALOG, false);
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "isForceDisplayGDPRDialogEnabled - b: " + b);
        }
        return b;
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown unwrapped. The
     * compiler infers an unchecked T, so no throws clause is needed. The RuntimeException return
     * type only lets callers write throw sneakyThrow(t); a value is never returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
