/*
 * Hosts the messaging screen, with a thread list fragment beside a thread detail fragment; when no
 * contacts are retained, a no-threads message replaces both. On creation it adds the list
 * fragment, and if the shared thread list state holds no list yet, it starts a header fetch whose
 * completion event rebuilds the list. Picking a thread swaps in a new detail fragment. If that
 * commit fails after state is saved, a flag in MyApp makes onResume or onRestoreInstanceState
 * reopen it. After startup it also runs once-guarded billing and media-quota checks whose result
 * events may show a randomly drawn in-app notification.
 */
package com.pritevan.tablet.messenger.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.UserBillingInfoRetrievedEvent;
import com.pritevan.tablet.billing.models.Subscription;
import com.pritevan.tablet.billing.tasks.GetUserBillingInfoAsyncTask;
import com.pritevan.tablet.common.data.TabsState;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.model.CurrentlyViewedContact;
import com.pritevan.tablet.media.data.UserMediaInfo;
import com.pritevan.tablet.media.events.UserMediaInfoRetrievedEvent;
import com.pritevan.tablet.messenger.data.ThreadListState;
import com.pritevan.tablet.messenger.events.MessageHeadersRetrievedEvent;
import com.pritevan.tablet.messenger.tasks.GetDistinctMessageHeadersAsyncTask;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MessagesActivity extends AppFragmentActivityImpl implements ThreadListFragment.ThreadListFragmentListener, ThreadDetailFragment.ThreadDetailFragmentListener {

    /**
     * Boolean intent extra. When it is true, onStart runs the billing and media checks and
     * broadcasts a phone status request.
     */
    public static final String EXTRA_AFTER_STARTUP = "extra_after_startup";

    private boolean mWaitingForActivityResult;
    /**
     * Holds the theme applied in onCreate. onResume compares it with the current setting and
     * recreates the screen when they differ.
     */
    private int currentThemeId = R.style.DefaultMessagesTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme must come before super.onCreate so that views inflated afterwards use this
        // theme.
        currentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES);
        setTheme(currentThemeId);
        super.onCreate(savedInstanceState);
        setTitle(R.string.tabSmsLabel);

        // When this check fails, no layout, listener or fragment is set up here, and onResume
        // returns early on the same check.
        if (isSafeToLoadApp()) {

            //initiate analytics session for app
            Analytics.get().startGoogleAnalyticsSession();

            //track screen view
            Analytics.get().trackGoogleAnalyticsPageView("Messenger");

            setContentView(R.layout.threads_large_screen);
            showComposeNewButton();

            final View activityRootView = findViewById(R.id.activityRoot);
            // Runs on every layout pass. In landscape, a root view shorter than its window by more
            // than 300 pixels is taken as an open soft keyboard and hides the toolbar. Portrait
            // always shows it.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                        // IF HEIGHT IS SMALLER THEN 300, THAT MEANS THAT THE SOFT KEYBOARD ISN'T VISIBLE
                        if (heightDiff > 300) {
                            hideToolbar();
                        } else {
                            showToolbar();
                        }

                    } else {
                        showToolbar();
                    }

                }
            });

            // On recreation the fragment manager restores its fragments itself, so adding them
            // again here would stack duplicates.
            if (savedInstanceState == null) {
                doFragmentWork();
            }

        }

    }

    /**
     * Puts a fresh ThreadListFragment, given the intent extras, in the list container, then picks
     * what to show from the retained contact list. A null list means nothing has been loaded yet,
     * so a header fetch starts, and its MessageHeadersRetrievedEvent calls this method again. An
     * empty list, or no ThreadListState at all, shows the no-threads message without fetching.
     */
    private void doFragmentWork() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        ThreadListFragment threadListFragment = new ThreadListFragment();
        threadListFragment.setArguments(getIntent().getExtras());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A tagged fragment already present is replaced rather than having a second one added on
        // top. If replace throws, the error goes to Crashlytics and an add is used instead.
        boolean fragmentExists = fragmentManager.findFragmentByTag("ThreadListFragment") != null;

        if (fragmentExists) {

            try {
                fragmentTransaction.replace(R.id.threadListWrapper, threadListFragment, "ThreadListFragment");
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                fragmentTransaction.add(R.id.threadListWrapper, threadListFragment, "ThreadListFragment");
            }

        } else {
            fragmentTransaction.add(R.id.threadListWrapper, threadListFragment, "ThreadListFragment");
        }

        // Commit failures, such as an IllegalStateException after state was saved, are swallowed,
        // so the list simply does not appear.
        try {
            fragmentTransaction.commit();
        } catch (Exception ignored) {}

        ThreadListState threadListState = MyApp.getInstance().getThreadListState();
        List retainedContactList;
        if (threadListState != null) {
            retainedContactList = threadListState.getRetainedContactList();
        } else {
            retainedContactList = new ArrayList<>();
        }

        if (retainedContactList == null || retainedContactList.size() == 0) {

            displayNoThreadsMessage();

            if (retainedContactList == null) {
                Void[] params = new Void[]{};
                GetDistinctMessageHeadersAsyncTask task = new GetDistinctMessageHeadersAsyncTask();
                task.execute(params);
            }

        } else {
            hideNoThreadsMessage();
        }

    }

    @Override
    protected void onStart() {

        // Exceptions from the base onStart are logged and not rethrown, so the startup work below
        // still runs.
        try {
            super.onStart();
        } catch (Exception ex) {
            Log.e("MessagesActivity", "onStart - error: ", ex);
        }

        Intent intent = getIntent();
        boolean activityCalledAfterStartup = intent.getBooleanExtra(EXTRA_AFTER_STARTUP, false);
        // This work runs on every onStart while the launching intent carries the extra. The
        // billing and media checks each guard themselves with a MyApp flag.
        if (activityCalledAfterStartup) {

            doProPostLaunchWork();
            doMediaPostLaunchWork();

            //broadcast request for phone status
            Intent requestPhoneStatusIntent = new Intent("com.pritevan.tablet.receivers.REQUEST_PHONE_STATUS");
            // setPackage limits the broadcast to receivers in this app's own package.
            requestPhoneStatusIntent.setPackage(MyApp.getInstance().getPackageName());
            MyApp.getBroadcastManager().sendBroadcast(requestPhoneStatusIntent);

        }

        // Marks the open conversation's number as visible. onStop clears it and the in-messenger
        // flag, so both hold only while the screen is started.
        Contact currentlyViewedContact = CurrentlyViewedContact.getCurrentlyViewedContact();

        if (currentlyViewedContact != null) {
            MyApp.getInstance().setVisibleCleanPhoneNumber(currentlyViewedContact.getContactPhoneNumberClean());
        }

        MyApp.getInstance().setInMessenger(true);

    }

    @Override
    protected void onResume() {

        super.onResume();

        int currentTheme = ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES);

        // If the theme setting changed while the screen was away, a new instance is started in a
        // new task and this one is finished. A theme cannot be swapped on an activity whose views
        // already exist. The return skips the rest of onResume.
        if (currentThemeId != currentTheme) {

            //theme changed, unmark screens for refresh
            MyApp.unmarkApplicationScreensForRefresh();

            //recreate
            Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

            return;

        }

        if (!isSafeToLoadApp()) {
            return;
        }

        // This is reached only once isSafeToLoadApp passes, so a screen that was showing the
        // load-error layout is restarted.
        if (mLayoutResourceId == R.layout.app_load_error) {
            restartApplication(null);
        }

        // The flag is set by threadListItemClicked when a detail commit failed, and the retry runs
        // 500 ms later on mHandler. The flag is cleared first so the retry happens once. The
        // contact's number is also stored as the retained number to show.
        if (MyApp.getInstance().isResetThreadDetail()) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    MyApp.getInstance().setResetThreadDetail(false);
                    Contact contact = CurrentlyViewedContact.getCurrentlyViewedContact();
                    if (contact != null) {

                        ThreadListState threadListState = MyApp.getInstance().getThreadListState();

                        if (threadListState != null) {
                            threadListState.setRetainedNumberToShow(contact.getContactPhoneNumberClean());
                            MyApp.getInstance().setThreadListState(threadListState);
                        }

                        threadListItemClicked(contact);

                    }

                }
            }, 500);

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        int orientation = newConfig.orientation;
        // Only landscape and portrait changes are handled. The list container width is reloaded
        // from thread_list_width for the new configuration, and the detail pane is rebuilt with no
        // contact, which still does nothing when offline.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout threadListWrapper = (LinearLayout) findViewById(R.id.threadListWrapper);
            if (threadListWrapper != null) {
                // The cast requires the container's parent to be a RelativeLayout; any other
                // parent makes it throw ClassCastException.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) threadListWrapper.getLayoutParams();
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.thread_list_width);
                threadListWrapper.setLayoutParams(layoutParams);
            }
            threadListItemClicked(null);
        }

        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records when the UI was last left, in epoch milliseconds.
        MyApp.getInstance().setLastApplicationUIActivity(new Date().getTime());
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this activity, without the default back handling.
        finish();
    }

    @Override
    protected void onStop() {

        super.onStop();
        MyApp.getInstance().setInMessenger(false);
        MyApp.getInstance().setVisibleCleanPhoneNumber(null);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //stop app analytics session
        Analytics.get().stopGoogleAnalyticsSession();

    }

    /**
     * Requests media info until the media startup check is marked done. This method does not set
     * that flag; the UserMediaInfoRetrievedEvent handler sets it on a successful response. A
     * failed response therefore lets a later start request again.
     */
    protected void doMediaPostLaunchWork() {

        boolean mediaStartupCheckExecuted = MyApp.getInstance().isMediaStartUpCheckExecuted();
        if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "doMediaPostLaunchWork - mediaStartupCheckExecuted: " + mediaStartupCheckExecuted); }

        if (!mediaStartupCheckExecuted) {
            getUserMediaInfo(false, true);
        }

    }

    /**
     * For premium users, billing info is fetched once. The flag is set before the task starts, so
     * a later onStart skips the fetch even if this one fails. Non-premium users, or a missing
     * UserInfo, fetch nothing and leave the flag unset.
     */
    protected void doProPostLaunchWork() {

        boolean premiumStartupCheckExecuted = MyApp.getInstance().isPremiumStartupCheckExecuted();
        if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "doProPostLaunchWork - premiumStartupCheckExecuted: " + premiumStartupCheckExecuted); }

        boolean userIsPremium;

        UserInfo userInfo = UserInfoHelper.getUserInfo();
        if (userInfo != null && userInfo.isPremiumUser()) {
            userIsPremium = true;
        } else {
            userIsPremium = false;
        }

        if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "doProPostLaunchWork - isPremiumUser: " + userIsPremium); }

        if (userIsPremium && !premiumStartupCheckExecuted) {

            MyApp.getInstance().setPremiumStartupCheckExecuted(true);
            GetUserBillingInfoAsyncTask task = new GetUserBillingInfoAsyncTask(this);
            Void[] params = new Void[]{};
            task.execute(params);

        }

    }

    /*
     * Event Handlers
     *
     */

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(MessageHeadersRetrievedEvent event) {
        // The headers have arrived, so the list fragment is rebuilt and the retained list is
        // checked again.
        doFragmentWork();
    }

    /**
     * Handles the billing result only when it carries no error. With a cancellation time above
     * zero, a 1-in-10 draw shows the expiry notice. Otherwise, for an unpaid or past_due status, a
     * 1-in-2 draw shows a payment warning that opens billing settings on tap. Example: cancelledAt
     * is above zero but the draw gives 4, so the status branch is tried instead.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(UserBillingInfoRetrievedEvent event) {

        if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserBillingInfoRetrievedEvent] - called"); }
        if (TextUtils.isEmpty(event.getErrorString())) {

            Subscription subscription = event.getUserBillingInfo().getSubscription();

            // These defaults keep a null subscription out of both branches. A cancelledAt of 0
            // fails the first test, and an empty status matches neither payment state, so
            // subscription is never dereferenced when null.
            long cancelledAt = 0L;
            String status = "";

            if (subscription != null) {

                cancelledAt = subscription.getCanceledAt();
                status = subscription.getStatus();

            }

            if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserBillingInfoRetrievedEvent] - cancelledAt: " + cancelledAt); }

            Random random = new Random();
            int cancelledAtRandomNextInt = 10;
            // nextInt(10) returns 0 to 9, so this value is 1 to 10 and equals 10 with a chance of
            // 1 in 10.
            int cancelledAtRandomNumber = random.nextInt(cancelledAtRandomNextInt) + 1;
            if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserBillingInfoRetrievedEvent] - canceledAtRandomNumber: " + cancelledAtRandomNumber); }
            if (cancelledAt > 0 && cancelledAtRandomNumber == cancelledAtRandomNextInt) {

                SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
                // The period end is multiplied by 1000 to turn seconds into the milliseconds Date
                // expects. The pattern prints the full month name in the default locale.
                Date expirationDate = new Date(subscription.getCurrentPeriodEnd() * 1000L);
                String expirationDateSubstring = formatter.format(expirationDate);

                String message = getString(R.string.pro_expiration_message, expirationDateSubstring);
                showGeneralNotification(0xFF1AB2E2, message);

            } else {

                int paymentIssueRandomNextInt = 2;
                // This draw is made even when the status is not a payment issue. It yields 1 or 2,
                // so the warning shows for half of the qualifying results.
                int paymentIssueRandomNumber = random.nextInt(paymentIssueRandomNextInt) + 1;
                if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "[UserBillingInfoRetrievedEvent]onEventMainThread - unPaidRandomNumber: " + paymentIssueRandomNumber); }
                if ("unpaid".equals(status) || "past_due".equals(status)) {

                    if (paymentIssueRandomNumber == paymentIssueRandomNextInt) {

                        boolean generalNotificationManagerShownPaymentIssue
                                = showGeneralNotification(0xFFFF0000, getString(R.string.user_billing_payment_issue));

                        // The tap handler is attached only when showGeneralNotification reports
                        // that it showed the message.
                        if (generalNotificationManagerShownPaymentIssue) {

                            if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserBillingInfoRetrievedEvent] - notification generated"); }

                            TextView textView = findViewById(R.id.generaleNotificationText);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This is an implicit intent by action string. startActivity
                                    // throws ActivityNotFoundException if no activity handles it.
                                    Intent intent = new Intent("com.pritevan.tablet.settings.BILLING");
                                    startActivity(intent);
                                }
                            });
                        }

                    }

                }

            }

        }

    }

    /**
     * On success, runs the quota notice once while the flag is unset and always refreshes the
     * unseen count. An error is only logged. The flag is set before the notice, so later events
     * skip it.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(UserMediaInfoRetrievedEvent event) {

        if (TextUtils.isEmpty(event.getErrorString())) {

            UserMediaInfo userMediaInfo = event.getUserMediaInfo();
            boolean mediaStartupCheckExecuted = MyApp.getInstance().isMediaStartUpCheckExecuted();
            if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - mediaStartupCheckExecuted: " + mediaStartupCheckExecuted); }

            if (!mediaStartupCheckExecuted) {

                if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - in condition"); }

                MyApp.getInstance().setMediaStartUpCheckExecuted(true);
                double mediaTotalSize = userMediaInfo.getTotalMediaSize();
                if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - mediaTotalSize: " + mediaTotalSize); }
                double mediaQuotaSize = userMediaInfo.getQuotaSize();
                if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - mediaQuotaSize: " + mediaQuotaSize); }
                // A zero quota gives Infinity, or NaN when both sizes are zero. Double.compare
                // ranks both above every number, so either passes every threshold below, the draw
                // bound becomes 1, and the notice always shows.
                double usageRatio = mediaTotalSize / mediaQuotaSize;
                if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - usageRatio: " + usageRatio); }
                if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - double compare: " + ((Double.compare(usageRatio, 0.5)) > 0)); }
                // Above half the quota, the chance of a notice grows with usage: a bound of n
                // gives a 1-in-n draw. Example: 850 of 1000 gives 0.85, which passes 0.8 but not
                // 0.9, so n is 25. Above 1.0, n is 1 and the notice always shows. A ratio of
                // exactly 0.5 shows nothing, because the comparison must be strictly positive.
                if (Double.compare(usageRatio, 0.5) > 0) {

                    int randomNextInt;
                    if (Double.compare(usageRatio, 1.0) > 0) {

                        randomNextInt = 1;

                    } else if (Double.compare(usageRatio, 0.9) > 0) {

                        randomNextInt = 10;


                    } else if (Double.compare(usageRatio, 0.8) > 0) {

                        randomNextInt = 25;

                    } else if (Double.compare(usageRatio, 0.7) > 0) {

                        randomNextInt = 50;

                    } else if (Double.compare(usageRatio, 0.6) > 0) {

                        randomNextInt = 75;

                    } else {

                        randomNextInt = 100;

                    }

                    if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - randomNextInt: " + randomNextInt); }
                    Random random = new Random();
                    int randomNumber = random.nextInt(randomNextInt) + 1;
                    if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "onEventMainThread[UserMediaInfoRetrievedEvent] - randomNumber: " + randomNumber); }
                    if (randomNumber == 1) {

                        // Percent formatting multiplies by 100 and uses the default locale, so
                        // 0.85 becomes 85%.
                        NumberFormat numberFormatter = NumberFormat.getPercentInstance();
                        String usageRatioString = numberFormatter.format(usageRatio);
                        // Divides by 1000 and truncates, so 5000 becomes 5GB and 1500 becomes 1GB.
                        String mediaQuotaSizeString = (int) (mediaQuotaSize / 1000) + "GB";
                        String message = getString(R.string.media_quota_error, usageRatioString, mediaQuotaSizeString);
                        boolean generalNotificationManagerShown = showGeneralNotification(0xFFFF0000, message);
                        if (generalNotificationManagerShown) {

                            TextView textView = findViewById(R.id.generaleNotificationText);
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showGoProModal("media-quota-in-app-notif");
                                }
                            });

                        }

                    }

                }

            }

            // Runs on every successful event, whether or not the quota check ran. The count is
            // also kept in TabsState when one exists.
            int unseenMessageCount = userMediaInfo.getUnseenMediaCount();
            displayUnseenCount(unseenMessageCount);
            TabsState tabsState = MyApp.getInstance().getTabsState();
            if (tabsState != null) {
                tabsState.setRetainedUnseencount(unseenMessageCount);
            }

        } else {
            Log.e("MessagesActivity", "onEventMainThread - " + event.getErrorString());
        }

    }


    /*
     * Callbacks
     *
     */

    @Override
    public void threadListItemClicked(Contact contact) {

        // When offline nothing happens, including the configuration-change and retry calls that
        // pass through here.
        if (!isNetworkConnected()) {
            return;
        }

        if (Log.shouldLogToDatabase()) {
            Log.db("MessagesActivity", "threadListItemClicked - phoneNumberClean=" + (contact != null ? contact.getContactPhoneNumberClean() : ""));
        }

        Bundle args = new Bundle();

        // With no contact, the detail fragment receives an empty argument bundle.
        if (contact != null) {
            args.putParcelable("extra_contact", contact);
        }

        boolean fragmentExists;

        Fragment fragment = new ThreadDetailFragment();
        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentExists = fragmentManager.findFragmentByTag("ThreadDetailFragment") != null;

        if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "threadListItemClicked - fragmentExists: " + fragmentExists); }

        // Only the replace path updates the currently viewed contact. A first add relies on
        // whatever contact was set before.
        if (fragmentExists) {

            if (contact != null) {
                CurrentlyViewedContact.setCurrentlyViewedContact(contact);
            }

            fragmentTransaction.replace(R.id.threadDetailWrapper, fragment, "ThreadDetailFragment");

        } else {
            fragmentTransaction.add(R.id.threadDetailWrapper, fragment, "ThreadDetailFragment");
        }

        try {
            fragmentTransaction.commit();
        } catch (java.lang.IllegalStateException isex) {

            if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "threadListItemClicked - IllegalStateException: " + isex.getMessage()); }

            if (fragmentExists) {

                if (contact != null) {

                    try {
                        MyApp.getInstance().setResetThreadDetail(true);
                    } catch (Exception ex) {
                        if (Log.shouldLogToDatabase()) { Log.db("MessagesActivity", "threadListItemClicked - error: " + ex.getMessage()); }
                    }

                }

            }

        } catch (Exception ignored) {}

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Same retry as in onResume, but immediate. Clearing the flag first stops onResume from
        // retrying a second time.
        if (MyApp.getInstance().isResetThreadDetail()) {

            MyApp.getInstance().setResetThreadDetail(false);
            Contact contact = CurrentlyViewedContact.getCurrentlyViewedContact();
            threadListItemClicked(contact);

        }

    }

    @Override
    public void displayNoThreadsMessage() {

        View threadListWrapper = findViewById(R.id.threadListWrapper);
        if (threadListWrapper != null) {
            threadListWrapper.setVisibility(View.GONE);
        }

        View threadDetailWrapper = findViewById(R.id.threadDetailWrapper);
        if (threadDetailWrapper != null) {
            threadDetailWrapper.setVisibility(View.GONE);
        }

        TextView noThreadsMessage = (TextView) findViewById(R.id.noThreadsMessage);
        if (noThreadsMessage != null) {

            noThreadsMessage.setVisibility(View.VISIBLE);
            // Literal backslash-n pairs in the string are replaced with the system line separator,
            // so the text breaks across lines.
            noThreadsMessage.setText(getString(R.string.noThreadsMessage)
                    .replace("\\n", System.getProperty("line.separator")));

        }

    }

    /**
     * Exact inverse of displayNoThreadsMessage. It leaves the message text as it was.
     */
    @Override
    public void hideNoThreadsMessage() {

        View threadListWrapper = findViewById(R.id.threadListWrapper);
        if (threadListWrapper != null) {
            threadListWrapper.setVisibility(View.VISIBLE);
        }

        View threadDetailWrapper = findViewById(R.id.threadDetailWrapper);
        if (threadDetailWrapper != null) {
            threadDetailWrapper.setVisibility(View.VISIBLE);
        }

        TextView noThreadsMessage = (TextView) findViewById(R.id.noThreadsMessage);
        if (noThreadsMessage != null) {
            noThreadsMessage.setVisibility(View.GONE);
        }

    }

    @Override
    public void setWaitingForActivityResult(boolean waitingForActivityResult) {
        mWaitingForActivityResult = waitingForActivityResult;
    }

    @Override
    protected int getActiveDrawerItem() {
        return 1;
    }

}
