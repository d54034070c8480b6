/*
 * Logs an uncaught throwable and the free memory, then hands it to the handler that was the
 * default when this object was built.
 */
package com.pritevan.tablet.handlers;

import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Util;

public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final String TAG = "DefaultUncaughtExceptionHandler";
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public DefaultUncaughtExceptionHandler()
	{
		// If this object were already the default here, the chained call would call itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{	
		try
		{	
			Log.e(TAG, "uncaughtException - error", new Exception(ex));
			
			Util.printAvailableMegs(TAG, "uncaughtException");
		    
		}
		catch(Exception e)
		{
			// Falls back to the platform logger when the app's logging or memory check throws.
			android.util.Log.e(TAG + "-uncaughtException", "exception", e);
		}
		finally
		{
			// Runs in finally so the chained handler still sees the crash when logging fails.
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
