/*
 * Asks the server, through ContactGroupHelper, to add one contact group item to a contact group,
 * then reports the result on the default EventBus. doInBackground makes the request on the
 * AsyncTask worker thread. A zero response code means the reply body is read. Each named
 * connection failure code maps to a localized message from the stored Context. A good reply
 * carries a contact_group object that is turned into a refreshed ContactGroup. An authorization
 * key, or a plain string under contact_group, becomes the error text instead.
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
import com.pritevan.tablet.contacts.events.NumberAddedToContactGroupEvent;
import com.pritevan.tablet.contacts.helper.ContactGroupHelper;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class AddNumberToContactGroupAsyncTask  extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Used here only to look up error string resources.
	 */
	private Context mContext;
	private ContactGroup mContactGroup;
	private ContactGroupItem mContactGroupItem;

	public AddNumberToContactGroupAsyncTask(Context context, ContactGroup contactGroup,
			ContactGroupItem phoneContact) {
		mContext = context;
		mContactGroup = contactGroup;
		mContactGroupItem = phoneContact;
	}

	@Override
	protected Void doInBackground(Void... drawables) {
		
		// One event object collects either the new group or an error text, and it is posted at the
		// end whichever branch runs.
		NumberAddedToContactGroupEvent event = new NumberAddedToContactGroupEvent();
        
        // Stays empty on success, and also when the body is empty or parsing throws, because the
        // catch block only logs. In those cases the event carries neither an error nor a new
        // group.
        String errorString = "";
        
        ServerResponse serverResponse = ContactGroupHelper.addNumberToContactGroup(mContactGroup,
                mContactGroupItem);

        // Zero is the only code whose body is read. Each connection code below has its own
        // message, and any other code falls back to the user_billing_info_error string.
        if (serverResponse.getResponseCode() == 0) {

            String json = serverResponse.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db("AddNumberToContactGroupAsyncTask", "doInBackground - json=" + json);
            }

            try {
                if (!TextUtils.isEmpty(json)) {
                    
                    JSONObject object = new JSONObject(json);
                    // An authorization key wins over contact_group: its value becomes the error
                    // even when a group is present too.
                    if (object.has("authorization")) {
                    	errorString = object.getString("authorization");
                    } else if (object.has("contact_group")) {
                    	// opt is used because contact_group may be an object or a plain string,
                    	// and its type picks the branch below.
                    	Object objContactGroup = object.opt("contact_group");
                    	if (objContactGroup instanceof JSONObject) {
                    		JSONObject contactGroup = (JSONObject) objContactGroup;
                        	JSONHelper jsonHelper = new JSONHelper(contactGroup);
                        	ContactGroup newContactGroup = ContactGroupHelper.getContactGroupFromJson(jsonHelper);
                        	event.setNewContactGroup(newContactGroup);
                    	} else if (objContactGroup instanceof String) {
                    		// A string under contact_group is shown as the error text itself.
                    		errorString = (String) objContactGroup;
                    	} else {
                    		// Any other value type, such as a number or an array, gets the generic
                    		// unknown-response message.
                    		errorString = mContext.getString(R.string.contact_list_new_contact_unknown_server_response);
                    	}
                    } else {
                    	// The reply parsed but held neither expected key.
                    	errorString = mContext.getString(R.string.contact_list_new_contact_cloud_error);
                    }
                }
            } catch (Exception ex) {
                Log.e("AddNumberToContactGroupAsyncTask", "doInBackground - error", ex);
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
                
        // The item is attached on every path, including failures, so a subscriber can tell which
        // add this result belongs to.
        event.setContactGroupItem(mContactGroupItem);
        event.setErrorString(errorString);
        EventBus.getDefault().post(event);


        return null;
	}

}
