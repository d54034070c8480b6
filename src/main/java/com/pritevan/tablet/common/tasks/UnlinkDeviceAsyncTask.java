/*
 * Clears a linked device's local state on a background thread. It resets stored preferences,
 * deletes the messaging token, clears in-memory app and user state, and empties the contacts
 * table. It then stops analytics and broadcasts an account-unregistered status for any listeners.
 * It needs only a Context and returns no result.
 */
package com.pritevan.tablet.common.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.db.ContactDataSource;
import com.pritevan.tablet.gcm.utils.FCMInstanceIDUtils;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.math.BigDecimal;

//this task is for the non-activity dependent of unlinking the device
public class UnlinkDeviceAsyncTask extends AsyncTask<Void,Void,Void>
{
	
	/**
	 * Held for the task's lifetime and used for preferences, token deletion, the default theme
	 * string and the contact store.
	 */
	private Context mContext;
	
	public UnlinkDeviceAsyncTask(Context context)
	{
		mContext = context;
	}
	
	@Override
    protected Void doInBackground(Void... params)
	{
		if(Log.shouldLogToDatabase()) Log.db("UnlinkDeviceAsyncTask", "doInBackground - called");

		// Preferences are changed in a batch and saved only by the commit below; loaded-once stays
		// true and the color theme goes back to its default string.
		AppPreferences preferences = AppPreferences.getInstance(mContext);
		preferences.setUserSettings(null);
		preferences.setRegistered(false);
		preferences.setCookie(null);
		preferences.setPhoneApkVersion(new BigDecimal("0.0"));
		preferences.setBillingMode(null);
		preferences.setDeviceRegistrationId(null);
		preferences.setAccountName(null);
		preferences.setLoadedOnce(true);
		preferences.setColorTheme(mContext.getString(R.string.pref_color_theme_default));
		preferences.commit();
		
		FCMInstanceIDUtils.deleteToken(mContext);

		MyApp.getInstance().stopBackgroundProcess();
		MyApp.getInstance().setPhoneStatus(null);
		MyApp.getInstance().setUserSettings(null);
		MyApp.getInstance().setMediaStartUpCheckExecuted(false);
		MyApp.setLastUserInfoInitialized(false);
		MyApp.getInstance().setResetThreadDetail(false);
		MyApp.getInstance().setThreadDetailState(null);
		MyApp.getInstance().setThreadListState(null);
		UserInfoHelper.resetUserInfo();

		ContactDataSource dataSource = new ContactDataSource(mContext);

		// A failure while opening or truncating is only logged, not rethrown, so analytics
		// shutdown and the broadcast still run.
		try
		{
			dataSource.openForWriting();
			dataSource.beginTransaction();
			dataSource.truncateContactTable();
			dataSource.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			Log.e("UnlinkDeviceAsyncTask", "doInBackground - error: " + ex.getMessage());
		}
		finally
		{
			// endTransaction and close each get their own try so a failure in one does not skip
			// the other.
			try
			{
				dataSource.endTransaction();
			}
			catch(Exception ex)
			{
				Log.e("UnlinkDeviceAsyncTask", "doInBackground - error ending transaction: " + ex.getMessage());
			}

			try
			{
				dataSource.close();
			}
			catch(Exception ex)
			{
				Log.e("UnlinkDeviceAsyncTask", "doInBackground - error closing connection: " + ex.getMessage());
			}
		}

        //stop Analytics
		Analytics.uninitialize();

		// Sent last, after local state is cleared, through the app's broadcast manager; receivers
		// read the unregistered code from the Status extra.
		Intent accountUnregisteredIntent = new Intent("com.pritevan.tablet.notifier.ACCOUNT_UNREGISTERED");
		accountUnregisteredIntent.putExtra("Status", ApplicationConstants.DEVICE_REGISTER_UNREGISTERED_STATUS);
		MyApp.getBroadcastManager().sendBroadcast(accountUnregisteredIntent);
		
        return null;
    }
}
