/*
 * Runs the tablet app's first-run setup: it shows the account selection screen, opens the Google
 * account picker, then checks in the background whether that account has a registered phone.
 * startTabletRegistration checks the network, shows a loading dialog and starts the startup
 * timeout. It then hands off to startMightySetup on an AsyncTask, which either writes registration
 * data to AppPreferences and starts RegistrationIntentService, or reports a status code. Outcomes
 * reach the screen through handleConnectingUpdate, which posts its UI work to mHandler. Two local
 * broadcasts feed the same flow: UPDATE_UI statuses are routed by the current layout id, and
 * AUTH_PERMISSION launches a permission screen, after which onResume retries setup once. The
 * launch-mode screen's finish button opens MessengerActivity and closes this activity.
 */
package com.pritevan.tablet.setup.ui;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.AccountPicker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.events.AccountConfigurationCheckCompletedEvent;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.AppEngineClient;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.receivers.RefreshContactsDbReceiver;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.exceptions.UserNotLoggedInException;
import com.pritevan.tablet.gcm.services.RegistrationIntentService;
import com.pritevan.tablet.settings.helpers.UserSettingsHelper;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.setup.helpers.DeviceRegistrar;
import com.pritevan.tablet.ui.MessengerActivity;

import java.util.Date;

public class SetupActivity extends AppFragmentActivityImpl implements AppFragmentActivityImpl.StartupTimoutReachedListener {

	/**
	 * Intent extra read in onCreate; when true the splash image is hidden.
	 */
	public final static String 	EXTRA_JUST_UNLINKED = "extra_just_unlinked";

	/**
	 * Copied from EXTRA_JUST_UNLINKED in onCreate; false if the extra is absent.
	 */
	private boolean				mJustUnlinked		= false;
	private final String 		TAG					= "SetupActivity";

	/**
	 * Tracks the auth permission round trip. At 0 nothing is shown yet. The receiver raises it to
	 * 1 when it launches the permission screen, and onResume raises it to 2 when it retries setup.
	 * Any later auth broadcast while it is not 0 resets it to 0 and restarts this activity's
	 * intent.
	 */
	private int					iGAEPermissionDialogShowCounter = 0;
    private int mAccountSelectedPosition = 0;
	/**
	 * Account chosen in the picker, kept so retries (onRetry, the onResume retry) and the no-phone
	 * and not-registered messages can use it. Starts empty, so a retry before any selection passes
	 * an empty name.
	 */
	private String 				mAccountSelectedName = "";
    /**
     * Layout id last passed to setScreenContent, or -1 before the first call. mUpdateUIReceiver
     * uses it to decide whether a status means connecting or disconnecting.
     */
    private int 				mScreenId = -1;
	/**
	 * Written by startMightySetup on the background thread and read by mUpdateUIReceiver. Until a
	 * registered phone is found, UPDATE_UI broadcasts are dropped.
	 */
	private boolean				hasPhoneRegistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Disable action bar before content view is set
		setActionBarEnabled(false);
		// setActionBarEnabled must run before super.onCreate, because the base class sets up the
		// action bar as part of creation.
		super.onCreate(savedInstanceState);
		mJustUnlinked = getIntent().getBooleanExtra(EXTRA_JUST_UNLINKED, false);

		setContentView(R.layout.splash_screen);
		// A just-unlinked device skips the splash image. The splash layout is replaced almost at
		// once by setScreenContent below, so it only shows while analytics starts.
		findViewById(R.id.splashImage).setVisibility(mJustUnlinked ? View.GONE : View.VISIBLE);

		if (Log.shouldLogToDatabase())
			Log.db(TAG, "onCreate - called");

        new Handler();

        // Use Google Analytics
        Analytics.get().startGoogleAnalyticsSession()
                .trackGoogleAnalyticsEvent("TabletApp", "APK Version " + MyApp.getInstance().getVersionName(),
                        "Loaded", 101);

        // Show the account selection screen
        setScreenContent(R.layout.select_account);

        // Both receivers are registered on the app's LocalBroadcastManager, so they only hear
        // broadcasts sent inside this process. They are unregistered in onDestroy, which keeps the
        // registrations paired.
        LocalBroadcastManager broadcastManager = MyApp.getBroadcastManager();
        IntentFilter intentFilter = new IntentFilter("com.pritevan.tablet.notifier.UPDATE_UI");
        broadcastManager.registerReceiver(mUpdateUIReceiver, intentFilter);

