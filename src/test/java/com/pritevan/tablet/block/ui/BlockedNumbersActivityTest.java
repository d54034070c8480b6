package com.pritevan.tablet.block.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

/** Blocked numbers (pro), from the program's start: drawer Settings, header Blocked Numbers. */
@RunWith(RobolectricTestRunner.class)
public class BlockedNumbersActivityTest {

    private Host host;
    private JSONObject blocked;

    @Before
    public void linkedTablet() throws Exception {
        host = new Host(true);
        host.linked();
        blocked = host.server.user(Host.EMAIL).blockedNumbers;
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private Activity open() throws Exception {
        host.clickSettingsHeader("pref_header_key_blocked_numbers");
        host.follow(5000);
        Activity screen = host.followDrawn(5000);
        assertTrue(screen instanceof BlockedNumbersActivity);
        return screen;
    }

    private void add(Activity screen, String number) {
        ((EditText) screen.findViewById(R.id.blockedNumber)).setText(number);
        screen.findViewById(R.id.blockedNumberSave).performClick();
    }

    @Test
    public void blocksFormattedNumbersAndDeletesOne() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open();
        for (String number : new String[] {"(555) 017-3333", "+1 555 017 4444"}) {
            add(screen, number);
            host.waitFor(() -> Host.screenText(screen).contains(number), 10000);
        }
        host.waitFor(() -> blocked.length() == 2, 10000);
        assertTrue(Host.screenText(screen).contains("(555) 017-3333"));
        assertEquals("(555) 017-3333", blocked.getString("0173333"));
        assertEquals("+1 555 017 4444", blocked.getString("0174444"));
        RecyclerView list = screen.findViewById(R.id.blockedNumbersListView);
        list.getChildAt(0).findViewById(R.id.blockedNumberItemDelete).performClick();
        host.settle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> blocked.length() == 1 && list.getChildCount() == 1, 10000);
        assertEquals(blocked.getString(blocked.keys().next()), ((TextView) list.getChildAt(0).findViewById(R.id.blockedNumberTextView)).getText().toString());
    }

    @Test
    public void anEmptyNumberIsRefused() throws Exception {
        host.server.setPremium(Host.EMAIL, true);
        Activity screen = open();
        add(screen, "");
        host.settle(200);
        assertEquals(screen.getString(R.string.blocked_number_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, blocked.length());
    }

    @Test
    public void aFreeUserMeetsTheGoProGate() throws Exception {
        host.clickSettingsHeader("pref_header_key_blocked_numbers");
        assertTrue(host.follow(5000) instanceof ShowProFeatureActivity);
    }
}
