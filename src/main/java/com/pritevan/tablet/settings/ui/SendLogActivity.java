/*
 * Shows an indeterminate progress screen while it builds one text report from device details and
 * the stored trace log rows, then posts that report as a form to a logging endpoint. onCreate
 * starts the upload only on Lollipop or above; otherwise it shows a toast and closes. The upload
 * runs asynchronously through OkHttp's enqueue. Its callbacks and the local error path all end in
 * displayToast, which posts to the activity's handler, picks a message from the response text and
 * finishes the activity. The trace log source is opened only while rows are read and is closed in
 * a finally block, before the enqueued call has completed.
 */
package com.pritevan.tablet.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.library.log.TraceLogDataSource;
import com.pritevan.library.util.RootUtil;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.settings.util.AppPreferences;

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

public class SendLogActivity extends Activity {
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the
	 * activity; displayToast uses it to reach that thread from OkHttp callback threads.
	 */
	private Handler handler;

	public SendLogActivity() {
		super();
		handler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.indeterminate_progress);

		// Older versions skip the upload entirely and close the screen straight after the toast.
		if (MyApp.hasLollipopOrAbove()) {
			sendLogsToServer();
		} else {
			Toast.makeText(this, R.string.not_sending_logs_because_of_version, Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		this.finish();
	}

	private void sendLogsToServer() {
		MyApp instance = MyApp.getInstance();
		final Context context = instance.getApplicationContext();
		String accountKey = AppPreferences.getInstance(context).getAccountName();
		String version = instance.getVersionName();
		String currentCountryIso = instance.getCurrentCountryIso();

		Log.i("SendLogActivity", "sendLogsToServer - sending log for application=pritevan-tablet, version=" + version);

		// Stays empty if the lookup throws; the error is reported to Crashlytics and the report is
		// still built.
		String deviceId = "";
		try {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("SendLogActivity", "sendLogsToServer - error", e);
		}

		// Declared outside the try so the finally block can close it on every path.
		TraceLogDataSource traceLogDataSource = new TraceLogDataSource(context);

		try {
			// Formats each row's epoch-millisecond date as month-day and time, with milliseconds
			// after a comma.
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss,SSS", Locale.US);
			TelephonyManager telephonyManager = (TelephonyManager) SendLogActivity.this
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Each header field ends with two separators; the extra pair after version leaves four
			// separators between version and SERIAL.
			String newLine = System.getProperty("line.separator");
			StringBuilder builder = new StringBuilder();
			builder.append("version=");
			builder.append(version);
			builder.append(newLine);
			builder.append(newLine);

			builder.append(newLine);
			builder.append(newLine);
			builder.append("SERIAL=");
			builder.append(Build.SERIAL);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("DEVICEID=");
			builder.append(deviceId);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("FINGERPRINT=");
			builder.append(Build.FINGERPRINT);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("HARDWARE=");
			builder.append(Build.HARDWARE);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("ID=");
			builder.append(Build.ID);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("MANUFACTURER=");
			builder.append(Build.MANUFACTURER);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("MODEL=");
			builder.append(Build.MODEL);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("PRODUCT=");
			builder.append(Build.PRODUCT);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("RELEASE=");
			builder.append(Build.VERSION.RELEASE);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("SDK_INT=");
			builder.append(Build.VERSION.SDK_INT);
			builder.append(newLine);
			builder.append(newLine);
			// SECURITY_PATCH exists only from API 23, so older devices leave this line out.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				builder.append("SECURITY_PATCH=");
				builder.append(Build.VERSION.SECURITY_PATCH);
				builder.append(newLine);
				builder.append(newLine);
			}
			builder.append("COUNTRY_ISO=");
			builder.append(currentCountryIso);
			builder.append(newLine);
			builder.append(newLine);
			builder.append("ROOTED=");
			builder.append(RootUtil.isRootedPhone());
			builder.append(newLine);
			builder.append(newLine);

			traceLogDataSource.open();

			// Rows come oldest first; columns are read by index (2 tag, 3 message, 4 date), so
			// this depends on the column order getAllTraceLogs returns.
			Cursor logCursor = traceLogDataSource.getAllTraceLogs("logDate ASC");
			Log.i("SendLogActivity", "sendLogsToServer - log size=" + logCursor.getCount());
			// Each row adds one line of the form "[date][tag] - message", followed by two
			// separators.
			if (logCursor.getCount() > 0 && logCursor.moveToFirst()) {
				do {
					String dateLabel = formatter.format(new Date(logCursor.getLong(4)));
					String tag = logCursor.getString(2);
					String message = logCursor.getString(3);

					builder.append("[");
					builder.append(dateLabel);
					builder.append("][");
					builder.append(tag);
					builder.append("] ");
					builder.append("- ");
					builder.append(message);
					builder.append(newLine);
					builder.append(newLine);

				} while (logCursor.moveToNext());
			}

			if (TextUtils.isEmpty(builder)) {
				displayToast(context, "nothing to send");
			} else {
				// The form carries a fixed application name, the stored account name as
				// identifier, and the whole report as body_content.
				FormBody.Builder formBuilder = new FormBody.Builder();
				formBuilder.add("application", "pritevan-tablet");
				formBuilder.add("identifier", accountKey);
				formBuilder.add("body_content", builder.toString());

				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder().url(com.pritevan.tablet.common.util.Texty.getBaseUrl() + "/logging/upload.php").post(formBuilder.build()).build();
				// enqueue returns at once, so the finally block closes the data source before
				// either callback runs; the callbacks run off the main thread and so go through
				// displayToast.
				client.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						displayToast(context, e.getMessage());
						Log.e("SendLogActivity", "sendLogsToServer - error", e);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// Only a successful status reads the body, whose text decides the toast;
						// any other status shows the generic error.
						if (response.isSuccessful()) {
							String responseString = response.body().string();
							Log.i("SendLogActivity", "sendLogsToServer - response=" + responseString);
							displayToast(context, responseString);
						} else {
							displayToast(context, "Request unsuccessful");
						}
					}
				});
			}
		} catch (Exception e) {
			// An exception with a null message reaches displayToast as empty text and shows the
			// generic error.
			displayToast(context, e.getMessage());
			Log.e("SendLogActivity", "sendLogsToServer - error", e);
		} finally {
			traceLogDataSource.close();
		}
	}

	/**
	 * Matches substrings in the server reply: "email sent successfully" shows success, "nothing to
	 * send" shows the empty message, and anything else, including null or empty text, shows the
	 * error. Every call then finishes the activity, so each upload attempt ends the screen after
	 * one toast.
	 */
	private void displayToast(final Context context, final String responseString) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(responseString)) {
					if (responseString.contains("email sent successfully")) {
						Toast.makeText(context, R.string.send_log_success, Toast.LENGTH_SHORT).show();
					} else if (responseString.contains("nothing to send")) {
						Toast.makeText(context, R.string.send_log_empty, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.send_log_error, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, R.string.send_log_error, Toast.LENGTH_SHORT).show();
				}
				SendLogActivity.this.finish();
			}
		});
	}
}
