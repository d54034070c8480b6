/*
 * Connects server JSON with the local contact database and with server requests about phone
 * contacts. getContactListFromJSON turns a server message-thread list into Contact objects and
 * fills in each name and photo from the local table. refreshPhoneContactStore downloads the
 * address book, and storePhoneContactListFromJSON replaces the whole table with it inside one
 * transaction. Stored contacts are keyed by the last seven characters of a cleaned number, and
 * reads use the same key. Each public database method opens and closes its own ContactDataSource,
 * except getContactJSONFromDBFromOpenDatabase, which expects the caller to have opened one.
 * Updates are posted on the default EventBus, and refresh counters and times are kept in
 * AppPreferences.
 */
package com.pritevan.tablet.contacts.helper;

import android.content.Context;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.PicassoHelper;
import com.pritevan.tablet.contacts.db.ContactDataSource;
import com.pritevan.tablet.contacts.events.ContactUpdatedEvent;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.receivers.RefreshContactsDbReceiver;
import com.pritevan.tablet.settings.util.AppPreferences;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton holding the application context, the set of numbers whose photo lookup
 * is running, and a UTC date parser shared by every call.
 */
public class ContactHelper {

	/**
	 * Set by the first getInstance call and reused afterwards.
	 */
	private static ContactHelper instance = null;

	private Context context;
	/**
	 * Clean numbers with a getPhoneContactPhoto request in flight; the synchronizedSet wrapper
	 * makes each single add, contains and remove call synchronized on the set.
	 */
	private Set imageLookupInprogress;
    /**
     * Parses "ts_server" values in the pattern set in the constructor; Locale.US keeps month names
     * and AM/PM markers in English whatever the device locale is.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * stopContactInsertThread shuts this pool down and resets it to null.
     */
    private static ExecutorService mPool;

	/**
	 * The first call builds the instance, and every later call returns that same object.
	 */
	public static ContactHelper getInstance() {
		if (instance == null) {
			instance = new ContactHelper();
		}
		return instance;
	}

