/*
 * Sends a sync-older-messages request for the chosen option in the background and posts an
 * OlderMessagesSyncedEvent, adding the server's error string when the response code is not zero.
 */
package com.pritevan.tablet.settings.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.settings.data.OlderMessagesSyncedEvent;
import com.pritevan.tablet.settings.data.SyncOlderMessageOption;
import com.pritevan.tablet.settings.util.SyncOlderMessagesHelper;

import de.greenrobot.event.EventBus;

public class SyncOlderMessagesAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private SyncOlderMessageOption mSyncOlderMessageOption;

    public SyncOlderMessagesAsyncTask(Context context, SyncOlderMessageOption syncOlderMessageOption) {
        mContext = context;
        mSyncOlderMessageOption = syncOlderMessageOption;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        OlderMessagesSyncedEvent syncedEvent = new OlderMessagesSyncedEvent();
        String errorMessage = null;

        ServerResponse serverResponse = SyncOlderMessagesHelper.sendSyncOlderMessageRequest(mSyncOlderMessageOption);

        // Only a response code of zero counts as success; any other code, for example 1, copies
        // the response's error string onto the event, which is posted in both cases.
        if (serverResponse.getResponseCode() != 0) {
            errorMessage = serverResponse.getErrorString();
            syncedEvent.setErrorString(errorMessage);
        }

        EventBus.getDefault().post(syncedEvent);

        return null;
    }
}
