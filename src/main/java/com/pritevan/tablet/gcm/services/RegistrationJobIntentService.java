/*
 * Job-queue fallback for registration. enqueueWork schedules the intent under a fixed job id.
 * onHandleWork passes it to an AsyncTask, which runs RegistrationIntentService's handler on a
 * plain instance it creates itself.
 */
package com.pritevan.tablet.gcm.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.JobIntentService;

import com.pritevan.tablet.common.jobs.JobIds;
import com.pritevan.tablet.common.util.Log;

public class RegistrationJobIntentService extends JobIntentService {

	final String TAG = "RegistrationJobIntentService";

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, RegistrationJobIntentService.class, JobIds.REGISTRATION_JOB_INTENT_SERVICE_JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		if(Log.shouldLogToDatabase()){
			Log.db(TAG, "onHandleWork - called");
		}
		// Handing the work to an AsyncTask makes onHandleWork return at once, so the job may count
		// as finished before registration completes.
		new RegistrationAsyncTask().execute(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "All work complete");
		if(Log.shouldLogToDatabase()){
			Log.db(TAG, "All work complete");
		}
	}

	public static class RegistrationAsyncTask extends AsyncTask<Intent, Void, Void> {
		@Override
		protected Void doInBackground(Intent[] intents) {
			// Only the first intent is handled; a null or empty array does nothing.
			if(intents != null && intents.length > 0){
				Intent intent = intents[0];
				RegistrationIntentService rs = new RegistrationIntentService();
				rs.onHandleIntent(intent);
			}
			return null;
		}
	}
}
