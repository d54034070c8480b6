/*
 * Abstract with no members, so only subclasses can be instantiated.
 */
package com.pritevan.tablet.scheduler.events;

public abstract class ScheduledEventLongClicked {
	
}