	/**
	 * Uses the application context rather than a screen's context, so the long-lived singleton
	 * keeps nothing bound to one activity.
	 */
	private ContactHelper() {
		context = MyApp.getInstance().getApplicationContext();
		imageLookupInprogress = Collections.synchronizedSet(new HashSet());

        dateFormatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a",
                Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Given a string containing the JSON in the format that the API
	 * returns, extract the relevant details and create Contact objects.
	 */
	public List getContactListFromJSON(String jsonString) {
		// Stays empty when the input is empty, when the JSON has a "user" key, or when parsing
		// fails before the first contact; contacts added before a later exception are still
		// returned.
		List contactList = new ArrayList();

		if (!TextUtils.isEmpty(jsonString)) {
            // One data source serves every lookup in the loop through
            // getContactJSONFromDBFromOpenDatabase and is closed once in the finally block.
            ContactDataSource cds = new ContactDataSource(context);

            try {
                JSONObject jsonObj = new JSONObject(jsonString);

                // Only JSON without a "user" key is read, as a "messages" array of thread
                // summaries; otherwise the list stays empty.
                if (!jsonObj.has("user")) {
                    // open contact DB for reading
                    cds.openForReading();

                    JSONArray jsonArray = jsonObj.getJSONArray("messages");
                    // TODO: we need to pass this into this class somehow
                    String deviceCountryISO = MyApp.getInstance().getCurrentCountryIso();
                    // Country used below to format the numbers of group members that have no
                    // stored name.
                    String countryISO = deviceCountryISO;

                    for (int ii = 0; ii < jsonArray.length(); ii++) {
                        JSONHelper contactObj = new JSONHelper(jsonArray.getJSONObject(ii));

                        Contact contact = new Contact();
                        String phoneNumberClean = "";
                        String displayName = "";
                        String jsonPhotoBase64String = "";

                        String phoneNumber = contactObj.getString("phone_num");
                        phoneNumberClean = contactObj.getString("phone_num_clean");

                        contact.setContactPhoneNumber(phoneNumber);
                        contact.setContactPhoneNumberClean(phoneNumberClean);
                        contact.setPriteVanUserEmail(contactObj.getString("email"));

                        // Only a positive count is set, so zero leaves the Contact's own default
                        // in place.
                        Integer messagesCount = contactObj.getInt("count");
                        if (messagesCount > 0) {
                            contact.setMessagesThreadCount(messagesCount);
                        }

                        // Read with the shared UTC dateFormatter, so server times are taken as
                        // UTC.
                        Date serverTimeStamp = contactObj.getDate("ts_server", dateFormatter);
                        contact.setServerTimeStamp(serverTimeStamp);

                        // check for group messaging
                        if (phoneNumber.contains("|")) {
                            String groupContactRefresh = "";
                            // The pipe is escaped because split takes a regular expression; an
                            // unescaped "|" matches the empty string and would split between every
                            // character.
                            String[] phoneNumberClean_groupArray = phoneNumber.split("\\|");

                            for (String phoneNumber_groupPart : phoneNumberClean_groupArray) {
                                String phoneNumberClean_groupPart = ContactHelper
                                        .cleanPhoneNumber(phoneNumber_groupPart);
                                // Trims to the seven-character lookup key used when contacts are
                                // stored, e.g. "(555) 123-4567" cleans to "5551234567" and becomes
                                // "1234567".
                                if (phoneNumberClean_groupPart.length() > 7) {
                                    phoneNumberClean_groupPart = phoneNumberClean_groupPart
                                            .substring(phoneNumberClean_groupPart.length() - 7);
                                }

                                String formattedNumber = phoneNumber_groupPart;
                                JSONObject tempJson = getContactJSONFromDBFromOpenDatabase(cds, phoneNumberClean_groupPart);
                                JSONHelper contactJSON_groupPart = new JSONHelper(tempJson);
                                // Name from the local table for this member; if it is empty, the
                                // member's raw number formatted for the device country is shown
                                // instead.
                                String displayName_part = contactJSON_groupPart.getString("contact_name");

                                if (TextUtils.isEmpty(displayName_part)) {
                                    displayName_part = Contact.formatNumber(formattedNumber, countryISO);
                                }

                                // Each part is followed by ", ", e.g. "Ann, Bob, ", and the
                                // substring after the loop drops the last two characters to give
                                // "Ann, Bob".
                                groupContactRefresh += displayName_part + ", ";
                            }

                            // remove unneeded comma
                            displayName = groupContactRefresh.substring(0, groupContactRefresh.length() - 2);
                            // Group threads get no photo.
                            jsonPhotoBase64String = "";

                        } else {
                            // The server's phone_num_clean is used as given, without the
                            // seven-character trim applied to group members.
                            phoneNumberClean = contact.getContactPhoneNumberClean();
                            JSONObject tempJson = getContactJSONFromDBFromOpenDatabase(cds, phoneNumberClean);
                            JSONHelper contactJSON = new JSONHelper(tempJson);
                            displayName = contactJSON.getString("contact_name");
                            jsonPhotoBase64String = contactJSON.getString("photo_string");
                        }

                        // Falls back to the raw phone_num when the local table supplied no name.
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = contact.getContactPhoneNumber();
                        }

                        // A photo string made only of whitespace is stored as an empty string.
                        if (jsonPhotoBase64String.trim().length() <= 0) {
                            jsonPhotoBase64String = "";
                        }

                        contact.setDisplayName(displayName);
                        contact.setPhotoBase64String(jsonPhotoBase64String);
                        contactList.add(contact);
                    }
                }

            } catch (Exception e) {
                // The whole input JSON is included in the logged message.
                Log.e("ContactHelper", "getContactListFromJSON - error",
                        new Exception("unable to create array for json string " + jsonString + ": " + e.getMessage()));
            } finally {
                // Close runs whether or not parsing succeeded; a failure to close is only logged.
                try {
                    cds.close();
                } catch (Exception e2) {
                    Log.e("ContactHelper", "getContactListFromJSON - error closing connection: " + e2.getMessage());
                }
            }
		}

		return contactList;
	}

    /**
     * Returns the last seven characters when the input is longer than 7, e.g. "15551234567" gives
     * "1234567"; shorter, empty or null input is returned unchanged. Separators are not removed,
     * so clean the number first.
     */
    public static String getContactLookupKey(String phoneNumber) {
        String rtn = "";

        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() > 7) {
            rtn = phoneNumber.substring(phoneNumber.length() - 7);
        } else {
            rtn = phoneNumber;
        }

