/*
 * Fetches user settings from the server off the main thread and posts a UserSettingsRetrievedEvent
 * on the default EventBus, carrying either the settings or a localized error string.
 */
package com.pritevan.tablet.settings.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.R;
import com.pritevan.tablet.settings.data.UserSettings;
import com.pritevan.tablet.settings.events.UserSettingsRetrievedEvent;
import com.pritevan.tablet.settings.helpers.UserSettingsHelper;

import de.greenrobot.event.EventBus;

public class GetUserSettingsAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Read only to look up the error message resource when the fetch fails.
     */
    private Context mContext;

    public GetUserSettingsAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        UserSettingsRetrievedEvent userSettingsRetrievedEvent = new UserSettingsRetrievedEvent();

        try {
            UserSettings userSettings = UserSettingsHelper.getUserSettingsFromServer();
            userSettingsRetrievedEvent.setUserSettings(userSettings);
        } catch (Exception e) {
            // The exception's own message is dropped in favour of a fixed resource string, and the
            // event gets no settings in this case.
            userSettingsRetrievedEvent.setErrorString(mContext.getString(R.string.user_settings_retrieve_error));
        }

        EventBus.getDefault().post(userSettingsRetrievedEvent);

        return null;
    }
}
