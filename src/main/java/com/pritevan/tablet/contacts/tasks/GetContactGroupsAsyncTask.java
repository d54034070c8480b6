/*
 * Fetches one page of the user's contact groups, starting at a given offset, and posts it in a
 * ContactGroupsRetrievedEvent on the default EventBus. The request is made only for premium users
 * as reported by UserInfoHelper. For anyone else, or when no user info exists, nothing is fetched
 * and no event is posted. The task asks for 101 groups and keeps at most 100, using the extra one
 * only to signal that more exist. The event echoes the start offset so a subscriber can place the
 * page.
 */
package com.pritevan.tablet.contacts.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.data.UserInfo;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.helpers.UserInfoHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.events.ContactGroupsRetrievedEvent;
import com.pritevan.tablet.contacts.helper.ContactGroupHelper;
import com.pritevan.tablet.contacts.model.ContactGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContactGroupsAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	/**
	 * The offset sent to the server, also passed on the event as the start number.
	 */
	private int mStartRange;

	public GetContactGroupsAsyncTask(Context context, int startRange) {
		mContext = context;
		mStartRange = startRange;
	}

	@Override
	protected Void doInBackground(Void... drawables) {
		
		// Contact groups are only available to premium users
		UserInfo userInfo = UserInfoHelper.getUserInfo();
		
		// A null UserInfo counts as not premium.
		boolean isPremiumUser = userInfo != null && userInfo.isPremiumUser();
		
		if (isPremiumUser) {
			ContactGroupsRetrievedEvent event = new ContactGroupsRetrievedEvent();
	        
	        String errorString = "";
	        
	        // Get one more than the maximum we will display
	        
	        int limit = 101;
	        
	        
	        // Asks for 101, one more than the 100 kept, so a full page can be told apart from the
	        // last one.
	        ServerResponse serverResponse = ContactGroupHelper.getContactGroups(mStartRange, limit);
	        // Stays false on errors, and when the server returns 100 groups or fewer.
	        boolean moreItemsOnServer = false;
	        List<ContactGroup> contactGroups = new ArrayList<ContactGroup>();
	        if (serverResponse.getResponseCode() == 0) {
	        	String json = serverResponse.getJsonString();
	        	try {
		            if (!TextUtils.isEmpty(json)) {
		                JSONObject jsonObject = new JSONObject(json);
		                // getJSONArray throws if contact_groups is missing. The list and the error
		                // string then both stay empty.
		                JSONArray contactList = jsonObject.getJSONArray("contact_groups");
	
		                for (int i = 0; i < contactList.length(); i++) {
		                    JSONObject contactObject = contactList.getJSONObject(i);
		                    JSONHelper jsonHelper = new JSONHelper(contactObject);
		                    ContactGroup contactGroup = ContactGroupHelper.getContactGroupFromJson(jsonHelper);
		                    // Example with 101 groups returned: indexes 0 to 99 are added. At
		                    // index 100 the size is already 100, so the flag is set and the loop
		                    // stops. The 101st group is parsed but dropped.
		                    if (contactGroups.size() >= 100) {
		                    	moreItemsOnServer = true;
		                    	break;
		                    } else {
		                    	contactGroups.add(contactGroup);
		                    }
		                }
	                }
	            } catch (Exception ex) {
	                // A failure partway through the array keeps the groups parsed so far, and they
	                // are still posted.
	                Log.e("GetContactGroupsAsyncTask", "doInBackground - error", ex);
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
	        
	        event.setMoreItemsOnServer(moreItemsOnServer);
	        // Echoed as passed in, even when the request failed.
	        event.setStartNumber(mStartRange);
	        event.setErrorString(errorString);
            // Set on every posted event, and empty on the error code paths.
            event.setContactGroupList(contactGroups);
	        EventBus.getDefault().post(event);

		} 
		
		return null;
	}

}
