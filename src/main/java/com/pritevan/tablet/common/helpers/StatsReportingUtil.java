package com.pritevan.tablet.common.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Records usage events to the stats server (POST /statsrecorder). Events are sent one at a time on
 * a background thread by a StatsConsumer, which retries failed posts.
 */
public class StatsReportingUtil {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final StatsConsumer consumer = new StatsConsumer(1);

	public static void recordGenericNotificationEvent(String eventType, String eventSubtype) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("category", "generic_notification");
		data.put("type", eventType);
		data.put("subtype", eventSubtype);
		record(new StatsEvent("generic_notification", data));
	}

	private static void record(final StatsEvent statsEvent) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				consumer.sendDataToStatsServer(statsEvent, 1, consumer.MAX_ATTEMPTS);
			}
		});
	}

	/**
	 * An event name and its data; toString gives the data as the JSON sent to the server.
	 */
	public static class StatsEvent {
		private final String event;
		private final Map<String, String> data;

		public StatsEvent(String event, Map<String, String> data) {
			this.event = event;
			this.data = data;
		}

		public String getEvent() {
			return event;
		}

		public Map<String, String> toMap() {
			return data;
		}

		@Override
		public String toString() {
			return new JSONObject(data).toString();
		}
	}
}
