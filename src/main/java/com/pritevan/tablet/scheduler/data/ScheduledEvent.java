/*
 * Models one scheduled event, either filled from a server JSON record or left at empty defaults,
 * and maps its integer status to a localized description. The JSON constructor copies the string
 * fields and parses the creation timestamp as a US-format UTC date. It reads the trigger time as
 * epoch milliseconds and turns any message array in ref_obj into Message objects through
 * MessageHelper. Both getEventStatusDescription overloads depend on MyApp.getInstance() supplying
 * a Context.
 */
package com.pritevan.tablet.scheduler.data;

import android.content.Context;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.messenger.helpers.MessageHelper;
import com.pritevan.tablet.messenger.data.Message;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduledEvent {

    /**
     * Status codes as read from the JSON status field; each has a description in
     * getEventStatusDescription, and so does Integer.MAX_VALUE.
     */
    public static final int PENDING_SENT_TO_DEVICE =               701;
	public static final int DEVICE_SCHEDULED_CONFIRMED =        	702;
	public static final int DEVICE_SCHEDULED_FAILED =               703;
    public static final int EVENT_CANCEL_REQUESTED_TO_DEVICE =      704;
    public static final int EVENT_CANCEL_CONFIRMED =                705;
    public static final int EVENT_CANCEL_FAILED =                   706;
    public static final int EVENT_SUCCESS =                         710;
    public static final int EVENT_FAILED =                          799;

    public static final int PENDING_SENT_TO_DEVICE_COLOR =          0xFFF6782A; // Orange
    public static final int EVENT_CANCEL_REQUESTED_TO_DEVICE_COLOR =0xFF419AB1; // Blue
    public static final int EVENT_CANCEL_CONFIRMED_COLOR =          0xFFff0000; // Red
    public static final int EVENT_SUCCESS_COLOR =                   0xFF7DBE45; // Green

    private String eventId;
    private int status;
    private String deviceId;
    private Date creationTime;
    private Date eventScheduledTime;
    private String refereceId;
    private String jsonString;
    private String email;
    private String eventType;
    private List messageList;

    /**
     * Strings start empty rather than null, dates stay null until set, and the message list starts
     * empty.
     */
    public ScheduledEvent() {
        eventId = "";
        email = "";
        status = 0;
        deviceId = "";
        eventType = "";
        creationTime = null;
        eventScheduledTime = null;
        refereceId = "";
        jsonString = "";
        messageList = new ArrayList();
    }

    /**
     * Unlike the default constructor, this leaves jsonString null, and messageList null unless
     * ref_obj yields a message array.
     */
    public ScheduledEvent(JSONHelper jsonHelper) {
        eventId = jsonHelper.getString("event_id");
        email = jsonHelper.getString("email");
        setStatus(jsonHelper.getInt("status"));
        deviceId = jsonHelper.getString("device_id");
        eventType = jsonHelper.getString("type");
        refereceId = jsonHelper.getString("ref_id");

        // Locale.US keeps month names and the AM/PM marker in English whatever the device locale,
        // and UTC fixes the zone the text is read in.
        DateFormat eventDateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
        eventDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The fallback argument is the current time formatted with this same pattern, so it
            // parses back to now to the second; any parse failure also ends at now in the catch.
            setCreationTime(eventDateFormat.parse(jsonHelper.getString("ts_creation", eventDateFormat.format(new Date()))));
        } catch (Exception e) {
            setCreationTime(new Date());
            Log.e("Event", "constructor - error", e);
        }
        // ts_event_trigger is taken as milliseconds since the epoch, so a value of 0 becomes the
        // epoch itself, not null.
        setEventScheduledTime(new Date(jsonHelper.getLong("ts_event_trigger")));

        String refObjectString = jsonHelper.getString("ref_obj");
        // The substring test only filters; the list is filled only if the text parses as an object
        // holding a message array.
        if(!TextUtils.isEmpty(refObjectString) && refObjectString.contains("message"))
        {
        	try {
				JSONArray messageArray = new JSONObject(refObjectString).getJSONArray("message");
				// Created only after the array is found, so an earlier parse failure leaves
				// messageList null, while a failure inside the loop keeps the messages already
				// added.
				messageList = new ArrayList();
				for(int messageCounter=0; messageCounter<messageArray.length(); messageCounter++)
				{
					JSONObject jsonObject = messageArray.getJSONObject(messageCounter);
					messageList.add(MessageHelper.getInstance().getMessageFromJSON(new JSONHelper(jsonObject)));
				}
			} catch (Exception e) {
				Log.e("Event", "constructor - error", e);
			}
        	
        }
    }
    
    /**
     * MyApp.getInstance() must already hold the application Context when this runs, since every
     * recognized code is resolved through it.
     */
    public static final String getEventStatusDescription(int status)
    {
    	
    	Context context = MyApp.getInstance();
    	switch(status)
    	{
    	
    	case PENDING_SENT_TO_DEVICE:
    		return context.getString(R.string.scheduleingInProgress);
    	case DEVICE_SCHEDULED_CONFIRMED:
    		return context.getString(R.string.scheduledToSend);
    	case DEVICE_SCHEDULED_FAILED:
    		return context.getString(R.string.unableToScheduleOnPhone);
    	case EVENT_CANCEL_REQUESTED_TO_DEVICE:
    		return context.getString(R.string.cancellingRequestOnPhone);
    	case EVENT_CANCEL_CONFIRMED:
    		return context.getString(R.string.cancelled);
    	case EVENT_CANCEL_FAILED:
    		return context.getString(R.string.unableToCancel);
    	case EVENT_SUCCESS://=710;    			
			return context.getString(R.string.sentByPhone);
    	case Integer.MAX_VALUE:
    		return context.getString(R.string.cancelling);
    	case EVENT_FAILED:    		
			return context.getString(R.string.failed);
		// Unknown codes, including the default 0, give an empty string instead of throwing.
		default: 
			return "";
    	}
    }

    /**
     * Returns the field itself with an unchecked cast to List<Message>; for JSON-built events it
     * can be null as described at the constructor.
     */
    public List<Message> getMessageList() {
		return messageList;
	}
    
	public String getEventId() {
		return eventId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

    public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public Date getEventScheduledTime() {
		return eventScheduledTime;
	}

	public void setEventScheduledTime(Date eventScheduledTime) {
		this.eventScheduledTime = eventScheduledTime;
	}

	public String getRefereceId() {
		return refereceId;
	}
	
	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	
	public String getEventStatusDescription()
	{
		return getEventStatusDescription(status);
	}
}
