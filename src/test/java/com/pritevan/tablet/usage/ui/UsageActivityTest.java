package com.pritevan.tablet.usage.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

/** Monthly usage and media storage, from the program's start: drawer Settings, header Usage. */
@RunWith(RobolectricTestRunner.class)
public class UsageActivityTest {

    private Host host;

    @Before
    public void linkedTablet() throws Exception {
        host = new Host(true);
        host.linked();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    @Test
    public void showsThisMonthsSentCountsAndMediaUse() throws Exception {
        host.clickSettingsHeader("com.pritevan.tablet.settings.USAGE");
        host.follow(5000);
        Activity screen = host.followDrawn(5000);
        assertTrue(screen instanceof UsageActivity);
        // the stand-in counts this month's sends from the tablet; the seed holds two photos
        String sent = screen.getString(com.pritevan.tablet.R.string.usage_sms_mms_sent_text, 0, 0);
        host.waitFor(() -> Host.screenText(screen).contains(sent), 10000);
        assertTrue(Host.screenText(screen).contains(screen.getString(com.pritevan.tablet.R.string.usage_media_photos_text, 2)));
    }

    @Test
    public void countsThatArriveWhileTheScreenIsAwayShowOnReturn() throws Exception {
        host.clickSettingsHeader("com.pritevan.tablet.settings.USAGE");
        host.follow(5000);
        ActivityController<UsageActivity> usage;
        // the user leaves the screen before the stand-in answers
        synchronized (host.server) {
            Intent[] next = new Intent[1];
            host.waitFor(() -> (next[0] = shadowOf(host.app).getNextStartedActivity()) != null, 5000);
            usage = Robolectric.buildActivity(UsageActivity.class, next[0]).setup();
            usage.pause().stop();
        }
        host.settle(2000);
        usage.restart().resume();
        Activity screen = usage.get();
        String sent = screen.getString(com.pritevan.tablet.R.string.usage_sms_mms_sent_text, 0, 0);
        try {
            host.waitFor(() -> Host.screenText(screen).contains(sent), 10000);
        } finally {
            usage.pause().stop();
        }
    }
}
