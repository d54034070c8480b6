/*
 * Passes the action data string to DeviceSettingsHelper.updateDeviceSetting on a background
 * thread, without posting any result event or catching exceptions.
 */
package com.pritevan.tablet.settings.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.settings.helpers.DeviceSettingsHelper;

public class UpdateDeviceSettingAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private String mActionData;

    public UpdateDeviceSettingAsyncTask(Context context, String actionData) {
        mContext = context;
        mActionData = actionData;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Runs synchronously inside doInBackground, so the task ends only when this call returns.
        DeviceSettingsHelper.updateDeviceSetting(mActionData);

        return null;
    }
}
