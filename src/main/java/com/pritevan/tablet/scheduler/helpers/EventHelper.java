/*
 * Sends scheduled-event requests through ServerRequestCallable and turns the JSON replies into
 * ScheduledEvent and ScheduledEventHistoryItem lists. It also formats and parses short
 * month-day-time schedule strings. The instance methods go through a singleton created on first
 * use, while the date helpers are static. A JSON body is parsed only when the response code is 0.
 * Both list methods return an empty list rather than null when nothing could be read.
 */
package com.pritevan.tablet.scheduler.helpers;

import android.text.TextUtils;

import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.scheduler.data.ScheduledEvent;
import com.pritevan.tablet.scheduler.data.ScheduledEventHistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventHelper {

    private static EventHelper instance = null;

    private EventHelper() {

    }

    /**
     * Created on the first call and reused afterwards, with no locking.
     */
    public static EventHelper getInstance() {
        if (instance == null)
            instance = new EventHelper();

        return instance;
    }
    
    /**
     * Fetches a page of events: for startRange 20 and numberOfEvents 10 the GET carries
     * start_range=20 and num=10 as name-value pairs.
     */
    public List getEventsList(int startRange, int numberOfEvents) {

    	
        List list = new ArrayList();
        
        list.add(new BasicNameValuePair("start_range", "" +startRange));
        list.add(new BasicNameValuePair("num", "" +numberOfEvents));
        
        ServerResponse serverResponse =
                ServerRequestCallable.sendGetRequest("/event?function=getEventsFullDetails", list);
        List scheduledEventList = new ArrayList();
        // A non-zero code skips parsing and returns the empty list.
        if (serverResponse.getResponseCode() == 0) {
            String jsonString = serverResponse.getJsonString();

            // Any JSON error, such as a missing eventlist_full_details key, is logged and stops
            // parsing; events added before the failure are still returned.
            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    
                    JSONArray scheduledEventArray = jsonObject.getJSONArray("eventlist_full_details");
                   
                    if (scheduledEventArray.length() > 0) {
                        for (int i=0; i<scheduledEventArray.length(); i++) {
                        	 jsonObject = scheduledEventArray.getJSONObject(i);
                        	 scheduledEventList.add(new ScheduledEvent(new JSONHelper(jsonObject)));
                        }                        
                    } 
                   
                }
            } catch (Exception e) {
                Log.e("EventHelper", "getDraftList - error", e);
            }
        }
        return scheduledEventList;
    }

    /**
     * Returns the raw server response, so callers must check its response code themselves.
     */
    public ServerResponse cancelScheduledEvent(String eventId)
    {
    	List list = new ArrayList();        
        list.add(new BasicNameValuePair("event_id", eventId));
        
         return ServerRequestCallable.sendGetRequest("/event?function=cancelEvent", list);
      
    }
    
    /**
     * Parses like getEventsList, but sends event_id as a POST and reads the eventhistory array.
     */
    public List getEventHistoryList(String eventId) {

    	
        List list = new ArrayList();        
        list.add(new BasicNameValuePair("event_id", eventId));
        
        ServerResponse serverResponse =
                ServerRequestCallable.sendPostRequest("/event?function=getEventHistory", list);
        List historyEventList = new ArrayList();
        if (serverResponse.getResponseCode() == 0) {
            String jsonString = serverResponse.getJsonString();
           

            try {
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    
                    JSONArray scheduledEventArray = jsonObject.getJSONArray("eventhistory");
                   
                    if (scheduledEventArray.length() > 0) {
                        for (int i=0; i<scheduledEventArray.length(); i++) {
                        	 jsonObject = scheduledEventArray.getJSONObject(i);
                        	 historyEventList.add(new ScheduledEventHistoryItem(new JSONHelper(jsonObject)));
                        }                        
                    } 
                   
                }
            } catch (Exception e) {
                Log.e("EventHelper", "getDraftList - error", e);
            }
        }
        return historyEventList;
    }
    
    /**
     * Puts month and day on one line and the time on a second; creating a new instance per call
     * means no formatter object is shared between callers.
     */
    private static SimpleDateFormat getScheduledMessageDateFormatter() {
        return new SimpleDateFormat("MMM d\nh:mm a", Locale.getDefault());
    }

    /**
     * Output parses back through getScheduledMessageCalendar, except that the year is lost.
     */
    public static String getFormatedScheduleString(Calendar calendar) {
        return getScheduledMessageDateFormatter().format(calendar.getTime());
    }

    /**
     * Null or empty input gives null; if parsing throws, the calendar is already set to now, so
     * the current time is returned instead.
     */
    public static Calendar getScheduledMessageCalendar(String dateString) {
        Calendar calendar = null;
        try {
            if (!TextUtils.isEmpty(dateString)) {

                calendar = Calendar.getInstance(Locale.getDefault());
                // The text holds no year, so a month-day-time string parses to that moment in
                // 1970.
                calendar.setTime(getScheduledMessageDateFormatter().parse(dateString));

                // The format has no year, so move past years up to the current one
                Calendar todayCalendar = Calendar.getInstance();
                // Any earlier year moves to the current one, so a day that has already passed this
                // year still lands in this year.
                if (calendar.get(Calendar.YEAR) < todayCalendar.get(Calendar.YEAR)) {
                    calendar.set(Calendar.YEAR, todayCalendar.get(Calendar.YEAR));
                }

            }
        } catch (Exception e) {
            Log.e("EventHelper", "getScheduledMessageDate - error", e);
        }

        return calendar;
    }
    
    
}