        intentFilter = new IntentFilter("com.pritevan.tablet.notifier.AUTH_PERMISSION");
        broadcastManager.registerReceiver(mAuthPermissionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Log.shouldLogToDatabase())
            Log.db(TAG, "onResume - iGAEPermissionDialogShowCounter: " + iGAEPermissionDialogShowCounter);

        // Every resume closes any loading dialog left over, including after returning from the
        // account picker or the permission screen.
        dismissLoadingDialog();

        // 1 only after the permission screen was launched from mAuthPermissionReceiver, so setup
        // is retried once with the account already chosen. The counter then goes to 2, so later
        // resumes do not run setup again while the receiver still sees the screen as shown. This
        // call runs startMightySetup on a background task, as startTabletRegistration does.
        if (iGAEPermissionDialogShowCounter == 1) {
            iGAEPermissionDialogShowCounter++;
            startMightySetupInBackground(this.mAccountSelectedName);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before super.onDestroy so no broadcast reaches a destroyed
        // activity. The analytics session opened in onCreate is closed here too.
        LocalBroadcastManager broadcastManager = MyApp.getBroadcastManager();
        broadcastManager.unregisterReceiver(mUpdateUIReceiver);
        broadcastManager.unregisterReceiver(mAuthPermissionReceiver);
        super.onDestroy();
        Analytics.get().stopGoogleAnalyticsSession();
    }

