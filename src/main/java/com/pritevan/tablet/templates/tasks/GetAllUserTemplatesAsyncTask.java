/*
 * Fetches all of the user's templates in the background, parses each into a Template and posts a
 * GetUserTemplatesEvent with the list or an error message. While parsing, it also looks for the
 * template named MTSignature and passes it, or null when none is found, to MyApp as the signature
 * template. The caller's list position and update flag travel unchanged on the event.
 */
package com.pritevan.tablet.templates.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.GetUserTemplatesEvent;
import com.pritevan.tablet.templates.helpers.TemplateHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllUserTemplatesAsyncTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private int mFirstVisiblePosition;
	private boolean mUpdateTemplatesOnly;

	/**
	 * Leaves mUpdateTemplatesOnly false; the three-argument constructor delegates here and then
	 * sets it.
	 */
	public GetAllUserTemplatesAsyncTask(Context context, int firstVisiblePosition) {
		this.mContext = context;
		this.mFirstVisiblePosition = firstVisiblePosition;
	}

	public GetAllUserTemplatesAsyncTask(Context context, int firstVisiblePosition, boolean updateTemplatesOnly) {
		this(context, firstVisiblePosition);
		this.mUpdateTemplatesOnly = updateTemplatesOnly;
	}

	@Override
	protected Void doInBackground(Void... params) {
		ServerResponse serverResponse = TemplateHelper.getAllUserTemplates(mContext);
		String errorString = "";
		GetUserTemplatesEvent event = new GetUserTemplatesEvent();
		// Copied onto the event before the request result is checked, so they are present on
		// success and failure alike.
		event.setUpdateTemplatesOnly(mUpdateTemplatesOnly);
		event.setFirstVisiblePosition(mFirstVisiblePosition);
		if (serverResponse.getResponseCode() == 0) {
			String responseString = serverResponse.getJsonString();
			if (Log.shouldLogToDatabase()) {
				Log.db("GetAllUserTemplatesAsyncTask", "doInBackground - responseString: " + responseString);
			}

			try {
				JSONObject rootJsonObject = new JSONObject(responseString);
				JSONArray userTemplatesJsonArray = rootJsonObject.getJSONArray("user_templates");

				List templateList = new ArrayList();
				// If any element fails to parse, the exception skips setTemplateList, so the event
				// carries no list at all rather than a partial one.
				for (int i = 0; i < userTemplatesJsonArray.length(); i++) {
					JSONObject userTemplatesJsonObject = userTemplatesJsonArray.getJSONObject(i);
					JSONHelper userTemplatesJsonHelper = new JSONHelper(userTemplatesJsonObject);
					Template template = TemplateHelper.getTemplateFromJSON(userTemplatesJsonHelper);
					templateList.add(template);
				}
				event.setTemplateList(templateList);

				Template signatureTemplate = null;
				Iterator iterator = event.getTemplateList().iterator();
				// Scans the whole list without breaking, so the last match wins: with templates
				// named MTSignature and mtsignature in that order, the second is kept.
				while (iterator.hasNext()) {
					Template template = (Template) iterator.next();
					// A template with a null name never matches here.
					if ("MTSignature".equalsIgnoreCase(template.getName())) {
						signatureTemplate = template;
					}
				}
				if (Log.shouldLogToDatabase()) {
					Log.db("GetAllUserTemplatesAsyncTask", "doInBackground - signatureTemplate is null: " + (signatureTemplate == null));
				}

				// Runs on every successful parse, so a list without a signature passes null to
				// MyApp.
				MyApp.getInstance().setSignatureTemplate(signatureTemplate);
			} catch (Exception e) {
				Log.e("GetAllUserTemplatesAsyncTask", "doInBackground - erro: ", e);
				// This path uses a literal message, and MyApp's signature template is not touched
				// when parsing fails.
				errorString = "Error processing response from server.";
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
		if (Log.shouldLogToDatabase()) {
			Log.db("GetAllUserTemplatesAsyncTask", "doInBackground - errorMessage: " + errorString);
		}
		event.setErrorString(errorString);
		EventBus.getDefault().post(event);
		return null;
	}
}
