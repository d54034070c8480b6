/*
 * Receives notification reply broadcasts and hands the intent to NotificationReplyAsyncTask, but
 * only when running in the app's main process. In any other process it only logs the package and
 * process names.
 */
package com.pritevan.tablet.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.SystemUtils;
import com.pritevan.tablet.messenger.tasks.NotificationReplyAsyncTask;

public class NotificationReplyReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE_REPLY = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isMainProcess = SystemUtils.isOnMainProcess(context);
        Log.v("NotificationReplyReceiver", false, "onReceive - packageName: %s, processName: %s, isMainProcess: %b"
                , context.getApplicationInfo().packageName, context.getApplicationInfo().processName, isMainProcess);

        // A broadcast delivered to a secondary process is dropped after logging, and no task is
        // started there.
        if(isMainProcess) {
            new NotificationReplyAsyncTask(intent).execute();
        }
    }

}
