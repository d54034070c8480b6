/*
 * On any broadcast it receives, restarts the app's ongoing background work through the MyApp
 * singleton. The intent's action and extras are not checked.
 */
package com.pritevan.tablet.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritevan.tablet.MyApp;

public class BootCompleteReceiver extends BroadcastReceiver {

    private final String TAG = BootCompleteReceiver.class.getSimpleName();

    public BootCompleteReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        MyApp myApp = MyApp.getInstance();
        myApp.startOnGoingProcesses();
    }

}
