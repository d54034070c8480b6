/*
 * Loads the contacts that have message threads from the server on a background thread and stores
 * them in app-wide state. It first replaces the tabs state with a fresh one, then sends a
 * GetDistinctMessageHeaders request to /content. On a zero response code it builds a
 * ThreadListState holding the contacts and the first contact's number. In either case it then
 * posts MessageHeadersRetrievedEvent, so subscribers must read the state themselves.
 */
package com.pritevan.tablet.messenger.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.data.TabsState;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.data.ThreadListState;
import com.pritevan.tablet.messenger.events.MessageHeadersRetrievedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetDistinctMessageHeadersAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        // start from a fresh tabs state
        TabsState tabsState = new TabsState();
        // The reset happens before the request, so the fresh tabs state is in place even when the
        // request fails.
        MyApp.getInstance().setTabsState(tabsState);

        List<NameValuePair> stringNameValuePairList = new ArrayList<>();
        stringNameValuePairList.add(new BasicNameValuePair("function", "GetDistinctMessageHeaders"));

        long requestStartTime = System.currentTimeMillis();
        ServerResponse serverResponse = ServerRequestCallable.sendGetRequest("/content", stringNameValuePairList);

        if (Log.shouldLogToDatabase()) {
            Log.db("GetDistinctMessageHeadersAsyncTask", "doInBackground - it took " + (System.currentTimeMillis() - requestStartTime) + " ms to get distinct message headers");
        }

        // Only code 0 updates thread state; on any other code the previous ThreadListState stays
        // in place.
        if (serverResponse.getResponseCode() == 0) {
            // retain the contact list and show the thread of the first contact
            final String jsonString = Uri.decode(serverResponse.getJsonString());

            List<Contact> contactList = ContactHelper.getInstance().getContactListFromJSON(jsonString);

            String numberToShow = "";
            // An empty list leaves numberToShow as the empty string.
            if (contactList.size() > 0) {
                numberToShow = contactList.get(0).getContactPhoneNumberClean();
            }

            ThreadListState threadListState = new ThreadListState();
            threadListState.setRetainedContactList(contactList);
            threadListState.setRetainedNumberToShow(numberToShow);
            threadListState.setRetainedShowThread(true);

            MyApp.getInstance().setThreadListState(threadListState);
        }

        // Posted after both success and failure.
        EventBus.getDefault().post(new MessageHeadersRetrievedEvent());

        return null;
    }

}
