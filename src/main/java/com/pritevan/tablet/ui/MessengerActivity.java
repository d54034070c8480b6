/*
 * Startup screen for messaging. On each resume that isSafeToLoadApp allows, it shows a splash
 * layout, starts analytics and runs a chain of steps. The chain is: an account-configured check,
 * then a background step that initializes user info with retries and loads user settings if
 * missing, then template and message-header tasks. The two onEventMainThread overloads are the
 * joints of that chain: the first takes the account-check result, and the second, on a
 * headers-retrieved event, opens the messenger through showMessenger. Separately, a broadcast
 * receiver registered from onCreate to onDestroy watches message acknowledgements and may launch
 * the Play in-app review flow.
 */
package com.pritevan.tablet.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.PhoneStatus;
import com.pritevan.tablet.common.events.AccountConfigurationCheckCompletedEvent;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.PhoneStatusHelper;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.events.MessageHeadersRetrievedEvent;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.messenger.tasks.GetDistinctMessageHeadersAsyncTask;
import com.pritevan.tablet.messenger.tasks.RunAccountConfiguredTestAsyncTask;
import com.pritevan.tablet.settings.data.UserSettings;
import com.pritevan.tablet.settings.helpers.UserSettingsHelper;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.templates.tasks.GetAllUserTemplatesAsyncTask;

import org.json.JSONArray;

public class MessengerActivity extends AppFragmentActivityImpl implements AppFragmentActivityImpl.StartupTimoutReachedListener {

    /**
     * Replaced in onCreate by the theme for the messages screen. setTheme runs before
     * super.onCreate so the theme applies when the window is created.
     */
    private int currentThemeId = R.style.DefaultMessagesTheme;

    @Override
    protected int getActiveDrawerItem() {
        return 15;
    }

