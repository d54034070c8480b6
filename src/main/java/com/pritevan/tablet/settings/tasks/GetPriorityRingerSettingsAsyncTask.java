/*
 * Asks the phone for its priority ringer settings on a background thread, then posts a
 * PriorityRingerSettingsRequestedEvent on the default EventBus.
 */
package com.pritevan.tablet.settings.tasks;

import android.os.AsyncTask;

import com.pritevan.tablet.settings.events.PriorityRingerSettingsRequestedEvent;
import com.pritevan.tablet.settings.helpers.PriorityRingerHelper;

import de.greenrobot.event.EventBus;

public class GetPriorityRingerSettingsAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {

        PriorityRingerSettingsRequestedEvent priorityRingerSettingsRequestedEvent = new PriorityRingerSettingsRequestedEvent();

        try {
            // Any exception is caught and its message becomes the event's error string, so the
            // event is posted whether or not the request failed.
            PriorityRingerHelper.requestPriorityRingerSettingsFromPhone();
        } catch (Exception e) {
            priorityRingerSettingsRequestedEvent.setErrorString(e.getMessage());
        }

        EventBus.getDefault().post(priorityRingerSettingsRequestedEvent);

        return null;
    }
}
