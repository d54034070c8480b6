/*
 * Exchanges priority-ringer settings with the phone and parses the phone's JSON replies. The
 * request and update methods send a SendAction through MessageHelper. On success they only log the
 * reply, and they turn two specific error codes into checked exceptions. getPriorityRinger reads a
 * ring_alert_info object into a PriorityRinger. getPriorityRingerTransaction reads a transaction
 * wrapper and reuses getPriorityRinger for its nested ring_alert_info. The alert text is
 * URL-encoded as UTF-8 on the way out and URL-decoded on the way in.
 */
package com.pritevan.tablet.settings.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.contants.SendAction;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.messenger.data.SendSetup;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.settings.data.PriorityRinger;
import com.pritevan.tablet.settings.data.PriorityRingerTransaction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PriorityRingerHelper {

    public static void requestPriorityRingerSettingsFromPhone()
            throws InternetConnectionException, MTServerConnectionException {

        // "N/A" fills the action data because this request carries no payload.
        SendSetup sendSetup = new SendSetup(SendAction.GET_RING_ALERT_INFO);
        sendSetup.setActionData("N/A");
        ServerResponse serverResponse = MessageHelper.getInstance().sendToPhone(sendSetup);

        // Success needs both response code 0 and a JSON body. Code 0 with a null body goes to the
        // else branch, but it throws nothing there.
        if(serverResponse.getResponseCode() == 0 && serverResponse.getJsonString() != null) {

            String json = serverResponse.getJsonString();

            if(Log.shouldLogToDatabase())
                Log.db("PriorityRingerHelper", "requestPriorityRingerSettingsFromPhone - json: " + json);
        }
        else {

            // Only these two codes throw. Any other non-zero code returns normally with nothing
            // reported to the caller.
            if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {

                throw new MTServerConnectionException(serverResponse.getErrorString());
            } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {

                throw new InternetConnectionException(serverResponse.getErrorString());
            }
        }
    }

    /**
     * Builds a pipe-delimited payload of flag, encoded alert text and a fixed "33". For example,
     * enabled=true with "RING ME" becomes "1|RING+ME|33". Response codes are handled the same way
     * as in requestPriorityRingerSettingsFromPhone.
     */
    public static void updatePriorityRingerSettingsOnPhone(boolean enabled, String alertString)
            throws InternetConnectionException, MTServerConnectionException, UnsupportedEncodingException {

        //Data Format
        //enabled|alert_string|checkboxes
        //#|RING|33

        String encodedAlertString = URLEncoder.encode(alertString, "UTF-8");

        String checkboxVal;

        if(enabled) {
            checkboxVal = "1";
        } else {
            checkboxVal = "0";
        }

        String checkboxes = "33";

        StringBuilder data = new StringBuilder();
        data.append(checkboxVal).append("|");
        data.append(encodedAlertString).append("|");
        data.append(checkboxes);

        SendSetup sendSetup = new SendSetup(SendAction.SET_RING_ALERT_INFO);
        sendSetup.setActionData(data.toString());
        ServerResponse serverResponse = MessageHelper.getInstance().sendToPhone(sendSetup);

        if(serverResponse.getResponseCode() == 0 && serverResponse.getJsonString() != null) {

            String json = serverResponse.getJsonString();

            if(Log.shouldLogToDatabase())
                Log.db("PriorityRingerHelper", "updatePriorityRingerSettingsOnPhone - json: " + json);
        }
        else {

            if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {

                throw new MTServerConnectionException(serverResponse.getErrorString());
            } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {

                throw new InternetConnectionException(serverResponse.getErrorString());
            }
        }
    }

    /**
     * Returns null when the ring_alert_info object is absent or when parsing fails at any step.
     * Failures are recorded to Crashlytics rather than thrown, so callers must null-check the
     * result.
     */
    public static PriorityRinger getPriorityRinger(String json) {

        PriorityRinger priorityRinger = null;

        try {

            JSONHelper jsonHelperRoot = new JSONHelper(new JSONObject(json));
            JSONHelper jsonHelperRingAlertInfo = jsonHelperRoot.getJSONObject("ring_alert_info");

            if(jsonHelperRingAlertInfo != null) {

                int enabled = jsonHelperRingAlertInfo.getInt("enabled");

                boolean enabledBoolean;

                // Only an enabled value of exactly 1 counts as on.
                if(enabled == 1) {
                    enabledBoolean = true;
                } else {
                    enabledBoolean = false;
                }

                String alertString = jsonHelperRingAlertInfo.getString("alert_string", "");
                // Reverses the UTF-8 URL encoding applied in updatePriorityRingerSettingsOnPhone,
                // so "RING+ME" reads back as "RING ME".
                String alertStringDecoded = URLDecoder.decode(alertString, "UTF-8");

                priorityRinger = new PriorityRinger();
                priorityRinger.setEnabled(enabledBoolean);
                priorityRinger.setAlertText(alertStringDecoded);
            }
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return priorityRinger;
    }

    /**
     * Returns null when the ring_alert_info_transaction_completed object is absent or parsing
     * throws; errors go to Crashlytics. A transaction can still be returned with a null
     * PriorityRinger when its nested ring_alert_info is missing or fails to parse.
     */
    public static PriorityRingerTransaction getPriorityRingerTransaction(String json) {

        PriorityRingerTransaction priorityRingerTransaction = null;

        try {

            JSONHelper jsonHelperRoot = new JSONHelper(new JSONObject(json));
            JSONHelper jsonHelperTransaction = jsonHelperRoot.getJSONObject("ring_alert_info_transaction_completed");

            if (jsonHelperTransaction != null) {

                int success = jsonHelperTransaction.getInt("success");

                boolean successBoolean;

                // Only a success value of exactly 1 counts as a success.
                if (success == 1) {
                    successBoolean = true;
                } else {
                    successBoolean = false;
                }

                String client = jsonHelperTransaction.getString("client");
                String transactionType = jsonHelperTransaction.getString("transaction_type");

                JSONHelper jsonHelperPriorityRinger = jsonHelperTransaction.getJSONObject("ring_alert_info");
                PriorityRinger priorityRinger = null;

                if (jsonHelperPriorityRinger != null) {

                    // Rewraps the nested object under a ring_alert_info key so that
                    // getPriorityRinger, which expects that key at the root, can parse it. The
                    // json parameter is reused to hold this new text.
                    json = "{\"ring_alert_info\":" + jsonHelperPriorityRinger.toString() + "}";
                    priorityRinger = PriorityRingerHelper.getPriorityRinger(json);
                }

                priorityRingerTransaction = new PriorityRingerTransaction();
                priorityRingerTransaction.setClient(client);
                priorityRingerTransaction.setSuccess(successBoolean);
                priorityRingerTransaction.setTransactionType(transactionType);
                priorityRingerTransaction.setPriorityRinger(priorityRinger);
            }
        }
        catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return priorityRingerTransaction;
    }
}
