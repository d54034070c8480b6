/*
 * Applies a compose screen's result to the cached thread list held in MyApp.
 * processComposeNewResult reads the recipient numbers, an optional clean number, the scheduled
 * event ids and the display flag from the result intent. It then clears the remembered number and
 * the first visible message id, and builds a new contact list from the retained one and the
 * recipients. Recipients already in the retained list have their thread count raised, and the
 * others are loaded from the contact database. The new list is written back into the shared
 * ThreadListState, and a toast reports whether the message was scheduled or sent.
 */
package com.pritevan.tablet.messenger.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.messenger.data.ThreadDetailState;
import com.pritevan.tablet.messenger.data.ThreadListState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageSendHelper {

    /**
     * Expects the result intent to carry the ResultPhoneNumbers and ResultEventIdList lists. An
     * empty ResultEventIdList means an immediate send and a non-empty one means a scheduled send,
     * which decides both the timestamps set below and the toast text.
     */
    public static void processComposeNewResult(Context context, Intent data) {

        Log.v("MessageSendHelper", "processComposeNewResult - called.");

        //reflect changes in UI

        final ArrayList<String> phoneNumberList = data.getStringArrayListExtra("ResultPhoneNumbers");
        final String dataPhoneNumberClean = data.getStringExtra("ResultPhoneNumberClean");
        final ArrayList<String> eventIdList = data.getStringArrayListExtra("ResultEventIdList");
        final boolean displayThread = data.getBooleanExtra("ResultDisplayThread", false);

        Log.v("MessageSendHelper", "processComposeNewResult - dataPhoneNumberClean: " + dataPhoneNumberClean
                + ", phoneNumberList: " + phoneNumberList + ", displayThread: " + displayThread);
        if (Log.shouldLogToDatabase())
            Log.db("MessageSendHelper", "processComposeNewResult - dataPhoneNumberClean: " + dataPhoneNumberClean
                    + ", phoneNumberList: " + phoneNumberList + ", displayThread: " + displayThread);

        //forget this value
        ThreadListState threadListState = MyApp.getInstance().getThreadListState();
        // Without a thread list state the method stops here, before any value is cleared or any
        // toast is shown.
        if (threadListState == null)
            return;

        threadListState.setRetainedNumberToShow(null);

        //forget this value
        ThreadDetailState threadDetailState = MyApp.getInstance().getThreadDetailState();
        // The detail state is optional, and its first visible message id is reset only when the
        // state exists.
        if (threadDetailState != null)
            threadDetailState.setFirstVisibleMessageId(null);

        List<Contact> retainedContactList = threadListState.getRetainedContactList();
        // A null or empty retained list skips all list work and the toast, so only the two values
        // cleared above change.
        if (retainedContactList != null && retainedContactList.size() != 0) {

            List<Contact> newContactList = new ArrayList<>();

            // Maps each recipient key handled in this call to the index it was given in
            // newContactList, so a number repeated in the intent is merged into one entry.
            Map<String, Integer> addedPhoneNumbersDict = new HashMap<>();

            Contact contact;
            String cleanPhoneNumber;
            // Only used by the log line after the loop.
            int finalPosition = 0;

            ContactHelper contactHelper = ContactHelper.getInstance();

            // One timestamp, a second before now, is shared by every entry touched in this call.
            Date newDate = new Date(new Date().getTime() - 1000);

            for (String phoneNumber : phoneNumberList) {

                Log.d("MessageSendHelper", "processComposeNewResult - phone number from intent: " + phoneNumber);
                if (Log.shouldLogToDatabase())
                    Log.db("MessageSendHelper", "processComposeNewResult - phone number from intent: " + phoneNumber);

                // A non-empty clean number from the intent wins for every entry; otherwise the
                // last seven characters of the cleaned number are the key, so "+1 555-123-4567"
                // becomes "1234567", and numbers shorter than seven are kept whole.
                cleanPhoneNumber = ContactHelper.cleanPhoneNumber(phoneNumber);
                cleanPhoneNumber = !TextUtils.isEmpty(dataPhoneNumberClean) ? dataPhoneNumberClean : ((cleanPhoneNumber.length() >= 0 && cleanPhoneNumber.length() >= 7) ? cleanPhoneNumber.substring(cleanPhoneNumber.length() - 7) : cleanPhoneNumber);

                Log.d("MessageSendHelper", "processComposeNewResult - clean phone number from intent: " + cleanPhoneNumber);
                if (Log.shouldLogToDatabase())
                    Log.db("MessageSendHelper", "processComposeNewResult - clean phone number from intent: " + cleanPhoneNumber);

                //de-duplicate
                if (!addedPhoneNumbersDict.containsKey(cleanPhoneNumber)) {

                    // Stays -1 when no retained contact has this key, which sends the lookup to
                    // the database below.
                    int position = -1;

                    for (int i = 0; i < retainedContactList.size(); i++) {
                        Contact tempContact = retainedContactList.get(i);
                        // Matching is against the entry's key, so a retained thread keeps its
                        // row and count; an entry without one is looked up in the database.
                        if (tempContact.getContactPhoneNumberClean().equals(cleanPhoneNumber)) {
                            position = i;
                            break;
                        }
                    }

                    Log.v("MessageSendHelper", "processComposeNewResult - position: " + position);
                    if (Log.shouldLogToDatabase())
                        Log.db("MessageSendHelper", "processComposeNewResult - position: " + position);

                    //gather existing details
                    if (position > -1) {

                        contact = retainedContactList.get(position);
                        // The retained Contact object itself is changed, so the raised count also
                        // appears in the list built after the loop.
                        contact.setMessagesThreadCount(contact.getMessagesThreadCount() + 1);

                    } else {

                        // Recipients missing from the retained list are loaded from the contact
                        // database by their key.
                        contact = contactHelper.getContactFromDB(cleanPhoneNumber);
                        Log.v("MessageSendHelper", "processComposeNewResult - displayName: " + contact.getDisplayName());
                        if (Log.shouldLogToDatabase())
                            Log.db("MessageSendHelper", "processComposeNewResult - displayName: " + contact.getDisplayName());

                        // When the database has no name for the number, the raw recipient number
                        // becomes the display name and the computed key is stored on the contact.
                        if (contact.getDisplayName().trim().length() == 0) {
                            contact.setDisplayName(phoneNumber);
                            contact.setContactPhoneNumberClean(cleanPhoneNumber);
                        }
                    }

                    // Numbers containing "|" take their display name from MessageHelper's group
                    // name, replacing any name set above.
                    if (phoneNumber.contains("|"))
                        contact.setDisplayName(MessageHelper.getInstance().getContactGroupDisplayName(phoneNumber));

                    // Only immediate sends get the new timestamp, while scheduled ones keep the
                    // contact's existing timestamp.
                    if (eventIdList.size() == 0) {

                        contact.setServerTimeStamp(newDate);
                    }

                    if (!displayThread) {

                        int oldPosition;

                        // This branch is reached only for a key not yet in the map, so oldPosition
                        // is always -1 and nothing is removed, and the contact always goes to
                        // index 0.
                        if (addedPhoneNumbersDict.containsKey(cleanPhoneNumber)) {

                            oldPosition = addedPhoneNumbersDict.get(cleanPhoneNumber);

                        } else {
                            oldPosition = -1;
                        }

                        int addPosition = 0;

                        if (oldPosition >= 0) {
                            newContactList.remove(oldPosition);
                        }

                        Log.v("MessageSendHelper", "processComposeNewResult - mapPosition: " + addPosition);
                        if (Log.shouldLogToDatabase())
                            Log.db("MessageSendHelper", "processComposeNewResult - mapPosition: " + addPosition);

                        // finalPosition takes the first retained match index seen while it is
                        // still 0, which is -1 for a contact loaded from the database.
                        if (finalPosition == 0) {
                            finalPosition = position;
                        }

                        newContactList.add(addPosition, contact);

                        addedPhoneNumbersDict.put(cleanPhoneNumber, addPosition);

                    } else {

                        // In display mode recipients keep intent order, and each key maps to its
                        // index at the end of the list.
                        newContactList.add(contact);

                        addedPhoneNumbersDict.put(cleanPhoneNumber, newContactList.size() - 1);
                    }

                } else {

                    int oldPosition;

                    //thread already exists, just update thread counter & position in list
                    oldPosition = addedPhoneNumbersDict.get(cleanPhoneNumber);
                    // A repeated key reuses the entry made earlier in this call and raises its
                    // count once more.
                    contact = newContactList.get(oldPosition);
                    contact.setMessagesThreadCount(contact.getMessagesThreadCount() + 1);

                    if (eventIdList.size() == 0) {
                        //immediate send
                        contact.setServerTimeStamp(newDate);
                    }

                    // Map values are never negative, so the entry is always removed here and then
                    // reinserted, at the same index outside display mode or at the end in display
                    // mode.
                    if (oldPosition >= 0) {
                        newContactList.remove(oldPosition);
                    }

                    int addPosition = oldPosition;

                    if (!displayThread) {

                        if (finalPosition == 0) {
                            finalPosition = addPosition;
                        }

                        newContactList.add(addPosition, contact);

                    } else {

                        newContactList.add(contact);
                    }
                }
            }

            List<Contact> addNewContactList;

            // Outside display mode the stored list is rebuilt from the retained contacts alone, in
            // their original order, so newContactList never reaches it. Matched contacts still
            // carry the counts and timestamps changed above.
            if (!displayThread) {
                addNewContactList = new ArrayList<>();
            } else {
                addNewContactList = newContactList;
            }

            for (int i = 0; i < retainedContactList.size(); i++) {

                contact = retainedContactList.get(i);

                if (!displayThread) {
                    addNewContactList.add(contact);
                } else {
                    // In display mode the handled recipients lead, followed by each retained
                    // contact whose key was not handled. Example: retained [A key 1234567 count 3,
                    // B key 7654321] and intent ["+1 555-123-4567"] give A with count 4 first,
                    // then B, so the result is [A, B] with no duplicate.
                    if (!addedPhoneNumbersDict.containsKey(contact.getContactPhoneNumberClean())) {
                        addNewContactList.add(contact);
                    }
                }
            }

            Log.v("MessageSendHelper", "processComposeNewResult - newContactList size: " + addNewContactList.size()
                    + ", finalPosition: " + finalPosition);
            if (Log.shouldLogToDatabase())
                Log.db("MessageSendHelper", "processComposeNewResult - newContactList size: " + addNewContactList.size() + ", finalPosition: " + finalPosition);

            //update original list
            threadListState.setRetainedContactList(addNewContactList);
            // The changed state is stored back into MyApp so that later readers get the new list.
            // The toast then reports scheduling when event ids exist and a send otherwise.
            MyApp.getInstance().setThreadListState(threadListState);

            //message sent
            Toast.makeText(context, eventIdList.size() > 0 ? R.string.scheduling_process_no_html : R.string.sentToPriteVanNoHtml, Toast.LENGTH_SHORT).show();
        }
    }
}
