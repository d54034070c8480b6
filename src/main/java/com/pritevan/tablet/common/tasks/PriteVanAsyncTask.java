/*
 * Base async task that hands its result to a registered completion callback instead of making
 * subclasses override onPostExecute.
 */
package com.pritevan.tablet.common.tasks;

import android.os.AsyncTask;

public abstract class PriteVanAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	
	private AsyncTaskCompletedCallback taskCompletedCallback;
	
	public void setRunWhenDoneCallback(AsyncTaskCompletedCallback callback)
	{
		taskCompletedCallback = callback;
	}

	@Override
	protected void onPostExecute(Result result)
	{
		// Needs setRunWhenDoneCallback called before the task finishes; the result is forwarded
		// unchanged on the UI thread.
		taskCompletedCallback.runWhenDone(result);
	}
	
}
