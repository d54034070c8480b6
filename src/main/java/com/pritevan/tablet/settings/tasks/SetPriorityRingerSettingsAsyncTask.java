/*
 * Sends an enabled flag and alert text to the phone's priority ringer settings in the background,
 * then posts a PriorityRingerSettingsUpdateSentEvent on the default EventBus.
 */
package com.pritevan.tablet.settings.tasks;

import android.os.AsyncTask;

import com.pritevan.tablet.settings.events.PriorityRingerSettingsUpdateSentEvent;
import com.pritevan.tablet.settings.helpers.PriorityRingerHelper;

import de.greenrobot.event.EventBus;

public class SetPriorityRingerSettingsAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both values are fixed at construction and passed unchanged to
     * PriorityRingerHelper.updatePriorityRingerSettingsOnPhone.
     */
    private boolean enabled;
    private String alertText;

    public SetPriorityRingerSettingsAsyncTask(boolean enabled, String alertText) {
        this.enabled = enabled;
        this.alertText = alertText;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        PriorityRingerSettingsUpdateSentEvent priorityRingerSettingsUpdateSentEvent = new PriorityRingerSettingsUpdateSentEvent();

        try {
            PriorityRingerHelper.updatePriorityRingerSettingsOnPhone(enabled, alertText);
        } catch (Exception e) {
            // A failed update leaves the exception message as the error string, and the event is
            // still posted either way.
            priorityRingerSettingsUpdateSentEvent.setErrorString(e.getMessage());
        }

        EventBus.getDefault().post(priorityRingerSettingsUpdateSentEvent);

        return null;
    }
}
