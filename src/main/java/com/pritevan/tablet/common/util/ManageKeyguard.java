package com.pritevan.tablet.common.util;

import android.app.KeyguardManager;
import android.content.Context;

import com.pritevan.tablet.MyApp;

/**
 * Keyguard helper for the quick reply popup: actions that leave the popup first ask the user to
 * unlock, and the keyguard disabled for them is re-enabled when the popup is cleared.
 */
public class ManageKeyguard {
    private static KeyguardManager.KeyguardLock keyguardLock;

    public interface LaunchOnKeyguardExit {
        void LaunchOnKeyguardExitSuccess();
    }

    private static KeyguardManager getKeyguardManager() {
        return (KeyguardManager) MyApp.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * Runs the callback at once when the device is not locked; otherwise only after the user has
     * passed the keyguard, which then stays disabled until reenableKeyguard.
     */
    public static synchronized void exitKeyguardSecurely(final LaunchOnKeyguardExit callback) {
        final KeyguardManager keyguardManager = getKeyguardManager();
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            callback.LaunchOnKeyguardExitSuccess();
            return;
        }

        keyguardManager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
            public void onKeyguardExitResult(boolean success) {
                if (success) {
                    synchronized (ManageKeyguard.class) {
                        if (keyguardLock == null) {
                            keyguardLock = keyguardManager.newKeyguardLock("ManageKeyguard");
                            keyguardLock.disableKeyguard();
                        }
                    }
                    callback.LaunchOnKeyguardExitSuccess();
                }
            }
        });
    }

    public static synchronized void reenableKeyguard() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }
}
