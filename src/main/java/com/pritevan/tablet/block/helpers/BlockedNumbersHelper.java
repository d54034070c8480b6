/*
 * Talks to the server's block endpoint with GET requests to list, add and delete blocked numbers,
 * and parses each JSON reply. All three methods follow the same shape: build the path and
 * parameters, send synchronously through ServerRequestCallable, and parse only when the response
 * code is 0. Every failure ends in an empty list or false rather than an exception, so callers
 * cannot tell a network error from a refused request. The calls block, so they run on a background
 * thread, as the tasks in this package do.
 */
package com.pritevan.tablet.block.helpers;

import android.text.TextUtils;

import com.pritevan.tablet.block.data.BlockedNumber;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BlockedNumbersHelper {

	/**
	 * Expects a reply like {"phone_nums":{"123":"1-2-3"}}. Each key becomes the clean form and its
	 * value the display form, giving one BlockedNumber per key, in the order JSONObject iterates
	 * its keys.
	 */
	public static List<BlockedNumber> getAllBlockedNumbers() {
		String path = "/block?function=getAllBlockedNumbers";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		ServerResponse serverResponse = ServerRequestCallable.sendGetRequest(path, params);
		List<BlockedNumber> blockedNumberList = new ArrayList<BlockedNumber>();
		if (serverResponse.getResponseCode() == 0) {
			String jsonString = serverResponse.getJsonString();
			try {
				if (!TextUtils.isEmpty(jsonString)) {
					JSONObject ret = new JSONObject(jsonString);
					JSONObject phone_nums = ret.getJSONObject("phone_nums");
					Iterator<String> iterator = phone_nums.keys();
					while (iterator.hasNext()) {
						String phoneNumberClean = iterator.next();
						String phoneNumber = phone_nums.getString(phoneNumberClean);
						BlockedNumber blockedNumber = new BlockedNumber();
						blockedNumber.setPhoneNumberClean(phoneNumberClean);
						blockedNumber.setPhoneNumber(phoneNumber);
						blockedNumberList.add(blockedNumber);
					}

				} 
			} catch (Exception e) {
				// A missing phone_nums object or malformed JSON lands here; entries added before
				// the failure stay in the returned list.
				Log.e("BlockedNumbersHelper", "getAllBlockedNumbers - error", e);

			}
		} 

		return blockedNumberList;
	}


	public static boolean addBlockedNumber(String phoneNumber) {
		String path = "/block?function=addBlockedNumber";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone_num", phoneNumber));
		ServerResponse serverResponse = ServerRequestCallable.sendGetRequest(path, params);
		if (serverResponse.getResponseCode() == 0) {
			String jsonString = serverResponse.getJsonString();
			try {
				if (!TextUtils.isEmpty(jsonString)) {
					JSONObject ret = new JSONObject(jsonString);
					String add = ret.getString("num_added");
					// getString coerces a numeric 1 to "1", so either form counts as success; any
					// other count, such as 0, falls through to false.
					if (add.equals("1")) {
						return true;
					} 
				} 
			} catch (Exception e) {
				Log.e("BlockedNumbersHelper", "addBlockedNumber - error", e);

			}
		} 

		return false;		
	}
	
	public static boolean deleteBlockedNumber(String phoneNumber) {
		String path = "/block?function=deleteBlockedNumber";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("phone_num", phoneNumber));
		ServerResponse serverResponse = ServerRequestCallable.sendGetRequest(path, params);
		if (serverResponse.getResponseCode() == 0) {
			String jsonString = serverResponse.getJsonString();
			try {
				if (!TextUtils.isEmpty(jsonString)) {
					JSONObject ret = new JSONObject(jsonString);
					String add = ret.getString("num_deleted");
					// Same rule as for adding: only a num_deleted of 1 means the number was
					// removed.
					if (add.equals("1")) {
						return true;
					} 
				} 
			} catch (Exception e) {
				Log.e("BlockedNumbersHelper", "deleteBlockedNumber - error", e);

			}
		} 

		return false;		
	}

}
