/*
 * Fetches the registered devices for the current user with a GET to getAllDeviceRegistrations and
 * turns the returned JSON array into Device objects. Response code 0 means a body came back, and
 * the other known codes are turned into specific exceptions. @SneakyThrows lets those checked
 * exceptions pass out without being declared.
 */
package com.pritevan.tablet.common.helpers;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.Device;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.AppEngineClient;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.InvalidJsonException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.exceptions.UserNotLoggedInException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHelper {
    private final String TAG = "DeviceHelper";
    private SimpleDateFormat dateFormatter = null;

    public DeviceHelper() {
        // Parses registrationTimestamp in US English as UTC; K is the 0–11 hour, so a time just
        // after noon reads as 0:05:00 PM.
        this.dateFormatter = new SimpleDateFormat("MMM dd, yyyy K:mm:ss a", Locale.US);
        this.dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Copies four fields of one array element into a Device; the date uses dateFormatter above.
     */
    private Device getDeviceFromJSONObject(JSONHelper jHelper) {
        Device device = new Device();
        device.setRegistrationID(jHelper.getString("deviceRegistrationID"));
        device.setRegistrationType(jHelper.getString("type"));
        device.setRegistrationTimeStamp(jHelper.getDate("registrationTimestamp", dateFormatter));
        device.setDeviceType(jHelper.getString("name"));

        return device;
    }

    @SneakyThrows
    public List getAllRegisteredDevicesList(String priteVanServerUrl) {
        // Sends no parameters; the function name travels in the query string.
        ServerResponse serverResponse = ServerRequestCallable.sendGetRequest(priteVanServerUrl
                , "/api?function=getAllDeviceRegistrations"
                , new ArrayList());
        List list = new ArrayList<>();

        // A "user not logged in" text inside a code-0 response is checked before any parsing and
        // becomes UserNotLoggedInException.
        if (serverResponse.getResponseCode() == 0 && serverResponse.getJsonString().indexOf("user not logged in") > -1) {
            throw new UserNotLoggedInException();
        }

        if (serverResponse.getResponseCode() == 0) {
            String jsonString = serverResponse.getJsonString();

            // A body of "ERROR", ignoring case and surrounding spaces, gives an empty list and not
            // an exception.
            if (jsonString.trim().equalsIgnoreCase("ERROR")) {
                return list;
            }

            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONHelper jHelper = new JSONHelper(jsonObject);
                    list.add(this.getDeviceFromJSONObject(jHelper));
                }

            } catch (JSONException e) {
                // A redirect page returned in place of JSON is counted in Google Analytics before
                // the parse error is thrown; the exception message includes the raw body.
                if (jsonString.contains("302 Moved")) {
                    Analytics.get().trackGoogleAnalyticsEvent(
                        "TabletApp",
                        "Error-Tablet-Reg-Get-All-Device-Regs",
                        "Reason-302 Redirect",
                        1
                    );
                }
                throw new InvalidJsonException("Error creating json array from json string " + jsonString + "with error: " + e.getMessage());
            } catch (Exception e) {
                // Any other failure while mapping elements is wrapped in a plain Exception.
                throw new Exception("getAllRegisteredDevicesListFromJSON - error", e);
            }

        } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
            // Each known error code maps to its own exception type, and the pending-auth case
            // carries the server's error string.
            throw new MTServerConnectionException();
        } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
            throw new InternetConnectionException();
        } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_PENDINGAUTH_EXCEPTION) {
            throw new AppEngineClient(MyApp.getInstance()).new PendingAuthException(serverResponse.getErrorString());
        } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
            // The uncaught-error code throws a bare Exception with no message.
            throw new Exception();
        }

        // Reached after a successful parse and also for any response code not listed above, which
        // gives an empty list.
        return list;
    }

}
