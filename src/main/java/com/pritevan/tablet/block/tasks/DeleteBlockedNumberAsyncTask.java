/*
 * Runs the delete request off the main thread and reports whether the server deleted the number.
 * It does this through a BlockedNumberDeletedEvent on the default EventBus, which the fragment
 * uses to reload or show an error.
 */
package com.pritevan.tablet.block.tasks;

import android.os.AsyncTask;

import com.pritevan.tablet.block.events.BlockedNumberDeletedEvent;
import com.pritevan.tablet.block.helpers.BlockedNumbersHelper;

import de.greenrobot.event.EventBus;

public class DeleteBlockedNumberAsyncTask extends AsyncTask<Void, Void, Void> {
	private String mPhoneNumber;
	
	  public DeleteBlockedNumberAsyncTask(String phoneNumber) {
	        mPhoneNumber = phoneNumber;
	    }

	@Override
	protected Void doInBackground(Void... params) {
		boolean deleted = BlockedNumbersHelper.deleteBlockedNumber(mPhoneNumber);
		BlockedNumberDeletedEvent event = new BlockedNumberDeletedEvent();
		event.setPhoneNumber(mPhoneNumber);
		event.setDeleted(deleted);
		EventBus.getDefault().post(event);
		return null;
	}

}
