/*
 * Wraps Firebase instance-ID calls so that exceptions are logged rather than thrown.
 */
package com.pritevan.tablet.gcm.utils;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pritevan.tablet.common.util.Log;

public class FCMInstanceIDUtils
{
	public static String getToken(Context context)
	{		
		String token = null;
		// Any exception, including one from getInstance, leaves the token null, so callers must
		// handle a null result.
		try {
			token = FirebaseInstanceId.getInstance().getToken();
		} 
		catch (Exception e) {
			Log.e("FCMInstanceIDUtils", "getToken - error: ", e);
		}
		return token;		
	}

	public static void deleteToken(Context context)
	{
		// Failures are only logged, so the caller cannot tell whether the deletion succeeded.
		try {
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} 
		catch (Exception e) {
			Log.e("FCMInstanceIDUtils", "deleteToken - error: ", e);
		}
	}
	
}
