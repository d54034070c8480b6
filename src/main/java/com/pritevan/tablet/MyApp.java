package com.pritevan.tablet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.pritevan.library.transaction.TraceLogSendReceiver;
import com.pritevan.tablet.common.contants.ApplicationIntents;
import com.pritevan.tablet.common.data.PhoneStatus;
import com.pritevan.tablet.common.data.TabsState;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.receivers.GenericNotificationReceiver;
import com.pritevan.tablet.common.receivers.RequestPhoneStatusReceiver;
import com.pritevan.tablet.common.receivers.UpdatePhoneStatusReceiver;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.contacts.model.ContactListState;
import com.pritevan.tablet.contacts.receivers.ContactPhotoRefreshedFromPhoneReceiver;
import com.pritevan.tablet.contacts.receivers.RefreshContactsDbReceiver;
import com.pritevan.tablet.contacts.receivers.RetrieveContactsPhotosFromPhoneReceiver;
import com.pritevan.tablet.drafts.ui.DraftListState;
import com.pritevan.tablet.media.data.MediaListState;
import com.pritevan.tablet.media.data.ViewImageState;
import com.pritevan.tablet.messenger.data.ThreadDetailState;
import com.pritevan.tablet.messenger.data.ThreadListState;
import com.pritevan.tablet.messenger.receivers.AckProcessedReceiver;
import com.pritevan.tablet.messenger.receivers.NewMessageReceiver;
import com.pritevan.tablet.scheduler.data.SchedulerListState;
import com.pritevan.tablet.scheduler.receivers.ScheduledEventUpdateReceiver;
import com.pritevan.tablet.settings.data.UserSettings;
import com.pritevan.tablet.settings.util.AppPreferences;
import com.pritevan.tablet.setup.tasks.CloseReferralLoopAsyncTask;
import com.pritevan.tablet.setup.tasks.SendLogsToServerTask;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.ui.TemplateSettingsState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: app-wide singleton holding the in-memory UI state of the screens, the cached
 * user settings and phone status, and the start and stop of the background alarms. Push messages,
 * contact refreshes, phone status requests and log sends go out on the LocalBroadcastManager, so
 * their receivers are registered on it here.
 */
public class MyApp extends Application {

    private static final String TAG = "MyApp";

    private static MyApp sInstance;
    private static boolean sUserInfoInitialized;
    private static boolean sScreensMarkedForRefresh;