        return rtn;
    }

	/**
	 * Returns whatever the data source yields, or a blank new Contact if opening or the lookup
	 * throws; the connection is closed either way.
	 */
	public Contact getContactFromDB(String phoneNumberClean) {
        ContactDataSource cds = new ContactDataSource(context);

		Contact contact = new Contact();
		try {
			// open contact DB for reading
            cds.openForReading();
            contact = cds.getContact(phoneNumberClean);

		} catch (Exception e1) {
			Log.e("ContactHelper", "getContactFromDB - error: " + e1.getMessage());
		} finally {
            // close DB
            try {
                cds.close();
            } catch (Exception e2) {
                Log.e("ContactHelper", "getContactFromDB - error closing connection: " + e2.getMessage());
            }
        }

		return contact;
	}

	/**
	 * Opens its own read connection for one lookup; loops should call
	 * getContactJSONFromDBFromOpenDatabase with a single shared connection instead.
	 */
	public JSONObject getContactJSONFromDB(String phoneNumberClean) {
        ContactDataSource cds = new ContactDataSource(context);

		JSONObject contactJSON = new JSONObject();
		try {
			// open contact DB for reading
            cds.openForReading();
            contactJSON = getContactJSONFromDBFromOpenDatabase(cds, phoneNumberClean);

		} catch (Exception e1) {
			Log.e("ContactHelper", "getContactJSONFromDB - error: " + e1.getMessage());
		} finally {
            // close DB
            try {
                cds.close();
            } catch (Exception e2) {
                Log.e("ContactHelper", "getContactJSONFromDB - error closing connection: " + e2.getMessage());
            }
        }

		return contactJSON;
	}

	/**
	 * The caller must open cds beforehand and close it afterwards. If the lookup throws, the JSON
	 * is built from a blank Contact, so callers get a JSONObject rather than an exception.
	 */
	public JSONObject getContactJSONFromDBFromOpenDatabase(ContactDataSource cds, String phoneNumberClean) {
		Contact contact = new Contact();
		try {
            contact  = cds.getContact(phoneNumberClean);

		} catch (Exception e1) {
			Log.e("ContactHelper", "getContactJSONFromDBFromOpenDatabase - error: " + e1.getMessage());
		}

		JSONObject contactJSON = new JSONObject();
		try {
			contactJSON.put("contact_name", contact.getDisplayName());
			contactJSON.put("photo_string", contact.getPhotoBase64String());
		} catch (Exception e) {
			Log.e("ContactHelper",
					"getContactJSONFromDBFromOpenDatabase - error: "
							+ e.getMessage());
		}

		return contactJSON;
	}

	/**
	 * Replaces the stored row by deleting and then re-inserting it. If either step throws, the
	 * error is logged, the connection still closes and no update event is posted; a failure in
	 * createContact after the delete leaves the contact removed.
	 */
	public void updateContact(Contact contact) {
        ContactDataSource cds = new ContactDataSource(context);

		try {
			// open contact DB for writing
			cds.openForWriting();
            cds.deleteContact(contact);
            cds.createContact(contact);
		} catch (Exception e) {
			Log.e("ContactHelper",
					"updateContact - error: " + e.getMessage());
			// Returning from the catch skips the notification below, but the finally block still
			// closes the data source.
			return;
		} finally {
			// close DB
            try {
                cds.close();
            } catch (Exception e2) {
                Log.e("ContactHelper", "updateContact - error closing connection: " + e2.getMessage());
            }
        }

		// notify any listeners of the contact update
		notifyContactUpdateListeners(contact);
	}

	/**
	 * Clean a phone number by removing common separator characters, i.e.
	 * 123-123-1234 would be returned as 1231231234
	 */
	public static String cleanPhoneNumber(String phoneNumber) {
		// Also strips "+", so "+1 (555) 123-4567" becomes "15551234567"; letters and any other
		// characters are kept.
		String[] charsToStrip = { "-", " ", "(", ")", ".", "/", "+" };
		for (int ii = 0; ii < charsToStrip.length; ii++) {
			// String.replace removes every literal occurrence, not a regex match.
			phoneNumber = phoneNumber.replace(charsToStrip[ii], "");
		}
		return phoneNumber;
	}

	/**
	 * Returns "" after storing, or a user-facing failure message when the server array is empty,
	 * in which case the existing table is left alone. Throws JSONException only when the string is
	 * not a JSON array.
	 */
	private String storePhoneContactListFromJSON(String jsonString)
			throws JSONException {
        long startTime = System.currentTimeMillis();

        String retVal = "";

        // A body that is not a JSON array throws here, before any database work;
        // refreshPhoneContactStore catches it.
        JSONArray jsonArray_Contacts = new JSONArray(jsonString);

        if (jsonArray_Contacts.length() > 0) {
            ContactDataSource cds = new ContactDataSource(context);
            int count = 0;
            long t1, t3;

            try {
                cds.openForWriting();
                // The truncate and all inserts share one transaction, which is marked successful
                // only after the whole loop has finished.
                cds.beginTransaction();

                // remove the current contacts
                cds.truncateContactTable();

                t1 = System.currentTimeMillis();
                t3 = System.currentTimeMillis();

                // loop thru contacts in JSON array
                for (int ii = 0; ii < jsonArray_Contacts.length(); ii++) {
                    // create a JSON Object from the JSONArray
                    JSONObject contactJSON = jsonArray_Contacts.getJSONObject(ii);

                    // retrieve the contact id and display name
                    String contactId = contactJSON.getString("contactId");
                    // Both getString calls sit outside the inner try, so a contact missing
                    // "contactId" or "displayName" jumps to the outer catch and
                    // setTransactionSuccessful is skipped.
                    String displayName = contactJSON.getString("displayName");

                    // A bad phone list or a failed insert affects only this contact: the error is
                    // logged and the loop goes on.
                    try {
                        JSONArray jsonArray_Numbers = contactJSON.getJSONArray("phoneList");
                        if (jsonArray_Numbers != null) {
                            for (int nid = 0; nid < jsonArray_Numbers.length(); nid++) {
                                JSONObject numberOBJ = jsonArray_Numbers.getJSONObject(nid);
                                String phoneNumber = numberOBJ.getString("phoneNumber");
                                // Numbers with no "type" are stored with type "0".
                                String phoneNumberType = numberOBJ.has("type") ? numberOBJ.getString("type") : "0";
                                String phoneNumberClean = ContactHelper.cleanPhoneNumber(phoneNumber);

                                // One row is written per number, keyed like the lookups, e.g.
                                // "555-123-4567" becomes "5551234567" and then "1234567".
                                if (phoneNumberClean.trim().length() > 7) {
                                    phoneNumberClean = phoneNumberClean.substring(phoneNumberClean.length() - 7);
                                }

                                Contact contact = new Contact();
                                contact.setContactId(contactId);
                                contact.setDisplayName(displayName);
                                contact.setContactPhoneNumber(phoneNumber);
                                contact.setType(phoneNumberType);
                                contact.setContactPhoneNumberClean(phoneNumberClean);
                                contact.setPhotoBase64String("");

                                try {
                                    // insert the current contact
                                    cds.createContact(contact);
                                    // Counts only inserts that did not throw.
                                    count++;

                                } catch (Exception e) {
                                    Log.e("ContactHelper", "storePhoneContactListFromJSON - problem saving contact "
                                            + contact.getContactPhoneNumberClean() + ", error: " + e.getMessage());
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e("ContactHelper",
                                "storePhoneContactListFromJSON - error saving contact: "
                                        + displayName + ". " + e.getMessage());
                    }
                }

                cds.setTransactionSuccessful();
            } catch (Exception e1) {
                Log.e("ContactHelper", "storePhoneContactListFromJSON - error: " + e1.getMessage());
            } finally {
                // close DB
                try {
                    // endTransaction has its own try so that close still runs if it fails.
                    cds.endTransaction();
                } catch (Exception e2) {
                    Log.e("ContactHelper", "storePhoneContactListFromJSON - error ending transaction: " + e2.getMessage());
                }

                try {
                    cds.close();
                } catch (Exception e2) {
                    Log.e("ContactHelper", "storePhoneContactListFromJSON - error closing connection: " + e2.getMessage());
                }
            }

            // store how many contacts are in the database
            AppPreferences appPrefs = AppPreferences.getInstance(context);
            // Runs even after the outer catch fired, and records however many inserts succeeded up
            // to that point.
            appPrefs.setPhoneNumbersStoredCount(count);
            appPrefs.commit();
        } else {
            // An empty array gives this message, and the table is neither truncated nor touched.
            retVal = context
                    .getString(R.string.contacts_sync_failure_error_message);
        }

        Log.i("ContactHelper", "It took "
                + (System.currentTimeMillis() - startTime)
                + "ms to store the retrieved contacts.");

        return retVal;
	}

	/**
	 * Returns "" when a lookup for the same clean number is already running. Otherwise it returns
	 * the server's "phone_contact_photo_status", or "0" on a non-zero response code, a blank body
	 * or a parse error.
	 */
	public String getPhoneContactPhoto(String phoneNumberClean,String phjoneNumberNotClean) {
		String phoneContactPhotoStatus = "0";

		if (imageLookupInprogress.contains(phoneNumberClean)) {
			// return here so we don't make another request while this one is
			// being processed
			return "";
		}

		// The number stays marked until the request and parsing are done, and is removed just
		// before returning.
		imageLookupInprogress.add(phoneNumberClean);

		List nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair("phone_num_clean",
				phoneNumberClean));
		nameValuePairs.add(new BasicNameValuePair("phone_num_full",phjoneNumberNotClean));

		ServerResponse sr = ServerRequestCallable.sendPostRequest(
				"/phonecontact?function=getPhoneContactPhotos",
				nameValuePairs);

		int responseCode = sr.getResponseCode();
		String jsonString = "";
		if (responseCode == 0) {
			jsonString = sr.getJsonString();
			try {
				if (jsonString.trim().length() > 0) {
					JSONObject jsonObj = new JSONObject(jsonString);
					phoneContactPhotoStatus = jsonObj
							.getString("phone_contact_photo_status");
				}
			} catch (Exception e) {
				Log.e("ContactHelper", "getPhoneContactPhoto - error", e);
			}
		}

		imageLookupInprogress.remove(phoneNumberClean);
		return phoneContactPhotoStatus;
	}

    /**
     * Sends at most the first ten numbers, joined with "|", in one push request; the rest are
     * handed to setPhotoRetrieveList. With 13 numbers, ten are sent and three are stored. Each
     * element is cast to String.
     */
    public void requestNewContactPhotoFromPhone(List phone_numbers_that_needs_photos) {

        StringBuilder phone_num_clean_05 = new StringBuilder();
        int numberToProcess=(phone_numbers_that_needs_photos.size()<=10)?phone_numbers_that_needs_photos.size():10;
        int counter = 0;
         List photoRetrieveList=new ArrayList();
        for (Object obj : phone_numbers_that_needs_photos) {
            String phone_num_clean = (String) obj;

            if (counter < numberToProcess) {
                phone_num_clean_05.append(phone_num_clean);
                phone_num_clean_05.append("|");
            }else
            {
                photoRetrieveList.add(phone_num_clean);

            }

            counter++;

        }

        // Called on every invocation, with an empty list when ten or fewer numbers were given.
        MyApp.getInstance().setPhotoRetrieveList( photoRetrieveList);


		// Removes the trailing "|". An empty input list leaves the builder empty, so no request
		// is sent.
		if (phone_num_clean_05.length() == 0) {
			return;
		}
		// e.g. "1234567|7654321|" becomes "1234567|7654321".
		String action_data = phone_num_clean_05.substring(0, phone_num_clean_05.length() - 1);

        // action_data: phone_num_clean, use '|' delimiter for a list

		/*
		 * send a list of numbers to request them from the android client
		 */

		List nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair("action_data", action_data));

		ServerResponse sr = ServerRequestCallable
				.sendPostRequest(
						"/client?function=send&deviceType=ac2dm&action=push_phone_contact_photos_to_cloud",
						nameValuePairs);

		int responseCode = sr.getResponseCode();
		String jsonString = "";
		if (responseCode == 0) {
			jsonString = sr.getJsonString();
		}
	}

    /**
     * Refresh the contact database
     */
    public synchronized String refreshPhoneContactStore() {
        // The method is synchronized on the singleton, so concurrent callers run their refreshes
        // one after another; the start and stop calls bracket the work.
        MyApp.getInstance().startingContactRefresh();
        // An empty result means the contacts were stored; any other value is a user-facing
        // message.
        String retVal = "";

        /*
         * Retrieve contact list from the server.
         */

        // call server to retrieve latest address book
        List nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("function", "getPhoneContacts"));

        ServerResponse sr = ServerRequestCallable.sendGetRequest(
                "/phonecontact", nameValuePairs);

        int responseCode = sr.getResponseCode();
        String jsonString = "";
        // On a non-zero response code nothing is stored, no timestamp is written, nothing is
        // rescheduled, and "" is returned.
        if (responseCode == 0) {
            jsonString = sr.getJsonString();
            try {
                // A cheap substring check comes before parsing as an object; a "contacts_status"
                // of "0" sets the contactstatus0 message, which skips storing below.
                if (jsonString.indexOf("contacts_status") > -1) {
                    JSONObject jsonObj = new JSONObject(jsonString);
                    String contacts_status = jsonObj
                            .getString("contacts_status");
                    if (contacts_status.equalsIgnoreCase("0")) {
                        retVal = MyApp
                                .getInstance()
                                .getApplicationContext()
                                .getString(R.string.contactstatus0);
                    }
                }

                if (retVal.trim().length() == 0) {
                    // clear image cache since we are refreshing our contacts
                    PicassoHelper.getInstance().clearContactsImageCaches();

                    // store JSON contacts
                    retVal = storePhoneContactListFromJSON(jsonString);
                }

            } catch (Exception e) {
                Log.e("ContactHelper", "refreshPhoneContactStore - error", e);
                // Any exception, including a body that is not a JSON array, produces the general
                // contact error message.
                retVal = MyApp.getInstance().getApplicationContext()
                        .getString(R.string.contactgeneral);
            }

            // set the time we did the contact refresh
            AppPreferences appPrefs = AppPreferences.getInstance(context);
            // Recorded whenever the server answered with code 0, whether the store worked or not.
            appPrefs.setLastContactRefreshTime(new Date().getTime());
            appPrefs.commit();

            // refresh the database trigger
            RefreshContactsDbReceiver.schedule();
        }

        MyApp.getInstance().stoppingContactRefresh();
        return retVal;
    }

	/**
	 * Asks for the phone's contacts to be pushed to the server and only logs the outcome; a body
	 * containing "OK" anywhere counts as success.
	 */
	public void triggerPhoneContactsToCloudRefresh() {
		if (Log.shouldLogToDatabase()) {
			Log.db("ContactHelper",
					"triggerPhoneContactsToCloudRefresh - called");
		}

		List nameValuePairs = new ArrayList();

        ServerResponse sr = ServerRequestCallable
                .sendPostRequest(
                        "/client?function=send&deviceType=ac2dm&action=push_phone_contacts_to_cloud&action_data=na",
                        nameValuePairs);

		int responseCode = sr.getResponseCode();
		String jsonString = "";
		if (responseCode == 0) {
			jsonString = sr.getJsonString();
			try {
				if (jsonString.indexOf("OK") > -1) {
					Log.i("ContactHelper",
							"Request to sync phone contacts to the cloud successfully made.");
				} else {
					Log.w("ContactHelper",
							"There was an issue with the request to sync phone contacts to the cloud.");
				}
			} catch (Exception e) {
				Log.e("ContactHelper",
						"triggerPhoneContactsToCloudRefresh - error", e);
			}
		}
	}

	/**
	 * Triggers only when the stored count is 0 or 20, then writes 1 back. The first call triggers,
	 * and a second call with no other change to the count does not.
	 */
	public void triggerPhoneContactsToCloudRefreshAfterAppStart() {
		AppPreferences appPrefs = AppPreferences.getInstance(context);
		long pc = appPrefs.getLastPushContactCount();
		if (Log.shouldLogToDatabase()) {
			Log.db("ContactHelper",
					"triggerPhoneContactsToCloudRefreshAfterAppStart - count="
							+ pc + ", triggerend when count is 20");
		}

		if (pc == 0 || pc == 20) // trigger when the count is 0 or 20
		{
			triggerPhoneContactsToCloudRefresh();
		}
		pc = 1; // set to 1 so it never hits 0 again
		appPrefs.setLastPushContactCount(pc);
		appPrefs.commit();
	}

	/**
	 * Notify any registered listeners that a contact has been updated.
	 */
    // TODO: Can this move to the Contact class, this way we can just get the instance and send the contact to EventBus rather than here?
	private void notifyContactUpdateListeners(Contact contact) {
		// Subscribers on the default EventBus receive the Contact object passed to updateContact.
		ContactUpdatedEvent cue = new ContactUpdatedEvent();
		cue.setContact(contact);

		EventBus.getDefault().post(cue);
	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones; the field is then cleared.
	 * Nothing happens when the pool is null or already shut down.
	 */
	public static void stopContactInsertThread(Context context, String envtname) {

		if (mPool != null && !mPool.isShutdown() ) {
			mPool.shutdownNow();
			mPool = null;
		}
	}

}
