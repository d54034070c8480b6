/*
 * Schedules a one-shot alarm that later broadcasts to this receiver, which then re-enables the
 * keyguard and releases all wake locks. setCancel replaces any pending alarm with a new one, and
 * removeCancel drops it. All static methods synchronize on the class, so scheduling, cancelling
 * and clearing do not interleave.
 */
package com.pritevan.tablet.common.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritevan.tablet.common.util.ManageKeyguard;
import com.pritevan.tablet.common.util.ManageWakeLock;

public class ClearAllReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        clearAll();
    }

    /**
     * Passing false leaves the keyguard as it is and only releases the wake locks.
     */
    public synchronized static void clearAll(boolean reenableKeyguard) {
        if (reenableKeyguard) {
            ManageKeyguard.reenableKeyguard();
        }
        ManageWakeLock.releaseAll();
    }

    private synchronized static void clearAll() {
        clearAll(true);
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, ClearAllReceiver.class);
        String packageName = context.getPackageName();
        intent.setPackage(packageName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Intent serviceIntent = new Intent(context, ClearAllReceiver.class);
        // Request code 0 and the same explicit component make this PendingIntent match the one
        // built on an earlier call, which is what lets removeCancel find and cancel an alarm set
        // before.
        PendingIntent serviceCallback = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
        return serviceCallback;
    }

    public synchronized static void setCancel(Context context, int seconds) {
        // Cancelling first keeps at most one clear alarm pending.
        removeCancel(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context);
        // For example, seconds = 30 sets the alarm 30000 ms after now, and RTC_WAKEUP wakes the
        // device to deliver it.
        long startTime = System.currentTimeMillis() + (seconds * 1000);
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
    }

    public synchronized static void removeCancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

}
