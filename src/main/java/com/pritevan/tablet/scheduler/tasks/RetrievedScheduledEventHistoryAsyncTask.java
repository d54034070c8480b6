/*
 * Fetches the history entries of one scheduled event from the server in the background and posts
 * them on the EventBus in a ScheduledEventHistoryRetrievedEvent.
 */
package com.pritevan.tablet.scheduler.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.scheduler.events.ScheduledEventHistoryRetrievedEvent;
import com.pritevan.tablet.scheduler.helpers.EventHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RetrievedScheduledEventHistoryAsyncTask extends AsyncTask<Void, Void, Void>
{
    private final Context mContext;
    private final String mEventId;

    public RetrievedScheduledEventHistoryAsyncTask(final Context context, final String eventId)
    {
        mContext = context;
        mEventId = eventId;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // retrieve events from server
        List list = EventHelper.getInstance().getEventHistoryList(mEventId);

        // fire off event
        ScheduledEventHistoryRetrievedEvent event = new ScheduledEventHistoryRetrievedEvent();

        // The raw-typed list from EventHelper is passed on as it is, with no checks.
        event.setScheduledEventHistoryItemList(list);

        EventBus.getDefault().post(event);

        return null;
    }
}
