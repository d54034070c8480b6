// Stand-in for Google Analytics' CampaignTrackingReceiver (API classes not served); only the members this app calls.
// The install referrer is logged only.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("GoogleAnalytics", "campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
