/*
 * Sends trace logs to the server in the background when debugging is enabled or forceSend is set.
 * The alreadySending flag is set here and cleared only by LogSentReceiver once the
 * TraceLoggingSent broadcast arrives.
 */
package com.pritevan.tablet.setup.tasks;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.settings.util.AppPreferences;

public class SendLogsToServerTask extends AsyncTask<Void, Void, Void> {

    private boolean alreadySending;
    private boolean forceSend;
    private BroadcastReceiver sendLogFinishedReceiver = new LogSentReceiver(this);

    @Override
    protected Void doInBackground(Void... params) {
        if (isAlreadySending()) {
            return null;
        }

        setAlreadySending(true);

        final boolean isDebugging = AppPreferences.getInstance(MyApp.getInstance()).isDebuggingEnabled();
        if (isDebugging || forceSend) {
            // Registered before the send starts so the completion broadcast cannot arrive before
            // anything is listening.
            MyApp.getBroadcastManager().registerReceiver(sendLogFinishedReceiver, new IntentFilter("com.pritevan.library.intent.TraceLoggingSent"));
            Util.sendLogsToServer();
        }

        return null;
    }

    private boolean isAlreadySending() {
        return alreadySending;
    }

    final void setAlreadySending(boolean alreadySending) {
        this.alreadySending = alreadySending;
    }
}
