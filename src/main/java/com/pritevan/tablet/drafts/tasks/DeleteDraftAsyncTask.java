/*
 * Deletes one draft on a background thread, then lowers that phone number's count in DraftCache by
 * one and posts DraftDeletedEvent so listeners can reload. The event is posted only after both the
 * delete and the cache write.
 */
package com.pritevan.tablet.drafts.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.drafts.cache.DraftCache;
import com.pritevan.tablet.drafts.data.Draft;
import com.pritevan.tablet.drafts.events.DraftDeletedEvent;
import com.pritevan.tablet.drafts.helpers.DraftHelper;

import de.greenrobot.event.EventBus;

public class DeleteDraftAsyncTask extends AsyncTask<Void, Void, Void> {
	private Draft mDraft;
	private Context mContext;

	public DeleteDraftAsyncTask(Context context, Draft draft) {
		this.mContext= context;
		this.mDraft= draft;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String draftId= mDraft.getDraftId();
		DraftHelper db = DraftHelper.getInstance();
		db.deleteDrafts(new String[]{draftId});
		
		//update the cache
		String phoneNumber= mDraft.getContactPhoneNumber();
		Integer currentCount= DraftCache.getInstance().get(phoneNumber);
		
		if (Log.shouldLogToDatabase())
			Log.db("DeleteDraftAsyncTask",  "doInBackground - phoneNumber=" + phoneNumber
					+ ", count=" + currentCount);
		
		// A missing cache entry counts as zero, and the count never goes below zero: a cached 3
		// becomes 2, while null or 0 is stored as 0.
		if (currentCount == null)
			currentCount= 0;
		
		if (currentCount > 0)
			currentCount= currentCount - 1;
		
		DraftCache.getInstance().add(phoneNumber, currentCount);
		
		EventBus.getDefault().post(new DraftDeletedEvent());
		
		return null;
	}
}
