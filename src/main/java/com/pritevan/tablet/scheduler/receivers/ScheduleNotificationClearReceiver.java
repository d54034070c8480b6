/*
 * Schedules the removal of a notification after a delay. setCancel sets a wake-up alarm whose
 * broadcast returns to this receiver with the notification id, and onReceive then cancels the
 * notification posted under that id, using the id's decimal string as the tag.
 */
package com.pritevan.tablet.scheduler.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleNotificationClearReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // -1 stands for a missing extra, so a broadcast without an id cancels nothing.
        int notificationId = intent.getIntExtra("notification_id", -1);
        if (notificationId != -1)
        {
            NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notManager.cancel(Integer.toString(notificationId), notificationId);
        }
    }

    private static PendingIntent getPendingIntent(final Context context, final int notificationId)
    {
        Intent intent = new Intent(context, ScheduleNotificationClearReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.setPackage(context.getPackageName());

        // The notification id is also the request code, and FLAG_CANCEL_CURRENT replaces an
        // earlier intent for the same id, so scheduling again for one id replaces the previous
        // alarm.
        return PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static synchronized void setCancel(final Context context, final int notificationId, final long seconds)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, notificationId);
        // The delay is given in seconds; for example 30 fires 30000 ms after now, and RTC_WAKEUP
        // wakes the device to deliver it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (seconds * 1000L), pendingIntent);
    }
}
