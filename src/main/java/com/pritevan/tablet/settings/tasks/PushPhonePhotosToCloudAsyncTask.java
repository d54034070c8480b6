/*
 * Hands the stored amount to DeviceSettingsHelper.pushPhonePhotosToCloud on a background thread;
 * no result event is posted and exceptions are not caught here.
 */
package com.pritevan.tablet.settings.tasks;

import android.os.AsyncTask;

import com.pritevan.tablet.settings.helpers.DeviceSettingsHelper;

public class PushPhonePhotosToCloudAsyncTask extends AsyncTask<Void, Void, Void> {

    private int mAmount;

    public PushPhonePhotosToCloudAsyncTask(int amount) {
        mAmount = amount;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DeviceSettingsHelper.pushPhonePhotosToCloud(mAmount);
        return null;
    }
}
