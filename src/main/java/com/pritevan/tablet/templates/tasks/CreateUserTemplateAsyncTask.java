/*
 * Sends a create request off the main thread, parses the created template from the reply and posts
 * a UserTemplateCreatedEvent carrying either that template or an error message. A created
 * signature template is also stored on MyApp as the current signature.
 */
package com.pritevan.tablet.templates.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserTemplateCreatedEvent;
import com.pritevan.tablet.templates.helpers.TemplateHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class CreateUserTemplateAsyncTask extends AsyncTask<Void, Void, Void> {

	private Template mTemplate;
	private Context mContext;

	public CreateUserTemplateAsyncTask(Context context, Template template) {
		this.mContext = context;
		this.mTemplate = template;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ServerResponse serverResponse = TemplateHelper.createUserTemplate(mContext, mTemplate);
		String errorString = "";
		UserTemplateCreatedEvent event = new UserTemplateCreatedEvent();
		// Response code 0 means the request completed; the other codes below map connection
		// failures to their messages, and any unlisted code falls to the last branch.
		if (serverResponse.getResponseCode() == 0) {
			String responseString = serverResponse.getJsonString();
			if (Log.shouldLogToDatabase()) {
				Log.db("CreateUserTemplateAsyncTask", "doInBackground - responseString=" + responseString);
			}
			try {
				JSONObject rootJsonObject = new JSONObject(responseString);
				JSONObject userTemplateJsonObject = rootJsonObject.getJSONObject("user_templates");
				JSONHelper userTemplateJsonHelper = new JSONHelper(userTemplateJsonObject);
				Template template = TemplateHelper.getTemplateFromJSON(userTemplateJsonHelper);
				// A reply without a template id is treated as a failure by throwing into the catch
				// below, so the event never carries a template that lacks an id.
				if ((template != null) && !TextUtils.isEmpty(template.getTemplateId())) {
					event.setTemplate(template);
					if (template.isSignature()) {
						MyApp.getInstance().setSignatureTemplate(template);
					}
				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				// The error text depends on the requested name: MTSignature, in any case, gets the
				// signature message, and any other name, including null, gets the generic one.
				if ("MTSignature".equalsIgnoreCase(mTemplate.getName())) {
					errorString = mContext.getString(R.string.generic_signature_create_error);
				} else {
					errorString = mContext.getString(R.string.generic_template_create_error);
				}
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
		// Posted from doInBackground, so on the worker thread; errorString is set on every path
		// before posting.
		EventBus.getDefault().post(event);
		return null;
	}
}
