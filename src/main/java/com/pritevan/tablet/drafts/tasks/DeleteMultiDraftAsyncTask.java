/*
 * Deletes a list of draft ids in one DraftHelper.deleteDrafts call on a background thread, then
 * posts MultiDraftDeleteCompleteEvent. The event is posted even when the list is null or empty, so
 * listeners always get a completion signal.
 */
package com.pritevan.tablet.drafts.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.drafts.events.MultiDraftDeleteCompleteEvent;
import com.pritevan.tablet.drafts.helpers.DraftHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

public class DeleteMultiDraftAsyncTask extends AsyncTask<Void, Void, Void> {
	private List mDraftIds;
	private Context mContext;

	public DeleteMultiDraftAsyncTask(Context context, List draftIds) {
		this.mContext= context;
		this.mDraftIds= draftIds;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		
		if (mDraftIds!=null&&mDraftIds.size()>0) {
			String[] draftIds= new String[mDraftIds.size()];
			// Each element is cast to String, so a non-String id throws before any delete runs;
			// the single-item branch fills the same slot the loop would.
			if (mDraftIds.size()==1) {
					draftIds[0]= (String) mDraftIds.get(0);
			} else {
				for (int i=0;i<mDraftIds.size();i++)
					draftIds[i]= (String) mDraftIds.get(i);
			}
			DraftHelper.getInstance().deleteDrafts(draftIds);
		}
		
		EventBus.getDefault().post(new MultiDraftDeleteCompleteEvent());
		
		return null;
	}
}
