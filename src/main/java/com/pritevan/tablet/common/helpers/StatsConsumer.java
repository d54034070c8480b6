/*
 * Posts stats events to the server's statsrecorder endpoint as form data, retrying on network
 * failure. The thread's run method is empty, so the work happens in sendDataToStatsServer. That
 * method runs on whichever thread calls it and blocks through every attempt and pause. Failures
 * that end an event are recorded with Crashlytics: a form body that cannot be built, or a final
 * failed attempt. Events whose "category" is "adaptive_battery" get their own report through
 * logRecordAdaptiveBatteryEventException.
 */
package com.pritevan.tablet.common.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StatsConsumer extends Thread {

	public int MAX_ATTEMPTS = 5;

	private int id;

	public StatsConsumer(int id) {

		super();
		this.id = id;
	}

	/**
	 * Logs the call first when database logging is on, then interrupts as usual.
	 */
	@Override
	public void interrupt() {

		if (isLoggingEnabled()) {
			this.log("interrupted", "called");
		}

		super.interrupt();
	}

	@Override
	public void run() {
	}

	private boolean isLoggingEnabled() {

		return Log.shouldLogToDatabase();
	}

	private void log(final String method, final String message) {

		// The tag carries the id, e.g. id 3 logs under "StatsConsumer-3".
		Log.v(String.format("%s-%d", "StatsConsumer", this.id), String.format("%s - %s", method, message));
	}

	/**
	 * Does nothing below Lollipop or for a null event. Retries stop when attempt equals
	 * maxAttempts. With attempt 1 and maxAttempts 5, the pauses between tries are 1, 2, 3 and 4
	 * seconds.
	 */
	public void sendDataToStatsServer(final StatsReportingUtil.StatsEvent statsEvent, final int attempt, final int maxAttempts) {

		if(!MyApp.hasLollipopOrAbove()) {
			return;
		}

		if (statsEvent == null) {
			return;
		}

		String statsData = statsEvent.toString();
		if (isLoggingEnabled()) {
			this.log("sendDataToStatsServer" , String.format("attempt: %d, maxAttempts: %d, event: %s, data: %s", attempt, maxAttempts, statsEvent.getEvent(), statsData));
		}
				
		FormBody formBody = null;
		
		try
		{
			formBody = new FormBody.Builder()
					.add("function", "addEvent")
					.add("event", statsEvent.getEvent())
					.add("data", statsEvent.toString()).build();
		}
		catch (Exception ex)
		{
			// For adaptive_battery events only the lighter report is sent and the method returns.
			// A category that is not a String throws ClassCastException, is reported generically,
			// and falls through to the full report.
			try {
				Map eventData = statsEvent.toMap();
				if(eventData != null && eventData.containsKey("category")) {
					if("adaptive_battery".equalsIgnoreCase((String) eventData.get("category"))) {
						logRecordAdaptiveBatteryEventException(statsEvent, ex);
						return;
					}
				}
			} catch (Exception e5) {
				FirebaseCrashlytics.getInstance().recordException(new Exception("Problem checking event that failed"));
			}
			
			String exceptionMessage = String.format("%s: %s. (event: %s, data: %s)", ex.getClass().getSimpleName(), ex.getMessage(), statsEvent.getEvent() , statsEvent.toString());
			
			FirebaseCrashlytics.getInstance().recordException(new Exception(exceptionMessage));
			Log.v("StatsConsumer", false, "sendDataToStatsServer - error building OkHttp formBody. NOT SENDING DATA TO STATS. EXITING.");
			
			return;
		}
		
		String urlString = String.format("%s/statsrecorder", Texty.getBaseUrl());
		
		if (isLoggingEnabled())
		{
			log("sendDataToStatsServer" , String.format("posting stats event data to %s",urlString));
		}
		
		Request request = new Request.Builder().url(urlString)
				.post(formBody).build();
		
		// A new client is built per call with 1-second connect and read timeouts. OkHttp's own
		// retry on connection failure is off, so the only retries are this method's.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
												.connectTimeout(1, TimeUnit.SECONDS)
												.readTimeout(1, TimeUnit.SECONDS)
												.retryOnConnectionFailure(false);
		
		final OkHttpClient client = builder.build();

		try {

			// try-with-resources closes the response. A reply with an error status code is only
			// logged, not retried.
			try(Response response = client.newCall(request).execute()) {

				if (isLoggingEnabled()) {
					this.log("sendDataToStatsServer", String.format("attempt: %d - success: %s, response code: %d", attempt, response.isSuccessful(), response.code()));
				}
			}
		} catch(IOException | OutOfMemoryError ex) {

			this.log("sendDataToStatsServer", String.format("error - %s: %s", ex.getClass().getSimpleName(), ex.getMessage()));

			// On the last attempt, adaptive_battery events get their own report and the generic
			// "MAX attempts" report is still recorded.
			if(attempt == maxAttempts) {
				try {
					Map eventData = statsEvent.toMap();
					if(eventData != null && eventData.containsKey("category")) {
						if("adaptive_battery".equalsIgnoreCase((String) eventData.get("category"))) {
							logRecordAdaptiveBatteryEventException(statsEvent, ex);
						}
					}
				} catch (Exception e5) {
					FirebaseCrashlytics.getInstance().recordException(new Exception("Problem checking event that failed"));
				}

				String exceptionMessage = String.format("MAX attempts reached. attempt: %d, maxAttempts: %d",
						attempt, maxAttempts);

				FirebaseCrashlytics.getInstance().recordException(new Exception(exceptionMessage));

				if (isLoggingEnabled()) {
					this.log("sendDataToStatsServer",
							String.format("MAX attempts reached. attempt: %d, maxAttempts: %d", attempt, maxAttempts));
				}

				return;
			}
			
			try {
				// Linear backoff: attempt n waits n seconds before attempt n+1. An interrupt
				// during the wait is swallowed and the retry still runs.
				Thread.sleep(1000 * attempt); // sleep for a bit
			} catch (Exception ex5) { }

			// Each retry is a recursive call, adding one stack frame per attempt.
			this.sendDataToStatsServer(statsEvent, attempt + 1, maxAttempts);

		} catch (Exception ex) {
			// Any other exception from the request ends the send after this log line, with no
			// retry.
			this.log("sendDataToStatsServer", String.format("error - %s: %s", ex.getClass().getSimpleName(), ex.getMessage()));
		}
		
	}
	
	/**
	 * Logs only the exception's class and message locally, while Crashlytics receives the event
	 * name and its full data.
	 */
	public static void logRecordAdaptiveBatteryEventException(final StatsReportingUtil.StatsEvent statsEvent, Throwable ex) {
		//An Adaptive Battery event failed, just give general info about the exception
		
		String logmessage = String.format("%s: %s", ex.getClass().getSimpleName(), ex.getMessage());
		
		Log.e("StatsConsumer", "logRecordAdaptiveBatteryEventException - error", new Exception(logmessage));
		
		String details = String.format("Exception %s with message \"%s\" thrown while recording event %s: %s.", ex.getClass().getSimpleName(), ex.getMessage(),statsEvent.getEvent() , statsEvent.toString());
		FirebaseCrashlytics.getInstance().recordException(new Exception(details));
	}
}
