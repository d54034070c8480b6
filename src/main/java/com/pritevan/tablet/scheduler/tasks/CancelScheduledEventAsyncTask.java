/*
 * Cancels a scheduled event on the server in the background and reports the result on the
 * EventBus. doInBackground posts one ScheduledEventCancelledEvent on every run. On a zero response
 * code the event carries the parsed ScheduledEvent and the success flag; otherwise it carries a
 * user-facing error message chosen by the response code.
 */
package com.pritevan.tablet.scheduler.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;
import com.pritevan.tablet.scheduler.events.ScheduledEventCancelledEvent;
import com.pritevan.tablet.scheduler.helpers.EventHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class CancelScheduledEventAsyncTask extends AsyncTask<Void, Void, Void>
{

    private Context mContext;
    private String mEventId;
    private String mMessageId;

    public CancelScheduledEventAsyncTask(final Context context, final String eventId)
    {
        // The public constructor always passes a null message id, so events posted by tasks built
        // this way carry no message id.
        this(context, eventId, null);
    }

    private CancelScheduledEventAsyncTask(final Context context, final String eventId,
                                          final String messageId)
    {
        mContext = context;
        mEventId = eventId;
        mMessageId = messageId;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        ScheduledEventCancelledEvent event = new ScheduledEventCancelledEvent();
        event.setMessageId(mMessageId);
        ServerResponse response = EventHelper.getInstance().cancelScheduledEvent(mEventId);

        // This stays empty on success, so a non-empty string marks a failed request.
        String errorString = "";

        if (response.getResponseCode() == 0)
        {
            Analytics.get().recordKissMetricsEvent("scheduled-msg-cancel");
            String responseString = response.getJsonString();

            Log.v("", "doInBackground - responseString=" + responseString);
            if (Log.shouldLogToDatabase())
            {
                Log.db("", "doInBackground - responseString=" + responseString);
            }

            // A parse failure is only logged. The event is still posted, with no parsed event, no
            // success flag set here, and an empty error string.
            try
            {
                JSONHelper jsonHelper = new JSONHelper(new JSONObject(responseString));

                ScheduledEvent scheduledEvent = new ScheduledEvent(jsonHelper.getJSONObject("eventlist_details"));

                scheduledEvent.setJsonString(responseString);

                event.setEvent(scheduledEvent);

                event.setCancelRequestSuccessful(true);
            }
            catch (Exception e)
            {
                Log.e("", "updateMessageEvent - error", e);
            }
        }
        else
        {
            // Known connection failures map to their own messages, and any other non-zero code
            // falls through to the user_billing_info_error string.
            if(response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION)
            {
                errorString = mContext.getString(R.string.connectionErrorMessage);
            }
            else if(response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION)
            {
                errorString = mContext.getString(R.string.internetErrorMessage);
            }
            else if(response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT)
            {
                errorString = mContext.getString(R.string.generalConnectionErrorMessage);
            }
            else
            {
                errorString = mContext.getString(R.string.user_billing_info_error);
            }
        }

        event.setErrorString(errorString);

        // The event is posted from the background thread, and each subscriber's registration
        // decides which thread handles it.
        EventBus.getDefault().post(event);
        return null;
    }
}
