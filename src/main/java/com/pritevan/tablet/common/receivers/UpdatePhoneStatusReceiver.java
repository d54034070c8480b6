/*
 * Applies a status report from the phone. It parses the MSG_JSON extra into a PhoneStatus, records
 * the phone app version in MyApp as a major.minor BigDecimal, and may raise a low- or full-battery
 * notification. It then stores the status in MyApp and posts PhoneStatusUpdatedEvent. A battery
 * level of 0 or below is treated as no status, so the stored status becomes null. Low-battery
 * alerts are throttled by a time kept in MyApp, and full-battery alerts by a time kept in
 * AppPreferences, each with its own default gap.
 */
package com.pritevan.tablet.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.PhoneStatus;
import com.pritevan.tablet.common.events.PhoneStatusUpdatedEvent;
import com.pritevan.tablet.common.helpers.PhoneStatusHelper;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.settings.util.AppPreferences;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UpdatePhoneStatusReceiver extends BroadcastReceiver {

    private final String TAG = UpdatePhoneStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        if (intentAction.equals("com.pritevan.tablet.receivers.UPDATE_PHONE_STATUS")) {
            final String phoneStatusString = intent.getStringExtra("MSG_JSON");
            final PhoneStatusHelper phoneStatusHelper = PhoneStatusHelper.getInstance();
            PhoneStatus phoneStatus = phoneStatusHelper.getPhoneStatusObject(phoneStatusString);

            // intValue truncates, so a level reported as 15.9 counts as 15.
            final int batteryLevel = phoneStatus.getBatteryLevel().intValue();
            String phoneApkVersion = phoneStatus.getPhoneApkVersion();

            if (TextUtils.isEmpty(phoneApkVersion)) {
                // An absent version becomes 0.0 so that a number is still stored.
                phoneApkVersion = "0.0";
            } else {
                // Keeps only major.minor so BigDecimal can parse it, for example "4.12.3" becomes
                // "4.12". A version like "5." splits to a single element and is kept as is.
                if (phoneApkVersion.indexOf(".") > -1) {
                    final String[] arr = phoneApkVersion.split("\\.");
                    if (arr.length > 1) {
                        phoneApkVersion = arr[0] + "." + arr[1];
                    }
                }
            }
            // A version that is still not numeric, such as "4.beta", fails to parse, and the
            // version stored earlier stays unchanged.
            try {
                final BigDecimal versionNumber = new BigDecimal(phoneApkVersion);
                MyApp.setPhoneApkVersion(versionNumber);
            } catch (Exception e) {
                // Nothing to do, just continue and see what happens
            }

            if (batteryLevel > 0) {
                final Resources resources = context.getResources();
                AppPreferences appPreferences = AppPreferences.getInstance(context);
                // Each alert type needs both the global notification switch and its own switch.
                boolean notificationLowBatteryEnabled = appPreferences.getShowNotifications() && appPreferences.getShowLowBatteryNotification();
                boolean notificationHighBatteryEnabled = appPreferences.getShowNotifications() && appPreferences.getShowFullBatteryNotification();
                // The low-battery alert needs the level at or below the configured threshold and
                // the phone not charging. When this test fails for any reason, control falls to
                // the full-battery test in the else branch.
                if (notificationLowBatteryEnabled && batteryLevel <= resources.getInteger(R.integer.battery_notification_lowest_level)
                        && !phoneStatus.isBatteryIsCharging()) {
                    long lastBatteryNotificationTime = MyApp.getInstance().getLastBatteryNotificationTime();
                    // The same extra_seconds extra sets the minimum gap for both alert types. When
                    // it is 0 or absent, the default gap for that type applies.
                    int secondsDelayBetweenLowBatteryNotificationAlerts = intent.getIntExtra("extra_seconds", 0);
                    long timePassedSinceLastBatteryNotification = System.currentTimeMillis() - lastBatteryNotificationTime;
                    long secondsUntilLastBatteryAlert = TimeUnit.MILLISECONDS.toSeconds(timePassedSinceLastBatteryNotification);

                    boolean sendAlert = false;
                    if (secondsDelayBetweenLowBatteryNotificationAlerts > 0) {
                        // Example: extra_seconds = 300 and a last alert 301 s ago gives 301 > 300,
                        // so an alert is sent; at exactly 300 s it is not.
                        sendAlert = secondsUntilLastBatteryAlert > secondsDelayBetweenLowBatteryNotificationAlerts;
                    } else {
                        // The default low-battery gap is 20 minutes, which is 1200 s.
                        sendAlert = secondsUntilLastBatteryAlert > TimeUnit.MINUTES.toSeconds(20);
                    }

                    if (sendAlert) {
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                        // The time shown is the phone's own report time, formatted US style, such
                        // as "3:07 PM".
                        String formattedTime = sdf.format(phoneStatus.getPhoneTimestamp());
                        // The time is recorded before the notification is built, so the throttle
                        // window starts from now.
                        MyApp.getInstance().setLastBatteryNotificationTime(System.currentTimeMillis());

                        final IncomingMessage incomingMessage = new IncomingMessage();
                        incomingMessage.setType(ApplicationConstants.MESSAGE_TYPE_LOW_BATTERY);
                        incomingMessage.setContactName(context.getString(R.string.lowBatteryNotificationTitle));
                        // The body is filled with the level, such as "12%", and the formatted
                        // time.
                        String textMessage = context.getString(R.string.phoneNotificationMessage, batteryLevel + "%", formattedTime);
                        incomingMessage.setMessageBody(textMessage);
                        incomingMessage.setContactPhoneNumberClean(phoneStatus.getPhoneNumber());
                        Util.generateNotification(context, incomingMessage);
                    }
                } else {
                    // A full-battery alert fires only at exactly 100 while the phone is still
                    // charging.
                    if (notificationHighBatteryEnabled && batteryLevel == 100) {
                        final boolean isCharging = phoneStatus.isBatteryIsCharging();
                        if (isCharging) {
                            int secondsDelayBetweenHighBatteryNotificationAlerts = intent.getIntExtra("extra_seconds", 0);
                            // The time comes from AppPreferences rather than MyApp, so the two
                            // alert types keep separate throttles and one does not hold back the
                            // other.
                            long lastBatteryNotificationTime = AppPreferences.getLastTimeForFullBatteryAlert(context);
                            long timePassedSinceLastBatteryNotification = System.currentTimeMillis() - lastBatteryNotificationTime;
                            long secondsUntilLastBatteryAlert = TimeUnit.MILLISECONDS.toSeconds(timePassedSinceLastBatteryNotification);

                            boolean sendAlert = false;
                            if (secondsDelayBetweenHighBatteryNotificationAlerts > 0) {
                                sendAlert = secondsUntilLastBatteryAlert > secondsDelayBetweenHighBatteryNotificationAlerts;
                            } else {
                                // The default full-battery gap is 60 minutes, which is 3600 s.
                                sendAlert = secondsUntilLastBatteryAlert > TimeUnit.MINUTES.toSeconds(60);
                            }

                            if (sendAlert) {
                                String summary = context.getString(R.string.fullBatteryNotificationSummary);
                                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                                String formattedTime = sdf.format(phoneStatus.getPhoneTimestamp());

                                AppPreferences.setLastTimeForFullBatteryAlert(context, System.currentTimeMillis());

                                final IncomingMessage incomingMessage = new IncomingMessage();
                                incomingMessage.setType(ApplicationConstants.MESSAGE_TYPE_FULL_BATTERY);
                                incomingMessage.setContactName(context.getString(R.string.fullBatteryNotificationTitle));
                                incomingMessage.setMessageBody(summary);
                                incomingMessage.setContactPhoneNumberClean(phoneStatus.getPhoneNumber());
                                Util.generateNotification(context, incomingMessage);
                            }
                        }
                    }
                }
            } else {
                // Clear phone status
                phoneStatus = null;
            }

            // The event carries no data, so subscribers read the status back from MyApp. That is
            // why it is stored before the post; a null here means no current status.
            MyApp.getInstance().setPhoneStatus(phoneStatus);

            final EventBus eventBus = EventBus.getDefault();
            eventBus.post(new PhoneStatusUpdatedEvent());
        }
    }

}
