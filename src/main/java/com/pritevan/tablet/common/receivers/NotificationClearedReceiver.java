/*
 * Handles the broadcast sent when a notification is dismissed. It closes any open quick reply and
 * resets the unread count for the notification ID carried in the intent.
 */
package com.pritevan.tablet.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;

public class NotificationClearedReceiver extends BroadcastReceiver {

    private final String TAG = NotificationClearedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.pritevan.tablet.receivers.NOTIFICATION_CLEARED")) {
            Util.closeQuickReply();
            // A missing extra defaults to 0, so the count for ID 0 is the one cleared.
            int currentNotificationID = intent.getIntExtra("currentNotificationID", 0);
            Log.v(TAG, false, "onReceive - currentNotificationID: %d", currentNotificationID);
            Util.clearNotificationCount(context, currentNotificationID);
        }
    }
}
