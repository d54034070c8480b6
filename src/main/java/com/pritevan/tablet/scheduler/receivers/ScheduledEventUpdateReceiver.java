/*
 * Turns a scheduled-event status broadcast into a notification for the user. The JSON in the
 * MSG_JSON extra is parsed into a ScheduledEvent. Only a sent or failed status with a reference id
 * goes further: the referenced message is then fetched from the server through MessageHelper. When
 * the message has no contact name, one is built from the local contact database, with a formatted
 * number as the fallback, and the title and text come from string resources. An exception outside
 * the name lookup is reported to Crashlytics, and no notification is shown.
 */
package com.pritevan.tablet.scheduler.receivers;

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
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;
import com.pritevan.tablet.contacts.db.ContactDataSource;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.data.Message;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;

import org.json.JSONObject;

public class ScheduledEventUpdateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String msgJsonString = intent.getStringExtra("MSG_JSON");

        // An absent or empty extra makes the receiver do nothing.
        if (!TextUtils.isEmpty(msgJsonString))
        {
            try
            {
                JSONHelper helper = new JSONHelper(new JSONObject(msgJsonString));

                ScheduledEvent event = new ScheduledEvent(helper.getJSONObject("event_update_notify"));

                // The event keeps the whole raw broadcast JSON, not just the event_update_notify
                // part.
                event.setJsonString(msgJsonString);

                // 710 = sent, 799 = failed
                if (event.getStatus() == ScheduledEvent.EVENT_SUCCESS
                        || event.getStatus() == ScheduledEvent.EVENT_FAILED)
                {
                    String refId = event.getRefereceId();

                    if (!TextUtils.isEmpty(refId))
                    {
                        // This network lookup runs directly inside onReceive. A response code of 0
                        // counts as success, and any other code ends handling with no
                        // notification.
                        ServerResponse response = MessageHelper.getInstance().getMessageDetail(refId);

                        if (response.getResponseCode() == 0)
                        {
                            String responseString = response.getJsonString();

                            if (!TextUtils.isEmpty(responseString))
                            {
                                JSONObject jsonObject = new JSONObject(responseString);

                                // getJSONObject throws if the response has no message object, and
                                // the outer catch then reports it.
                                JSONHelper msgHelper = new JSONHelper(jsonObject.getJSONObject("message"));

                                Message message = MessageHelper.getInstance().getMessageFromJSON(msgHelper);
                                String number = message.getContactPhoneNumber();
                                String name = message.getContactName();
                                // Only an empty name from the server starts the local lookup. The
                                // data source opened here is closed in the finally block below,
                                // whether or not the lookup succeeds.
                                if (TextUtils.isEmpty(name))
                                {

                                    ContactDataSource contactDataSource = new ContactDataSource(context);

                                    try
                                    {
                                        contactDataSource.openForReading();
                                        String currentCountryIso = MyApp.getInstance().getCurrentCountryIso();
                                        // A '|' in the number marks a message with several
                                        // recipients.
                                        boolean multi = number.contains("|");
                                        if (!multi)
                                        {
                                            // For a single recipient the lookup uses the full
                                            // cleaned number, and the raw number is formatted for
                                            // the current country if no contact name is found.
                                            JSONObject jsonContact = ContactHelper.getInstance().getContactJSONFromDBFromOpenDatabase(
                                                    contactDataSource, message.getContactPhoneNumberClean());
                                            JSONHelper contactJsonHelper = new JSONHelper(jsonContact);
                                            name = contactJsonHelper.getString("contact_name");
                                            if (TextUtils.isEmpty(name))
                                            {
                                                name = Contact.formatNumber(number, currentCountryIso);
                                            }

                                        }
                                        else
                                        {
                                            // group message: look up a name for each number separately
                                            String[] numbers = number.split("\\|");
                                            name = "";
                                            for (String singleNumber : numbers)
                                            {
                                                // match on the last 7 digits only
                                                String cleanSingleNumber = ContactHelper.cleanPhoneNumber(singleNumber);
                                                // For example, a cleaned 15551234567 becomes
                                                // 1234567, so numbers that differ only in their
                                                // leading digits use the same lookup key.
                                                if (cleanSingleNumber.length() > 7)
                                                {
                                                    cleanSingleNumber = cleanSingleNumber.substring(cleanSingleNumber.length() - 7);
                                                }

                                                JSONObject jsonContact = ContactHelper.getInstance().getContactJSONFromDBFromOpenDatabase(
                                                        contactDataSource, cleanSingleNumber);
                                                JSONHelper contactJsonHelper = new JSONHelper(jsonContact);
                                                String singleName = contactJsonHelper.getString("contact_name");
                                                if (TextUtils.isEmpty(singleName))
                                                {
                                                    singleName = Contact.formatNumber(singleNumber, currentCountryIso);
                                                }
                                                // Each name is followed by ", ", and the last two
                                                // characters are cut off after the loop, which gives
                                                // for example "Ann, Bob" for two recipients.
                                                name += singleName + ", ";
                                            }

                                            name = name.substring(0, name.length() - 2);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // keep whatever name was resolved so far
                                    }
                                    finally
                                    {
                                        try
                                        {
                                            // Closing is guarded on its own, so a failure here is
                                            // only logged and does not stop the notification.
                                            contactDataSource.close();
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e("ScheduledEventUpdateReceiver", "onReceive - error closing connection: " + e.getMessage());
                                        }
                                    }
                                }

                                String body = message.getMessageBody();

                                String title = "";

                                // The status was already limited to these two values above, so the
                                // title is always one of these two strings before it is wrapped.
                                if (event.getStatus() == ScheduledEvent.EVENT_SUCCESS)
                                {
                                    title = context.getResources().getString(R.string.scheduled_event_update_title_sent);
                                }
                                else if (event.getStatus() == ScheduledEvent.EVENT_FAILED)
                                {
                                    title = context.getResources().getString(R.string.scheduled_event_update_title_fail);
                                }

                                // The status word is passed as a format argument into the outer
                                // title template.
                                title = context.getString(R.string.scheduled_event_update_title, title);

                                String message2 = context.getResources().getString(R.string.scheduled_event_update_text, name, body);


                                // Each notification gets a new id from the hash of the current
                                // time in milliseconds, so successive updates show as separate
                                // notifications.
                                int notificationId = Long.toString(System.currentTimeMillis()).hashCode();

                                String smsNumberClean = message.getContactPhoneNumberClean();

                                // Tapping the notification sends this broadcast, limited to this
                                // app's package. It carries the notification id and, when known,
                                // the cleaned number, so the handler can tell which notification
                                // and number were pressed.
                                Intent intentToFire = new Intent("com.pritevan.tablet.receivers.NOTIFICATION_PRESSED");
                                intentToFire.putExtra("currentNotificationID", notificationId);
                                intentToFire.setPackage(context.getPackageName());
                                if (!TextUtils.isEmpty(smsNumberClean))
                                {
                                    intentToFire.putExtra("NUMBER_TO_SHOW", smsNumberClean);
                                }

                                NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                                NotificationCompat.Builder builder = Util.getNotificationBuilderForGeneralChannel(context);
                                builder.setSmallIcon(R.drawable.ic_schedule_white_36dp);
                                builder.setTicker("PriteVan");
                                builder.setContentTitle(title);
                                builder.setContentText(message2);
                                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message2));
                                builder.setWhen(System.currentTimeMillis());
                                // The notification id is also the request code, so each
                                // notification gets its own PendingIntent rather than sharing one
                                // whose extras would be replaced.
                                builder.setContentIntent(PendingIntent.getBroadcast(context, notificationId,
                                        intentToFire, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE));

                                Notification mNotification = builder.build();
                                // Auto-cancel removes the notification once the user taps it.
                                mNotification.flags |= (Notification.FLAG_AUTO_CANCEL);

                                notManager.notify(notificationId, mNotification);
                            }
                        }
                    }
                }

            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }
}
