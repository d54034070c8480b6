/*
 * Sends a trace-log report to a server when the broadcast arrives. onReceive reads app details
 * from the intent extras and builds a text report of device and build properties. The report then
 * lists each stored trace log in ascending logDate order and is posted as a form via OkHttp to the
 * URL held in the env preference. The request is enqueued, so the outcome arrives later in
 * OkHttp's callbacks. Success text, error messages and failure notes are passed back as local
 * broadcasts through displayToast.
 */
package com.pritevan.library.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pritevan.library.log.TraceLogDataSource;
import com.pritevan.library.util.LibraryLog;
import com.pritevan.library.util.RootUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TraceLogSendReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(final Context context, Intent intent) {
        // Missing extras read as null and appear in the report as the text null; the boolean flag
        // defaults to false.
        String application = intent.getStringExtra("application");
        String identifier = intent.getStringExtra("identifier");
        String appVersion = intent.getStringExtra("application-version");
        String countryIso = intent.getStringExtra("country-iso");
        boolean isDefaultMessagingApp = intent.getBooleanExtra("is-default-messaging-app", false);
        String carrier = intent.getStringExtra("carrier");
        String defaultSmsApp = intent.getStringExtra("default-sms-app");
        LibraryLog.i("com.pritevan.library", "TraceLogSendReceiver", "sending log for application=" + application
        + ", version=" + appVersion);

        TraceLogDataSource dataSource = new TraceLogDataSource(context);

        try {
            // Pattern for each log line's time stamp: month-day, 24-hour time and milliseconds, in
            // US locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss,SSS", Locale.US);            
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            String lineSeparator;
        	lineSeparator = System.getProperty("line.separator");
        	StringBuilder contentBuilder = new StringBuilder();
			// Each field is followed by two separators, which leaves a blank line between entries;
			// the extra pair on the next line widens the gap after the version.
			contentBuilder.append("version=" + appVersion + lineSeparator + lineSeparator);
            contentBuilder.append(lineSeparator + lineSeparator);
            contentBuilder.append("SERIAL=" + Build.SERIAL + lineSeparator + lineSeparator);
            String deviceId;
            // Reading the device ID needs a phone permission; without it the SecurityException is
            // caught and DEVICEID is written as null.
            try {
                deviceId = tm.getDeviceId();
            }
            catch (SecurityException e) {
                deviceId = null;
            }
            contentBuilder.append("DEVICEID=" + deviceId + lineSeparator + lineSeparator);
            contentBuilder.append("FINGERPRINT=" + Build.FINGERPRINT + lineSeparator + lineSeparator);
            contentBuilder.append("HARDWARE=" + Build.HARDWARE + lineSeparator + lineSeparator);
            contentBuilder.append("ID=" + Build.ID + lineSeparator + lineSeparator);
            contentBuilder.append("MANUFACTURER=" + Build.MANUFACTURER + lineSeparator + lineSeparator);
            contentBuilder.append("MODEL=" + Build.MODEL + lineSeparator + lineSeparator);
            contentBuilder.append("PRODUCT=" + Build.PRODUCT + lineSeparator + lineSeparator);
            contentBuilder.append("RELEASE=" + Build.VERSION.RELEASE + lineSeparator + lineSeparator);
            int sdkInt = Build.VERSION.SDK_INT;
            contentBuilder.append("SDK_INT=" + sdkInt + lineSeparator + lineSeparator);
            // SECURITY_PATCH exists only from API 23 (M), so it is skipped on older releases.
            if (sdkInt >= Build.VERSION_CODES.M) {
                contentBuilder.append("SECURITY_PATCH=" + Build.VERSION.SECURITY_PATCH + lineSeparator + lineSeparator);
            }
            contentBuilder.append("IS_DEFAULT_MESSAGING_APP=" + isDefaultMessagingApp + lineSeparator + lineSeparator);
            contentBuilder.append("DEFAULT_SMS_APP=" + defaultSmsApp + lineSeparator + lineSeparator);
            contentBuilder.append("COUNTRY_ISO=" + countryIso + lineSeparator + lineSeparator);
            contentBuilder.append("CARRIER=" + carrier + lineSeparator + lineSeparator);
            contentBuilder.append("ROOTED=" + RootUtil.isRootedPhone() + lineSeparator + lineSeparator);
        	
            // The data source must be opened before querying; the finally block closes it,
            // including after the early return.
            dataSource.open();
            
            final Cursor cursor = dataSource.getAllTraceLogs("logDate ASC");

			LibraryLog.i("com.pritevan.library", "TraceLogSendReceiver", "log size=" + cursor.getCount());
			if(cursor.getCount() > 0){
	            if (cursor.moveToFirst()) {
	                do {
	                	// Columns are read by index: 4 is the log time in milliseconds, 2 the
	                	// class name and 3 the message, giving lines of the form [time][ClassName]
	                	// - message.
	                	String item = "["+sdf.format(new Date(cursor.getLong(4)))+"]["+cursor.getString(2)+"] - "+cursor.getString(3)+ lineSeparator +lineSeparator;
	                    contentBuilder.append(item);
	                } while (cursor.moveToNext());
	            }
			}
			if (TextUtils.isEmpty(contentBuilder)) {
				displayToast(context, "nothing to send");
				return;
			}
            
			OkHttpClient client = new OkHttpClient();
			
			FormBody.Builder formBuilder = new FormBody.Builder();
			formBuilder.add("application", application);
			formBuilder.add("identifier", identifier);
			formBuilder.add("body_content", contentBuilder.toString());
			
			// The endpoint is the env preference with /upload/trace-logging.php appended. If env
			// is unset the URL has no scheme, OkHttp throws while building the request, and the
			// catch below reports the message.
			Request request = new Request.Builder()
					.url(
					android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("env", "") + "/upload/trace-logging.php"
					)
					.post(formBuilder.build())
					.build();
			
			// enqueue returns at once, so the finally block can close the data source before the
			// reply arrives; the report text is already built by then.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, final IOException e) {
					displayToast(context, e.getMessage());
					
					LibraryLog.e("com.pritevan.library", "TraceLogSendReceiver", "onCreate - error", e);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						// An OkHttp body can be read only once, so it is kept in responseString
						// for both the log line and the broadcast.
						String responseString = response.body().string();

						LibraryLog.i("com.pritevan.library", "TraceLogSendReceiver", "onCreate - response=" + responseString);
						
						displayToast(context, responseString);
					}
					else {
						displayToast(context, "Request unsuccessful");
					}
				}
			});
        }
        catch (Exception e) {
			displayToast(context, e.getMessage());
			
        	LibraryLog.e("com.pritevan.library", "TraceLogSendReceiver", "onCreate - error", e);
        }
        finally {
        	dataSource.close();
        }
	}
	
	/**
	 * Despite its name, this shows nothing itself. It sends a local broadcast with action
	 * TraceLoggingSent and the text in the responseString extra, and only receivers registered in
	 * this app's process receive it.
	 */
	private void displayToast(Context context, String message) {
		Intent intent = new Intent("com.pritevan.library.intent.TraceLoggingSent");
		intent.putExtra("responseString", message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
