/*
 * Loads one page of scheduled events from the server in the background and posts it on the
 * EventBus. The posted event also carries the scroll position to restore and whether another page
 * exists.
 */
package com.pritevan.tablet.scheduler.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.scheduler.data.ScheduledEvent;
import com.pritevan.tablet.scheduler.events.ScheduledEventsRetrievedEvent;
import com.pritevan.tablet.scheduler.helpers.EventHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RetrieveScheduledEventsAsyncTask extends AsyncTask<Void, Void, Void>
{
    // maximum number of events shown per page; one more is requested to detect further events
    public static final int MAX_DISPLAY = 20;

    private int mStartRange;
    private int mCurrentlyFirstVisible;
    private Context mContext;

    public RetrieveScheduledEventsAsyncTask(final Context context, final int startRange,
                                             final int currentFirstVisiblePosition)
    {
        mContext = context;
        mStartRange = startRange;
        mCurrentlyFirstVisible = currentFirstVisiblePosition;
    }


    @Override
    protected Void doInBackground(Void... params)
    {
        // retrieve events from server
        List<ScheduledEvent> list = EventHelper.getInstance().
                getEventsList(mStartRange, MAX_DISPLAY + 1);

        // fire off event
        ScheduledEventsRetrievedEvent event = new ScheduledEventsRetrievedEvent();

        // A negative first-visible position is clamped to 0.
        event.setFirstPosition((mCurrentlyFirstVisible >= 0) ? mCurrentlyFirstVisible : 0);
        // The full list, including the extra event asked for, is posted unchanged.
        event.setScheduledEventList(list);

        // getting the extra event back means more events are available
        if(list.size() > MAX_DISPLAY)
        {
            // For example, with startRange 0 the task asks for 21 events. Getting all 21 back sets
            // this flag, and 20 or fewer clear it.
            event.setHasMoreEvents(true);
        }
        else
        {
            event.setHasMoreEvents(false);
        }

        EventBus.getDefault().post(event);

        return null;
    }
}
