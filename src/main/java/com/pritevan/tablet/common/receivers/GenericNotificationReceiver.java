/*
 * Turns the JSON in the MSG_JSON extra into system notifications, one for each entry of its
 * generic_notification array that has a non-empty body. Each entry becomes an IncomingMessage from
 * the localized "information" sender, with optional additional info and a list of user actions,
 * and is passed to Util.generateNotification. A missing bundle or an empty payload does nothing. A
 * parse error stops at the failing entry, so earlier entries are already shown and later ones are
 * skipped.
 */
package com.pritevan.tablet.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.messenger.data.IncomingMessage;
import com.pritevan.tablet.messenger.data.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenericNotificationReceiver extends BroadcastReceiver {

    private final String TAG = "GenericNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String msgJSON = bundle.getString("MSG_JSON", "");
            if (!TextUtils.isEmpty(msgJSON)) {
                try {
                    JSONObject jsonObject = new JSONObject(msgJSON);
                    // getJSONArray throws if the key is missing or is not an array, and the outer
                    // catch only logs that.
                    JSONArray generic_notification = jsonObject.getJSONArray("generic_notification");
                    for (int i = 0; i < generic_notification.length(); i++) {
                        JSONObject jsonObj = generic_notification.getJSONObject(i);

                        // getString throws when body is missing, which ends the loop for this
                        // entry and all later ones.
                        String body = jsonObj.getString("body");
                        Log.v(TAG, "onReceive - i=" + i + ", body=" + body);

                        if (!TextUtils.isEmpty(body)) {
                            String messageFrom = context.getString(R.string.information);
                            final IncomingMessage incomingMessage = new IncomingMessage();
                            incomingMessage.setType(ApplicationConstants.MESSAGE_TYPE_GENERIC_NOTIFICATION);
                            // The same localized label serves as both the sender number and the
                            // name, so the notification carries no phone number.
                            incomingMessage.setContactPhoneNumberClean(messageFrom);
                            incomingMessage.setContactName(messageFrom);
                            incomingMessage.setJustReceived(true);
                            // HTML line breaks become the platform line separator, so "A<br>B"
                            // shows as two lines.
                            body = body.replace("<br>", System.getProperty("line.separator"));
                            incomingMessage.setMessageBody(body);
                            String additionalInfo = null;
                            if (jsonObj.has("additional_info")) {
                                additionalInfo = jsonObj.getString("additional_info");
                            }
                            Log.v(TAG, "onReceive - additionalInfo: " + additionalInfo);
                            incomingMessage.setAdditionalInfo(additionalInfo);

                            List<Message.UserAction> userActionList = new ArrayList<>();
                            // This inner catch keeps a malformed action list from dropping the
                            // notification. Actions parsed before the failure stay in the list and
                            // the message is still shown. Each action needs type, call_to_action
                            // and user_click_or_tap_action_content.
                            if (jsonObj.has("user_actions")) {
                                try {
                                    JSONArray userActions = jsonObj.getJSONArray("user_actions");
                                    for (int k = 0; k < userActions.length(); k++) {
                                        JSONObject userAction = userActions.getJSONObject(k);
                                        Message.UserAction action = new Message.UserAction();
                                        action.setType(userAction.getString("type"));
                                        action.setCall_to_action(userAction.getString("call_to_action"));
                                        action.setUser_click_or_tap_action_content(userAction.getString("user_click_or_tap_action_content"));
                                        userActionList.add(action);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "onReceive - error", e);
                                }
                            }
                            // When no actions are given, an empty list is set rather than null.
                            incomingMessage.setUserActions(userActionList);
                            Util.generateNotification(context, incomingMessage);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onReceive - error", e);
                }
            }
        }
    }

}
