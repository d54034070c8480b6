/*
 * Returns server path strings read from the app's string resources through the application
 * instance. Nothing is cached, so each call reads the resource again.
 */
package com.pritevan.tablet.common.util;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;

public class MightyStrings {
	public static String getRegisterPath() {
		return getString(R.string.registerPath);
	}
	public static String getUnregisterPath() {
		return getString(R.string.unregisterPath);
	}
	public static String getWhitelistPath() {
		return getString(R.string.whitelistPath);
	}
	public static String getNotifyPath() {
		return getString(R.string.notifyPath);
	}
	public static String getAuthPath() {
		return getString(R.string.authPath);
	}
	public static String getMediaUploadPath() {
		return getString(R.string.mediaUploadPath);
	}
	public static String getImageUploadPath() {
		return getString(R.string.imageUploadPath);
	}
	
	/**
	 * ID is an R.string resource id, resolved against the application context.
	 */
	private static String getString(int ID) {
		return MyApp.getInstance().getString(ID);
	}
}
