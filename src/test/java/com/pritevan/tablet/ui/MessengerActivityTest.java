package com.pritevan.tablet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.messenger.ui.MessagesActivity;
import com.pritevan.tablet.setup.ui.SetupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** The launcher: account check at launch and the startup load, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MessengerActivityTest {

    private Host host;

    @After
    public void stopServer() throws Exception {
        host.stopAll();
        host.stop();
    }

    private Activity launch() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        return host.follow(30000);
    }

    @Test
    public void withoutAnAccountTheLauncherShowsSetup() throws Exception {
        host = new Host(false);
        assertTrue(launch() instanceof SetupActivity);
    }

    @Test
    public void aLinkedTabletWhoseAccountHasNoTokenIsNotConfigured() throws Exception {
        host = new Host(false);
        host.linked();
        assertTrue(launch() instanceof SetupActivity);
        assertTrue(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aConfiguredAccountLoadsSettingsAndHeadersThenOpensTheThreadList() throws Exception {
        host = new Host(true);
        host.linked();
        assertTrue(launch() instanceof MessagesActivity);
        // background processes started, user settings fetched (defaults posted back), headers loaded
        assertFalse(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(host.server.user(Host.EMAIL).userSettings.has("settings_list"));
        assertEquals(2, MyApp.getInstance().getThreadListState().getRetainedContactList().size());
        assertEquals("0100002", MyApp.getInstance().getThreadListState().getRetainedNumberToShow());
    }
}
