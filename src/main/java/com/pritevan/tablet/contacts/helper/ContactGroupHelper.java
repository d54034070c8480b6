/*
 * Turns server JSON into ContactGroup objects and sends contact-group requests to the server.
 * getContactGroupFromJson reads the group's own fields and then URL-decodes the nested "numbers"
 * value. It parses that value as a JSON object keyed by number and builds one item per key through
 * getContactGroupItemFromJson. Each item's contact name is replaced by the local contact's display
 * name when one is found, and the resulting list is reversed. Each remaining static method builds
 * a parameter list for one contactgroup function, sends it as a GET or POST and returns the
 * ServerResponse, with no state shared between calls.
 */
package com.pritevan.tablet.contacts.helper;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.HttpHelper;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.contacts.db.ContactDataSource;
import com.pritevan.tablet.contacts.model.Contact;
import com.pritevan.tablet.contacts.model.ContactGroup;
import com.pritevan.tablet.contacts.model.ContactGroupItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactGroupHelper
{
	/**
	 * Keeps two forms of the number: the JSON key becomes the clean number, while the "number"
	 * field is stored after PhoneNumberUtils.normalizeNumber.
	 */
	private static ContactGroupItem getContactGroupItemFromJson(String key, JSONHelper numberJsonHelper)
	{
		ContactGroupItem contactGroupItem = new ContactGroupItem();
		contactGroupItem.setPhoneNumberClean(key);
		contactGroupItem.setPhoneNumber(PhoneNumberUtils.normalizeNumber(numberJsonHelper.getString("number")));
		contactGroupItem.setSource(numberJsonHelper.getString("source"));
		contactGroupItem.setOriginalContactName(numberJsonHelper.getString("contact_name_original"));
		return contactGroupItem;
	}

	public static ContactGroup getContactGroupFromJson(JSONHelper contactGroupHelper)
	{
		ContactGroup contactGroup = new ContactGroup();
		contactGroup.setId(contactGroupHelper.getString("id"));
		contactGroup.setEmail(contactGroupHelper.getString("email"));
		contactGroup.setName(contactGroupHelper.getString("name"));
		// The pattern expects an English month abbreviation, day, year and a 12-hour time with an
		// AM/PM marker. Locale.US keeps month names and markers parsing the same whatever the
		// device locale is.
		contactGroup.setCreationTimestamp(contactGroupHelper.getDate("ts_creation", 
				new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US)));

		JSONHelper numbersHelper = contactGroupHelper.getJSONObject("numbers");
		List<ContactGroupItem> contactGroupItemList = new ArrayList<ContactGroupItem>();

		if (numbersHelper != null)
		{
			// The "value" field holds URL-encoded JSON text. When it is missing or empty the group
			// is returned with an empty item list.
			String numbersKvps = numbersHelper.getString("value");
			if (!TextUtils.isEmpty(numbersKvps))
			{
				numbersKvps = HttpHelper.urlDecodeString(numbersKvps);
				try
				{
					JSONObject contactGroupNumbersJson = new JSONObject(numbersKvps);
					Iterator<String> iter = contactGroupNumbersJson.keys();

					List<ContactGroupItem> lookupList = new ArrayList<ContactGroupItem>();
					// The data source is closed in the finally block even if the loop throws.
					// Items parsed before a failure stay in lookupList and are still reversed and
					// returned.
					ContactDataSource ds = new ContactDataSource(MyApp.getInstance());
					try
					{
						ds.openForReading();
						while (iter.hasNext())
						{
							String key = iter.next();
							JSONObject numberJson = contactGroupNumbersJson.getJSONObject(key);
							JSONHelper numberJsonHelper = new JSONHelper(numberJson);
							ContactGroupItem item = getContactGroupItemFromJson(key, numberJsonHelper);

							String originalContactName = item.getOriginalContactName();
							// Only a non-empty local display name replaces the server's name. Any
							// exception from cleaning, key lookup or the database read is
							// swallowed, so the item keeps the name the server sent.
							try
							{
								String key2 = ContactHelper.getContactLookupKey(ContactHelper.cleanPhoneNumber(item.getPhoneNumber()));
								Contact contactFromDb = ContactHelper.getInstance().getContactFromDB(key2);
								if(!TextUtils.isEmpty(contactFromDb.getDisplayName()))
								{
									originalContactName = contactFromDb.getDisplayName();
								}
							}
							catch (Exception e) { /* not really an error */ }

							item.setOriginalContactName(originalContactName);
							lookupList.add(item);
						}
					}
					catch (Exception e)
					{
						Log.e("ContactGroupHelper", "getContactGroupFromJson - error: ", e);
					}
					finally
					{
						try
						{
							ds.close();
						}
						catch (Exception ex)
						{
							Log.e("ContactGroupHelper", "getContactGroupFromJson - error closing connection: ", ex);
						}
					}

					// start at the end of the list to reverse the order of the
					// items
					for (int i = lookupList.size() - 1; i >= 0; i--)
					{
						// For example, items parsed in the order A, B, C are stored as C, B, A.
						contactGroupItemList.add(lookupList.get(i));
					}
				}
				catch (Exception je)
				{
					// Catches text that is not valid JSON after decoding. The group is then still
					// returned, but with an empty item list.
					Log.e("ContactGroupHelper", "getContactGroupFromJson - error: " + je.getMessage());
				}
			}
		}

		// The list is set even when nothing was parsed, so callers get an empty list rather than
		// none.
		contactGroup.setContactGroupList(contactGroupItemList);

		return contactGroup;
	}


	/**
	 * Paging request sent as GET: startRange and numberOfSearchResults are passed as decimal
	 * strings in start_range and num.
	 */
	public static ServerResponse getContactGroups(int startRange, int numberOfSearchResults)
	{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("start_range", Integer.toString(startRange)));
		paramList.add(new BasicNameValuePair("num", Integer.toString(numberOfSearchResults)));

		return ServerRequestCallable.sendGetRequest("/contactgroup?function=getContactGroups", paramList);
	}

	/**
	 * The number to remove is sent in its normalized phone-number form, not the clean form used as
	 * the JSON key.
	 */
	public static ServerResponse removeNumberFromContactGroup(ContactGroup contactGroup, ContactGroupItem contactGroupItem)
	{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("id", contactGroup.getId()));
		paramList.add(new BasicNameValuePair("number", contactGroupItem.getPhoneNumber()));

		return ServerRequestCallable.sendPostRequest("/contactgroup?function=removeNumberFromContactGroup", paramList);
	}

	public static ServerResponse updateContactGroup(ContactGroup contactGroup)
	{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("id", contactGroup.getId()));
		paramList.add(new BasicNameValuePair("name", contactGroup.getName()));

		return ServerRequestCallable.sendPostRequest("/contactgroup?function=updateContactGroup", paramList);
	}

	/**
	 * Sends the number, source and original contact name, which are the same fields
	 * getContactGroupFromJson reads back.
	 */
	public static ServerResponse addNumberToContactGroup(ContactGroup contactGroup, ContactGroupItem contactGroupItem)
	{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("id", contactGroup.getId()));
		paramList.add(new BasicNameValuePair("number", contactGroupItem.getPhoneNumber()));
		paramList.add(new BasicNameValuePair("source", contactGroupItem.getSource()));
		
		// The name is logged only when database logging is on, but it is sent to the server either
		// way.
		if(Log.shouldLogToDatabase())
			Log.db("ContactGroupHelper", "addNumberToContactGroup - originalContactName: " + contactGroupItem.getOriginalContactName());
		
		paramList.add(new BasicNameValuePair("contact_name_original", contactGroupItem.getOriginalContactName()));

		return ServerRequestCallable.sendPostRequest("/contactgroup?function=addNumberToContactGroup", paramList);
	}

	public static ServerResponse deleteContactGroup(ContactGroup contactGroup)
	{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("id", contactGroup.getId()));

		return ServerRequestCallable.sendPostRequest("/contactgroup?function=deleteContactGroup", paramList);
	}

	/**
	 * Only the name is sent, so the id of the new group comes back in the ServerResponse.
	 */
	public static ServerResponse createContactGroup(String groupName)
	{
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("name", groupName));

		return ServerRequestCallable.sendPostRequest("/contactgroup?function=createContactGroup", paramList);
	}
}
