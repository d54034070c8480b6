/*
 * Asks the server, through ContactGroupHelper, to remove one item from a contact group, then posts
 * a ContactDeletedFromListEvent on the default EventBus from the AsyncTask worker thread. The
 * event gets the group and the item before the request, so subscribers receive them whether or not
 * the call works. A zero response code leads to reading the reply's num_deleted count, where
 * exactly 1 marks the removal as done. Other codes map to localized connection or fallback error
 * messages taken from the stored Context.
 */
package com.pritevan.tablet.contacts.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.events.ContactDeletedFromListEvent;
import com.pritevan.tablet.contacts.helper.ContactGroupHelper;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class RemoveContactFromContactGroupAsyncTask  extends AsyncTask<Void, Void, Void> {
	
	private Context mContext;
	private ContactGroup mContactGroup;
	private ContactGroupItem mContactGroupItem;

	public RemoveContactFromContactGroupAsyncTask(Context context, ContactGroup contactGroup,
			ContactGroupItem contactGroupItem) {
		mContext = context;
		mContactGroup = contactGroup;
		mContactGroupItem = contactGroupItem;
	}

	@Override
	protected Void doInBackground(Void... drawables) {
		
		ContactDeletedFromListEvent event = new ContactDeletedFromListEvent();
        // Set up front so that failure paths still say which item and group the result is about.
        event.setContactGroupItem(mContactGroupItem);
        event.setContactGroup(mContactGroup);
        
        // Stays empty on a zero response code, even when the body is empty or cannot be parsed.
        String errorString = "";
        
        ServerResponse serverResponse = ContactGroupHelper.removeNumberFromContactGroup(mContactGroup, mContactGroupItem);

        // Only code zero has its body read. The named connection codes get their own messages, and
        // any other code gets the user_billing_info_error string.
        if (serverResponse.getResponseCode() == 0) {

            String json = serverResponse.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db("RemoveContactFromContactGroupAsyncTask", "doInBackground - json=" + json);
            }

            try {
                if (!TextUtils.isEmpty(json)) {
                    
                    JSONObject object = new JSONObject(json);
                    // The object will have a property named num_deleted. The value of this should be 1 if the deletion was successful, otherwise not
                    boolean isDeleted  = false;
                    // A missing num_deleted, or any count but 1, leaves the removal marked as not
                    // done.
                    if (object.has("num_deleted")) {
                    	// getInt throws on a non-numeric value. The catch logs it and setDeleted
                    	// is skipped.
                    	int numDeleted = object.getInt("num_deleted");
                    	if (numDeleted == 1) {
                    		isDeleted = true;
                    	}
                    }
                    
                    // Not reached when the body is empty, parsing fails or a non-zero code came
                    // back, so the event keeps its own default there.
                    event.setDeleted(isDeleted);
                    
                }
            } catch (Exception ex) {
                Log.e("RemoveContactFromContactGroupAsyncTask", "doInBackground - error", ex);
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
                
        // Set after the branches so it carries the chosen message, or the empty default.
        event.setErrorString(errorString);
        EventBus.getDefault().post(event);


        return null;
	}

}
