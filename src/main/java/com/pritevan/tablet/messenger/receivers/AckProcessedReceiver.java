/*
 * Turns a failed-send acknowledgement into a user notification. onReceive parses the MSG_JSON
 * extra through MessageHelper and continues only when the status route is -90 or lower. It then
 * resolves a display name from the contact database, which is opened for reading during the
 * lookup, and posts a high-priority notification naming that contact. Tapping the notification
 * broadcasts NOTIFICATION_PRESSED within this package, carrying the notification id and, when
 * known, the clean number to show. Any exception that escapes is recorded in Crashlytics instead.
 */
package com.pritevan.tablet.messenger.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.db.ContactDataSource;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

public class AckProcessedReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = "";
        try{
            String msgJson = intent.getStringExtra("MSG_JSON");

            if(!TextUtils.isEmpty(msgJson)){

                Message incomingMessage = MessageHelper.getInstance().getIncomingMessage(msgJson);
                if(incomingMessage == null)
                    return;

                // Status routes above -90 are not failures, so -89 returns here while -90 or lower
                // goes on to the notification.
                if(incomingMessage.getStatusRoute() > -90 ){
                    //not an error
                    return;
                }

                number = incomingMessage.getContactPhoneNumber();

                ContactDataSource contactDataSource = new ContactDataSource(context);
                String displayName = "";
                try {
                    contactDataSource.openForReading();

                    String myCountryISO = MyApp.getInstance().getCurrentCountryIso();

                    // A number containing "|" holds several recipients, and each part is looked up
                    // on its own before the names are joined.
                    if(number.contains("|")){
                        String[] numberOptions = number.split("\\|");
                        // name1, name2...
                        for (String numberOption : numberOptions){
                            String contactNumberOptionClean = ContactHelper.cleanPhoneNumber(numberOption);
                            // Keys longer than seven characters are cut to their last seven, so a
                            // cleaned "5551234567" is looked up as "1234567", and shorter keys are
                            // used whole.
                            int numberlength = contactNumberOptionClean.length();
                            if (numberlength > 7)
                                contactNumberOptionClean = contactNumberOptionClean.substring(numberlength - 7, numberlength);

                            JSONHelper contactJsonHelper = new JSONHelper(ContactHelper.getInstance().getContactJSONFromDBFromOpenDatabase(contactDataSource,contactNumberOptionClean));
                            String displayNameOption = contactJsonHelper.getString("contact_name");
                            // A part with no stored contact name falls back to the number
                            // formatted for the current country ISO.
                            if(TextUtils.isEmpty(displayNameOption)){
                                displayNameOption = Contact.formatNumber(numberOption, myCountryISO);
                            }
                            displayName = displayName + displayNameOption + ", ";
                        }

                        // Each name was followed by ", ", so the last two characters are dropped:
                        // "Ann, Bob, " becomes "Ann, Bob".
                        displayName = displayName.substring(0,displayName.length()-2);


                    }else {
                        // A single recipient is looked up by the message's own clean number,
                        // uncut, and falls back to the formatted raw number.
                        String contactNumberClean = incomingMessage.getContactPhoneNumberClean();

                        JSONHelper contactJsonHelper = new JSONHelper(ContactHelper.getInstance().getContactJSONFromDBFromOpenDatabase(contactDataSource,contactNumberClean));
                        displayName = contactJsonHelper.getString("contact_name");
                        if(TextUtils.isEmpty(displayName)){
                            displayName = Contact.formatNumber(number, myCountryISO);
                        }

                    }
                }catch (Exception ex) {
                    // keep whatever name was resolved so far
                } finally {
                    try {
                        // Closing runs whether or not the lookup failed, and a close error is only
                        // logged, so the notification is still posted.
                        contactDataSource.close();
                    } catch (Exception ex2) {
                        Log.e("AckProcessedReceiver", "onReceive - error closing connection: " + ex2.getMessage());
                    }
                }


                String title = context.getString(R.string.message_send_failed);

                // If the lookup threw before any name was found, the body is formatted with an
                // empty name.
                String text = context.getString(R.string.message_send_failed_body, displayName);

                //here we will need to use a unique ID because we will have multiple notifications at the same time.
                int notificationId = Long.toString(System.currentTimeMillis()).hashCode();

                String dataPhoneNumberClean = incomingMessage.getContactPhoneNumberClean();

                // The notification id also serves as the PendingIntent request code below, so each
                // failure gets its own PendingIntent. Under FLAG_CANCEL_CURRENT an older one with
                // the same code is cancelled and replaced.
                Intent notifPressedIntent = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_PRESSED");
                notifPressedIntent.putExtra("currentNotificationID", notificationId);
                // Setting the package keeps the broadcast from reaching receivers in other apps.
                notifPressedIntent.setPackage( context.getPackageName() );
                // NUMBER_TO_SHOW is added only for a non-empty clean number, so the tap handler
                // may receive none.
                if(!TextUtils.isEmpty(dataPhoneNumberClean)){
                    notifPressedIntent.putExtra("NUMBER_TO_SHOW", dataPhoneNumberClean);
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder = Util.getNotificationBuilderForMessagesChannel(context);
                notificationBuilder.setSmallIcon(R.drawable.ic_warning_white_36dp);
                notificationBuilder.setTicker(context.getString(R.string.app_name));
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(text);

                notificationBuilder.setStyle(bigTextStyle);

                notificationBuilder.setWhen(System.currentTimeMillis());

                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

                notificationBuilder.setContentIntent(PendingIntent.getBroadcast(context, notificationId,notifPressedIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));


                Notification notification = notificationBuilder.build();
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(notificationId, notification);
            }
        }
        catch(Exception ex){
            // Any exception not caught by the name lookup ends here, where it is reported to
            // Crashlytics and no notification is shown.
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.recordException(ex);
        }
    }
}
