/*
 * Carries no data; only its type tells a receiver anything.
 */
package com.pritevan.tablet.scheduler.events;

public class RetrieveScheduledEventsEvent {

	public RetrieveScheduledEventsEvent()
	{
		
	}
}
