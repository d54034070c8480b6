/*
 * Sends the edited template to the server in the background and posts a UserTemplateUpdatedEvent
 * holding the old and new templates, whether the update succeeded and any error message. A
 * successful update of a signature template also makes the new template MyApp's current signature.
 */
package com.pritevan.tablet.templates.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserTemplateUpdatedEvent;
import com.pritevan.tablet.templates.helpers.TemplateHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class UpdateUserTemplateInfoAsyncTask extends AsyncTask<Void, Void, Void> {

	private Template mOldTemplate;
	private Template mNewTemplate;
	private Context mContext;

	public UpdateUserTemplateInfoAsyncTask(Context context, Template oldTemplate, Template newTemplate) {
		this.mContext = context;
		this.mOldTemplate = oldTemplate;
		this.mNewTemplate = newTemplate;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Only the new template is sent; the old one is kept just to hand back on the event.
		ServerResponse serverResponse = TemplateHelper.updateUserTemplateInfo(mContext, mNewTemplate);
		// Logs the raw reply before the response code is checked, so failed requests are logged
		// too.
		Log.v("UpdateUserTemplateInfoAsyncTask", "doInBackground - response=" + serverResponse.getJsonString());
		String errorString = "";
		UserTemplateUpdatedEvent event = new UserTemplateUpdatedEvent();
		event.setOldTemplate(mOldTemplate);
		event.setNewTemplate(mNewTemplate);
		if (serverResponse.getResponseCode() == 0) {
			try {
				JSONObject rootJsonObject = new JSONObject(serverResponse.getJsonString());
				String updatedString = rootJsonObject.getString("user_template");
				// Any reply other than success, ignoring case, leaves updated false without
				// setting an error message; a missing user_template key throws into the catch
				// instead.
				event.setUpdated(updatedString.equalsIgnoreCase("success"));
				if (event.isUpdated()) {
					// MyApp is only touched after a confirmed update, so a rejected edit leaves
					// the stored signature unchanged.
					if (mNewTemplate.isSignature()) {
						MyApp.getInstance().setSignatureTemplate(mNewTemplate);
					}
				}
			} catch (Exception e) {
				Log.e("UpdateUserTemplateInfoAsyncTask", "error", e);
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
		EventBus.getDefault().post(event);
		return null;
	}
}
