/*
 * Saves a whole UserSettings object to the server in the background and posts a
 * UserSettingsUpdatedEvent on the default EventBus with the outcome. The event carries the
 * settings that were sent, a success flag and an error string that stays empty on success. The
 * update counts as successful only when the response code is zero, a JSON body exists and its
 * "usersettings" field equals "success"; only then are the settings stored in MyApp. Failures get
 * a localized message chosen by response code.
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

public class UpdateUserSettingsAsyncTask extends AsyncTask<Void, Void, Void> {

    private final String TAG = "UpdateUserSettingsAsyncTask";

    private Context mContext;
    private UserSettings mUserSettings;

    public UpdateUserSettingsAsyncTask(Context context, UserSettings userSettings) {
        mContext = context;
        mUserSettings = userSettings;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        boolean success = false;
        String errorMessage = "";
        UserSettingsUpdatedEvent userSettingsUpdatedEvent = new UserSettingsUpdatedEvent();

        // Attached before the request, so the event carries the sent settings whether the update
        // succeeds or fails.
        userSettingsUpdatedEvent.setUserSettings(mUserSettings);

        ServerResponse response = UserSettingsHelper.updateUserSettingsOnServer(mUserSettings);

        // With a zero code but no body, parsing is skipped and the message is chosen from the
        // response code below.
        if (response.getResponseCode() == 0 && response.getJsonString() != null) {

            try {
                JSONObject jObject = new JSONObject(response.getJsonString());
                String usersetting = jObject.getString("usersettings");
                if (usersetting.equals("success")) {
                    success = true;
                    MyApp.getInstance().setUserSettings(mUserSettings);
                } else {
                    errorMessage = mContext.getString(R.string.setting_update_error);
                }
            } catch (Exception e) {
                Log.e(TAG, "updateUserSettingsOnServer - error", e);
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
                errorMessage = mContext.getString(R.string.user_billing_info_error);
            }
        }

        userSettingsUpdatedEvent.setErrorSring(errorMessage);
        userSettingsUpdatedEvent.setSuccess(success);

        EventBus.getDefault().post(userSettingsUpdatedEvent);

        return null;
    }
}
