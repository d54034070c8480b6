package com.pritevan.tablet.common.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pritevan.tablet.common.helpers.StatsReportingUtil;
import com.pritevan.tablet.common.util.Log;

/**
 * Runs when a notification is tapped and shows no screen of its own. It opens the "web_url" extra
 * in whatever app handles viewing that URI, records the event type and subtype from the extras for
 * statistics, then finishes.
 */
public class GenericNotificationTapActivity extends AppCompatActivity {

    static final String TAG = "GenericNotificationTapActivity";
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        String webUrl = getIntent().getStringExtra("web_url");
        String eventType = getIntent().getStringExtra("stats_event_type");
        String eventSubtype = getIntent().getStringExtra("stats_event_subtype");

        Log.v(TAG, true, "eventType: %s, eventSubType: %s, url: %s", eventType, eventSubtype, webUrl);

        // Open the notification's URL in the browser
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(webUrl));
        startActivity(i);

        StatsReportingUtil.recordGenericNotificationEvent(eventType, eventSubtype);

        // Finishing right away closes this activity once the URL has been handed off.
        finish();
    }
}
