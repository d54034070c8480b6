/*
 * Moves user settings between the app and the server's usersettings endpoint.
 * getUserSettingsFromServer fetches the settings and checks whether a usable settings_list exists.
 * If not, it pushes defaults through updateUserSettingsOnServer; otherwise it parses the list with
 * getUserSettings. It then pushes en when the stored language is unsupported, saves the raw JSON
 * in AppPreferences and installs the result on MyApp. The account name in AppPreferences must be
 * non-blank, or no request is made. Settings travel as a JSON object that is itself sent as a
 * string inside settings_list.
 */
package com.pritevan.tablet.settings.helpers;

import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.settings.data.UserSettings;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserSettingsHelper {

    /**
     * Any exception stops parsing where it occurs. Fields parsed before that point keep their
     * server values, the rest keep the constructor defaults, and the object is still returned.
     */
    private static UserSettings getUserSettings(String json) {

        UserSettings userSettings = new UserSettings();

        try{

            JSONObject jsnobjRoot = new JSONObject(json);
            JSONObject jsnobjUserSettings = jsnobjRoot.getJSONObject("usersettings");

            userSettings.setNumDaysKeep(jsnobjUserSettings.getInt("num_days_keep"));

            String strDate = jsnobjUserSettings.getString("ts_webapp_setup");

            // Expects a month abbreviation, two-digit day, four-digit year, and 12-hour time with
            // an AM/PM marker. The US locale keeps month and marker names in English whatever the
            // device locale is.
            SimpleDateFormat dateFmt = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.US);
            Date date = dateFmt.parse(strDate);

            userSettings.setWebAppSetupDate(date);

            if(jsnobjUserSettings.has("settings_list")) {

                JSONObject jsnobjSettingsList = jsnobjUserSettings.getJSONObject("settings_list");
                // The settings list's value is a JSON document stored as a string, so it is parsed
                // a second time here.
                String value = jsnobjSettingsList.getString("value");

                JSONObject jsnobjValue = new JSONObject(value);

                String strEnterToSend = jsnobjValue.getString("enter_to_send");
                // Flags arrive as the strings "1" or "0"; anything other than "1" becomes false.
                // The same rule applies to each flag below.
                userSettings.setEnterToSend((strEnterToSend != null && strEnterToSend.equals("1")));

                String strNotif = jsnobjValue.getString("notif_toggle_on_off");
                userSettings.setNotifToggleOn((strNotif != null && strNotif.equals("1")));
                userSettings.setNotifDismissTime(jsnobjValue.getString("notif_dismiss_time"));
                userSettings.setDefaultView(jsnobjValue.getString("default_view"));
                userSettings.setTheme(jsnobjValue.getString("theme"));

                String strDeleteSyncToPhone = jsnobjValue.getString("delete_sync_to_phone");
                userSettings.setDeleteSyncToPhone((strDeleteSyncToPhone != null && strDeleteSyncToPhone.equals("1")));


                userSettings.setDefaultMultiContact(jsnobjValue.getString("default_multi_contact"));

                String strEmailBridge = jsnobjValue.getString("email_bridge");
                userSettings.setEmailBridge((strEmailBridge != null && strEmailBridge.equals("1")));

                String strEmailBridgeOutgoing = jsnobjValue.getString("email_bridge_outgoing");
                userSettings.setEmailBridgeOutgoing((strEmailBridgeOutgoing != null && strEmailBridgeOutgoing.equals("1")));

                userSettings.setLanguage(jsnobjValue.getString("language"));

                userSettings.setNotifContent(jsnobjValue.getInt("notif_content"));

                String strUrlPreview = jsnobjValue.getString("url_preview");
                userSettings.setUrlPreview((strUrlPreview != null && strUrlPreview.equals("1")));
            }
        }
        catch (Exception e){

            Log.e("UserSettingsHelper", "getUserSettingsFromServer - error", e);
        }

        return userSettings;
    }

    /**
     * Sends only num_days_keep to the same update function used for the settings list, so the
     * other preferences are not part of this request.
     */
    public static ServerResponse updateNumberOfDaysToKeepOnServer(UserSettings userSettings) {

        List<BasicNameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("num_days_keep", "" + userSettings.getNumDaysKeep()));

        return ServerRequestCallable.sendPostRequest("/usersettings?function=updateUserSettings", postParams);
    }

    /**
     * Returns a locally built GENERAL_ERROR response, with a localized message and no network
     * call, when the account name is blank or building the JSON fails. Otherwise it returns the
     * server's response to the POST.
     */
    public static ServerResponse updateUserSettingsOnServer(UserSettings userSettings) {

        String strSettingsList = "";

        AppPreferences appPreferences = AppPreferences.getInstance(MyApp.getInstance());
        String accountEmail = appPreferences.getAccountName();

        if(accountEmail != null && accountEmail.trim().length() > 0) {

            try {

                JSONObject jsnobjRoot = new JSONObject();

                // Booleans are written as "1" or "0" strings to match how getUserSettings reads
                // them back. notif_content goes as a number, matching its getInt read.
                jsnobjRoot.put("enter_to_send", userSettings.isEnterToSend() ? "1" : "0");
                jsnobjRoot.put("notif_content", userSettings.getNotifContent());
                jsnobjRoot.put("notif_toggle_on_off", userSettings.isNotifToggleOn() ? "1" : "0");
                jsnobjRoot.put("notif_dismiss_time", userSettings.getNotifDismissTime());
                jsnobjRoot.put("default_view", userSettings.getDefaultView());
                jsnobjRoot.put("theme", userSettings.getTheme());
                jsnobjRoot.put("delete_sync_to_phone", userSettings.isDeleteSyncToPhone() ? "1" : "0");
                jsnobjRoot.put("default_multi_contact", userSettings.getDefaultMultiContact());
                jsnobjRoot.put("email_bridge", userSettings.isEmailBridge() ? "1" : "0");
                jsnobjRoot.put("email_bridge_outgoing", userSettings.isEmailBridgeOutgoing() ? "1" : "0");
                jsnobjRoot.put("language", userSettings.getLanguage());
                jsnobjRoot.put("url_preview", userSettings.isUrlPreview() ? "1" : "0");

                strSettingsList = jsnobjRoot.toString();
            } catch (Exception e) {

                Log.e("UserSettingsHelper", "error",e);
            }
        }

        // An empty string here means one of the two failure paths above was taken, because a
        // successful build always yields at least "{}".
        if(TextUtils.isEmpty(strSettingsList)) {

            ServerResponse serverResponse = new ServerResponse();
            serverResponse.setResponseCode(ApplicationConstants.GENERAL_ERROR);
            serverResponse.setErrorString(MyApp.getInstance().getString(R.string.usersettings_general_save_error));

            return serverResponse;
        }

        //pass strSettingsList to server.

        List<BasicNameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("settings_list", strSettingsList));

        return ServerRequestCallable.sendPostRequest("/usersettings?function=updateUserSettings", postParams);
    }

    /**
     * Returns constructor defaults when the account name is blank or the response has a non-zero
     * code other than the two that throw. In those cases MyApp still receives the defaults. Only
     * the success path saves JSON to AppPreferences.
     */
    public static UserSettings getUserSettingsFromServer()
            throws InternetConnectionException,
            MTServerConnectionException {

        // Starts from defaults so that the no-list branch below has something to push and return.
        UserSettings userSettings = new UserSettings();

        AppPreferences appPreferences = AppPreferences.getInstance(MyApp.getInstance());
        String accountEmail = appPreferences.getAccountName();

        if(accountEmail != null && accountEmail.trim().length() > 0) {

            ServerResponse serverResponse = ServerRequestCallable.sendGetRequest(accountEmail, "/usersettings?function=getUserSettings", new ArrayList<>());

            if(serverResponse.getResponseCode() == 0 && serverResponse.getJsonString() != null) {

                String json = serverResponse.getJsonString();

                if(Log.shouldLogToDatabase())
                    Log.db("UserSettingsHelper", "getUserSettingsFromServer - json: " + json);

                boolean doesSettingsListExist = false;

                try {

                    JSONObject jsnobjRoot = new JSONObject(json);
                    JSONObject jsnobjUserSettings = jsnobjRoot.getJSONObject("usersettings");

                    // The list counts as present only when settings_list has a value longer than
                    // 10 characters. A shorter or missing value, or any parse error, leaves the
                    // flag false.
                    if(jsnobjUserSettings.has("settings_list") &&
                            jsnobjUserSettings.getJSONObject("settings_list").has("value") &&
                            jsnobjUserSettings.getJSONObject("settings_list").getString("value").length() > 10) {

                        // user settings has settings list.
                        doesSettingsListExist = true;
                    }
                }
                catch(Exception e){

                    Log.e("UserSettingsHelper", "getUserSettingsFromServer - error",e);
                }

                if(Log.shouldLogToDatabase())
                    Log.db("UserSettingsHelper", "getUserSettingsFromServer - doesSettingsListExist: " + doesSettingsListExist);

                if(!doesSettingsListExist) {

                    // The server's response to this push is not checked, and the local defaults
                    // are returned either way.
                    updateUserSettingsOnServer(userSettings);
                } else {

                    userSettings = getUserSettings(json);
                }

                /** Check If Device Language Is Supported By App. If not, then update user settings to have default language, en.
                 * */

                String language = Locale.getDefault().getLanguage();
                String userSettingsLanguage = userSettings.getLanguage();

                if(Log.shouldLogToDatabase())
                    Log.db("UserSettingsHelper", "getUserSettingsFromServer - language: " + language + ", userSettingsLanguage: " + userSettingsLanguage);

                if(!TextUtils.isEmpty(language)) {

                    // The language is reset only when it differs from the device language and is
                    // not one of en, es or fr. For example, device de with stored pt becomes en
                    // and is pushed again, while device de with stored fr is kept.
                    if(!language.equalsIgnoreCase(userSettingsLanguage)) {

                        if (!"en".equalsIgnoreCase(userSettingsLanguage) && !"es".equalsIgnoreCase(userSettingsLanguage) && !"fr".equalsIgnoreCase(userSettingsLanguage)) {

                            userSettings.setLanguage("en");

                            updateUserSettingsOnServer(userSettings);
                        }
                    }
                }
                /******************CHECK DONE***********************/

                appPreferences.setUserSettings(json);
                appPreferences.commit();

            }
            else {

                if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {

                    throw new MTServerConnectionException(serverResponse.getErrorString());
                } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {

                    throw new InternetConnectionException(serverResponse.getErrorString());
                }
            }
        }

        // Runs on every path that does not throw, so MyApp always holds the returned object.
        MyApp.getInstance().setUserSettings(userSettings);
        return userSettings;
    }
}
