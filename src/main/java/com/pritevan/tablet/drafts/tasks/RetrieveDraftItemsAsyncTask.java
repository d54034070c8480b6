/*
 * Loads one page of up to 50 drafts for a phone number, starting at a given offset. It posts them
 * in a DraftItemsRetrievedEvent together with the request's offset, number, recipient flag and
 * scroll position. The receiver can therefore render the page without keeping its own copy of the
 * request, and the "more" flag tells it whether another page exists.
 */
package com.pritevan.tablet.drafts.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.drafts.events.DraftItemsRetrievedEvent;
import com.pritevan.tablet.drafts.helpers.DraftHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RetrieveDraftItemsAsyncTask extends AsyncTask<Void, Void, Void> {
	private String mPhoneNumber;
	private Context mContext;
	private int mFirstVisiblePosition;
	private int mFromIndex;
	private boolean mShowRecipient;

	public RetrieveDraftItemsAsyncTask(Context context, String phoneNumber, 
			int fromIndex, boolean showRecipient, int firstVisiblePosition) {
		this.mContext= context;
		this.mPhoneNumber= phoneNumber;
		this.mFromIndex= fromIndex;
		this.mShowRecipient= showRecipient;
		this.mFirstVisiblePosition= firstVisiblePosition;
	}

	@Override
	protected Void doInBackground(Void... params) {
		DraftHelper db = DraftHelper.getInstance();
		// fetch one extra item to find out whether there are more pages
		List draftList= db.getDraftList(mPhoneNumber, mFromIndex, 51, false);
		
		boolean more= false;
		// Asking for 51 means a 51st row proves another page exists: 51 rows set more and keep
		// rows 0–49, while 50 or fewer leave more false and the list unchanged. subList returns a
		// view backed by the fetched list.
		if (draftList.size() > 50) {
			more= true;
			draftList= draftList.subList(0, 50);
		}
		
		DraftItemsRetrievedEvent draftItemsRetrievedEvent= new DraftItemsRetrievedEvent();
		draftItemsRetrievedEvent.setDraftList(draftList);
		draftItemsRetrievedEvent.setMore(more);
		draftItemsRetrievedEvent.setFromIndex(mFromIndex);
		draftItemsRetrievedEvent.setPhoneNumber(mPhoneNumber);
		draftItemsRetrievedEvent.setFirstVisiblePosition(mFirstVisiblePosition);
		draftItemsRetrievedEvent.setShowRecipient(mShowRecipient);
		
		
		EventBus.getDefault().post(draftItemsRetrievedEvent);
		
		return null;
	}
}
