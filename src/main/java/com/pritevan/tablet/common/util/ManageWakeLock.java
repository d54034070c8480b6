package com.pritevan.tablet.common.util;

import android.os.PowerManager;

/**
 * Holds the wake lock that keeps the screen on while a quick reply popup is showing.
 */
public class ManageWakeLock {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void releaseAll() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
