/*
 * Fetches the current month's usage from the server and turns a JSON reply into a MonthCounts.
 */
package com.pritevan.tablet.usage.helpers;

import android.content.Context;

import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.usage.data.MonthCounts;

import java.util.ArrayList;

public class UsageHelper {
	
	/**
	 * Handed to json.getInt as the second argument for send_limit, the only key read with one.
	 */
	public static final int SEND_LIMIT = 25;
	

	/**
	 * Copies id, email, month, year, count_send_sms and count_send_mms into a new MonthCounts. The
	 * caller passes the current_month_counts object, not the whole reply.
	 */
	public static MonthCounts getMonthCountsFromJSON(JSONHelper json) {
		MonthCounts monthCounts = new MonthCounts();
		monthCounts.setId(json.getString("id"));
		monthCounts.setEmail(json.getString("email"));
		monthCounts.setMonth(json.getInt("month"));
		monthCounts.setYear(json.getInt("year"));
		monthCounts.setSmsSendCount(json.getInt("count_send_sms"));
		monthCounts.setMmsSendCount(json.getInt("count_send_mms"));
		monthCounts.setSendLimit(json.getInt("send_limit", SEND_LIMIT));
		return monthCounts;
	}

	public static ServerResponse getCurrentMonthCounts(Context context) {

		// The function to run is named in the query string, so the GET request goes out with an
		// empty parameter list.
		String url = "/cap?function=getCurrentMonthCounts";
		ArrayList params = new ArrayList();
		
		ServerResponse response = ServerRequestCallable.sendGetRequest(url, params);
		return response;
	}

}
