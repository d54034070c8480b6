/*
 * Builds one history entry for a scheduled event from a JSON record, copying its id, event id,
 * email, status and info. It parses ts with the same US-locale UTC pattern that ScheduledEvent
 * uses.
 */
package com.pritevan.tablet.scheduler.data;

import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduledEventHistoryItem {

	
    /**
     * These initial values are all replaced by the only constructor.
     */
    private Date eventTime = null;
    private int eventStatus = 0;
    private String eventHistoryId = "";
    private String eventId = "";
    private String email = "";
    private String eventInfo = "";
    
	public Date getEventTime() {
		return eventTime;
	}

	public int getEventStatus() {
		return eventStatus;
	}

	public ScheduledEventHistoryItem(JSONHelper jsonHelper)
    {
		eventHistoryId = jsonHelper.getString("id");
		eventId = jsonHelper.getString("event_id");
		email = jsonHelper.getString("email");
		eventStatus = jsonHelper.getInt("status");
		eventInfo = jsonHelper.getString("info");
		
		 DateFormat messageDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
	     messageDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	     try {
	          // parse either returns a Date or throws, and the catch substitutes now, so eventTime
	          // is never null after construction.
	          eventTime = messageDateFormat.parse(jsonHelper.getString("ts", messageDateFormat.format(new Date())));
	     } catch (Exception e) {
	          eventTime = new Date();
	          Log.e("EventHistoryItem", "constructor - error", e);
	     }
    }
   
    
}
