/*
 * Builds the choices for syncing older messages and sends the chosen one to the phone. Each choice
 * pairs a localized label with a lookback span in milliseconds. sendSyncOlderMessageRequest turns
 * a chosen span into a "start,end" range in epoch milliseconds, sent as an EXPORT_MESSAGES action
 * through MessageHelper.
 */
package com.pritevan.tablet.settings.util;

import android.content.Context;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.SendAction;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.messenger.data.SendSetup;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.settings.data.SyncOlderMessageOption;

import java.util.concurrent.TimeUnit;

public class SyncOlderMessagesHelper {

    /**
     * Six options from 10 minutes to 30 days; the "forever" option carries a span of 0 rather than
     * a large value.
     */
    public static SyncOlderMessageOption[] getSyncOlderMessage(final Context context) {
        return new SyncOlderMessageOption[]{
                new SyncOlderMessageOption(context.getString(R.string.sync_older_message_option_10_min), TimeUnit.MINUTES.toMillis(10)),
                new SyncOlderMessageOption(context.getString(R.string.sync_older_message_option_2_hours), TimeUnit.HOURS.toMillis(2)),
                new SyncOlderMessageOption(context.getString(R.string.sync_older_message_option_1_day), TimeUnit.DAYS.toMillis(1)),
                new SyncOlderMessageOption(context.getString(R.string.sync_older_message_option_7_days), TimeUnit.DAYS.toMillis(7)),
                new SyncOlderMessageOption(context.getString(R.string.sync_older_message_option_30_days), TimeUnit.DAYS.toMillis(30)),
                new SyncOlderMessageOption(context.getString(R.string.sync_older_message_option_forever), 0L)
        };
    }

    public static ServerResponse sendSyncOlderMessageRequest(final SyncOlderMessageOption option) {
        long end = System.currentTimeMillis();
        // The span is subtracted from the current time. With the 2-hour option (7,200,000 ms) and
        // a clock of 1,000,000,000,000, start is 999,992,800,000, and the action data is
        // "999992800000,1000000000000". The forever option's 0 makes start the current time.
        long start = System.currentTimeMillis() - option.getTimeStampValue();
        final String actionData = start + "," + end;
        SendSetup setup = new SendSetup(SendAction.EXPORT_MESSAGES);
        setup.setActionData(actionData);
        return MessageHelper.getInstance().sendToPhone(setup);
    }
}
