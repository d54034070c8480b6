/*
 * Hands the stored amount to DeviceSettingsHelper.pushPhoneVideosToCloud on a background thread;
 * no result event is posted and exceptions are not caught here.
 */
package com.pritevan.tablet.settings.tasks;

import android.os.AsyncTask;

import com.pritevan.tablet.settings.helpers.DeviceSettingsHelper;

public class PushPhoneVideosToCloudAsyncTask extends AsyncTask<Void, Void, Void> {

    private int mAmount;

    public PushPhoneVideosToCloudAsyncTask(int amount) {
        mAmount = amount;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DeviceSettingsHelper.pushPhoneVideosToCloud(mAmount);
        return null;
    }
}
