/*
 * Changes the number of days to keep on the server in the background and reports the outcome as a
 * UserSettingsUpdatedEvent on the default EventBus. It edits the UserSettings obtained from MyApp,
 * sends them through UserSettingsHelper, and treats the update as successful only when the
 * response code is zero, a JSON body is present and its "usersettings" field reads "success".
 * Otherwise it picks a localized error message by response code, and the event's error string
 * stays empty on success.
 */
package com.pritevan.tablet.settings.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.data.UserSettings;
import com.pritevan.tablet.settings.events.UserSettingsUpdatedEvent;
import com.pritevan.tablet.settings.helpers.UserSettingsHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class UpdateNumberOfDaysAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private int mNumDaysKeep;

    public UpdateNumberOfDaysAsyncTask(Context context, int numDaysKeep) {
        mContext = context;
        mNumDaysKeep = numDaysKeep;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        boolean success = false;
        String errorMessage = "";
        UserSettingsUpdatedEvent userSettingsUpdatedEvent = new UserSettingsUpdatedEvent();

        // The new day count is set on the settings from MyApp before sending; they are stored back
        // through setUserSettings only once the server confirms success.
        UserSettings userSettings = MyApp.getInstance().getUserSettings();
        userSettings.setNumDaysKeep(mNumDaysKeep);
        ServerResponse response = UserSettingsHelper.updateNumberOfDaysToKeepOnServer(userSettings);

        // A zero code with a null body skips parsing and goes to the code-based error messages
        // below.
        if (response.getResponseCode() == 0 && response.getJsonString() != null) {

            try {
                JSONObject jObject = new JSONObject(response.getJsonString());
                String usersetting = jObject.getString("usersettings");
                if (usersetting.equals("success")) {
                    success = true;
                    MyApp.getInstance().setUserSettings(userSettings);
                } else {
                    errorMessage = mContext.getString(R.string.setting_update_error);
                }
            } catch (Exception e) {
                Log.e("UpdateNumberOfDaysAsyncTask", "updateUserSettingsOnServer - error", e);
                errorMessage = mContext.getString(R.string.setting_update_error);
            }
        } else {

            // Something went wrong.
            if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.connectionErrorMessage);
            } else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
                errorMessage = mContext.getString(R.string.internetErrorMessage);
            } else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
                errorMessage = mContext.getString(R.string.generalConnectionErrorMessage);
            } else {
                // Any code that matches none of the three listed constants gets this fallback
                // message.
                errorMessage = mContext.getString(R.string.user_billing_info_error);
            }
        }

        userSettingsUpdatedEvent.setErrorSring(errorMessage);
        userSettingsUpdatedEvent.setSuccess(success);

        EventBus.getDefault().post(userSettingsUpdatedEvent);

        return null;
    }
}
