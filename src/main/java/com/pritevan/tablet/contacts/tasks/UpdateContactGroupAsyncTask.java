/*
 * Sends an edited contact group to the server through ContactGroupHelper, then posts a
 * ContactGroupUpdatedEvent on the default EventBus from the AsyncTask worker thread. The event
 * carries the group as it was sent. When the call succeeds it also carries the group the server
 * returns, plus an updated flag. A zero response code means the reply is parsed. Other codes map
 * to localized error messages from the stored Context. The event is posted on every path.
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
import com.pritevan.tablet.contacts.events.ContactGroupUpdatedEvent;
import com.pritevan.tablet.contacts.helper.ContactGroupHelper;
import com.pritevan.tablet.contacts.model.ContactGroup;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class UpdateContactGroupAsyncTask  extends AsyncTask<Void, Void, Void> {
	
	private Context mContext;
	private ContactGroup mContactGroup;

	public UpdateContactGroupAsyncTask(Context context, ContactGroup contactGroup) {
		mContext = context;
		mContactGroup = contactGroup;
	}

	@Override
	protected Void doInBackground(Void... drawables) {
		ContactGroupUpdatedEvent event = new ContactGroupUpdatedEvent();
        // Attached before the request so subscribers can match the result to the group they sent,
        // even on failure.
        event.setOldContactGroup(mContactGroup);
        
        // Stays empty on a zero code, including when the body is empty or parsing throws.
        String errorString = "";
        
        ServerResponse serverResponse = ContactGroupHelper.updateContactGroup(mContactGroup);

        // Only code zero has its body read. The other branches pick connection messages, or
        // user_billing_info_error for any unlisted code.
        if (serverResponse.getResponseCode() == 0) {

            String json = serverResponse.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db("UpdateContactGroupAsyncTask", "doInBackground - json=" + json);
            }

            try {
                if (!TextUtils.isEmpty(json)) {
                    
                    JSONObject object = new JSONObject(json);
                    // The saved group is nested under update_contact_group, not the contact_group
                    // key used when creating. getJSONObject throws if that key is missing.
                    JSONObject contactGroup = object.getJSONObject("update_contact_group");
                    JSONHelper jsonHelper = new JSONHelper(contactGroup);
                    ContactGroup updatedContactGroup = ContactGroupHelper.getContactGroupFromJson(jsonHelper);
                    event.setNewContactGroup(updatedContactGroup);
                    // Set only after parsing succeeds, so any exception above leaves both the new
                    // group and the flag unset.
                    event.setUpdated(true);
                }
            } catch (Exception ex) {
                Log.e("UpdateContactGroupAsyncTask", "doInBackground - error", ex);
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
                
        // The error text is set last so it reflects whichever branch ran.
        event.setErrorString(errorString);
        EventBus.getDefault().post(event);


        return null;
	}

}
