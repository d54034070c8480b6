/*
 * Checks on a background thread whether the account is configured and passes the result to a
 * listener as an AccountConfigurationCheckCompletedEvent. The listener is called from
 * doInBackground, so it runs off the main thread.
 */
package com.pritevan.tablet.messenger.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pritevan.tablet.common.events.AccountConfigurationCheckCompletedEvent;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.Texty;

public class RunAccountConfiguredTestAsyncTask extends AsyncTask<Void, Void, Void> {
    private AccountConfiguredTestListener mListener;
    private Context mContext;


    public interface AccountConfiguredTestListener {
        void onTestCompletedListener(AccountConfigurationCheckCompletedEvent event);
    }
    public RunAccountConfiguredTestAsyncTask(Context context, AccountConfiguredTestListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // checks whether the account is configured and reports the result to the listener
        try {
            boolean accountConfigured = Texty.isAccountConfigured(mContext);

            // now set
            AccountConfigurationCheckCompletedEvent event = new AccountConfigurationCheckCompletedEvent();
            event.setAccountConfigured(accountConfigured);

            // A null listener is allowed; the check still runs but its result is dropped.
            if (mListener != null) {
                mListener.onTestCompletedListener(event);
            }
        } catch (Exception e) {
            // On an exception the listener is never called, and the error is only logged.
            Log.e("RunAccountConfiguredTestAsyncTask", "doInBackground - exception", e);
            Log.db("RunAccountConfiguredTestAsyncTask", "doInBackground - exception=" + e.getMessage());
        }

        return null;
    }
}
