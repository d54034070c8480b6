/*
 * Wraps the library logger under one fixed app tag, and adds an optional database log. The e
 * methods always write to both the library log and the database log. The formatted v, d and i
 * methods write to the library log only when their flag is true, and to the database only when
 * database logging is enabled. That setting is read from the app preferences on first use and then
 * cached.
 */
package com.pritevan.tablet.common.util;

import com.pritevan.library.util.LibraryLog;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.settings.util.AppPreferences;

public class Log {
	private static String appTag = "app:mt-tablet";
	private static boolean isDbLogEnabled;
	private static boolean isDbLogEnabledRetrieved;
	
	public static StringBuffer getLogBuffer() {
		return LibraryLog.getLogBuffer();
	}

	public static void v(String tag, String msg) {
		LibraryLog.v(appTag, tag, msg);
	}

	/**
	 * The format string is applied separately for each destination. Database logging is checked on
	 * its own, whatever the flag says.
	 */
	public static void v(String tag, boolean stripReleaseLogs, String msg,
			Object... args) {

		if (stripReleaseLogs) {
			v(tag, String.format(msg, args));
		}

		if (shouldLogToDatabase()) {
			db(tag, String.format(msg, args));
		}
	}

	public static void v(String tag, String msg, Throwable tr) {
		LibraryLog.v(appTag, tag, msg, tr);
	}

	public static void d(String tag, String msg) {
	    LibraryLog.d(appTag, tag, msg);
	}

	public static void d(String tag, boolean stripReleaseLogs, String msg,
			Object... args) {

		if (stripReleaseLogs) {
			d(tag, String.format(msg, args));
		}

        if (shouldLogToDatabase()) {
			db(tag, String.format(msg, args));
		}
	}

	public static void i(String tag, String msg) {
	    LibraryLog.i(appTag, tag, msg);
	}

	public static void i(String tag, boolean stripReleaseLogs, String msg,
			Object... args) {

	    if (stripReleaseLogs) {
	    	i(tag, String.format(msg, args));
	    }

	    if (shouldLogToDatabase()) {
	    	db(tag, String.format(msg, args));
	    }
	}

	public static void e(String tag, String msg) {
	    LibraryLog.e(appTag, tag, msg);
	    LibraryLog.db(MyApp.getInstance(), appTag, tag, msg);
	}

	public static void e(String tag, String msg, Exception ex) {
	    LibraryLog.e(appTag, tag, msg, ex);
	    LibraryLog.db(MyApp.getInstance(), appTag, tag, msg, ex);
	}

	/**
	 * x passes the caller's tag alone, without the app tag.
	 */
	public static void x(String tag, String msg) {
	    LibraryLog.x(tag, msg);
	}

	public static void w(String tag, String msg, Exception ex) {
	    LibraryLog.w(appTag, tag, msg, ex);
	}

	public static void w(String tag, String msg) {
	    LibraryLog.w(appTag, tag, msg);
	}

	public static void db(String tag, String msg) {
	    LibraryLog.db(MyApp.getInstance(), appTag, tag, msg);
	}

	/**
	 * Marking the value as retrieved stops shouldLogToDatabase from reading the preferences again,
	 * so an explicit call here overrides the stored preference.
	 */
	public static void setDbLogEnabled(boolean isEnabled) {
		isDbLogEnabled = isEnabled;
		isDbLogEnabledRetrieved = true;

        if (isEnabled) {
            LibraryLog.startDbLogging(MyApp.getInstance(), appTag);
        } else {
            LibraryLog.stopDbLogging(MyApp.getInstance(), appTag);
        }
	}
	public static boolean shouldLogToDatabase() {
	    // The first check reads the debugging preference and, through setDbLogEnabled, also starts
	    // or stops library database logging as a side effect.
	    if (!isDbLogEnabledRetrieved) {
            setDbLogEnabled(AppPreferences.getInstance(MyApp.getInstance()).isDebuggingEnabled());
        }
		return isDbLogEnabled;
	}
}
