/*
 * Asks the server, through ContactGroupHelper, to delete one contact group, then posts a
 * ContactGroupDeletedEvent on the default EventBus from the AsyncTask worker thread. On a zero
 * response code the reply's num_deleted count decides the deleted flag, where exactly 1 means
 * success. The other response codes map to localized error messages from the stored Context. The
 * event is posted on every path, with an empty error string when the server replied.
 */
package com.pritevan.tablet.contacts.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.events.ContactGroupDeletedEvent;
import com.pritevan.tablet.contacts.helper.ContactGroupHelper;
import com.pritevan.tablet.contacts.model.ContactGroup;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class DeleteContactGroupAsyncTask  extends AsyncTask<Void, Void, Void> {
	
	private Context mContext;
	private ContactGroup mContactGroup;

	public DeleteContactGroupAsyncTask(Context context, ContactGroup contactGroup) {
		mContext = context;
		mContactGroup = contactGroup;
	}

	@Override
	protected Void doInBackground(Void... drawables) {
		ContactGroupDeletedEvent event = new ContactGroupDeletedEvent();
        
        // Stays empty when the body is empty or parsing throws, because the catch only logs.
        String errorString = "";
        
        ServerResponse serverResponse = ContactGroupHelper.deleteContactGroup(mContactGroup);

        if (serverResponse.getResponseCode() == 0) {

            String json = serverResponse.getJsonString();

            if (Log.shouldLogToDatabase()) {
                Log.db("DeleteContactGroupAsyncTask", "doInBackground - json=" + json);
            }

            try {
                if (!TextUtils.isEmpty(json)) {
                    
                    JSONObject object = new JSONObject(json);
                    // The object will have a property named num_deleted. The value of this should be 1 if the deletion was successful, otherwise not
                    boolean isDeleted  = false;
                    // If num_deleted is missing, or is any count other than 1, such as 0 or 2, the
                    // group is reported as not deleted.
                    if (object.has("num_deleted")) {
                    	// getInt throws if the value is not numeric. setDeleted is then skipped
                    	// and only a log entry is left.
                    	int numDeleted = object.getInt("num_deleted");
                    	if (numDeleted == 1) {
                    		isDeleted = true;
                    	}
                    }
                    
                    // Not called on error codes or for an empty body, so there the event keeps its
                    // own default for this flag.
                    event.setDeleted(isDeleted);
                    
                }
            } catch (Exception ex) {
                Log.e("DeleteContactGroupAsyncTask", "doInBackground - error", ex);
            }
        } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION) {
        	// Each named connection failure has its own message. The last branch covers every
        	// other non-zero code.
        	errorString = mContext.getString(R.string.connectionErrorMessage);
        } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION) {
        	errorString = mContext.getString(R.string.internetErrorMessage);
        } else if (serverResponse.getResponseCode() == ApplicationConstants.SERVER_RESPONSE_UNCAUGHT) {
        	errorString = mContext.getString(R.string.generalConnectionErrorMessage);
        } else {
        	errorString = mContext.getString(R.string.user_billing_info_error);
        }
                
        // The error text is set last so it reflects the branch that ran.
        event.setErrorString(errorString);
        EventBus.getDefault().post(event);


        return null;
	}

}
