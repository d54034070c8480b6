/*
 * Callback that receives an async task's result once it completes.
 */
package com.pritevan.tablet.common.tasks;

public interface AsyncTaskCompletedCallback
{
	public void runWhenDone(Object result);
}
