/*
 * Sends a delete request for one template in the background and posts a UserTemplateDeletedEvent
 * with the server's deleted count or an error message. The event names the requested template on
 * every path, so subscribers know which item the result concerns.
 */
package com.pritevan.tablet.templates.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserTemplateDeletedEvent;
import com.pritevan.tablet.templates.helpers.TemplateHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class DeleteUserTemplateAsyncTask extends AsyncTask<Void, Void, Void> {

	private Template mTemplate;
	private Context mContext;

	public DeleteUserTemplateAsyncTask(Context context, Template template) {
		this.mContext = context;
		this.mTemplate = template;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ServerResponse serverResponse = TemplateHelper.deleteUserTemplate(mContext, mTemplate);
		String errorString = "";
		UserTemplateDeletedEvent event = new UserTemplateDeletedEvent();
		// Set before the request result is checked, so failures still report which template was
		// meant.
		event.setDeletedTemplate(mTemplate);
		if (serverResponse.getResponseCode() == 0) {
			String jsonString = serverResponse.getJsonString();
			if (Log.shouldLogToDatabase()) {
				Log.db("DeleteUserTemplateAsyncTask", "doInBackground - json: " + jsonString);
			}
			try {
				JSONObject rootObject = new JSONObject(jsonString);
				// getInt throws if num_deleted is missing or not a number, which yields the
				// processing error; the count itself is not checked, so 0 passes without an error.
				int numberDeleted = rootObject.getInt("num_deleted");
				event.setNumberDeleted(numberDeleted);
			} catch (Exception e) {
				errorString = mContext.getString(R.string.error_processing_server_response);
			}
		} else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
			errorString = mContext.getString(R.string.connectionErrorMessage);
		} else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
			errorString = mContext.getString(R.string.internetErrorMessage);
		} else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
			errorString = mContext.getString(R.string.generalConnectionErrorMessage);
		} else {
			errorString = mContext.getString(R.string.user_billing_info_error);
		}
		event.setErrorString(errorString);
		// Posted from the worker thread once the error string is settled.
		EventBus.getDefault().post(event);
		return null;
	}
}
