package com.pritevan.tablet.setup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.messenger.ui.MessagesActivity;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.ui.MessengerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandInServer;

/** Setup: link the tablet to the account, the "no phone" result, auth permission, unlink, install referral. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private Host host;

    @After
    public void stopServer() {
        host.stopAll();
        host.stop();
    }

    /** Next, then the Google account picker (the host's part) returns the account. */
    private void pickAccount(SetupActivity setup) {
        setup.findViewById(R.id.next).performClick();
        Intent picker = shadowOf(setup).getNextStartedActivity();
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Host.EMAIL));
    }

    private void installReferral(String referrer) {
        host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(host.app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingTheAccountLinksTheTabletAndOpensTheThreadList() throws Exception {
        host = new Host(true);
        installReferral("referral_code%3DFRIEND42%26utm_source%3Dmail");
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        SetupActivity setup = (SetupActivity) host.follow(30000);
        pickAccount(setup);
        host.followService(30000);
        host.waitFor(() -> setup.findViewById(R.id.finish) != null, 30000);
        assertTrue(Host.screenText(setup).contains("Your tablet is linked"));

        // the push token is registered and the install referral's loop closed
        StandInServer.User user = host.server.user(Host.EMAIL);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppPreferences.getInstance(host.app).getDeviceRegistrationId());
        assertEquals(token, user.devices.getJSONObject(user.devices.length() - 1).getString("deviceRegistrationID"));
        host.waitFor(() -> user.referrals.length() == 1, 30000);
        assertEquals("FRIEND42", user.referrals.getJSONObject(0).getString("referral_code"));

        setup.findViewById(R.id.finish).performClick();
        assertTrue(host.follow(30000) instanceof MessengerActivity);
        assertTrue(host.follow(30000) instanceof MessagesActivity);
    }

    @Test
    public void anAccountWithNoPhoneGetsTheNoPhoneResult() throws Exception {
        host = new Host(true);
        host.server.user(Host.EMAIL).devices.remove(0); // the seed's phone
        SetupActivity setup = host.launch(SetupActivity.class, new Intent());
        pickAccount(setup);
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phone Not Registered", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(Host.EMAIL));
        assertTrue(setup.findViewById(R.id.next).isEnabled());
        assertNull(AppPreferences.getInstance(host.app).getAccountName());
    }

    @Test
    public void theAuthPermissionScreenIsShownAndSetupGoesOnOnceGranted() throws Exception {
        host = new Host(false);
        Account account = new Account(Host.EMAIL, "com.google");
        AccountManager accountManager = AccountManager.get(host.app);
        shadowOf(accountManager).addAccount(account);
        shadowOf(accountManager).addAuthenticator("com.google");
        host.server.addAccount(Host.EMAIL, Host.TOKEN);
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        pickAccount(controller.get());

        // the account has no "ah" token yet: the authenticator's permission screen is started
        Intent[] permission = new Intent[1];
        host.waitFor(() -> (permission[0] = shadowOf(host.app).getNextStartedActivity()) != null, 30000);
        assertNull(permission[0].getComponent());
        // the user grants it and comes back to setup, which goes on with the chosen account
        accountManager.setAuthToken(account, "ah", Host.TOKEN);
        controller.pause().resume();
        host.followService(30000);
        host.waitFor(() -> controller.get().findViewById(R.id.finish) != null, 30000);
        assertEquals(Host.EMAIL, AppPreferences.getInstance(host.app).getAccountName());
        // the user switches to another app and back: the tablet is not registered a second time
        controller.pause().resume();
        host.settle(2000);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void unlinkFromTheDrawerGoesBackToSetup() throws Exception {
        host = new Host(true);
        host.linked();
        host.launch(MessengerActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity messages = host.follow(30000);
        ListView drawer = messages.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((DrawerItem) drawer.getAdapter().getItem(i)).mDrawerItemTitle == R.string.overFlowMenuUnlinkTablet) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity next = host.follow(30000);
        assertTrue(next instanceof SetupActivity);
        assertTrue(next.getIntent().getBooleanExtra(SetupActivity.EXTRA_JUST_UNLINKED, false));
        assertNull(AppPreferences.getInstance(host.app).getAccountName());
        assertNull(AppPreferences.getInstance(host.app).getDeviceRegistrationId());
    }

    @Test
    public void theInstallReferralIsKeptOnlyWithAReferralCode() throws Exception {
        host = new Host(true);
        installReferral("utm_source%3Dmail");
        assertEquals("", AppPreferences.getInstance(host.app).getReferralCode());
        installReferral("referral_code%3DFRIEND42");
        assertEquals("FRIEND42", AppPreferences.getInstance(host.app).getReferralCode());
    }
}
