/*
 * Wraps each screen in a shared layout that holds a toolbar, a navigation drawer, a battery
 * indicator and an in-app notification bar, and provides the navigation, dialog and
 * startup-timeout helpers that subclasses call. onCreate inflates that wrapper unless
 * setActionBarEnabled(false) was called first, and it registers local broadcast receivers. After
 * that, the overridden setContentView places the subclass layout inside the wrapper's content
 * frame. onResume rebuilds the drawer from the active item id the subclass reports, makes sure
 * UserInfo is loaded, and restarts the app after a long idle gap. The EventBus subscription lasts
 * from onStart to onStop, and the receivers stay registered until onDestroy.
 */
package com.pritevan.tablet.common.ui;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.EntypoIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.ui.GoProActivity;
import com.pritevan.library.web.ui.ShowProFeatureActivity;
import com.pritevan.tablet.billing.ui.UserBillingActivity;
import com.pritevan.tablet.block.ui.BlockedNumbersActivity;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.DrawerItem;
import com.pritevan.tablet.common.data.DrawerItemAction;
import com.pritevan.tablet.common.data.PhoneStatus;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.data.TabsState;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.events.ExtendNetworkStartupTimeoutEvent;
import com.pritevan.tablet.common.events.PhoneStatusRequestErrorEvent;
import com.pritevan.tablet.common.events.PhoneStatusUpdatedEvent;
import com.pritevan.tablet.common.events.SendLimitReachedEvent;
import com.pritevan.tablet.common.events.ShowAppToastEvent;
import com.pritevan.tablet.common.events.UpdateUnseenCountEvent;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.tasks.UnlinkDeviceAsyncTask;
import com.pritevan.tablet.common.util.AppRater;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.receivers.RefreshContactsDbReceiver;
import com.pritevan.tablet.contacts.ui.ContactListActivity;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.ui.DraftListActivity;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.media.tasks.GetUserMediaInfoAsyncTask;
import com.pritevan.tablet.media.ui.MediaActivity;
import com.pritevan.tablet.messenger.ui.MessagesActivity;
import com.pritevan.tablet.messenger.ui.NewMessageActivity;
import com.pritevan.tablet.scheduler.ui.SchedulerListActivity;
import com.pritevan.tablet.settings.ui.AppSettingsActivity;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.setup.ui.SetupActivity;
import com.pritevan.tablet.templates.ui.TemplateSignatureSettingsActivity;
import com.pritevan.tablet.ui.MessengerActivity;
import com.pritevan.tablet.usage.ui.UsageActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Implements common methods for App Context Activities
 */
public abstract class AppFragmentActivityImpl extends AppCompatActivity implements AppFragmentActivity {
    private final String TAG = "AppFragmentActivityImpl";
    private int mThemeId;
    /**
     * Layout resource last passed to setContentView by a subclass; initializeToolbar inflates the
     * wrapper through super, so the wrapper's id is never stored here.
     */
    protected int mLayoutResourceId;
    //Drawer navigation items
    public static final int NAVIGATION_DRAWER_PROFILE = 0;
    protected int[] NAVIGATION_DRAWER_ITEMS_TITLE = {
            R.string.app_name,
            R.string.tabSmsLabel,
            R.string.tabMediaLabel,
            R.string.overflowScheduler,
            R.string.overflowDrafts,
            R.string.overFlowMenuSettings,
            R.string.overFlowMenuHelpFeedback,
            R.string.overFlowMenuTellFriends,
            R.string.overFlowMenuRate,
            R.string.overFlowMenuUnlinkTablet,
            R.string.navbar_go_pro,
            R.string.about,
            R.string.restart
    };
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private Toolbar mToolbar;
    private DrawerListArrayAdapter mDrawerListAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout mActivityContent;
    private TextView mActivityTitle;
    private ImageView mActivityTitleAction;
    private View mBatteryWrapper;
    private LinearLayout mBatteryUsed;
    private LinearLayout mBatteryLeft;
    private TextView mBatteryPct;
    private ImageView mBatteryCharging;
    /**
     * Created in onCreate on the main thread, so every runnable posted through it runs on the UI
     * thread; nothing may be posted before onCreate has run.
     */
    protected Handler mHandler;
    private int mActionBarSize;
    /**
     * Unseen media count shown on the media drawer row. populateToolbar seeds it from the app-wide
     * TabsState, displayUnseenCount updates it, and onSaveInstanceState writes it back to
     * TabsState.
     */
    private int mUnseenCount;
    private LinearLayout mInAppNotificationWrapper;
    private TextView mInAppNotificationTextView;
    private ImageView mInAppNotificationClose;
    /**
     * Kept so that a second PhoneStatusRequestErrorEvent does not stack another alert while this
     * one is still showing.
     */
    private AlertDialog mPhoneStatusRequestErrorDialog;
    /**
     * True between onResume and onPause.
     */
    private boolean mIsRunning;

    /**
     * Id of the drawer item this screen represents, matching the ids given to DrawerItem in
     * populateToolbar. Ids 1 and 2 add a refresh action to their own row. Ids 4, 5, 12 and 14 hide
     * the logo and the battery indicator. Ids -1, 15 and 16 skip the UserInfo and idle checks in
     * onResume.
     */
    protected abstract int getActiveDrawerItem();

    /**
     * Set while the send-limit dialog is up, so repeated SendLimitReachedEvents show only one
     * dialog; every way of closing that dialog clears it again.
     */
    boolean sendLimitErrorDisplayed = false;
    /**
     * Pending startup-timeout task. It is non-null only between
     * startApplicationStartupNetworkRunnable and the next stop, and the extend-timeout handler
     * uses that to tell whether a timeout is running.
     */
    private Runnable networkIssueRunnable;
    /**
     * Self-rescheduling task that shows a connecting toast every 10 seconds until
     * stopApplicationStartupNetworkRunnable removes it.
     */
    private Runnable stillConnectingToastRunnable;

