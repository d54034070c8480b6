/*
 * Opens the messenger when a notification is tapped. It closes quick reply, clears that
 * notification's count, then starts the right activity in a new task, pointed either at a
 * contact's thread or at the first thread.
 */
package com.pritevan.tablet.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.messenger.ui.MessagesActivity;
import com.pritevan.tablet.ui.MessengerActivity;

public class NotificationPressedReceiver extends BroadcastReceiver {

    private final String TAG = NotificationPressedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.pritevan.tablet.receivers.NOTIFICATION_PRESSED")) {
            Util.closeQuickReply();
            Intent startIntent;
            String phoneNumber = intent.getStringExtra("NUMBER_TO_SHOW");
            int currentNotificationID = intent.getIntExtra("currentNotificationID", 0);

            Util.clearNotificationCount(context, currentNotificationID);

            // A non-null thread list state sends the user straight to MessagesActivity; otherwise
            // MessengerActivity is started.
            if (MyApp.getInstance().getThreadListState() != null) {
                try {
                    startIntent = new Intent(context, MessagesActivity.class);
                } catch (Exception e) {
                    Log.e(TAG, "onReceive - error", e);
                    startIntent = new Intent(context, MessagesActivity.class);
                }
            } else {
                startIntent = new Intent(context, MessengerActivity.class);
            }
            // With a number, the activity opens that contact's thread. Without one, it is told to
            // show the first thread instead.
            if (!TextUtils.isEmpty(phoneNumber)) {
                startIntent.putExtra("NUMBER_TO_SHOW", phoneNumber);
            } else {
                startIntent.putExtra("EXTRA_DISPLAY_FIRST_THREAD", true);
            }

            // NEW_TASK is needed because a receiver's Context is not an Activity, and
            // startActivity from such a context throws without the flag.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }

}
