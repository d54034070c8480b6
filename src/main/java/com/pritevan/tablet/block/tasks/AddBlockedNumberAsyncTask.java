/*
 * Runs the add request off the main thread and reports the result only through a
 * BlockedNumberAddedEvent on the default EventBus. doInBackground returns null and no
 * onPostExecute is used.
 */
package com.pritevan.tablet.block.tasks;

import android.os.AsyncTask;

import com.pritevan.tablet.block.events.BlockedNumberAddedEvent;
import com.pritevan.tablet.block.helpers.BlockedNumbersHelper;

import de.greenrobot.event.EventBus;

public class AddBlockedNumberAsyncTask extends AsyncTask<Void, Void, Void> {
	private String mPhoneNumber;
	
	  public AddBlockedNumberAsyncTask(String phoneNumber) {
	        mPhoneNumber = phoneNumber;
	    }

	@Override
	protected Void doInBackground(Void... params) {
		boolean added = BlockedNumbersHelper.addBlockedNumber(mPhoneNumber);
		BlockedNumberAddedEvent event = new BlockedNumberAddedEvent();
		event.setPhoneNumber(mPhoneNumber);
		event.setAdded(added);
		// Posted from the background thread; subscribers declared with onEventMainThread receive
		// it on the UI thread.
		EventBus.getDefault().post(event);
		return null;
	}

}
