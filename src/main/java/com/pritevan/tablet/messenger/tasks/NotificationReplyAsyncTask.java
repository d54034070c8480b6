/*
 * Sends a reply typed into a notification's inline reply field, then updates that notification.
 * The constructor reads the target numbers, notification id, contact details and reply text from
 * the intent, then registers on the default EventBus. doInBackground makes this task the listener
 * of the shared SendMessageAdapter and starts the send, while the listener getters supply the
 * recipient and the text. Success cancels the notification. A send failure, or a bus event for a
 * missing linked phone or a reached send limit, replaces it with an error notification. Both paths
 * unregister from the bus.
 */
package com.pritevan.tablet.messenger.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.ui.GoProActivity;
import com.pritevan.tablet.common.events.PhoneStatusRequestErrorEvent;
import com.pritevan.tablet.common.events.SendLimitReachedEvent;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.icons.IconHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.media.data.MediaObject;
import com.pritevan.tablet.messenger.adapters.SendMessageAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

// this AsyncTask will call SendMessageAdapter to send a message
// on success the notification is dismissed, on failure an error notification is shown
public class NotificationReplyAsyncTask extends AsyncTask<Void, Void, Void> implements SendMessageAdapter.SendMessageButtonListener {
    /**
     * Kept as one string and passed on as a single list entry; it also becomes the error title
     * when no contact name is known.
     */
    private final String mReplyPhoneNumList;
    /**
     * Used both as the notification id and, in string form, as its tag, so notify and cancel here
     * act on the notification being replied to. It is 0 when the extra is absent.
     */
    private final int mReplyNotificationId;
    private final String mReplyMessage;
    private final String mNumberToShow;
    private final String mContactName;

    public NotificationReplyAsyncTask(Intent intent) {
        mReplyPhoneNumList = intent.getStringExtra("REPLY_PHONENUM_LIST");
        mReplyNotificationId = intent.getIntExtra("REPLY_NOTIFICATION_ID", 0);
        mNumberToShow = intent.getStringExtra("NUMBER_TO_SHOW");
        mContactName = intent.getStringExtra("REPLY_CONTACT_NAME");
        // Stays empty when there are no remote-input results or the REPLY_TEXT entry is empty.
        String replyMessage = "";

        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence sequence = remoteInput.getCharSequence("REPLY_TEXT");
            if (!TextUtils.isEmpty(sequence)) {
                replyMessage = sequence.toString();
            }
        }

        mReplyMessage = replyMessage;

        // Registering in the constructor means the task is already subscribed when error events
        // arrive during the send.
        registerWithEventBus();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.v("NotificationReplyAsyncTask", false, "doInBackground - mReplyMessage: %s, mReplyPhoneNumList: %s, mReplyNotificationId: %d", mReplyMessage, mReplyPhoneNumList, mReplyNotificationId);

        Util.closeQuickReply();

        Context context = MyApp.getInstance().getApplicationContext();

        // now send the reply using SendMessageAdapter
        SendMessageAdapter sendMessageAdapter = SendMessageAdapter.getInstance();
        // The adapter is a singleton, so these calls replace whatever listener and context it held
        // before; the application context is used rather than an activity's.
        sendMessageAdapter.setSendMessageButtonListener(this);
        sendMessageAdapter.setContext(context);
        sendMessageAdapter.sendTextToPhone(0);

