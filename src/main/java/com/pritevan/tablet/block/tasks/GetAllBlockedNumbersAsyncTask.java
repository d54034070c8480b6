/*
 * Fetches the whole block list off the main thread and posts it in an
 * AllBlockedNumbersRetrievedEvent. The helper returns an empty list on any failure, so subscribers
 * get an empty list rather than null.
 */
package com.pritevan.tablet.block.tasks;

import android.os.AsyncTask;

import com.pritevan.tablet.block.data.BlockedNumber;
import com.pritevan.tablet.block.events.AllBlockedNumbersRetrievedEvent;
import com.pritevan.tablet.block.helpers.BlockedNumbersHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

public class GetAllBlockedNumbersAsyncTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		List<BlockedNumber> blockedNumbersList = BlockedNumbersHelper.getAllBlockedNumbers();
		AllBlockedNumbersRetrievedEvent event = new AllBlockedNumbersRetrievedEvent();
		event.setBlockedNumberList(blockedNumbersList);
		EventBus.getDefault().post(event);
		return null;
	}

}
