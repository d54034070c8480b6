/*
 * Runs the current-month-counts request off the main thread and reports the outcome as a
 * CurrentMontCountsRetrievedEvent on the default EventBus. A nonzero response code is mapped to a
 * user-facing error string from resources, with one string for each known connection failure and a
 * billing-info message for any other code. On code 0 the JSON body is parsed, and its
 * current_month_counts object becomes the event's MonthCounts. Subscribers such as UsageFragment
 * treat an empty error string as success.
 */
package com.pritevan.tablet.usage.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.usage.data.MonthCounts;
import com.pritevan.tablet.usage.events.CurrentMontCountsRetrievedEvent;
import com.pritevan.tablet.usage.helpers.UsageHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class GetCurrentMonthCountsAsyncTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Used to resolve the error string resources and passed on to UsageHelper.
	 */
	Context mContext;

	public GetCurrentMonthCountsAsyncTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected Void doInBackground(Void... params) {

		CurrentMontCountsRetrievedEvent event = new CurrentMontCountsRetrievedEvent();
		
		ServerResponse response = UsageHelper.getCurrentMonthCounts(mContext);

		// Stays empty on success, because the fragment checks for emptiness to decide between
		// showing the data and showing an error.
		String errorString = "";

		if (response.getResponseCode() != 0) {
			if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
	        	errorString = mContext.getString(R.string.connectionErrorMessage);
	        }
	        else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
	        	errorString = mContext.getString(R.string.internetErrorMessage);
	        }
	        else if (response.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
	        	errorString = mContext.getString(R.string.generalConnectionErrorMessage);
	        }
	        else {
	        	errorString = mContext.getString(R.string.user_billing_info_error);
	        }
		}
		
		else {

			String responseString = response.getJsonString();
			Log.v("GetCurrentMonthCountsAsyncTask",
					"doInBackground - responseString: " + responseString);
			if (Log.shouldLogToDatabase()) {
				Log.db("GetCurrentMonthCountsAsyncTask",
						"doInBackground - responseString: " + responseString);
			}
			
			// Any parsing failure, including a missing current_month_counts key, is caught here
			// and becomes a fixed error message, leaving the event without counts.
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				MonthCounts monthCounts = UsageHelper.getMonthCountsFromJSON(new JSONHelper(jsonObject.getJSONObject("current_month_counts")));
				event.setCurrentMontCounts(monthCounts);

			} catch (Exception e) {
				Log.e("GetCurrentMonthCountsAsyncTask", "doInBackground - error: ", e);
				errorString = "Error processing response from server.";
			} 
		}
		
		event.setErrorString(errorString);
		EventBus.getDefault().post(event);
		
		return null;
	}

}
