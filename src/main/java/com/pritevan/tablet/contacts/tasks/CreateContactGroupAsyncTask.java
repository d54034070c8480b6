/*
 * Creates a named contact group on the server through ContactGroupHelper. It then posts a
 * ContactGroupCreatedEvent on the default EventBus from the AsyncTask worker thread. On a zero
 * response code the reply's contact_group object becomes the new ContactGroup on the event. Other
 * codes pick a localized error message from the stored Context. The event is posted on every path.
 */
package com.pritevan.tablet.contacts.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.events.ContactGroupCreatedEvent;
import com.pritevan.tablet.contacts.helper.ContactGroupHelper;
import com.pritevan.tablet.contacts.model.ContactGroup;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class CreateContactGroupAsyncTask  extends AsyncTask<Void, Void, Void> {
	
	private Context mContext;
	private String mContactGroupName;

	public CreateContactGroupAsyncTask(Context context, String contactGroupName) {
		mContext = context;
		mContactGroupName = contactGroupName;
	}

	@Override
	protected Void doInBackground(Void... drawables) {
		ContactGroupCreatedEvent event = new ContactGroupCreatedEvent();
        
        // Left empty when the body is empty or parsing throws, so the event then carries no group
        // and no error text.
        String errorString = "";
        
        ServerResponse serverResponse = ContactGroupHelper.createContactGroup(mContactGroupName);

        // Only code zero has its body read. The connection codes below map to their own messages,
        // and any other code maps to the user_billing_info_error string.
        if (serverResponse.getResponseCode() == 0) {

            String json = serverResponse.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db("CreateContactGroupAsyncTask", "doInBackground - json=" + json);
            }

            try {
                if (!TextUtils.isEmpty(json)) {
                    
                    JSONObject object = new JSONObject(json);
                    // getJSONObject throws when contact_group is missing or is not an object, and
                    // the catch below only logs it. A string value is not turned into an error
                    // message here.
                    JSONObject contactGroup = object.getJSONObject("contact_group");
                    JSONHelper jsonHelper = new JSONHelper(contactGroup);
                    ContactGroup newContactGroup = ContactGroupHelper.getContactGroupFromJson(jsonHelper);
                    // The new group is set only after the whole parse succeeds, so a partial parse
                    // adds nothing to the event.
                    event.setNewContactGroup(newContactGroup);
                    
                }
            } catch (Exception ex) {
                Log.e("CreateContactGroupAsyncTask", "doInBackground - error", ex);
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
                
        // Set after the branches, so it holds whichever message was chosen, or the empty default.
        event.setErrorString(errorString);
        EventBus.getDefault().post(event);


        return null;
	}

}
