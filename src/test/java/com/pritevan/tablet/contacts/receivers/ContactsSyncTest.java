package com.pritevan.tablet.contacts.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.ui.MessengerActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.Color;

import standin.ContactsEndpoints;
import standin.Host;

/** The address book and contact photos synced from the phone, for every user, seen in the thread list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsSyncTest {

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

    private Activity threadList() throws Exception {
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity list = host.follow(30000);
        host.waitFor(() -> Host.screenText(list).contains("Bob Example"), 10000);
        return list;
    }

    /** The avatar of the thread list row showing this name. */
    private ImageView avatar(View view, String name) {
        if (view instanceof ImageView && view.getId() == R.id.contactimage) {
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                TextView label = row.findViewById(R.id.contactname);
                if (label != null) {
                    return label.getText().toString().equals(name) ? (ImageView) view : null;
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ImageView found = avatar(((android.view.ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the row's avatar shows the phone's photo of this colour (its centre pixel). */
    private boolean shows(Activity list, String name, Color color) {
        Drawable drawable = avatar(list.getWindow().getDecorView(), name).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return (bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF);
    }

    @Test
    public void namesThePhoneUpdatesReachTheThreadList() throws Exception {
        threadList();
        host.server.user(Host.EMAIL).contacts.getJSONObject(0).put("displayName", "Alice Smith");
        host.push(ContactsEndpoints.namesUpdated(Host.EMAIL));
        host.waitFor(() -> "Alice Smith".equals(ContactHelper.getInstance().getContactFromDB("0100001").getDisplayName()), 10000);
        Activity again = threadList();
        host.waitFor(() -> Host.screenText(again).contains("Alice Smith"), 10000);
    }

    @Test
    public void anEmptyAddressBookOnTheServerKeepsTheStoredContacts() throws Exception {
        long synced = AppPreferences.getInstance(host.app).getLastContactRefreshTime();
        JSONArray contacts = host.server.user(Host.EMAIL).contacts;
        while (contacts.length() > 0) {
            contacts.remove(0);
        }
        Thread.sleep(5);
        host.push(ContactsEndpoints.namesUpdated(Host.EMAIL));
        host.waitFor(() -> AppPreferences.getInstance(host.app).getLastContactRefreshTime() > synced, 10000);
        assertEquals("Alice Example", ContactHelper.getInstance().getContactFromDB("0100001").getDisplayName());
    }

    @Test
    public void aContactsPhotoFromThePhoneShowsInTheThreadList() throws Exception {
        ContactsEndpoints.photoFromPhone(host.server, Host.EMAIL, "+1 555-010-0001", Color.ORANGE);
        Activity list = threadList();
        host.waitFor(() -> shows(list, "Alice Example", Color.ORANGE), 10000);
    }

    @Test
    public void aMissingPhotoIsAskedOfThePhoneAndShownOnceItCame() throws Exception {
        threadList();
        host.settle(500);
        // the photo alarm's tries, a minute apart: the third sends what is queued
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 3; i++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
                if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("GET_PHONE_CONTACT_PHOTOS")) {
                    alarm.operation.send();
                }
            }
            host.settle(300);
        }
        assertTrue(host.server.user(Host.EMAIL).phoneCommands.toString().contains("\"action_data\":\"+15550100002"));
        host.push(ContactsEndpoints.photoFromPhone(host.server, Host.EMAIL, "+1 555-010-0002", Color.MAGENTA));
        host.waitFor(() -> ContactHelper.getInstance().getContactFromDB("0100002").getPhotoBase64String().length() > 10, 10000);
        Activity again = threadList();
        host.waitFor(() -> shows(again, "Bob Example", Color.MAGENTA), 10000);
    }
}
