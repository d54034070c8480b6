/*
 * Handles an incoming-message broadcast by choosing how to alert the user and then passing the
 * message on to the rest of the app. onReceive parses the MSG_JSON extra and decides whether a
 * notification applies. It then posts a notification, plus a quick-reply popup outside the
 * messenger, or only plays an in-thread sound when that thread is on screen. Afterwards it
 * rebroadcasts the extras as UPDATE_CONTACT_LIST and posts an UpdateUnseenCountEvent for messages
 * with an MMS object key. A sample of shown messages is also recorded to analytics.
 */
package com.pritevan.tablet.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.events.UpdateUnseenCountEvent;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

import de.greenrobot.event.EventBus;

import java.util.Random;

public class NewMessageReceiver extends BroadcastReceiver {

    private final String TAG = "NewMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (null != extras) {
            String msgJson = extras.getString("MSG_JSON");

            // A payload from the test tool is swapped for a fixed sample message whose stale flag
            // is 1 when the original contains "0000000000" and 0 otherwise.
            if (msgJson.contains("Channel API test tool")) {
                //replace the test payload with a fixed sample message
                msgJson = "{\"new_content\":{\"id\":\"e76071ba-ecba-4c1e-82bb-5a69cb2b08f9\",\"email\":\"test.user@mail.example\",\"ts_carrier\":\"Sep 16, 2014 10:55:02 PM\",\"ts_server\":\"Sep 16, 2014 10:55:07 PM\",\"phone_num\":\"5551234567\",\"body\":\"- Tue, 16 Sep 2014 15:55:01 PDT\",\"ts_phone_forward\":\"Sep 16, 2014 10:55:07 PM\",\"mighty_id\":\"693583153\",\"type\":10,\"source_client\":30,\"is_read\":false,\"is_starred\":false,\"status_route\":0,\"msgid_phone_db\":\"1130691376\",\"phone_num_clean\":1234567,\"inbox_outbox\":60,\"stale_notif_flag\":" + (msgJson.contains("0000000000") ? 1 : 0) + "}}";
                // Writing the sample back into the extras makes the notification, quick reply and
                // rebroadcast below use it too.
                extras.putString("MSG_JSON", msgJson);
            }

            IncomingMessage incomingMessage = MessageHelper.getInstance().getIncomingMessage(msgJson);

            boolean shouldShowNotification = incomingMessage.showNotificationForThisMessage();

            // Stale messages are not notified even when the message itself asks for a
            // notification.
            boolean showNotification = shouldShowNotification && !incomingMessage.getIsStaleNotification();

            if(!showNotification){
                // Payloads containing "initial_mms_wakeup" are notified even when stale or
                // otherwise excluded.
                showNotification = msgJson.contains("initial_mms_wakeup");
            } else {
                Random random = new Random();
                // nextInt(4) + 1 ranges from 1 to 4, so this holds for about one shown message in
                // four. Only the four listed types are recorded, and any other type leaves
                // eventType empty.
                if(random.nextInt(4) + 1 == 2){
                    String eventType = "";
                    int type = incomingMessage.getType();
                    switch(type){
                        case ApplicationConstants.MESSAGE_TYPE_SMS:{
                            eventType = "SMS";
                            break;
                        }
                        case ApplicationConstants.MESSAGE_TYPE_MMS:{
                            eventType = "MMS";
                            break;
                        }
                        case ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTONLY:{
                            eventType = "GroupText";
                            break;
                        }
                        case ApplicationConstants.MESSAGE_TYPE_GROUP_TEXTPIC:{
                            eventType = "GroupPicText";
                            break;
                        }
                    }
                    if(!TextUtils.isEmpty(eventType))
                        Analytics.get()
                                    .addData("Type", eventType)
                                    .recordKissMetricsEvent("Incoming-Message-25pct");
                }
            }

            String cleanPhoneNumberForVisibleThread = MyApp.getInstance().getVisibleCleanPhoneNumber();

            //If should show notification AND this thread is currently in the foreground then notify user about new message with sound only.
            boolean isVisibleThread = false;
            // The thread counts as visible only when a visible number is set and equals the
            // message's clean number, ignoring case.
            if(!TextUtils.isEmpty(cleanPhoneNumberForVisibleThread) && cleanPhoneNumberForVisibleThread.equalsIgnoreCase(incomingMessage.getContactPhoneNumberClean())){
                isVisibleThread = true;
            }

            if(showNotification && !isVisibleThread) {

                Util.generateNotification(context, extras);


                boolean isInMessenger = MyApp.getInstance().isInMessenger();
                boolean showQuickReply = incomingMessage.showPopup();
                // The quick-reply popup appears only outside the messenger and only when the
                // message asks for a popup.
                if (!isInMessenger && showQuickReply) {
                    Util.showQuickReply(context, extras);
                }


            }else if(showNotification && isVisibleThread){

                Util.playInThreadNotificationSound(context, 0.5F);

            }

            // Wake-up payloads skip the contact list update, and every other message forwards all
            // extras to listeners of UPDATE_CONTACT_LIST.
            if (!msgJson.contains("initial_mms_wakeup")) {
                Intent contactListUpdateIntent = new Intent("com.pritevan.tablet.receivers.UPDATE_CONTACT_LIST");
                contactListUpdateIntent.putExtras(extras);
                MyApp.getBroadcastManager().sendBroadcast(contactListUpdateIntent);
            }

            // Only messages with an MMS object key refresh the unseen count.
            if (!TextUtils.isEmpty(incomingMessage.getMmsObjectKey())) {
                EventBus.getDefault().post(new UpdateUnseenCountEvent());
            }



        }
    }


}