    /**
     * Called by toastRetryReceiver when the SHOW_RETRY_TOAST local broadcast arrives; it is
     * protected so subclasses can replace the toast.
     */
    protected void showRetryToast(){
        Toast.makeText(MyApp.getInstance(), R.string.retryingConnect, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void setTheme(int resId) {
        // Remembers the theme resource id before handing it to the framework.
        mThemeId = resId;
        super.setTheme(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initializeToolbar and before any receiver can fire, because the
        // close button and the notification timers post through it.
        mHandler = new Handler();

        // mActionBarEnabled is read here, so a subclass that wants no wrapper must call
        // setActionBarEnabled(false) before calling super.onCreate. Otherwise the wrapper is
        // inflated, and later setContentView calls nest inside it.
        if(mActionBarEnabled) {
            initializeToolbar();
        }

        // These four receivers stay registered from here until onDestroy, so they fire even while
        // the activity is stopped; the media, unlink and contact-refresh handlers act on views and
        // dialogs.
        LocalBroadcastManager localBroadcastManager = MyApp.getBroadcastManager();
        localBroadcastManager.registerReceiver(processNewMediaReceiver, new IntentFilter("com.pritevan.tablet.receivers.NEW_MEDIA_ARRIVED"));
        localBroadcastManager.registerReceiver(mUnregisterCompleted, new IntentFilter("com.pritevan.tablet.notifier.ACCOUNT_UNREGISTERED"));
        localBroadcastManager.registerReceiver(toastRetryReceiver, new IntentFilter("com.migtytext.tablet.receivers.SHOW_RETRY_TOAST"));
        localBroadcastManager.registerReceiver(mNotifyContactsDBRefresh, new IntentFilter(("com.pritevan.tablet.receivers.NOTIFY_OF_CONTACT_DB_CHANGE")));
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // centerLogo looks up the logo inside the wrapper, so it runs only when the wrapper
        // exists; the margin is recomputed because the display width changes with orientation.
        if(mActionBarEnabled) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                    || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                centerLogo();
            }
        }

    }

    /**
     * The four ids tested are the screens that get a plain toolbar: initializeToolbar hides the
     * logo and updateBatteryIndicator hides the battery view when this returns true. Every other
     * id, -1 included, returns false.
     */
    private boolean hideToolbarItems() {
        //default is to show all items
        boolean result = false;
        int activeId = getActiveDrawerItem();
        //drafts, settings, templates and contact lists
        if(
                activeId == 4
                || activeId == 5
                || activeId == 12
                || activeId == 14)
        {
            result = true;
        }

        return result;
    }

    private void initializeToolbar() {

        // Goes straight to super, so the wrapper becomes the window content while
        // mLayoutResourceId stays free for the subclass layout. The subclass's own setContentView
        // call, made after super.onCreate, then finds mActivityContent and adds its layout into
        // that frame.
        super.setContentView(R.layout.activity_wrapper);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);

        // If the wrapper has no main_toolbar, every view field stays null, and the methods that
        // test mToolbar or mActivityTitle skip their work.
        if(mToolbar != null) {
            if(hideToolbarItems()) {
                findViewById(R.id.logo).setVisibility(View.GONE);
            }
            setSupportActionBar(mToolbar);
            // The toolbar's own title is blanked because the screen title is drawn in the
            // activityTitle TextView instead (see setTitle).
            mToolbar.setTitle("");
            // Resolves the theme's actionBarSize attribute into pixels; recycle returns the
            // TypedArray to the framework pool and must come after the read.
            TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            mInAppNotificationWrapper = (LinearLayout) findViewById(R.id.inAppNotificationWrapper);
            mInAppNotificationTextView = (TextView) findViewById(R.id.inAppNotificationText);
            mInAppNotificationClose = (ImageView) findViewById(R.id.inAppNotificationClose);
            // The close button runs the same fade-out runnable that the 10-second timer uses.
            mInAppNotificationClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //close the bar
                    mHandler.post(mRemoveNotificationTextView);
                }
            });
            mActivityTitle = (TextView) findViewById(R.id.activityTitle);
            mActivityTitleAction = (ImageView) findViewById(R.id.activityTitleAction);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    mToolbar,
                    R.string.app_name,  /* "open drawer" description for accessibility */
                    R.string.app_name  /* "close drawer" description for accessibility */
            );
            // Starts with the drawer indicator showing; displayHomeUpArrow turns it off later for
            // screens that navigate back instead.
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            // Registering the toggle as the listener lets it follow the drawer as it slides; its
            // state is synced once in onPostCreate.
            mDrawerLayout.setDrawerListener(mDrawerToggle);


            // The list stays empty until populateToolbar fills it in onResume.
            mDrawerList = (ListView) findViewById(R.id.left_drawer);

            // get our main content container
            mActivityContent = (FrameLayout) findViewById(R.id.activity_content);

            mBatteryWrapper = findViewById(R.id.batteryWrapper);
            mBatteryUsed = (LinearLayout) findViewById(R.id.batteryUsed);
            mBatteryLeft = (LinearLayout) findViewById(R.id.batteryLeft);
            mBatteryPct = (TextView) findViewById(R.id.batteryPct);
            mBatteryCharging = (ImageView) findViewById(R.id.batteryCharging);
            // The charging icon is built once here; updateBatteryIndicator only toggles its
            // visibility.
            Drawable iconDrawable = IconHelper.getIcon(this, EntypoIcons.entypo_flash, 0xFF43B2E8, 24);
            mBatteryCharging.setImageDrawable(iconDrawable);

            // Draws the battery from whatever PhoneStatus the app already holds; later
            // PhoneStatusUpdatedEvents redraw it.
            updateBatteryIndicator();

        }
    }

    /**
     * Current DrawerItem list behind the drawer adapter. It stays null until the first
     * populateToolbar, which makes updateDrawerItemCount a no-op before then.
     */
    private List mDrawerItems;

    /**
     * Rebuilds the drawer on every onResume, so the go-pro row and the media count reflect the
     * state at that moment. Rows are added in a fixed order: messages, media, scheduler, go pro
     * when shown, settings, refresh contacts, help, tell friends, rate, unlink and about.
     */
    private void populateToolbar() {

        if(mToolbar != null) {
            // Get default icon color
            int iconColor = ThemeUtils.getDefaultTextColor(this, ThemeUtils.Screen.MESSAGES);

            mDrawerItems = new ArrayList();

            // messages
            if (getActiveDrawerItem() == 1) {

                // Only the current screen's row gets a refresh action. Tapping it closes the
                // drawer and sends a local REFRESH_UI broadcast so the screen's fragments reload.
                DrawerItemAction refreshAction = new DrawerItemAction(this
                        , MaterialIcons.md_cached
                        , iconColor
                        , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();
                        //notify any listening fragments to refresh.
                        MyApp.getBroadcastManager().sendBroadcast(new Intent("com.pritevan.tablet.receivers.REFRESH_UI"));
                    }
                });
                List refreshActions = new ArrayList<>();
                refreshActions.add(refreshAction);

                //SMS
                mDrawerItems.add(new DrawerItem(this, 1, MaterialIcons.md_forum,
                        iconColor, R.string.tabSmsLabel, false, 0, refreshActions));
            } else {
                //SMS
                mDrawerItems.add(new DrawerItem(this, 1, MaterialIcons.md_forum,
                        iconColor, R.string.tabSmsLabel, false));
            }

            // The media count comes from the TabsState that onSaveInstanceState left on the app.
            // If none is stored, the count starts at 0, and doMediaTabWork or displayUnseenCount
            // can raise it later.
            TabsState tabsState = MyApp.getInstance().getTabsState();
            if(tabsState != null) {
                mUnseenCount = tabsState.getRetainedUnseencount();
            } else {
                mUnseenCount = 0;
            }

            // media
            if (getActiveDrawerItem() == 2) {
                DrawerItemAction refreshAction = new DrawerItemAction(this
                        , MaterialIcons.md_cached
                        , iconColor
                        , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();
                        //notify any listening fragments to refresh.
                        MyApp.getBroadcastManager().sendBroadcast(new Intent("com.pritevan.tablet.receivers.REFRESH_UI"));
                    }
                });
                List refreshActions = new ArrayList<>();
                refreshActions.add(refreshAction);

                //Media
                mDrawerItems.add(new DrawerItem(this, 2, MaterialIcons.md_collections,
                        iconColor, R.string.tabMediaLabel, false, mUnseenCount, refreshActions));

            } else {
                //Media
                mDrawerItems.add(new DrawerItem(this, 2, MaterialIcons.md_collections,
                        iconColor, R.string.tabMediaLabel, false, mUnseenCount));
            }


            //Scheduler
            mDrawerItems.add(new DrawerItem(this, 3, MaterialIcons.md_schedule,
                    iconColor, R.string.overflowScheduler, true));


            //Show go pro button if user is on the free plan
            UserInfo userInfo = UserInfoHelper.getUserInfo();
            // A missing UserInfo is treated like a free user, so the go-pro row shows until a
            // premium UserInfo has been loaded.
            if(userInfo == null || !userInfo.isPremiumUser()){
                mDrawerItems.add(new DrawerItem(this, 13, MaterialIcons.md_whatshot,
                        iconColor, R.string.navbar_go_pro, true));
            }

            //Settings
            mDrawerItems.add(new DrawerItem(this, 5, MaterialIcons.md_settings,
                    iconColor, R.string.overFlowMenuSettings, false));

            //force a refresh of the phone contacts
            mDrawerItems.add(new DrawerItem(this, 11, MaterialIcons.md_cached,
                    iconColor, R.string.overFlowMenuRefreshContacts, false));


            //Help
            mDrawerItems.add(new DrawerItem(this, 6, MaterialIcons.md_help_outline,
                    iconColor, R.string.overFlowMenuHelpFeedback, false));

            //Tell friends
            mDrawerItems.add(new DrawerItem(this, 7, MaterialIcons.md_share,
                    iconColor, R.string.overFlowMenuTellFriends, false));

            //Rate this app
            mDrawerItems.add(new DrawerItem(this, 8, MaterialIcons.md_star,
                    iconColor, R.string.overFlowMenuRate, false));

            //Unlink
            mDrawerItems.add(new DrawerItem(this, 9, MaterialIcons.md_cloud_off,
                    iconColor, R.string.overFlowMenuUnlinkTablet, false));

            //About
            mDrawerItems.add(new DrawerItem(this, 10, MaterialIcons.md_info_outline,
                    iconColor, R.string.about, false));

            // Captured as a final local, so the click listener compares against the screen id as
            // it was when the drawer was built.
            final int activeDrawerId = getActiveDrawerItem();

            // Set the adapter for the list view
            mDrawerListAdapter = new DrawerListArrayAdapter(this, activeDrawerId, mDrawerItems);
            mDrawerList.setVisibility(View.VISIBLE);
            mDrawerList.setAdapter(mDrawerListAdapter);


            mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {

                    // Every click closes the drawer first, whatever the item, before any dialog or
                    // new screen opens.
                    mDrawerLayout.closeDrawers();

                    // Items are read back through the adapter, whose contents
                    // updateDrawerItemCount keeps in step with mDrawerItems.
                    DrawerItem drawerItem = mDrawerListAdapter.getItem(position);

                    //clear any open phone number
                    if(activeDrawerId == 1 && drawerItem.mDrawerItemId != 1) {
                        // Only a move away from messages (active id 1, clicked id other than 1)
                        // clears the number MyApp keeps to show; clicking messages while on
                        // messages keeps it.
                        MyApp.getInstance().clearNumberToShow();
                    }

                    // Clicking the row of the current screen does nothing for messages, media,
                    // drafts, templates, scheduler and settings. Action items such as help, share,
                    // rate, unlink, about and refresh contacts run from any screen. Unknown ids
                    // reach default and are ignored.
                    switch (drawerItem.mDrawerItemId) {
                        case 1: // messages
                            if (activeDrawerId == 1) {
                                //already on this tab - do nothing
                            } else {
                                //record tab event
                                Analytics.get()
                                        .addData("tab", "messages")
                                        .recordKissMetricsEvent("tab-selected");
                                Analytics.get().logIntercomEvent("tab-selected-messages");
                                // showMessenger finishes this activity; the other screen switches
                                // below also finish it once they start a screen.
                                showMessenger();
                            }
                            break;
                        case 2: // media
                            if (activeDrawerId == 2) {
                                //already on this tab - do nothing
                            } else {
                                //record tab event
                                Analytics.get()
                                        .addData("tab", "media-gallery")
                                        .recordKissMetricsEvent("tab-selected");
                                Analytics.get().logIntercomEvent("tab-selected-media-gallery");
                                showMedia();
                            }
                            break;

                        case 14: // contact lists
                            showContactLists();
                            break;

                        case 4: // drafts
                            if (activeDrawerId == 4) {
                                //already on this tab - do nothing
                            } else {
                                showDrafts();
                            }
                            break;

                        case 12: // templates
                            if (activeDrawerId == 12) {
                                //already on this tab - do nothing
                            } else {
                                showTemplates();
                            }
                            break;

                        case 3: // scheduler
                            if (activeDrawerId == 3) {
                                //already on this tab - do nothing
                            } else {
                                //record tab event
                                Analytics.get()
                                        .addData("tab", "scheduler")
                                        .recordKissMetricsEvent("tab-selected");
                                Analytics.get().logIntercomEvent("tab-selected-scheduler");
                                showScheduler();
                            }
                            break;
                        case 13: // go pro
                            // Go pro opens GoProActivity on top of this one without finishing it.
                            showGoProModal("go-pro-button-click-leftnav");
                            break;
                        case 11: // refresh contacts
                            refreshContacts();
                            break;
                        case 5: // settings
                            if (activeDrawerId == 5) {
                                //already on this tab - do nothing
                            } else {
                                //record tab event
                                Analytics.get()
                                        .addData("tab", "settings")
                                        .recordKissMetricsEvent("tab-selected");
                                Analytics.get().logIntercomEvent("tab-selected-settings");
                                showSettings();
                            }
                            break;
                        case 6: // help
                            //record help item click
                            Analytics.get()
                                    .addData("item", "help")
                                    .recordKissMetricsEvent("dropdown-selected");
                            showHelp();
                            break;
                        case 8: // rate this app
                            showRateThisApp();
                            break;
                        case 7: // tell friends
                            //record Tell Friends click in KM
                            Analytics.get().recordKissMetricsEvent("tell-friends-click");
                            showShare();
                            break;
                        case 9: // unlink
                            unlinkTablet();
                            break;
                        case 10: // about
                            showAbout();
                            break;
                        case 17: // restart
                            // No extras are passed, so MessengerActivity starts with an empty
                            // bundle.
                            restartApplication(null);
                            break;
                        default:
                            break;
                    }
                }

            });

        }
    }

    // Positions the logo horizontally in the middle of the screen
    private void centerLogo() {
        // The left margin is half the display width minus the logoOffset dimension. For example, a
        // 1280-pixel-wide display with a 40-pixel offset gives a margin of 640 - 40 = 600. The
        // cast assumes the logo sits in a RelativeLayout, so this needs the wrapper layout.
        Display display = getWindowManager().getDefaultDisplay();

        ImageView appIcon = (ImageView) findViewById(R.id.logo);
        appIcon.getWidth();
        int deviceDisplayWidth;
        // Display.getSize exists from API 13; older releases fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            deviceDisplayWidth = size.x;
        } else {
            deviceDisplayWidth = display.getWidth();
        }


        int offset = (int) ((deviceDisplayWidth / 2.0f) - getResources().getDimensionPixelSize(R.dimen.logoOffset));

        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) appIcon.getLayoutParams();
        // Only the left margin changes and the other three are kept; setLayoutParams triggers the
        // new layout.
        lp.setMargins(offset, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        appIcon.setLayoutParams(lp);

    }

    /*
    Show activity name in title and provide a way to return to the previous activity.
     */
    protected void setToolbarNavigationUp(int toolbarActivityName) {
        // Both overloads show the title and swap the drawer toggle for a back arrow. They need the
        // wrapper, because displayHomeUpArrow uses mDrawerToggle and mDrawerLayout.
        setTitle(toolbarActivityName);
        displayHomeUpArrow();
    }

    protected void setToolbarNavigationUp(String toolbarActivityName) {
        setTitle(toolbarActivityName);
        displayHomeUpArrow();
    }

    /**
     * After this, the toolbar's navigation button calls onBackPressed, and the drawer can be
     * opened neither by icon nor by swipe; nothing in this class unlocks it again for the screen.
     */
    private void displayHomeUpArrow() {
        //replace the menu item with a back arrow
        mDrawerToggle.setHomeAsUpIndicator(IconHelper.getIcon(this, MaterialIcons.md_arrow_back, Color.WHITE, 24));
        //make the back arrow functional
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //hide the drawing
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        //disable swiping
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Rebuilds the list with a fresh DrawerItem for the matching id that carries the new count.
     * The id, icon, text color and title are copied and false is passed for the boolean; other
     * items are reused unchanged. The adapter is then cleared and refilled, so
     * displayUnseenCount(3) makes row 2 show 3.
     */
    private void updateDrawerItemCount(int drawerItem, int count) {
        //Update the counter of the given drawer item
        if (mDrawerItems != null) {
            List newDrawerItems = new ArrayList();
            for (Object obj : mDrawerItems) {
                DrawerItem item = (DrawerItem) obj;
                if (item.mDrawerItemId == drawerItem) {
                    newDrawerItems.add(new DrawerItem(this, item.mDrawerItemId, item.mIconifyIcon, item.mTextColor, item.mDrawerItemTitle, false, count));
                } else {
                    newDrawerItems.add(item);
                }
            }
            mDrawerItems = newDrawerItems;

            // update adapter
            mDrawerListAdapter.clear();
            mDrawerListAdapter.addAll(mDrawerItems);
        }
    }

    /**
     * Sets the button up only while it is hidden, so calling this on a visible button changes
     * nothing. The tint comes from the messages theme's composeNewButtonColor, with
     * default_compose_new as the fallback. A click records the orientation and then starts
     * NewMessageActivity in a new task. Layouts without composeNewButton are skipped.
     */
    protected void showComposeNewButton(){

        FloatingActionButton composeNewButton = (FloatingActionButton) findViewById(R.id.composeNewButton);
        if(composeNewButton != null){
            if (composeNewButton.getVisibility() != View.VISIBLE) {

                //get color specific to theme
                TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                        ThemeUtils.getTheme(ThemeUtils.Screen.MESSAGES), new int[] {R.attr.composeNewButtonColor});
                int resourceID = styledAttributes.getResourceId(0, R.color.default_compose_new);
                styledAttributes.recycle();

                //set background color
                composeNewButton.setBackgroundTintList(getResources().getColorStateList(resourceID));

                //set icon
                Drawable iconWhite = new IconDrawable(this, MaterialIcons.md_create).color(Color.WHITE).sizeDp(48);
                composeNewButton.setImageDrawable(iconWhite);

                composeNewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.get()
                                .addData("compose-new-display-orientation", MyApp.getInstance().getCurrentDeviceOrientation())
                                .recordKissMetricsEvent("compose-new");
                        Intent i = new Intent(MyApp.getInstance(), NewMessageActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });

                composeNewButton.show();

            }
        }
    }

    /**
     * isSafeToLoadApp hides the button when the network is down; layouts without the button are
     * ignored.
     */
    private void hideComposeNewButton(){
        FloatingActionButton composeNewButton = (FloatingActionButton) findViewById(R.id.composeNewButton);
        if(composeNewButton != null) {
            composeNewButton.hide();
        }
    }

    /**
     * Defaults to true. It is read in onCreate, onResume and onConfigurationChanged, so clearing
     * it after onCreate leaves the built wrapper in place but stops the drawer rebuild and the
     * logo centering.
     */
    private boolean mActionBarEnabled = true;
    protected void setActionBarEnabled(boolean enable) {
        mActionBarEnabled = enable;
    }


    //allow for the setting of a TextView in the activity_wrapper.xml
    @Override
    public void setTitle(int titleId) {
        // Resolves the string resource and goes through the CharSequence overload, so both paths
        // share the wrapper logic.
        setTitle(getString(titleId));
    }

    /**
     * With the wrapper, the title goes to the activityTitle TextView and the toolbar's own title
     * stays empty; otherwise it goes to the toolbar.
     */
    @Override
    public void setTitle(CharSequence title) {
        //set the title, if we are using the activity_wrapper
        if(mActivityTitle != null){
            //set the Toolbar title to empty
            mToolbar.setTitle("");
            //set the activity title in the matching TextView
            mActivityTitle.setText(title);

        } else {
            mToolbar.setTitle(title);
        }
    }

    /**
     * A null icon hides the action view and leaves its previous listener attached; a non-null icon
     * shows it with the given listener. This requires the wrapper.
     */
    protected void setTitleAction(Drawable icon, View.OnClickListener onClickListener) {
        if(icon != null) {
            mActivityTitleAction.setVisibility(View.VISIBLE);
            mActivityTitleAction.setImageDrawable(icon);
            mActivityTitleAction.setOnClickListener(onClickListener);
        } else {
            mActivityTitleAction.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a network. Otherwise it asks for confirmation: Yes starts
     * runUnlinkTablet and No only closes the dialog. A failure while building or showing the
     * dialog is logged and nothing else happens.
     */
    private void unlinkTablet() {
        if (!isNetworkConnected()) {
            return;
        }

        mDrawerLayout.closeDrawers();

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.unlink);
            builder.setMessage(getString(R.string.unlinkConfirmMessage));
            builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    runUnlinkTablet();
                }
            });
            builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.e(TAG, "unlinkTablet - error", e);
        }
    }

    /**
     * This method does not close the loading dialog it opens. mUnregisterCompleted closes it when
     * an ACCOUNT_UNREGISTERED broadcast reports a non-unregistered status; on success, that
     * receiver finishes the activity instead.
     */
    private void runUnlinkTablet() {
        showLoadingDialog(getString(R.string.unlinkProgressMessage));
        UnlinkDeviceAsyncTask unlinkTask = new UnlinkDeviceAsyncTask(this);
        unlinkTask.execute();
    }

    private void showRateThisApp() {
        mDrawerLayout.closeDrawers();
        AppRater.showRateThisAppIntent();
    }

    /**
     * Offers the share_text string as plain text through a system chooser titled by
     * mediaShareChooserTitle; this activity stays open.
     */
    private void showShare() {
        mDrawerLayout.closeDrawers();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        CharSequence shareText = getResources().getText(R.string.share_text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.mediaShareChooserTitle)));
    }

    /**
     * Protected so subclasses can supply a different intent; showMessenger adds its drawer flag to
     * whatever this returns.
     */
    protected Intent getMessengerIntent() {
        Intent i = new Intent(this, MessagesActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Both this method and showUsage start their screen in a new task and finish this activity.
     */
    protected void showSetupUi() {
        Intent i = new Intent(this, SetupActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    protected void showUsage() {
        Intent i = new Intent(this, UsageActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    protected void showMessenger() {
        Intent messengerIntent = getMessengerIntent();
        messengerIntent.putExtra("triggered_from_nav_drawer", true);
        startActivity(messengerIntent);
        finish();
    }

    /**
     * The steps run in order: the drawer count is zeroed, a forced media refresh starts without
     * asking for the unseen count, MediaActivity opens, and this activity finishes.
     */
    private void showMedia() {
        //reset the counter
        updateDrawerItemCount(2, 0);
        //set force refresh to true
        getUserMediaInfo(true, false);
        showMediaActivity();
        finish();
    }

    /**
     * Clears the retained count, so the next populateToolbar or doMediaTabWork does not bring back
     * the old number.
     */
    private void showMediaActivity() {
        //make sure the unseen count is reset
        if(MyApp.getInstance().getTabsState() != null) {
            MyApp.getInstance().getTabsState().setRetainedUnseencount(0);
        }
        Intent i = new Intent(this, MediaActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void showDrafts() {

        showDrafts(false);
    }

    //send in a flag that determines where the user came from - fromSettings denotes this
    protected void showDrafts(boolean fromSettings) {
        // The premium check both gates the screen and, for free users, opens
        // ShowProFeatureActivity itself, so in that case this method just returns without
        // finishing.
        if(isPremiumFeaturesEnabledForUser(ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.DRAFTS))) {
            Intent i = new Intent(MyApp.getInstance(), DraftListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("extra_from_settings", fromSettings);
            startActivity(i);
            finish();
        }
    }

    /**
     * The confirmation text is refreshContactConfirmMessage formatted with the stored phone-number
     * count, and Yes runs runContactsRefresh. Unlike unlink, the network is checked only after the
     * user confirms.
     */
    private void refreshContacts() {

        Long phoneNumbersStored = AppPreferences.getInstance(this).getPhoneNumbersStoredCount();
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.contactRefresh);
            builder.setMessage(String.format(getString(R.string.refreshContactConfirmMessage), phoneNumbersStored));
            builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    runContactsRefresh();
                }
            });
            builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.e(TAG, "refreshContacts - error", e);
        }
    }

    /**
     * mNotifyContactsDBRefresh closes the loading dialog opened here when
     * NOTIFY_OF_CONTACT_DB_CHANGE arrives. The background task triggers the phone-contacts cloud
     * refresh and then the contacts database refresh, both off the UI thread.
     */
    private void runContactsRefresh() {
        if (!isNetworkConnected()) {
            return;
        }

        showLoadingDialog();

        //record contact-refresh in KM
        Analytics.get()
                .addData("location", "tablet-menu")
                .recordKissMetricsEvent("contacts-refresh");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                //trigger phone contacts refresh
                ContactHelper.getInstance().triggerPhoneContactsToCloudRefresh();
                //trigger db refresh
                RefreshContactsDbReceiver.runNow(MyApp.getInstance(), true);
                return null;
            }
        }.execute();
    }

    /**
     * Premium-gated like drafts; free users get the pro-feature screen and stay on this one.
     */
    private void showScheduler() {
        if(isPremiumFeaturesEnabledForUser(ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.SCHEDULER))) {
            Intent i = new Intent(MyApp.getInstance(), SchedulerListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }


    protected void showTemplates() {
        showTemplates(false);
    }

    //send in a flag that determines where the user came from - fromSettings denotes this
    protected void showTemplates(boolean fromSettings) {
        // Opens the shared templates/signature screen on its templates tab. showSignature opens
        // the same activity on the signature tab and sends no from-settings flag.
        if(isPremiumFeaturesEnabledForUser(ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.TEMPLATE))) {
            Intent i = new Intent(MyApp.getInstance(), TemplateSignatureSettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("extra_tab", "templates");
            i.putExtra("extra_from_settings", fromSettings);
            startActivity(i);
            finish();
        }
    }


    private void showContactLists(){
        showContactLists(false);
    }

    //send in a flag that determines where the user came from - fromSettings denotes this
    protected void showContactLists(boolean fromSettings) {
        // Same premium gate and from-settings extra as drafts, using the CONTACT_LIST feature.
        if(isPremiumFeaturesEnabledForUser(ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.CONTACT_LIST))) {
            Intent i = new Intent(MyApp.getInstance(), ContactListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("extra_from_settings", fromSettings);
            startActivity(i);
            finish();
        }
    }

    protected void showSignature() {
        if(isPremiumFeaturesEnabledForUser(ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.TEMPLATE))) {
            Intent i = new Intent(MyApp.getInstance(), TemplateSignatureSettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("extra_tab", "signature");
            startActivity(i);
            finish();
        }
    }

    /**
     * Billing opens without a premium check, for every user.
     */
    protected void showBilling(boolean fromSettings) {
        Intent i = new Intent(MyApp.getInstance(), UserBillingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("extra_from_settings", fromSettings);
        startActivity(i);
        finish();
    }

    /**
     * Gated on the BLOCKED_NUMBERS feature; this activity finishes only when the user is premium.
     */
    protected void showBlockedNumbers(boolean fromSettings) {
        if(isPremiumFeaturesEnabledForUser(ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.BLOCKED_NUMBERS))){
            Intent i = new Intent(MyApp.getInstance(), BlockedNumbersActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("extra_from_settings", fromSettings);
            startActivity(i);
            finish();
        }

    }

    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.about);
        // The message is aboutVersionName formatted first with the account name, then with the
        // version name.
        builder.setMessage(String.format(getString(R.string.aboutVersionName), AppPreferences.getInstance(this).getAccountName(), MyApp.getInstance().getVersionName()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Unlike the other screen switches, this intent carries no FLAG_ACTIVITY_NEW_TASK.
     */
    private void showSettings() {
        Intent i = new Intent(MyApp.getInstance(), AppSettingsActivity.class);
        startActivity(i);
        finish();
    }

    private void showHelp(){
        String helpEmail;
        String helpSubject;
        UserInfo ui = UserInfoHelper.getUserInfo();
        // Premium users get the pro address and subject; everyone else, including the case where
        // UserInfo is missing, gets the free ones. Both subjects are formatted with the version
        // name.
        if(ui != null && ui.isPremiumUser()) {
            //send to pro support email address
            helpEmail = getString(R.string.helpEmailToPro);
            helpSubject = getString(R.string.helpEmailSubjectPro, MyApp.getInstance().getVersionName());
        } else {
            //send to free support email address
            helpEmail = getString(R.string.helpEmailTo);
            helpSubject = getString(R.string.helpEmailSubject, MyApp.getInstance().getVersionName());
        }
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + helpEmail));
        Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent2.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{helpEmail});
        emailIntent2.putExtra(android.content.Intent.EXTRA_SUBJECT, helpSubject);
        // The ACTION_SENDTO mailto selector limits the chooser to apps that handle mailto, while
        // the ACTION_SEND intent carries the recipient and subject extras.
        emailIntent2.setSelector(emailIntent);
        startActivity(Intent.createChooser(emailIntent2, getString(R.string.send_help_email)));
    }

    @Override
    public void setContentView(int layoutResId) {

        // Recorded before inflation, so mLayoutResourceId always holds the last layout a subclass
        // asked for.
        mLayoutResourceId = layoutResId;

        if(mActivityContent != null) {
            // addView appends, so a second call, such as the error layout from isSafeToLoadApp, is
            // added next to the earlier content rather than replacing it. Without the wrapper, the
            // layout becomes the window content directly.
            mActivityContent.addView(getLayoutInflater().inflate(mLayoutResourceId, null));
        } else {
            super.setContentView(layoutResId);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(mDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the drawer open, Back closes it and the key is consumed; otherwise normal Back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //if the drawer is open when the back button is pressed
            //then only the drawer should close
            if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)){
                mDrawerLayout.closeDrawers();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the onEvent handlers receive events only while
        // the activity is started.
        registerOnEventBus();
    }

    /**
     * Protected so subclasses can change how they subscribe. By default it registers this
     * instance, whose public onEvent and onEventMainThread methods are the subscriptions.
     */
    protected void registerOnEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * When there is no network, this replaces the content with app_load_error, hides the compose
     * button and returns false. The try-again dialog calls it before retrying.
     */
    protected boolean isSafeToLoadApp() {
        if (!isNetworkConnected()) {
            setContentView(R.layout.app_load_error);
            //no network - hide the new message button
            hideComposeNewButton();
            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = true;
        // The drawer is rebuilt on every resume, so it picks up premium status and counts that
        // changed while the user was away.
        if(mActionBarEnabled){
            populateToolbar();
            centerLogo();
        }
        // Screens with id -1, 15 or 16 skip both the UserInfo load and the idle check.
        if(getActiveDrawerItem() != -1
                && getActiveDrawerItem() != 16
                && getActiveDrawerItem() != 15) {

            // If UserInfo has not been loaded yet, it is loaded here, and either connection
            // exception counts as a failure. The outcome is stored through
            // setLastUserInfoInitialized, and a failure returns before the idle check. A success
            // restarts the UI so screens read the freshly loaded UserInfo.
            boolean userInfoResult = MyApp.wasUserInfoInitialized();
            if (!userInfoResult) {
                try {
                    userInfoResult = UserInfoHelper.initialize(this);
                } catch (MTServerConnectionException sce) {
                    Log.e(TAG, "onResume - MTServerConnectionException: ", sce);
                    userInfoResult = false;
                } catch (InternetConnectionException ice) {
                    Log.e(TAG, "onResume - InternetConnectionException: ", ice);
                    userInfoResult = false;
                }
                MyApp.setLastUserInfoInitialized(userInfoResult);

                if (!userInfoResult) {
                    return;
                }

                //UserInfo has just been initialized, so restart the UI so that it pulls UserInfo from memory
                restartApplication(null);
            }

            if(!userInfoResult){
                return;
            }

            //check the last ui activity
            performLastAppActivityCheck();

        }
    }

    /**
     * Restarts the app when the last recorded UI activity is at least
     * max_application_inactivity_minutes old; a timestamp of 0 or less means none was recorded,
     * and nothing happens. Minutes come from integer division, so 1,830,000 ms gives 30 and 29
     * minutes 59 seconds still counts as 29.
     */
    private void performLastAppActivityCheck() {
        //get the last UI interaction
        long lastuiActivityTime = MyApp.getInstance().getLastApplicationUIActivity();
        if(lastuiActivityTime > 0) {
            Date now = new Date();
            long currentTime = now.getTime();

            //how long ago
            long timeSinceLastInteractionMillis = currentTime - lastuiActivityTime;
            long timeSinceLastInteractionMinutes = timeSinceLastInteractionMillis / (60 * 1000);
            //if the value in minutes is >= the max_application_inactivity_minutes resource
            //then restart the app
            if (timeSinceLastInteractionMinutes >= MyApp.getInstance().getResources().getInteger(R.integer.max_application_inactivity_minutes)) {

                // The current intent's extras are passed to the restarted screen, so whatever the
                // user opened carries over; getExtras returns null when the intent has none.
                Bundle extras = new Bundle();
                if(getIntent() != null) {
                    extras = getIntent().getExtras();
                }

                //restart the app
                //extras may be null; restartApplication handles that
                restartApplication(extras);
            }
        }
    }

    /**
     * Clears the thread detail, thread list and tabs state that the app keeps across activities.
     */
    private void resetStateValues() {
        MyApp.getInstance().setThreadDetailState(null);
        MyApp.getInstance().setThreadListState(null);
        MyApp.getInstance().setTabsState(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsRunning = false;
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, so no event reaches this activity once it is stopping.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The count is stored on the application rather than in outState, so the next activity's
        // populateToolbar or doMediaTabWork can read it, not only a recreated copy of this
        // activity.
        super.onSaveInstanceState(outState);
        //retain values we care about
        TabsState tabsState = new TabsState();
        tabsState.setRetainedUnseencount(mUnseenCount);

        MyApp.getInstance().setTabsState(tabsState);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the four receivers added in onCreate, then cancels the startup timeout and
        // the connecting toast so neither fires after destruction.
        LocalBroadcastManager localBroadcastManager = MyApp.getBroadcastManager();
        localBroadcastManager.unregisterReceiver(toastRetryReceiver);
        localBroadcastManager.unregisterReceiver(mUnregisterCompleted);
        localBroadcastManager.unregisterReceiver(processNewMediaReceiver);
        localBroadcastManager.unregisterReceiver(mNotifyContactsDBRefresh);
        stopApplicationStartupNetworkRunnable();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets performLastAppActivityCheck pass on the extras of the
        // newest launch.
        setIntent(intent);
    }


    /**
     * On the media screen (id 2), new media only triggers a forced refresh. Elsewhere, the media
     * drawer count is updated and a new_media_arrived banner appears for 10 seconds.
     */
    private final BroadcastReceiver processNewMediaReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pritevan.tablet.receivers.NEW_MEDIA_ARRIVED")) {
                if (getActiveDrawerItem() == 2) {
                    //get all new media metadata
                    getUserMediaInfo(true, false);
                } else {
                    doMediaTabWork();
                    showInAppNotification(context.getString(R.string.new_media_arrived));
                }
            }
        }
    };

    /**
     * Any contact-database change notice closes the loading dialog; this is how the dialog from
     * runContactsRefresh ends.
     */
    private final BroadcastReceiver mNotifyContactsDBRefresh = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            dismissLoadingDialog();
        }
    };

    /**
     * Uses the retained TabsState count when there is one, and otherwise asks the server through
     * getUserMediaInfo. Either way, the TabsState is then dropped, so a later call goes to the
     * server.
     */
    private void doMediaTabWork() {
        TabsState tabsState = MyApp.getInstance().getTabsState();
        if(tabsState != null) {
            displayUnseenCount(tabsState.getRetainedUnseencount());
        } else {
            //set the unseen count from the server media list call
            setMediaUnseenCount();
        }

        //clear for next startup
        MyApp.getInstance().setTabsState(null);

    }

    /**
     * Requests media info without a forced refresh, but with the unseen count.
     */
    private void setMediaUnseenCount() {
        getUserMediaInfo(false, true);
    }

    /**
     * Protected for subclasses and callers that receive a count. It updates both the field saved
     * in onSaveInstanceState and the media drawer row.
     */
    protected void displayUnseenCount(int unseenCount){
        //update class-level value
        mUnseenCount = unseenCount;
        //update item in the drawer
        updateDrawerItemCount(2, unseenCount);
    }

    /**
     * Runs GetUserMediaInfoAsyncTask with this activity and passes both flags straight through,
     * for example (true, false) from showMedia and (false, true) from setMediaUnseenCount.
     */
    protected void getUserMediaInfo(boolean forceRefresh, boolean getUnseenCount) {
        GetUserMediaInfoAsyncTask asyncTask = new GetUserMediaInfoAsyncTask(this, forceRefresh, getUnseenCount);
        asyncTask.execute();
    }

    /**
     * Can be called off the UI thread, because the work is posted to mHandler and runs on the main
     * thread. It shows the message and then closes any loading dialog. Nothing happens once the
     * activity is finishing.
     */
    public void showMessage(final String title, final String message) {
        if(isFinishing()){
            return;
        }
        final Context context = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.showMessage(context, title, message);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * A null or empty title gives a dialog without a title; the buttons and listeners are used as
     * given.
     */
    public void showConfirmMessage(CharSequence title, CharSequence dialogMessage, String actionOkText, DialogInterface.OnClickListener actionOkAlertListener, String actionNoText, DialogInterface.OnClickListener actionNoAlertListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(actionOkText, actionOkAlertListener);
        builder.setNegativeButton(actionNoText, actionNoAlertListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public boolean isNetworkConnected() {
        return MyApp.getInstance().isNetworkAvailable();
    }

    /**
     * No message is passed, so LoadingDialogFragment.getInstance receives null.
     */
    public void showLoadingDialog() {
        showLoadingDialog(null);
    }

    /**
     * Removes any fragment already tagged LoadingDialogFragment, then shows a new one under that
     * tag, so a new dialog replaces an earlier one. commitAllowingStateLoss lets the removal go
     * through even after state is saved. Exceptions from either step are swallowed, so the caller
     * gets no signal if showing fails.
     */
    public void showLoadingDialog(String message) {
        FragmentManager fm = getSupportFragmentManager();
        //first try to remove just in case
        try {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("LoadingDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commitAllowingStateLoss();
        } catch (Exception e) {

        }
        try {
            // Instantiate the dialog
            LoadingDialogFragment loadingDialog = LoadingDialogFragment.getInstance(message);
            //show as dialog
            loadingDialog.show(fm, "LoadingDialogFragment");
        } catch (Exception e) {

        }
    }

    /**
     * Skipped while the activity is finishing; otherwise removeFragment finds the dialog by its
     * tag.
     */
    public void dismissLoadingDialog() {
        if (isFinishing()) {
            return;
        }

        removeFragment();
    }

    /**
     * dismiss can throw IllegalStateException once the activity's state is saved, and in that case
     * the underlying Dialog is dismissed directly when there is one. Other exceptions are ignored.
     * A missing fragment, or one of another type, leaves nothing to do.
     */
    private void removeFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
        if (fragment != null && fragment instanceof LoadingDialogFragment) {
            LoadingDialogFragment loadingDialogFragment = (LoadingDialogFragment) fragment;
            try {
                loadingDialogFragment.dismiss();
            } catch (IllegalStateException ise) {
                if (loadingDialogFragment.getDialog() != null) {
                    loadingDialogFragment.getDialog().dismiss();
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Maps server response codes to a title and a message. The uncaught and out-of-memory codes
     * share the general connection message, and any other code shows nothing. showMessage also
     * closes the loading dialog.
     */
    public void showConnectivityError(int errorCode) {
        if (errorCode == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
            showMessage(getString(R.string.connectionErrorTitle), getString(R.string.connectionErrorMessage));
        } else if (errorCode == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
            showMessage(getString(R.string.internetErrorTitle), getString(R.string.internetErrorMessage));
        } else if (errorCode == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
            showMessage(getString(R.string.connectionErrorTitle), getString(R.string.generalConnectionErrorMessage));
        } else if (errorCode == ApplicationConstants.SERVER_RESPONSE_USERINFOFULL_EXCEPTION) {
            showMessage(getString(R.string.userInfoFullErrorTitle), getString(R.string.userInfoFullErrorMessage));
        } else if (errorCode == ApplicationConstants.SERVER_RESPONSE_OUTOFMEMORY_ERROR) {
            //show the general error
            showMessage(getString(R.string.connectionErrorTitle), getString(R.string.generalConnectionErrorMessage));
        }
    }

    /**
     * Callback for the startup timeout; onRetry runs when the user picks try again and the network
     * is up.
     */
    public interface StartupTimoutReachedListener{
        void onRetry();
    }

    /**
     * Last listener given to startApplicationStartupNetworkRunnable. The stop method does not
     * clear it, so the extend handler and showTryAgainDialog() reuse it.
     */
    private StartupTimoutReachedListener latestStartupTimeoutListener;

    /**
     * Clears every app-wide state holder, the stored UserInfo and the draft cache before
     * relaunching, so the new MessengerActivity loads fresh data. The start goes through the
     * application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK. Null extras
     * become an empty bundle.
     */
    protected void restartApplication(Bundle extras) {
        //reset all class-level values maintained on app restart
        resetStateValues();
        MyApp.getInstance().setResetThreadDetail(false);
        MyApp.setLastUserInfoInitialized(false);
        //Clear any persisted states
        MyApp.getInstance().setMediaListState(null);
        MyApp.getInstance().setTabsState(null);
        MyApp.getInstance().setThreadDetailState(null);
        MyApp.getInstance().setThreadListState(null);
        MyApp.getInstance().setUserSettings(null);
        MyApp.getInstance().clearNumberToShow();
        // Reset the UserInfo in a memory, so that we get a fresh version
        UserInfoHelper.resetUserInfo();
        //reset the draft cache
        DraftCache.getInstance().resetInstance();
        if(extras == null) {
            extras = new Bundle();
        }
        Intent i = new Intent(this, MessengerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(extras);

        MyApp.getInstance().startActivity(i);
        finish();
    }

    /**
     * A null or empty feature falls back to the left-nav tag; this activity stays open underneath.
     */
    protected void showGoProModal(String feature) {
        Intent i = new Intent(this, GoProActivity.class);
        String from_feature = TextUtils.isEmpty(feature) ? "go-pro-button-click-leftnav" : feature ;
        i.putExtra("extra_from_feature",from_feature);
        startActivity(i);
    }

    /**
     * Returns true only when a premium UserInfo is loaded. Otherwise it returns false and, as a
     * side effect, opens ShowProFeatureActivity with the feature's enum ordinal, so callers need
     * no upsell screen of their own.
     */
    public boolean isPremiumFeaturesEnabledForUser(ProFeatureList.ProFeature proFeature) {
        boolean result = false;
        UserInfo ui = UserInfoHelper.getUserInfo();
        if(ui != null
                && ui.isPremiumUser()) {
            result = true;
        } else {
            Intent i = new Intent(this, ShowProFeatureActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("extra_feature", proFeature.mFeature.ordinal());
            startActivity(i);
        }

        return result;
    }

    /**
     * The used and remaining parts of the bar are weighted by percent. A battery level of 35 gives
     * used 65 and remaining 35 as layout weights with zero width, so the widths split 65:35 and
     * the text reads 35%. Remaining at or below 20, from 21 to 60, and above 60 each picks one of
     * three colors. The view is hidden on hideToolbarItems screens and when PhoneStatus is missing
     * or invalid.
     */
    private void updateBatteryIndicator() {
        PhoneStatus phoneStatus = MyApp.getInstance().getPhoneStatus();

        if(mBatteryWrapper != null) {

            if(hideToolbarItems()) {
                mBatteryWrapper.setVisibility(View.GONE);
            } else if (phoneStatus != null && phoneStatus.isValid()) {
                int batteryUsedPct = 100 - phoneStatus.getBatteryLevel().intValue();
                mBatteryUsed.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, batteryUsedPct));
                int batteryLeftPct = 100 - batteryUsedPct;
                mBatteryLeft.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, batteryLeftPct));
                //set battery_left color
                int batteryLeftColor;
                if (batteryLeftPct <= 20) {
                    batteryLeftColor = 0xFFF02828;
                    mBatteryLeft.setBackgroundColor(batteryLeftColor);
                } else if (batteryLeftPct > 20 && batteryLeftPct <= 60) {
                    batteryLeftColor = 0xFFFFE400;
                    mBatteryLeft.setBackgroundColor(batteryLeftColor);
                } else if (batteryLeftPct > 60) {
                    batteryLeftColor = 0xFF67B422;
                    mBatteryLeft.setBackgroundColor(batteryLeftColor);
                }

                mBatteryPct.setText(batteryLeftPct + "%");
                mBatteryWrapper.setVisibility(View.VISIBLE);
                if (phoneStatus.isBatteryIsCharging()) {
                    mBatteryCharging.setVisibility(View.VISIBLE);
                } else {
                    mBatteryCharging.setVisibility(View.GONE);
                }
            } else {
                mBatteryWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the wrapper and non-empty text, which is rendered as HTML. A hidden bar fades in over
     * one second; for a bar that is already visible, the pending removal is cancelled. Either way,
     * each new notice restarts the 10-second countdown.
     */
    private void showInAppNotification(String notificationText) {
        if (mInAppNotificationTextView != null
                && mToolbar != null
                && !TextUtils.isEmpty(notificationText)) {
            //set notification text
            mInAppNotificationTextView.setText(Html.fromHtml(notificationText));

            if(mInAppNotificationWrapper.getVisibility() == View.GONE){
                //make sure it is visible
                mInAppNotificationWrapper.setVisibility(View.VISIBLE);
                ObjectAnimator colorFade = ObjectAnimator.ofFloat(mInAppNotificationWrapper, "alpha", 0f, 1f);
                colorFade.setDuration(1000);
                colorFade.start();
            } else{
                //it is already visible, so remove the existing callback timer
                mHandler.removeCallbacks(mRemoveNotificationTextView);
            }

            //remove the notification after 10 seconds
            mHandler.postDelayed(mRemoveNotificationTextView, (10 * 1000));

        }
    }

    /**
     * Fades the bar out over one second and sets it to GONE only when the animation ends;
     * showInAppNotification checks for GONE to decide whether to fade in again.
     */
    private Runnable mRemoveNotificationTextView = new Runnable() {
        public void run() {
            //animate the removal
            ObjectAnimator colorFade = ObjectAnimator.ofFloat(mInAppNotificationWrapper, "alpha", 1f, 0f);
            colorFade.setDuration(1000);
            colorFade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    mInAppNotificationWrapper.setVisibility(View.GONE);
                }
            });
            colorFade.start();
        }
    };

    //************************
    //EventBus action handlers
    //************************

    public void onEventMainThread(UpdateUnseenCountEvent unseenCountEvent) {
        // Any unseen-count update event triggers a server request for the count instead of reading
        // a value from the event.
        setMediaUnseenCount();
    }

    public void onEventMainThread(PhoneStatusUpdatedEvent phoneBatteryUpdateEvent) {
        // Redrawn only when the wrapper exists, because the battery views come from it.
        if (mToolbar != null) {
            updateBatteryIndicator();
        }
    }

    /**
     * The message is formatted with the account name from Texty.getAccount, and the dialog is kept
     * in a field so the check above can see it.
     */
    public void onEventMainThread(PhoneStatusRequestErrorEvent phoneStatusRequestErrorEvent) {
        // Do not show this alert, if it is already showing
        if (mPhoneStatusRequestErrorDialog != null && mPhoneStatusRequestErrorDialog.isShowing()) {
            return;
        }
        String accountName = Texty.getAccount(this);
        String errorMsg = getString(R.string.no_linked_phone_alert_message, accountName);
        Log.i("MightyError", "phone not linked");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        mPhoneStatusRequestErrorDialog = builder.create();
        mPhoneStatusRequestErrorDialog.show();
    }

    /**
     * Uses plain onEvent, which EventBus delivers on the posting thread; cancelEventDelivery is
     * allowed only there. The dialog work is posted to mHandler to reach the UI thread.
     */
    public void onEvent(SendLimitReachedEvent sendLimitReachedEvent) {

        final Context context = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sendLimitErrorDisplayed) {
                    //already displayed, return
                    return;
                }
                //set flag so only one error message generated.
                sendLimitErrorDisplayed = true;

                // The event's count and limit become the two format arguments of
                // send_limit_reached_alert_message, for example count 100 and limit 100.
                int msgCount = sendLimitReachedEvent.getCount();
                int msgLimit = sendLimitReachedEvent.getLimit();

                Analytics.get()
                        .addData("msg-count", "" + msgCount)
                        .recordKissMetricsEvent("send-limit-reached-warning");

                String errorMsg = getString(R.string.send_limit_reached_alert_message, msgCount, msgLimit);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.send_limit_reached_alert_title);
                builder.setMessage(errorMsg);
                // Upgrade, Close and cancel all reset the flag, so the next event can show the
                // dialog again.
                builder.setPositiveButton(R.string.upgrade_to_pro, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //reset send error flag
                        sendLimitErrorDisplayed = false;
                        //show go pro modal ui
                        showGoProModal("send-limit-reached-warning-on-send");
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //reset send error flag
                        sendLimitErrorDisplayed = false;
                        dialog.dismiss();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        //reset send error flag
                        sendLimitErrorDisplayed = false;
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        // Cancel the delivery of this event, so that subscribers after this one do not receive it
        EventBus.getDefault().cancelEventDelivery(sendLimitReachedEvent);
    }

    /**
     * Must run before content is set, because requestWindowFeature is rejected after
     * setContentView. The three window flags are cleared first, then added by preference. Locked
     * with both settings gets all three flags. Locked with only the over-lock setting gets
     * dismiss-keyguard and show-when-locked. The screen-on setting alone, locked or not, gets
     * dismiss-keyguard and turn-screen-on. For example, unlocked with both settings on adds only
     * the last pair.
     */
    protected void addLockScreenFlags() {
        //add-in flags to show over lock screen, if enabled in settings
        AppPreferences prefs = AppPreferences.getInstance(this);
        boolean showQuickReplyOnScreenOn = prefs.getQuickReplyScreenOn();
        boolean showQuickReplyOverLockScreen = prefs.getShowQuickReplyOverLock();
        //get the state of the keyguard
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isPhoneLocked = myKM.inKeyguardRestrictedInputMode();

        requestWindowFeature(Window.FEATURE_NO_TITLE); // Need to remove title
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (isPhoneLocked && showQuickReplyOverLockScreen && showQuickReplyOnScreenOn) {
            // Show the dialog over the keyguard (Lock screen, normally)
            // user is enabled Quick Reply on Screen On and the User enabled
            //  Quick Reply over Lockscreen

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        if (isPhoneLocked && showQuickReplyOverLockScreen) {
            // Show the dialog over the keyguard (Lock screen, normally)
            // user is enabled Quick Reply over Lockscreen

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        if (showQuickReplyOnScreenOn) {
            // user is enabled Quick Reply on Screen On -- regardless of locked
            // or unlocked status

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Returns false without changing anything when the layout has no generalNotificationWrapper.
     * Otherwise it shows the bar with the given background color and HTML text, and the close
     * button only hides it. Unlike the in-app bar, it has no timer.
     */
    protected boolean showGeneralNotification(int color, String notificationText) {
        boolean isShowing = false;

        final View generalNotificationView = findViewById(R.id.generalNotificationWrapper);
        if(generalNotificationView != null){
            //show the bar
            generalNotificationView.setVisibility(View.VISIBLE);
            //set notification Bar color
            generalNotificationView.setBackgroundColor(color);
            //set close button click listener
            ImageView closeButton = (ImageView) findViewById(R.id.generalNotificationClose);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //hide the wrapper
                    generalNotificationView.setVisibility(View.GONE);
                }
            });


            //set notification text
            TextView notificationTextView = (TextView) findViewById(R.id.generaleNotificationText);
            notificationTextView.setText(Html.fromHtml(notificationText));

            //we have displayed a View and set values
            isShowing = true;
        }

        return isShowing;
    }

    /**
     * Both toggles use mToolbar directly, so they need the wrapper built by initializeToolbar.
     */
    protected void hideToolbar() {
        if(mToolbar.getVisibility() != View.GONE) {
            mToolbar.setVisibility(View.GONE);
        }
    }

    protected void showToolbar() {
        if(mToolbar.getVisibility() != View.VISIBLE) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    public void onEventMainThread(ShowAppToastEvent showAppToastEvent) {

        String toastMessage = showAppToastEvent.getMessage();
        // Null or empty messages are dropped; the toast uses the application context.
        if(!TextUtils.isEmpty(toastMessage)) {
            Toast.makeText(MyApp.getInstance(), toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a running startup timeout is extended. Both tasks are cancelled, and the timeout is
     * re-armed with the event's value in milliseconds and the listener from the last start. Then
     * the 10-second connecting toast begins.
     */
    public void onEventMainThread(ExtendNetworkStartupTimeoutEvent extendNetworkStartupTimeoutEvent){
        if(networkIssueRunnable == null){
            //no startup timeout is running
            return;
        }

        //cancel the existing runnable and start it again with the new timeout
        int newTimeout = extendNetworkStartupTimeoutEvent.getNewTimeout();
        stopApplicationStartupNetworkRunnable();
        startApplicationStartupNetworkRunnable(newTimeout, latestStartupTimeoutListener);

        startStillConnectingRunnable();
    }

    private BroadcastReceiver mUnregisterCompleted = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a Status extra counts as DEVICE_REGISTER_ERROR_STATUS and takes
            // the error branch.
            int resultStatus = intent.getIntExtra("Status", ApplicationConstants.DEVICE_REGISTER_ERROR_STATUS);

            // On success, the crash-report user id is replaced and the image caches are cleared.
            // SetupActivity then opens with the just-unlinked flag and task-clearing flags. Any
            // other status closes the loading dialog and shows the unregister error.
            if (resultStatus == ApplicationConstants.DEVICE_REGISTER_UNREGISTERED_STATUS) {
                //reset the user id in Crashlytics
                FirebaseCrashlytics.getInstance().setUserId("android_id");
                //clear the image caches
                PicassoHelper.getInstance().clearImageCaches();

                Intent i = new Intent(context, SetupActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                //flag to notify that we've just unlinked
                i.putExtra("extra_just_unlinked", true);
                startActivity(i);
                finish();
            } else {
                dismissLoadingDialog();
                showMessage(getString(R.string.unregisterErrorTitle), getString(R.string.unregisterErrorMessage));
            }
        }
    };

    private BroadcastReceiver toastRetryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //show a toast to notify user retry is occurring
            showRetryToast();
        }
    };

    /**
     * Schedules one toast 10 seconds out. After toasting, the task calls this method again, which
     * creates a new runnable and stores it in stillConnectingToastRunnable, so stop removes the
     * latest one. The chain keeps going until stopApplicationStartupNetworkRunnable runs.
     */
    private void startStillConnectingRunnable() {
        stillConnectingToastRunnable = new Runnable(){
            @Override
            public void run() {

                //run this back on the UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //show a toast to notify user that connecting is still in progress
                        Toast.makeText(MyApp.getInstance(), R.string.connecting_text, Toast.LENGTH_SHORT).show();
                        //recurse
                        startStillConnectingRunnable();
                    }
                });

            }
        };

        //show again every 10 seconds
        mHandler.postDelayed(stillConnectingToastRunnable, 10000);
    }

    /**
     * Cancels both the timeout and the connecting toast, then nulls the fields, which tells the
     * extend handler that no timeout is running. With nothing pending, it does nothing.
     */
    protected void stopApplicationStartupNetworkRunnable(){
        try {
            if(networkIssueRunnable != null) {
                mHandler.removeCallbacks(networkIssueRunnable);
                networkIssueRunnable = null;
            }
        } catch(Exception e){
            Log.w(TAG, "error: " + e.getMessage());
        }

        try {
            if(stillConnectingToastRunnable != null) {
                //stop the still connecting toast
                mHandler.removeCallbacks(stillConnectingToastRunnable);
                stillConnectingToastRunnable = null;
            }
        } catch(Exception e){
            Log.w(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Does not cancel an earlier timeout, so the previous one has to be stopped first, as the
     * extend handler does. When the delay passes, the try-again dialog opens with whichever
     * listener is the latest at that moment.
     */
    protected void startApplicationStartupNetworkRunnable(int timeoutMillis, StartupTimoutReachedListener startupTimoutReachedListener) {
        //set the listener
        latestStartupTimeoutListener = startupTimoutReachedListener;
        networkIssueRunnable = new Runnable() {
            @Override
            public void run() {
                //existing startup has failed, show dialog
                showTryAgainDialog(latestStartupTimeoutListener);
            }
        };

        //show the try again dialog once the timeout is reached
        mHandler.postDelayed(networkIssueRunnable, timeoutMillis);
    }



    /**
     * Lets subclasses open the retry dialog at once with the last registered listener.
     */
    protected void showTryAgainDialog() {
        showTryAgainDialog(latestStartupTimeoutListener);
    }

    /**
     * Stops the timeout and toast tasks first so they cannot fire while the dialog is up, then
     * posts the dialog. OK re-checks the network through isSafeToLoadApp and only then calls the
     * listener; Cancel finishes the activity. A failure while showing is logged.
     */
    private void showTryAgainDialog(final StartupTimoutReachedListener tryAgainListener) {
        if(isFinishing()){
            return;
        }

        //stop the existing runnable
        stopApplicationStartupNetworkRunnable();

        final Context context = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.try_again_title);
                    builder.setMessage(R.string.try_again_text);
                    builder.setPositiveButton(R.string.try_again_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (!isSafeToLoadApp()) {
                                return;
                            }

                            if (tryAgainListener != null) {
                                tryAgainListener.onRetry();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.try_again_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.i(TAG, "onClick - showTryAgainDialog cancel");
                            finish();
                        }
                    });
                    builder.create().show();
                } catch (Exception e){
                    Log.e(TAG, "showFatalMessage - error", e);
                }
            }
        });
    }
}