    /**
     * Set when the account check starts and read when its result arrives, to log the round trip in
     * milliseconds.
     */
    private long isAccountConfiguredStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        currentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES);
        setTheme(currentThemeId);
        super.onCreate(savedInstanceState);

        String message_ack_categories = "com.pritevan.tablet.receivers.PROCESS_ACK";
        // The string is used as the filter's action, so only broadcasts with that action sent
        // through MyApp's broadcast manager reach inAppReviewTrigger.
        IntentFilter in_app_review_filter = new IntentFilter(message_ack_categories);
        // Registered on the app-wide broadcast manager and unregistered in onDestroy.
        // The receiver keeps a reference to this activity.
        MyApp.getBroadcastManager().registerReceiver(inAppReviewTrigger, in_app_review_filter);
    }

    @Override
    protected void onDestroy() {
        MyApp.getBroadcastManager().unregisterReceiver(inAppReviewTrigger);
        super.onDestroy();
    }

    private BroadcastReceiver inAppReviewTrigger = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message JSON is expected under the MSG_JSON extra; MessageHelper turns it into
            // an IncomingMessage before the review check.
            Bundle extras = intent.getExtras();
            String msg_json = extras.getString("MSG_JSON");
            if (Log.shouldLogToDatabase()) {
                Log.db("MessengerActivity", "updateMessageStatus - msg_json: " + msg_json);
            }
            IncomingMessage message = MessageHelper.getInstance().getIncomingMessage(msg_json);
            displayInAppReview(message);
        }
    };

    /**
     * Only messages whose status route is 10 and whose source client's string form equals "33" are
     * considered. Below ten stored IDs, or once the review is marked as shown, the message ID is
     * added to the stored array instead. For example, with 9 stored IDs the next qualifying
     * acknowledgement adds its ID to reach 10. The one after that sees 10, requests the review
     * flow and is not added.
     */
    private synchronized void displayInAppReview(IncomingMessage message) {
        boolean sentFromTablet = "33".equalsIgnoreCase(message.getSourceClient().toString());
        boolean messageAck = message.getStatusRoute() == 10;
        Log.d("MessengerActivity", true, "displayInAppReview - statusRoute: " + message.getStatusRoute() + ", isAck: " + messageAck +
                ", messageId: " + message.getMessageID() + ", getSourceClient: " + message.getSourceClient() + ", sentFromTablet: " + sentFromTablet);
        if (messageAck && sentFromTablet) {
            Context context = MyApp.getInstance();
            JSONArray successfullySentMessages = AppPreferences.getSuccessfulSentMessageArray(context);
            int successfullySentMessageCount = successfullySentMessages.length();
            boolean inAppReviewBeenDisplayed = AppPreferences.hasInAppReviewBeenDisplayed(context);
            Log.d("MessengerActivity", true, "displayInAppReview - successfullySentMessageCount: " + successfullySentMessageCount + ", hasInAppReviewBeenDisplayed: " + inAppReviewBeenDisplayed);
            if (successfullySentMessageCount >= 10 && !inAppReviewBeenDisplayed) {
                final ReviewManager manager = ReviewManagerFactory.create(MyApp.getInstance());
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        Log.d("MessengerActivity", true, "displayInAppReview - is successful: " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            // The flag is set before launching, so even if launchReviewFlow
                            // throws, later acknowledgements take the add-ID branch and never
                            // request the flow again.
                            AppPreferences.setInAppReviewBeenDisplayed(context, true);
                            try {
                                // Launched over this activity instance, while the manager was
                                // created with the application context.
                                Task<Void> flow = manager.launchReviewFlow(MessengerActivity.this, reviewInfo);
                                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // The flow has finished. The API does not indicate whether the user
                                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                                        // matter the result, we continue our app flow.
                                    }
                                });
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        } else {
                            // A failed request leaves the displayed flag unset, so the next
                            // qualifying acknowledgement requests the flow again.
                            Exception ex = task.getException();
                            if (ex != null) {
                                Log.e("MessengerActivity", "displayInAppReview - exception", ex);
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    }
                });
            } else {
                AppPreferences.addMessageIdToSuccessfulSentMessageArray(context, message.getMessageID());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When isSafeToLoadApp is false nothing happens here, and startup waits for a later
        // resume.
        if (isSafeToLoadApp()) {
            hideToolbar();
            // This layout supplies splashProgressBar, which showProgressBar and hideProgressBar
            // look up.
            setContentView(R.layout.activity_startup);
            Analytics.get().startGoogleAnalyticsSession();
            MyApp.getInstance().callGATrackEventsForSettings();
            Analytics.get().trackGoogleAnalyticsEvent("TabletApp",
                    "APK Version " + MyApp.getInstance().getVersionName(), "Loaded", 101).trackGoogleAnalyticsPageView("Startup");
            // Runs on every qualifying resume, so coming back to this activity repeats the whole
            // startup chain.
            startUpApplication();
        }

    }

    @Override
    public void onRetry() {
        // A failed background step hides the progress bar in onPostExecute, so it is shown again
        // before startup reruns.
        showProgressBar();
        startUpApplication();
    }

    private void startUpApplication() {
        // Try to determine if the user has configured the app and if they have start up the messaging service
        startApplicationStartupNetworkRunnable(20000, this);

        // The timer started above is stopped only at the end of a successful user-info step. It
        // keeps running through the account check and through every failure path.
        isAccountConfigured();

    }

    private void isAccountConfigured() {
        isAccountConfiguredStartTime = System.currentTimeMillis(); // Used for tracking performance improvements
        // The listener passes the result to onEventMainThread, which either continues the chain or
        // shows setup.
        RunAccountConfiguredTestAsyncTask runAccountConfiguredTestAsyncTask = new RunAccountConfiguredTestAsyncTask(this, new RunAccountConfiguredTestAsyncTask.AccountConfiguredTestListener() {
            @Override
            public void onTestCompletedListener(AccountConfigurationCheckCompletedEvent event) {
                MessengerActivity.this.onEventMainThread(event);
            }
        });
        runAccountConfiguredTestAsyncTask.execute();
    }

    public void onEventMainThread(AccountConfigurationCheckCompletedEvent event) {
        if (Log.shouldLogToDatabase()) { Log.db("MessengerActivity", "onEventMainThread - it took " + (System.currentTimeMillis() - isAccountConfiguredStartTime) + " ms to do the full account check round trip."); }

        if (Log.shouldLogToDatabase()) { Log.db("MessengerActivity", "onEventMainThread - mAccountConfiguredReceiver.."); }

        boolean isAccountConfigured = event.isAccountConfigured();
        // A configured account starts the app's background processes and moves on to user info;
        // otherwise the setup UI is shown and no later startup step runs.
        if (isAccountConfigured) {

            long startTime = System.currentTimeMillis();
            MyApp.getInstance().startBackgroundProcesses();
            if (Log.shouldLogToDatabase()) {
                Log.db("MessengerActivity", "onEventMainThread - it took " + (System.currentTimeMillis() - startTime) + " ms to start up background processes");
            }
            accountIsConfigured();
        } else {
            showSetupUi();
        }

    }

    private void accountIsConfigured() {
        String userName = AppPreferences.getInstance(this).getAccountName();
        if (Log.shouldLogToDatabase()) {
            Log.db("MessengerActivity", "accountIsConfigured - userName: " + userName);
        }

        if (userName != null) {
            // The same fixed string is set for any non-null account name; the name itself is not
            // passed to Crashlytics.
            FirebaseCrashlytics.getInstance().setUserId("android_id");
        }

        // Check to see if we have connectivity, if so, initialize the user info objects
        final Context context = this;
        // Runs the user-info and settings work on a background thread. A true result lets
        // onPostExecute start data loading; false means a connection exception stopped startup.
        AsyncTask<Void, Void, Boolean> checkUserInfoAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                boolean isUserInfoInitialized = false;

                if (Log.shouldLogToDatabase()) {
                    Log.db("MessengerActivity", "accountIsConfigured - isUserInfoInitialized=" + isUserInfoInitialized);
                }

                long startTime = System.currentTimeMillis();

                try {

                    int numberOfAttempts = 1;

                    // At most three calls, stopping at the first true. For example, false, false,
                    // true ends after the third call. Three falses leave the value false, which is
                    // still recorded, and startup goes on.
                    while ((!isUserInfoInitialized) && (numberOfAttempts <= 3)) {
                        isUserInfoInitialized = UserInfoHelper.initialize(context);
                        numberOfAttempts++;
                    }

                    if (Log.shouldLogToDatabase()) {
                        Log.db("MessengerActivity", "accountIsConfigured - isUserInfoInitialized=" + isUserInfoInitialized);
                    }

                    MyApp.setLastUserInfoInitialized(isUserInfoInitialized);

                } catch (MTServerConnectionException e) {
                    // A connection exception on any attempt ends the retry loop at once and
                    // returns false without stopping the startup timer.
                    showTryAgainDialog();
                    return false; // Don't show the UI if we can't get a socket to the server
                } catch (InternetConnectionException e) {
                    // Show try again prompt
                    showTryAgainDialog();
                    return false; // Don't show the UI if we can't get a socket to the server
                }

                if (Log.shouldLogToDatabase()) {
                    Log.db("MessengerActivity", "accountIsConfigured - it took " + (System.currentTimeMillis() - startTime) + " ms to initialize user info");
                }

                UserSettings userSettings = MyApp.getInstance().getUserSettings();
                if (Log.shouldLogToDatabase()) {
                    Log.db("MessengerActivity", "accountIsConfigured - user settings is null: " + (userSettings == null));
                }

                // if our current UserSettings are for some reason null fetch them from the server
                if (userSettings == null) {
                    try {
                        // The returned settings are not used here; the call is made for its side
                        // effects, and only connection exceptions stop startup.
                        UserSettingsHelper.getUserSettingsFromServer();
                    } catch (MTServerConnectionException e) {
                        showTryAgainDialog();
                        return false;
                    } catch (InternetConnectionException e) {
                        showTryAgainDialog();
                        return false;
                    }
                }

                // Reached only when no connection exception was thrown; this is the only place in
                // this class where the startup timer is stopped.
                stopApplicationStartupNetworkRunnable(); // Let us stop the timer that shows the try again prompt.

                return true; // It should be good to go
            }

            @Override
            protected void onPostExecute(Boolean isUserHasConnectivity) {

                if (Log.shouldLogToDatabase()) {
                    Log.db("MessengerActivity", "onPostExecute - showUI: " + isUserHasConnectivity);
                }

                // Premium users also get their templates loaded. Both tasks are started together,
                // and neither waits for the other.
                if (isUserHasConnectivity) {

                    if (UserInfoHelper.isPremiumEnabled()) {
                        new GetAllUserTemplatesAsyncTask(context, 0).execute();
                    }

                    // Kick off showing the messages as soon as the first set of data is available.
                    new GetDistinctMessageHeadersAsyncTask().execute();
                } else {
                    // On failure only the progress bar is hidden, and no further startup task is
                    // started from here.
                    hideProgressBar();
                }
            }

        };

        checkUserInfoAsyncTask.execute();
    }

    @Override
    protected void showMessenger() {

        // At this point the message headers have been retrieved; restore the saved PhoneStatus if there is one.
        PhoneStatusHelper phoneStatusHelper = PhoneStatusHelper.getInstance();
        // A null or empty saved status leaves the app's current PhoneStatus unchanged.
        String phoneStatusJson = AppPreferences.getInstance(this).getPhoneStatus();
        if (!TextUtils.isEmpty(phoneStatusJson)) {

            if (Log.shouldLogToDatabase()) {
                Log.db("MessengerActivity", "showMessenger - phoneStatusJson: " + phoneStatusJson);
            }

            PhoneStatus ps = phoneStatusHelper.getPhoneStatusObject(phoneStatusJson);
            MyApp.getInstance().setPhoneStatus(ps);
        }
        hideProgressBar();

        // Extras from the intent that launched this activity are copied across, so data passed to
        // startup reaches the messenger screen.
        Intent intent = getMessengerIntent();

        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            intent.putExtras(getIntent().getExtras());
        }

        // Open the messenger over this activity without an animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Marks the messenger launch as coming from this startup path.
        intent.putExtra("extra_after_startup", true);
        startActivity(intent);
        // Removes the transition to the Messages Activity.
        overridePendingTransition(0, 0);

    }

    private void hideProgressBar() {

        // Null-checked because the splash layout is set only in onResume when loading is allowed,
        // so the view may be missing.
        View view = findViewById(R.id.splashProgressBar);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgressBar() {

        View view = findViewById(R.id.splashProgressBar);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Last step of the chain: the message headers are in, so the messenger is opened.
     */
    public void onEventMainThread(MessageHeadersRetrievedEvent messageHeadersRetrievedEvent) {
        showMessenger();
    }

}