        return null;
    }

    private void showErrorNotification(String errorMessage, boolean addNotificationPressIntent, boolean displayBuyButton) {
        Log.v("NotificationReplyAsyncTask", false, "showErrorNotification - mReplyMessage: %s, mReplyNotificationId: %d, mNumberToShow: %s, mContactName: %s", mReplyMessage, mReplyNotificationId, mNumberToShow, mContactName);
        Log.v("NotificationReplyAsyncTask", false, "showErrorNotification - error message: %s", errorMessage);

        // An empty message shows nothing and returns before unregistering, so the task stays
        // subscribed.
        if (TextUtils.isEmpty(errorMessage)) {
            return;
        }

        unRegisterFromEventBus();

        Context context = MyApp.getInstance().getApplicationContext();

        // The title names the contact, or the raw number list when no name is known. The text_b
        // suffix is added only when a press intent is attached.
        Spanned notificationTitle = Html.fromHtml(context.getString(R.string.notif_reply_send_error_title, (TextUtils.isEmpty(mContactName) ? mReplyPhoneNumList : mContactName)));
        Spanned notificationText = Html.fromHtml(context.getString(R.string.notif_reply_send_error_text_a,
                                                                   mReplyMessage,
                                                                   errorMessage,
                                                                   (addNotificationPressIntent ? context.getString(R.string.notif_reply_send_error_text_b) : "")));

        NotificationCompat.Builder notificationBuilder = Util.getNotificationBuilderForMessagesChannel(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_notif_white);
        notificationBuilder.setTicker(context.getString(R.string.app_name));
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(notificationText);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText).setSummaryText(notificationTitle).setBigContentTitle(notificationTitle));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setAutoCancel(true);

        // setLargeIcon takes a Bitmap, so the red error icon is drawn onto an ARGB_8888 bitmap of
        // the drawable's intrinsic size.
        IconDrawable iconDrawable = IconHelper.getIcon(context, MaterialIcons.md_error, Color.RED, 48);
        Bitmap bmp = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        iconDrawable.draw(canvas);
        notificationBuilder.setLargeIcon(bmp);

        // add intent
        if (addNotificationPressIntent) {
            // A tap sends an in-package broadcast carrying the notification id and, when known,
            // the number to show. Using the notification id as the request code keeps
            // PendingIntents for different notifications apart, and FLAG_CANCEL_CURRENT replaces
            // any existing one with the same id.
            Intent deleteIntent = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_PRESSED");
            deleteIntent.putExtra("currentNotificationID", mReplyNotificationId);
            deleteIntent.setPackage(context.getPackageName());

            if (!TextUtils.isEmpty(mNumberToShow)) {
                deleteIntent.putExtra("NUMBER_TO_SHOW", mNumberToShow);
            }


            int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;

            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, mReplyNotificationId, deleteIntent, flags);

            notificationBuilder.setContentIntent(deletePendingIntent);
        }
        else if (displayBuyButton)
        {
            // When there is no press intent, the buy option opens GoProActivity with the feature
            // source. Request code 0 with FLAG_UPDATE_CURRENT means all such notifications share
            // one PendingIntent, whose extras are overwritten by the latest one.
            Intent buyIntent = new Intent(context, GoProActivity.class);
            buyIntent.putExtra("extra_from_feature", "send-limit-reached-generic-notif-clicked");
            buyIntent.putExtra("extra_notification_id", mReplyNotificationId);
            buyIntent.setPackage(context.getPackageName());

            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

            PendingIntent buyPendingIntent = PendingIntent.getActivity(context, 0, buyIntent, flags);
            notificationBuilder.setContentIntent(buyPendingIntent);
        }

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the same tag and id as the reply notification, so the error replaces it rather than
        // adding a second notification.
        notificationManager.notify(Integer.toString(mReplyNotificationId), mReplyNotificationId, notification);
    }

    private void registerWithEventBus() {
        EventBus eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    private void unRegisterFromEventBus() {
        EventBus eventBus = EventBus.getDefault();
        eventBus.unregister(this);
    }

    private void dismissNotification() {
        Log.v("NotificationReplyAsyncTask", false, "dismissNotification - mReplyNotificationId: %d", mReplyNotificationId);

        unRegisterFromEventBus();

        MyApp myApplication = MyApp.getInstance();
        Context context = myApplication.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Integer.toString(mReplyNotificationId), mReplyNotificationId);
    }

    /**
     * Fired when the phone status request fails; shows the no-linked-phone message with the
     * account email and attaches the press intent.
     */
    public void onEvent(PhoneStatusRequestErrorEvent event) {
        Log.v("NotificationReplyAsyncTask", false, "onEvent - PhoneStatusRequestErrorEvent occurred");

        Context context = MyApp.getInstance().getApplicationContext();

        String accountEmail = Texty.getAccount(context);
        String errorMessage = context.getString(R.string.no_linked_phone_alert_message, accountEmail);
        showErrorNotification(errorMessage, true, false);
    }

    /**
     * Records the count in analytics and shows an error that offers the upgrade screen instead of
     * a press intent. It then cancels delivery so that lower-priority subscribers do not also
     * handle the event.
     */
    public void onEvent(SendLimitReachedEvent event) {
        int msgCount = event.getCount();
        int msgLimit = event.getLimit();

        Log.v("NotificationReplyAsyncTask", false, String.format("onEvent - SendLimitReachedEvent occurred. count: %d, limit: %d", msgCount, msgLimit));

        Analytics.get()
                .addData("msg-count", "" + msgCount)
                .recordKissMetricsEvent("send-limit-reached-warning");

        Context c = MyApp.getInstance().getApplicationContext();
        String message = c.getString(R.string.send_limit_reached_alert_message, msgCount, msgLimit);
        showErrorNotification(message, false, true);

        EventBus bus = EventBus.getDefault();
        bus.cancelEventDelivery(event);
    }

    /**
     * The reply has no draft, attachment, group selection or pending draft, so these getters
     * return null, false or 0.
     */
    @Override
    public String getDraftId() {
        return null;
    }

    @Override
    public ArrayList getPhoneNumberList() {
        ArrayList<String> list = new ArrayList<>();
        // The whole number-list string becomes one entry; a null or empty value gives an empty
        // list.
        if (!TextUtils.isEmpty(mReplyPhoneNumList)) {
            list.add(mReplyPhoneNumList);
        }

        return list;
    }

    @Override
    public MediaObject getAttachmentObject() {
        return null;
    }

    @Override
    public String getMessage() {
        return mReplyMessage;
    }

    @Override
    public boolean isGroupMessageSelected() {
        return false;
    }

    @Override
    public void processSendMessageSuccess(SendMessageAdapter.SendMessageSuccess handledMessage, long messageDeliveryId) {
        Log.v("NotificationReplyAsyncTask", false, "processSendMessageSuccess - mReplyMessage: %s, mReplyPhoneNumList: %s, mReplyNotificationId: %d", mReplyMessage, mReplyPhoneNumList, mReplyNotificationId);

        // Clears the stored count for this notification id before cancelling the notification
        // itself.
        Util.clearNotificationCount(MyApp.getInstance().getApplicationContext(), mReplyNotificationId);
        dismissNotification();
    }

    @Override
    public void processSendMessageFailure(String errorMessage, Long messageDeliveryId) {
        Log.v("NotificationReplyAsyncTask", false, "processSendMessageFailure - mReplyMessage: %s, mReplyPhoneNumList: %s, mReplyNotificationId: %d", mReplyMessage, mReplyPhoneNumList, mReplyNotificationId);
        Log.v("NotificationReplyAsyncTask", false, "processSendMessageFailure - error message: %s", errorMessage);

        // Send failures attach the press intent, not the buy option.
        showErrorNotification(errorMessage, true, false);
    }

    /**
     * No draft is involved in a notification reply, so both draft callbacks do nothing.
     */
    @Override
    public void processSaveDraftFailure(String errorMessage) {
    }

    @Override
    public void processSaveDraftSuccess(Draft draft, boolean addedToThreadAlready) {
    }

    @Override
    public long getEventTriggerTimestamp() {
        return 0;
    }

    @Override
    public Draft getPendingDraft() {
        return null;
    }
}