    private ThreadListState mThreadListState;
    private ThreadDetailState mThreadDetailState;
    private TabsState mTabsState;
    private MediaListState mMediaListState;
    private ContactListState mContactListState;
    private DraftListState mDraftListState;
    private SchedulerListState mSchedulerListState;
    private TemplateSettingsState mTemplateSettingsState;
    private ViewImageState mViewImageState;
    private UserSettings mUserSettings;
    private PhoneStatus mPhoneStatus;
    private Template mSignatureTemplate;
    private List mPhotoRetrieveList;
    private String mNumberToShow;
    private String mVisibleCleanPhoneNumber;
    private boolean mInMessenger;
    private boolean mResetThreadDetail;
    private boolean mMediaStartUpCheckExecuted;
    private boolean mPremiumStartupCheckExecuted;
    private boolean mContactPhotoRefreshTriggered;
    private boolean mContactRefreshRunning;
    private long mLastApplicationUIActivity;
    private long mLastBatteryNotificationTime;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Iconify.with(new MaterialModule());
        ThemeUtils.init(this);
        createNotificationChannels();
        registerLocalReceivers();
    }

    public static MyApp getInstance() {
        return sInstance;
    }

    public static LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(sInstance);
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(Texty.MESSAGES_NOTIF_CHANNEL_ID,
                    "Messages", NotificationManager.IMPORTANCE_HIGH));
            notificationManager.createNotificationChannel(new NotificationChannel(Texty.GENERAL_NOTIF_CHANNEL_ID,
                    "General", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private void registerLocalReceivers() {
        LocalBroadcastManager broadcastManager = getBroadcastManager();
        broadcastManager.registerReceiver(new NewMessageReceiver(), new IntentFilter(ApplicationIntents.ACTION_NOTIFICATION_INTENT));
        broadcastManager.registerReceiver(new AckProcessedReceiver(), new IntentFilter(ApplicationIntents.ACTION_PROCESS_ACK));
        broadcastManager.registerReceiver(new UpdatePhoneStatusReceiver(), new IntentFilter(ApplicationIntents.ACTION_UPDATE_PHONE_STATUS));
        broadcastManager.registerReceiver(new RequestPhoneStatusReceiver(), new IntentFilter(ApplicationIntents.ACTION_REQUEST_PHONE_STATUS));
        broadcastManager.registerReceiver(new RefreshContactsDbReceiver(), new IntentFilter(ApplicationIntents.ACTION_REFRESH_CONTACTS_INTENT));
        broadcastManager.registerReceiver(new ContactPhotoRefreshedFromPhoneReceiver(), new IntentFilter(ApplicationIntents.ACTION_UPDATE_CONTACT_PHOTO));
        broadcastManager.registerReceiver(new ScheduledEventUpdateReceiver(), new IntentFilter(ApplicationIntents.ACTION_EVENT_UPDATE_NOTIFY));
        broadcastManager.registerReceiver(new GenericNotificationReceiver(), new IntentFilter(ApplicationIntents.ACTION_GENERIC_NOTIFICATION));
        broadcastManager.registerReceiver(new TraceLogSendReceiver(), new IntentFilter("com.pritevan.tablet.receivers.SEND_TRACELOG_RECEIVER"));
    }

    public boolean isPremiumEnabled() {
        return true;
    }

    public String getVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null ? packageInfo.versionName : "";
    }

    public int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            Log.e(TAG, "getPackageInfo - error", e);
            return null;
        }
    }

    public String getCurrentCountryIso() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String countryIso = null;
        if (telephonyManager != null) {
            countryIso = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(countryIso)) {
                countryIso = telephonyManager.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Locale.getDefault().getCountry();
        }
        return countryIso.toUpperCase(Locale.US);
    }

    public String getCurrentDeviceOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshMallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static void markApplicationScreensForRefresh() {
        sScreensMarkedForRefresh = true;
    }

    public static void unmarkApplicationScreensForRefresh() {
        sScreensMarkedForRefresh = false;
    }

    public static boolean wasUserInfoInitialized() {
        return sUserInfoInitialized;
    }

    public static void setLastUserInfoInitialized(boolean userInfoInitialized) {
        sUserInfoInitialized = userInfoInitialized;
    }

    public static void setPhoneApkVersion(BigDecimal version) {
        AppPreferences appPreferences = AppPreferences.getInstance(sInstance);
        appPreferences.setPhoneApkVersion(version);
        appPreferences.commit();
    }

    public boolean canRunBackgroundProcess() {
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        return !TextUtils.isEmpty(appPreferences.getAccountName())
                && !TextUtils.isEmpty(appPreferences.getDeviceRegistrationId());
    }

    public void startBackgroundProcesses() {
        RefreshContactsDbReceiver.schedule();
        RequestPhoneStatusReceiver.schedule();
        RetrieveContactsPhotosFromPhoneReceiver.schedule(1);
    }

    public void startOnGoingProcesses() {
        if (canRunBackgroundProcess()) {
            startBackgroundProcesses();
        }
    }

    public void stopBackgroundProcess() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent refreshIntent = new Intent(ApplicationIntents.ACTION_REFRESH_CONTACTS_INTENT);
        refreshIntent.setPackage(getPackageName());
        alarmManager.cancel(PendingIntent.getBroadcast(this, 0, refreshIntent, PendingIntent.FLAG_IMMUTABLE));

        Intent phoneStatusIntent = new Intent(ApplicationIntents.ACTION_REQUEST_PHONE_STATUS);
        phoneStatusIntent.setPackage(getPackageName());
        phoneStatusIntent.setComponent(new ComponentName(getPackageName(), RequestPhoneStatusReceiver.class.getName()));
        alarmManager.cancel(PendingIntent.getBroadcast(this, 0, phoneStatusIntent, PendingIntent.FLAG_IMMUTABLE));
    }

    public void closeReferralLoop() {
        new CloseReferralLoopAsyncTask().execute();
    }

    public void scheduleInitialLogSend() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new SendLogsToServerTask().execute();
            }
        }, 60000L);
    }

    public void callGATrackEventsForSettings() {
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        Analytics.get()
                .trackGoogleAnalyticsEvent("Settings", "ColorTheme", AppPreferences.getColorTheme(this), 1)
                .trackGoogleAnalyticsEvent("Settings", "ShowNotifications", String.valueOf(appPreferences.getShowNotifications()), 1)
                .trackGoogleAnalyticsEvent("Settings", "ShowQuickReply", String.valueOf(appPreferences.getShowQuickReply()), 1)
                .trackGoogleAnalyticsEvent("Settings", "LowBatteryNotification", String.valueOf(appPreferences.getShowLowBatteryNotification()), 1)
                .trackGoogleAnalyticsEvent("Settings", "FullBatteryNotification", String.valueOf(appPreferences.getShowFullBatteryNotification()), 1);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showAppToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showGeneralAppError(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(R.string.general_app_error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void startingContactRefresh() {
        mContactRefreshRunning = true;
    }

    public void stoppingContactRefresh() {
        mContactRefreshRunning = false;
    }

    public List getPhotoRetrieveList() {
        return mPhotoRetrieveList;
    }

    public void setPhotoRetrieveList(List photoRetrieveList) {
        mPhotoRetrieveList = photoRetrieveList;
    }

    /** Queues a number whose photo the phone is asked for with the next batch. */
    public void addToPhotoRetrieveList(String phoneNumber) {
        if (mPhotoRetrieveList == null) {
            mPhotoRetrieveList = new ArrayList();
        }
        if (!mPhotoRetrieveList.contains(phoneNumber)) {
            mPhotoRetrieveList.add(phoneNumber);
        }
    }

    public boolean hasNumberToShow() {
        return !TextUtils.isEmpty(mNumberToShow);
    }

    public String getNumberToShow() {
        return mNumberToShow;
    }

    public void setNumberToShow(String numberToShow) {
        mNumberToShow = numberToShow;
    }

    public void clearNumberToShow() {
        mNumberToShow = null;
    }

    public String getVisibleCleanPhoneNumber() {
        return mVisibleCleanPhoneNumber;
    }

    public void setVisibleCleanPhoneNumber(String visibleCleanPhoneNumber) {
        mVisibleCleanPhoneNumber = visibleCleanPhoneNumber;
    }

    public boolean isInMessenger() {
        return mInMessenger;
    }

    public void setInMessenger(boolean inMessenger) {
        mInMessenger = inMessenger;
    }

    public long getLastApplicationUIActivity() {
        return mLastApplicationUIActivity;
    }

    public void setLastApplicationUIActivity(long lastApplicationUIActivity) {
        mLastApplicationUIActivity = lastApplicationUIActivity;
    }

    public long getLastBatteryNotificationTime() {
        return mLastBatteryNotificationTime;
    }

    public void setLastBatteryNotificationTime(long lastBatteryNotificationTime) {
        mLastBatteryNotificationTime = lastBatteryNotificationTime;
    }

    public boolean isResetThreadDetail() {
        return mResetThreadDetail;
    }

    public void setResetThreadDetail(boolean resetThreadDetail) {
        mResetThreadDetail = resetThreadDetail;
    }

    public boolean isMediaStartUpCheckExecuted() {
        return mMediaStartUpCheckExecuted;
    }

    public void setMediaStartUpCheckExecuted(boolean mediaStartUpCheckExecuted) {
        mMediaStartUpCheckExecuted = mediaStartUpCheckExecuted;
    }

    public boolean isPremiumStartupCheckExecuted() {
        return mPremiumStartupCheckExecuted;
    }

    public void setPremiumStartupCheckExecuted(boolean premiumStartupCheckExecuted) {
        mPremiumStartupCheckExecuted = premiumStartupCheckExecuted;
    }

    public boolean isContactPhotoRefreshTriggered() {
        return mContactPhotoRefreshTriggered;
    }

    public void setContactPhotoRefreshTriggered(boolean contactPhotoRefreshTriggered) {
        mContactPhotoRefreshTriggered = contactPhotoRefreshTriggered;
    }

    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        mUserSettings = userSettings;
    }

    public PhoneStatus getPhoneStatus() {
        return mPhoneStatus;
    }

    public void setPhoneStatus(PhoneStatus phoneStatus) {
        mPhoneStatus = phoneStatus;
    }

    public Template getSignatureTemplate() {
        return mSignatureTemplate;
    }

    public void setSignatureTemplate(Template signatureTemplate) {
        mSignatureTemplate = signatureTemplate;
    }

    public ThreadListState getThreadListState() {
        return mThreadListState;
    }

    public void setThreadListState(ThreadListState threadListState) {
        mThreadListState = threadListState;
    }

    public ThreadDetailState getThreadDetailState() {
        return mThreadDetailState;
    }

    public void setThreadDetailState(ThreadDetailState threadDetailState) {
        mThreadDetailState = threadDetailState;
    }

    public TabsState getTabsState() {
        return mTabsState;
    }

    public void setTabsState(TabsState tabsState) {
        mTabsState = tabsState;
    }

    public MediaListState getMediaListState() {
        return mMediaListState;
    }

    public void setMediaListState(MediaListState mediaListState) {
        mMediaListState = mediaListState;
    }

    public ContactListState getContactListState() {
        return mContactListState;
    }

    public void setContactListState(ContactListState contactListState) {
        mContactListState = contactListState;
    }

    public void setDraftListState(DraftListState draftListState) {
        mDraftListState = draftListState;
    }

    public SchedulerListState getSchedulerListState() {
        return mSchedulerListState;
    }

    public void setSchedulerListState(SchedulerListState schedulerListState) {
        mSchedulerListState = schedulerListState;
    }

    public void setTemplateSettingsState(TemplateSettingsState templateSettingsState) {
        mTemplateSettingsState = templateSettingsState;
    }

    public ViewImageState getViewImageState() {
        return mViewImageState;
    }

    public void setViewImageState(ViewImageState viewImageState) {
        mViewImageState = viewImageState;
    }
}
