/*
 * Builds and sends the template requests to the /usertemplates endpoint and turns server JSON back
 * into Template objects. Create and update send the body and name as one JSON string in a content
 * parameter, built by getContentEncodedString. getTemplateFromJSON reads that same body/name shape
 * back out of the content.value string. Each request method returns the ServerResponse as is and
 * leaves error handling and parsing to the calling task.
 */
package com.pritevan.tablet.templates.helpers;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pritevan.tablet.common.callables.ServerRequestCallable;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.HttpHelper;
import com.pritevan.tablet.common.helpers.JSONHelper;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.templates.data.Template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TemplateHelper {

	/**
	 * Parses ts_updated values as an abbreviated month, day and year, then 12-hour time with an
	 * AM/PM marker; Locale.US keeps month names and markers in English whatever the device locale.
	 */
	private static SimpleDateFormat tsUpdateSimpleDateFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US);

	/**
	 * Serialises body and name as a JSON object string; if building it throws, the error is logged
	 * and an empty content string is sent instead.
	 */
	private static String getContentEncodedString(Template template) {
		String contentString = "";
		try {
			JSONObject contentObject = new JSONObject();
			contentObject.put("body", template.getBody());
			contentObject.put("name", template.getName());
			contentString = contentObject.toString();
		} catch (Exception e) {
			Log.e("TemplateHelper", "createUserTemplate - error", e);
		}
		return contentString;
	}

	public static Template getTemplateFromJSON(JSONHelper userBillingJsonHelper) {
		Template template = new Template();
		template.setTemplateId(userBillingJsonHelper.getString("id"));
		template.setEmail(userBillingJsonHelper.getString("email"));
		template.setUpdated(userBillingJsonHelper.getDate("ts_updated", tsUpdateSimpleDateFormat));
		// The content value is itself a JSON string, so it is parsed a second time below; this
		// lookup sits outside the try block and is not caught here.
		String contentJSONString = userBillingJsonHelper.getJSONObject("content").getString("value");
		try {
			JSONObject contentValueJSONObject = new JSONObject(contentJSONString);
			JSONHelper contentValueHelper = new JSONHelper(contentValueJSONObject);
			template.setBody(HttpHelper.urlDecodeString(contentValueHelper.getString("body")));
			template.setName(HttpHelper.urlDecodeString(contentValueHelper.getString("name")));
		} catch (Exception e) {
			// A bad inner string is only recorded, so the template still returns with its id,
			// email and updated date but no body or name.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return template;
	}

	public static ServerResponse getAllUserTemplates(Context context) {
		return ServerRequestCallable.sendGetRequest("/usertemplates?function=getAllUserTemplates", new ArrayList());
	}

	public static ServerResponse createUserTemplate(Context context, Template template) {
		List nameValuePairs = new ArrayList();
		String contentString = getContentEncodedString(template);
		nameValuePairs.add(new BasicNameValuePair("content", contentString));
		return ServerRequestCallable
				.sendPostRequest("/usertemplates?function=createUserTemplate", nameValuePairs);
	}

	public static ServerResponse updateUserTemplateInfo(Context context, Template template) {
		List nameValuePairs = new ArrayList();
		String contentString = getContentEncodedString(template);
		nameValuePairs.add(new BasicNameValuePair("content", contentString));
		nameValuePairs.add(new BasicNameValuePair("id", template.getTemplateId()));
		return ServerRequestCallable
				.sendPostRequest("/usertemplates?function=updateUserTemplateInfo", nameValuePairs);
	}

	public static ServerResponse deleteUserTemplate(Context context, Template template) {
		List nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair("id", template.getTemplateId()));
		return ServerRequestCallable
				.sendPostRequest("/usertemplates?function=deleteUserTemplate", nameValuePairs);
	}

}
