/*
 * Clears the sending flag on its SendLogsToServerTask when the log-sent broadcast arrives, then
 * unregisters itself so each registration handles one completion.
 */
package com.pritevan.tablet.setup.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritevan.tablet.MyApp;

class LogSentReceiver extends BroadcastReceiver {
    SendLogsToServerTask task;

    LogSentReceiver(SendLogsToServerTask task) {
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        task.setAlreadySending(false);
        MyApp.getBroadcastManager().unregisterReceiver(this);
    }
}
