package com.pritevan.tablet.usage.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