    @Override
    public void onRetry() {
        if (Log.shouldLogToDatabase())
            Log.db(TAG, "onRetry - called");

        startTabletRegistration(mAccountSelectedName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.v("SetupActivity", false, "onActivityResult - requestCode: %d, resultCode: %d", requestCode, resultCode);
        // Request code 1 is the account picker started from the select-account Next button. Other
        // codes fall through to the base class.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Log.v("SetupActivity", false, "onActivityResult - accountName: %s", accountName);
                // The registration is posted to mHandler rather than called directly, so it runs
                // after onActivityResult returns and the activity has resumed. The early return
                // skips super, since this request is fully handled here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startTabletRegistration(accountName);
                    }
                });
                return;
            }
            else {
                // On cancel, the select-account layout is inflated again, which also brings back
                // an enabled Next button (it was disabled on click).
                setScreenContent(R.layout.select_account);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles UPDATE_UI statuses while the connected layout is shown. An unregistered status sends
     * the user back to account selection; any other status re-enables the disconnect button so the
     * user can try again.
     */
    private void handleDisconnectingUpdate(int status) {
        if (Log.shouldLogToDatabase())
            Log.db(TAG, "handleDisconnect - status: " + status);

        if (status == ApplicationConstants.DEVICE_REGISTER_UNREGISTERED_STATUS) {
            // Restart setup
            setScreenContent(R.layout.select_account);
        }
        else {
            Button btn = (Button) findViewById(R.id.disconnect);
            btn.setEnabled(true);
        }
    }

    private final BroadcastReceiver mAccountConfiguredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            if (Log.shouldLogToDatabase())
                Log.db(TAG, "onReceive - mAccountConfiguredReceiver..");

            boolean bAccountConfigured = intent.getBooleanExtra("isAccountConfigured", false);
            if (bAccountConfigured) {
                startApplication();
            }
            else {
                setScreenContent(R.layout.select_account);
            }
        }
    };

    /**
     * Event-bus callback for the account configuration check. A configured account goes straight
     * to MessengerActivity; otherwise account selection is shown.
     */
    public void onEventMainThread(AccountConfigurationCheckCompletedEvent event) {
        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "onReceive - mAccountConfiguredReceiver..");
        }

        boolean bAccountConfigured = event.isAccountConfigured();
        if (bAccountConfigured) {
            startApplication();
        }
        else {
            setScreenContent(R.layout.select_account);
        }
    }

    /**
     * Every screen change goes through here, so the startup timeout is always stopped first and
     * cannot fire over the new screen. Layouts with no branch below, such as the connected layout,
     * are only inflated and get no listeners.
     */
    private void setScreenContent(int screenId) {
        // Stop the startup timeout
        stopApplicationStartupNetworkRunnable();

        mScreenId = screenId;
        setContentView(screenId);

        if (screenId == R.layout.intro) {
            setIntroScreenContent();
        }
        else if (screenId == R.layout.select_account) {
            setSelectAccountScreenContent();
        }
        else if (screenId == R.layout.select_launch_mode) {
            setSelectLaunchModeScreenContent();
        }
        else if (screenId == R.layout.whitelisting) {
            setWhitelistingScreenContent();
        }
        else if (screenId == R.layout.unknownhost) {
            setUnknownHostScreenContent();
        }
        else if (screenId == R.layout.invalid_account) {
            setInvalidAccountScreenContent();
        }
        else if (screenId == R.layout.no_phone_install) {
            setNoPhoneInstallScreenContent();
        }
    }

    private void setUnknownHostScreenContent() {
        Analytics.get().trackGoogleAnalyticsPageView("UnknownHost");

        TextView txtView = (TextView) findViewById(R.id.unknownhost_text);
        // The string resource holds HTML. Html.fromHtml turns it into spans, and
        // LinkMovementMethod makes its links tappable.
        txtView.setText(Html.fromHtml(getString(R.string.unknownhost_text)), TextView.BufferType.SPANNABLE);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

        // Each error screen's back button returns to account selection, where the user can pick an
        // account again.
        Button btn = (Button) findViewById(R.id.back);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "UnknownHostButton", "Clicked", 1);
                setScreenContent(R.layout.select_account);
            }
        });
    }

    private void setInvalidAccountScreenContent() {
        Analytics.get().trackGoogleAnalyticsPageView("InvalidAccount");

	// Same HTML-plus-clickable-links pattern as the unknown host screen.
	TextView txtView = (TextView) findViewById(R.id.invalidaccount_text);
        txtView.setText(Html.fromHtml(getString(R.string.invalidaccount_text)), TextView.BufferType.SPANNABLE);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

        Button btn = (Button) findViewById(R.id.back);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "InvalidAccountButton", "Clicked", 1);
                setScreenContent(R.layout.select_account);
            }
        });
    }

    private void setWhitelistingScreenContent() {
        Analytics.get().trackGoogleAnalyticsPageView("Whitelisting");

        TextView txtView = (TextView) findViewById(R.id.whitelisting_text);
        txtView.setText(Html.fromHtml(getString(R.string.whitelisting_text)), TextView.BufferType.SPANNABLE);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

        Button btn = (Button) findViewById(R.id.back);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "WhitelistingNextButton", "Clicked", 105);
                setScreenContent(R.layout.select_account);
            }
        });

        // Exit finishes the activity without starting the app.
        Button exitBtn = (Button) findViewById(R.id.exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "WhitelistingExitButton", "Clicked", 106);
                SetupActivity.this.finish();
            }
        });
    }

    private void setNoPhoneInstallScreenContent() {

        // Set tracking code
        Analytics.get().trackGoogleAnalyticsPageView("NoPhoneInstall");

        // The selected account name is what fills the placeholder in no_phone_install_text;
        // appName is only another name for it.
        String accountName = this.mAccountSelectedName;
        String appName = accountName;

        String infoMessage = String.format(getString(R.string.no_phone_install_text), appName);
        TextView txtView = (TextView) findViewById(R.id.no_phone_install);
        txtView.setText(Html.fromHtml(infoMessage), TextView.BufferType.SPANNABLE);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

        Button btn = (Button) findViewById(R.id.back);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Use Google Analytics
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "NoPhoneInstallBackButton", "Clicked", 1);
                setScreenContent(R.layout.select_account);
            }
        });

        Button exitBtn = (Button) findViewById(R.id.exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Use Google Analytics
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "NoPhoneInstallExitButton", "Clicked", 1);
                SetupActivity.this.finish();
            }
        });
    }

    private void setIntroScreenContent() {
        // Set tracking code
        Analytics.get().trackGoogleAnalyticsPageView("Intro");

        // The intro text has two format placeholders, filled with the terms of service link and
        // the privacy policy link in that order.
        String message = String.format(getString(R.string.intro_text), Texty.getTOSLink(), Texty.getPPLink());
        TextView txtView = (TextView) findViewById(R.id.intro_text);
        txtView.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView txt = (TextView) findViewById(R.id.next);
        txt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "IntroButton", "Clicked", 1);
                setScreenContent(R.layout.select_account);
            }
        });
    }

    private void setSelectAccountScreenContent() {
        // Set tracking code
        Analytics.get().trackGoogleAnalyticsPageView("SelectAccount");

        if (Log.shouldLogToDatabase())
            Log.db(TAG, "setSelectAccountScreenContent - before make Google Dummy Call.");

        // The dummy analytics call is wrapped in database log lines before and after, so its
        // duration and completion can be seen in the log.
        Util.makeGoogleAnalyticsDummyCall();

        if (Log.shouldLogToDatabase())
            Log.db(TAG, "setSelectAccountScreenContent - after make Google Dummy Call.");

        // The same terms and privacy links as the intro screen are shown under the account
        // selection.
        String message = String.format(getString(R.string.tos_text), Texty.getTOSLink(), Texty.getPPLink());
        TextView txtView = (TextView) findViewById(R.id.tos_text);
        txtView.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());


        // Hide the connecting text
        TextView txt = (TextView) findViewById(R.id.connecting_text);
        txt.setVisibility(View.INVISIBLE);

        // Open the account picker when next is clicked
        final TextView next = (TextView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disable the button right away to avoid multiple clicks

                next.setEnabled(false);

                // Launch the dialog to select an account
                Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                        false, null, null, null, null);
                try {
                    startActivityForResult(googlePicker, 1);
                }
                catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this);

                        AlertDialog alertDlg = dialog.setTitle(R.string.error)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setMessage(R.string.missing_account_select_activity_text).create();

                        alertDlg.show();
                    }
                    catch (Exception e1) {
                        FirebaseCrashlytics.getInstance().recordException(e1);
                    }
                }
            }
        });

        // Hide the spinner
        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        // The spinner in this layout is always hidden; selection happens in the picker instead.
        spinner.setVisibility(View.GONE);
    }

    private final BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onReceiver - mUpdateUIReceiver called...");
            }

            // Ignore updates unless a registered phone was found
            if (!hasPhoneRegistered) {
                return;
            }

            // Routing uses the layout on screen when the broadcast arrives. Any layout other than
            // these two ignores the status.
            if (mScreenId == R.layout.select_account) {
                // A broadcast without a "Status" extra is treated as DEVICE_REGISTER_ERROR_STATUS.
                int status = intent.getIntExtra("Status", ApplicationConstants.DEVICE_REGISTER_ERROR_STATUS);
                handleConnectingUpdate(status);
            }
            else if (mScreenId == R.layout.connected) {
                int status = intent.getIntExtra("Status", ApplicationConstants.DEVICE_REGISTER_ERROR_STATUS);
                handleDisconnectingUpdate(status);
            }
        }
    };

    private final BroadcastReceiver mAuthPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            if (Log.shouldLogToDatabase()) {
                Log.db(TAG, "onReceive - mAuthPermissionReceiver called...");
                Log.db(TAG, "onReceive - mAuthPermissionReceiver extras="
                        + intent.getExtras().toString());
            }

            Bundle bundle;
            final String ACCOUNT_MANAGER_BUNDLE = "AccountManagerBundle";
            // The permission intent sits inside the "AccountManagerBundle" extra under
            // AccountManager.KEY_INTENT. A broadcast missing either is ignored.
            if ((bundle = intent.getBundleExtra(ACCOUNT_MANAGER_BUNDLE)) != null) {
                // Get the auth permission intent to launch
                Intent authIntent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (Log.shouldLogToDatabase())
                    Log.db(TAG, "mAuthPermissionReceiver:onReceive: authIntent: " + authIntent);

                if (authIntent != null) {
                    if (Log.shouldLogToDatabase())
                        Log.db(TAG, "mAuthPermissionReceiver:onReceive: iGAEPermissionDialogShowCounter: "
                                + iGAEPermissionDialogShowCounter);

                    // At 0 the permission screen is shown once and the counter goes to 1, so
                    // onResume retries setup when the user returns. Any later request resets the
                    // counter and relaunches this activity's intent instead of stacking more
                    // permission screens.
                    if (iGAEPermissionDialogShowCounter == 0) {
                        iGAEPermissionDialogShowCounter++;
                        startActivity(authIntent);
                        Analytics.get().trackGoogleAnalyticsEvent("android-setup", "install_step_3_invoke_gae_auth_dialog", "", 1);
                        if (Log.shouldLogToDatabase())
                            Log.db(TAG, "onReceive -" +
                                    "install_step_3_invoke_gae_auth_dialog");
                    }
                    else {
                        iGAEPermissionDialogShowCounter = 0;
                        startActivity(getIntent());
                    }
                }
            }
        }
    };

    /**
     * Runs on the main thread from the picker result or onRetry. Without a network, it shows a
     * message and re-enables Next, and no timeout is started.
     */
    private void startTabletRegistration(String accountName) {
        Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "RegisterButton", "Clicked", 1);

        if (!isNetworkConnected()) {
            showMessage(getString(R.string.error), getString(R.string.no_device_network));
            TextView next = (TextView) findViewById(R.id.next);
            next.setEnabled(true);
            return;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db(TAG, "setSelectAccountScreenContent - complete setup button clicked");
        }

        // Get the selected account text
        String account = accountName;

        if (Log.shouldLogToDatabase())
            Log.db(TAG, "setSelectAccountScreenContent - selected account name=" + account);

        // A null account stops here before the loading dialog or timeout start.
        if (account == null) {
            return;
        }

        // The field only changes when the name differs ignoring case. For example, if the field
        // holds "ABC" and the picker returns "abc", the field keeps "ABC" while the background
        // setup below runs with "abc".
        if (!account.equalsIgnoreCase(this.mAccountSelectedName)) {
            this.mAccountSelectedName = account;
        }

        // The loading dialog and the startup timeout start together. The timeout is stopped again
        // by setScreenContent, handleConnectingUpdate or a successful processRequestResponse, and
        // onRetry is the callback if it fires first.
        showLoadingDialog(getString(R.string.completing_setup));
        startApplicationStartupNetworkRunnable(20000,
                SetupActivity.this);

        startMightySetupInBackground(accountName);
    }

    // startMightySetup does network work, so it runs off the main thread.
    private void startMightySetupInBackground(final String accountName) {
        new AsyncTask<Void, Void, Void>() {

            // PendingAuthException is only logged here and no status is reported, so the loading
            // dialog stays until something else clears it. Any other failure is reported as
            // DEVICE_REGISTER_ERROR_STATUS, and handleConnectingUpdate moves the UI work to
            // mHandler.
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SetupActivity.this.startMightySetup(accountName);
                }
                catch (AppEngineClient.PendingAuthException e) {
                    Log.w(TAG, "error", e);
                }
                catch (Exception e) {
                    Log.w(TAG, "error", e);
                    handleConnectingUpdate(ApplicationConstants.DEVICE_REGISTER_ERROR_STATUS);
                }

                return null;
            }
        }.execute();
    }

    // If the current account has a registered phone, then start the checks.
    private void startMightySetup(String accountName)
            throws AppEngineClient.PendingAuthException {
        // Runs on the AsyncTask thread. The account name is committed to preferences before the
        // registered-phone lookup, and cleared again if no phone is found.
        try {
            if (Log.shouldLogToDatabase())
                Log.db(TAG, "startMightySetup - account: " + accountName);

            AppPreferences prefs = AppPreferences.getInstance(this);
            prefs.setAccountName(accountName);
            prefs.commit();

            // Setting the field here opens the gate in mUpdateUIReceiver, so later UPDATE_UI
            // broadcasts are acted on.
            hasPhoneRegistered = DeviceRegistrar.hasRegisteredPhone(getApplicationContext(), accountName);
            if (Log.shouldLogToDatabase())
                Log.db(TAG, "startMightySetup - hasPhoneRegistered=" + hasPhoneRegistered);
            if (hasPhoneRegistered) {
                // Start checks

                startMightyCheck(this, accountName);
            }
            else {
                // Clear the accountName and save
                prefs.setAccountName(null);
                prefs.commit();

                // This status makes handleConnectingUpdate show the phone-not-registered dialog
                // with the account name in bold.
                handleConnectingUpdate(ApplicationConstants.DEVICE_REGISTER_PHONE_NOT_REGISTERED);
            }
        }
        catch (AppEngineClient.PendingAuthException e) {
            // Passed up unchanged so the background wrapper can tell a pending auth apart from
            // other failures.
            throw e;		// Re-throw the exception
        }
        catch (UserNotLoggedInException unlie) {
            showMessage(getString(R.string.user_auth_error_title), getString(R.string.user_auth_error_message));
        }
        catch (MTServerConnectionException mte) {
            Log.e(TAG, "startMightySetup - mtserverconnectionexception thrown");
            // Server and connectivity failures both lead to the try-again dialog, not to a status
            // code.
            showTryAgainDialog();
        }
        catch (InternetConnectionException ice) {
            Log.e(TAG, "startMightySetup - internetconnectionexception thrown");
            showTryAgainDialog();
        }
        catch (Exception e) {
            Log.e(TAG, "startMightySetup - Registration exception", e);

            if (Log.shouldLogToDatabase())
                Log.db(TAG, "startMightySetup - Registration exception=" + e.getMessage());

            // Any other failure is reported as DEVICE_REGISTER_INVALID_JSON, which shows the
            // device list registration error text.
            handleConnectingUpdate(ApplicationConstants.DEVICE_REGISTER_INVALID_JSON);
        }
    }

    private void startMightyCheck(final Context context, final String accountName) {
        if (Log.shouldLogToDatabase())
            Log.db(TAG, "startMightyCheck - called");

        try {
            // The success path runs on the calling background thread. If it throws, the -1 path is
            // posted to mHandler, which switches to the unknown host screen.
            processRequestResponse(context, accountName, 1);
        }
        catch (Exception e) {
            Log.e(TAG, "startMightyCheck - Register exception", e);

            if (Log.shouldLogToDatabase())
                Log.db(TAG, "startMightyCheck - Register exception=" + e.getMessage());

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    processRequestResponse(context, accountName, -1);
                }
            });
        }
    }

    private void processRequestResponse(
            Context context,
            String accountName, int resp) {
        if (Log.shouldLogToDatabase())
            Log.db(TAG, "processRequestResponse - called");

        // Values 1 and 2 both mean success and differ only in the new-user flag, which is true
        // only for 2. -1 shows the unknown host screen, and any other value does nothing.
        if (resp == 1 || resp == 2) {
            if (Log.shouldLogToDatabase())
                Log.db(TAG, "processRequestResponse - resp: " + resp);

            AppPreferences prefs = AppPreferences.getInstance(context);
            prefs.setRegistered(true);


            if (Log.shouldLogToDatabase())
                Log.db(TAG, "processRequestResponse - set accountName and registration ");

            // Set ts_last_c2dm to a past date
            Date date = Texty.getPastDate(4);
            if (Log.shouldLogToDatabase())
                Log.db(TAG, "processRequestResponse - ts_last_c2dm set for new user=" + date);

            // The timestamp is set from Texty.getPastDate(4), so it starts in the past for this
            // account.
            prefs.setLastC2DMTimestamp(date.getTime());

            if (resp == 2) {
                // Mark this user as a new user
                prefs.setNewUser(true);
            }
            else {
                prefs.setNewUser(false);
            }

            // A single commit saves the registered flag, the timestamp and the new-user flag
            // together, before the server calls below.
            prefs.commit();

            // A failure to fetch user settings is only logged, so registration still goes on.
            try {
                UserSettingsHelper.getUserSettingsFromServer();
            }
            catch (Exception e) {
                Log.e(TAG, "processRequestResponse - error", e);
            }

            // Refresh the user info
            UserInfoHelper.refreshUserInfo();

            // The timeout is stopped before the registration service starts, so the retry callback
            // cannot fire after a successful check.
            stopApplicationStartupNetworkRunnable();

            Intent registrationIntent = new Intent();
            // The registration service is started with an empty intent; this method does not
            // change the screen on success.
            RegistrationIntentService.startRegistrationIntentServiceWithIntent(this, registrationIntent);

        }
        else if (resp == -1) {
            // Unable to connect to server - show unknown host screen

            setScreenContent(R.layout.unknownhost);
        }
    }

    private void setSelectLaunchModeScreenContent() {
        // Set tracking code
        Analytics.get().trackGoogleAnalyticsPageView("SelectLaunchMode");

        TextView txtView = (TextView) findViewById(R.id.select_link_action_text);
        txtView.setText(Html.fromHtml(getString(R.string.select_link_action_text)), TextView.BufferType.SPANNABLE);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView finishButton = (TextView) findViewById(R.id.finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Analytics analytics = Analytics.get();
                analytics.trackGoogleAnalyticsEvent("TabletApp", "LaunchAppButton", "Clicked", 1);
                // The initial log send is scheduled before the app starts, since this activity
                // finishes right after.
                MyApp.getInstance().scheduleInitialLogSend();
                if (Log.shouldLogToDatabase())
                    Log.db(TAG, "setSelectLaunchModeScreenContent - finish button pressed.");
                startApplication();
            }
        });
    }

    private void startApplication() {
        Intent intent = new Intent(SetupActivity.this, MessengerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK with no animation, plus overridePendingTransition(0, 0), gives a
        // switch with no transition. finish() removes setup from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void handleConnectingUpdate(final int status) {
        // The timeout is stopped on the calling thread right away. The rest is posted to mHandler
        // because this method is also called from the AsyncTask thread.
        stopApplicationStartupNetworkRunnable();

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (Log.shouldLogToDatabase())
                    Log.db(TAG,
                            "handleConnectingUpdate - status=" + status + ", description=" + getDeviceRegisterStatus(status));

                String account = Texty.getAccount(SetupActivity.this);
                // The Crashlytics user id is set only when an account is stored in preferences.
                if (!TextUtils.isEmpty(account)) {
                    FirebaseCrashlytics.getInstance().setUserId(account);
                }

                // On success, contacts refresh on their own AsyncTask so the switch to the
                // launch-mode screen is not delayed.
                if (status == ApplicationConstants.DEVICE_REGISTER_REGISTERED_STATUS) {
                    MyApp.getInstance().closeReferralLoop();

                    // Signal to refresh the phone contacts on a background thread
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            ContactHelper.getInstance().triggerPhoneContactsToCloudRefreshAfterAppStart();
                            RefreshContactsDbReceiver.runNow(SetupActivity.this, false);

                            return null;
                        }

                    }.execute();
                    setScreenContent(R.layout.select_launch_mode);
                }
                else {
                    // Show a dialog
                    SpannableStringBuilder msg = new SpannableStringBuilder(getString(R.string.connect_error_text));
                    String title = getString(R.string.registrationError);
                    if (status == ApplicationConstants.DEVICE_REGISTER_INVALID_JSON) {
                        msg = new SpannableStringBuilder(
                                getString(R.string.deviceListRegistrationError));
                    }
                    else if (status == ApplicationConstants.DEVICE_REGISTER_AUTH_ERROR_STATUS) {
                        msg = new SpannableStringBuilder(getString(R.string.auth_error_text));
                    }
                    else if (status == ApplicationConstants.DEVICE_REGISTER_PHONE_NOT_REGISTERED) {
                        title = getString(R.string.phoneNotRegisteredTitle);
                        String noPhoneRegisteredString = getString(R.string.phoneNotRegistered,
                                mAccountSelectedName);
                        msg = new SpannableStringBuilder(noPhoneRegisteredString);
                        // The bold span covers the first place the account name appears in the
                        // formatted text. For example, with name "abc" and text "Sign in abc",
                        // indexOf gives 8 and endIndex is 8 + 3 = 11.
                        int startIndex = noPhoneRegisteredString.indexOf(mAccountSelectedName);
                        int endIndex = startIndex + mAccountSelectedName.length();

                        // Add bold span
                        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                        msg.setSpan(boldSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // A failure to show the dialog is logged only; the Next button is still
                    // re-enabled and the loading dialog dismissed below.
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this);

                        AlertDialog alertDlg = dialog.setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setMessage(msg).create();
                        alertDlg.show();
                    }
                    catch (Exception e) {
                        Log.e(TAG, "showFatalMessage - error", e);
                    }

                    // Enable the next button
                    TextView next = (TextView) findViewById(R.id.next);
                    next.setEnabled(true);
                }

                // Runs on both success and error, closing the dialog opened in
                // startTabletRegistration.
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Gives a readable name for database logging. Statuses not listed here give an empty string.
     */
    private String getDeviceRegisterStatus(int status) {
        switch (status) {
            case ApplicationConstants.DEVICE_REGISTER_REGISTERED_STATUS:
                return "DEVICE_REGISTER_REGISTERED_STATUS";
            case ApplicationConstants.DEVICE_REGISTER_PHONE_NOT_REGISTERED:
                return "DEVICE_REGISTER_PHONE_NOT_REGISTERED";
            case ApplicationConstants.DEVICE_REGISTER_INVALID_JSON:
                return "DEVICE_REGISTER_INVALID_JSON";
            case ApplicationConstants.DEVICE_REGISTER_AUTH_ERROR_STATUS:
                return "DEVICE_REGISTER_AUTH_ERROR_STATUS";
        }

        return "";
    }

    @Override
    protected int getActiveDrawerItem() {
        return 16;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void showRetryToast() {
        // Do nothing, toast not required
    }

}
