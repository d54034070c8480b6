/*
 * Sends one HTTP request to the server on the application executor and returns the outcome as a
 * ServerResponse. The static send methods build a callable, submit it with APPENGINE priority and
 * block on its Future. call() then folds GET parameters into the URL and falls back to the stored
 * account name. useServerClient sends the request through ServerClient and retries once when the
 * body says login is needed. Failures become negative response codes from ApplicationConstants,
 * and a failed POST also gets the JSON string "ERROR".
 */
package com.pritevan.tablet.common.callables;

import android.content.Context;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.data.ServerResponse;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.RequestHelper;
import com.pritevan.tablet.common.util.ServerClient;
import com.pritevan.tablet.concurrent.ApplicationExecutorService;
import com.pritevan.tablet.exceptions.InternetConnectionException;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Instances are made only by sendRequest, one per request; call() clears the parameter list after
 * a GET and may fill in the account, so each instance carries state for a single run.
 */
public class ServerRequestCallable implements Callable<String> {

	private String account;
	private String requestType; //could be "GET" or "POST"
	private String requestString;
	/**
	 * Raw type so that both List<NameValuePair> and the List<? extends NameValuePair> taken by
	 * sendPostRequest can be stored; elements are cast back to NameValuePair in call().
	 */
	private List nameValuePairList;
	private Context context;
	
	/**
	 * Valid request types are "GET" and "POST".
	 */
	private ServerRequestCallable(String account,
			String requestType,
			String requestString,
			List nameValuePairList) {
		
		this.account = account;
		this.requestType = requestType;
		this.requestString = requestString;
		this.nameValuePairList = nameValuePairList;
		this.context = MyApp.getInstance();
			
	}
	
	@Override
	public String call() throws Exception {
		
		StringBuilder sb = new StringBuilder(requestString);
		
		// Only GET puts parameters in the URL, so "/api/x" with a=1 and b="c d" becomes
		// "/api/x?a=1&b=c+d"; for POST the list goes to ServerClient unchanged.
		if (requestType.equals("GET")) {
			if (nameValuePairList != null) {
				for (NameValuePair pair : (List<NameValuePair>)nameValuePairList) {
					// Checked on every pair, so a requestString that already has a query string
					// gets "&" before its first added pair.
					if (sb.indexOf("?") > -1) {
						sb.append("&");	
					} else {
						sb.append("?");
					}						
					// Names are appended as given; values are URL-encoded (UTF-8), so a space or
					// "+" in them arrives as sent.
					sb.append(pair.getName());
					sb.append("=");
					sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
				// Cleared so that useServerClient passes null to makeRequest and a GET does not
				// also send the pairs a second time.
				nameValuePairList = null;
			}
		}
		
		//if account to use is not passed in then use current account name
		if (TextUtils.isEmpty(account)) {
			AppPreferences appPrefs = AppPreferences.getInstance(context);
			account = appPrefs.getAccountName();
		}
		
		return useServerClient(account, sb.toString());
	}
	
	private String useServerClient(String account, String url) throws Exception {
		
		ServerClient mtClient = null;
		
		// By this point the account has already been filled from preferences, so this branch runs
		// only when that stored name is also empty.
		if (TextUtils.isEmpty(account)) {
			//if account is empty then this request is in context
			//of current active account
		    mtClient = new ServerClient(context);
	    } else {
	    	//use the given account for the request
	    	mtClient = new ServerClient(context, account);
	    }

	    // The first attempt passes false; the retry below passes true.
	    HttpResponse response = mtClient.makeRequest(url, requestType, nameValuePairList, false);
	    
	    String jsonStr =RequestHelper.getResponseString(response, url);
	    
	    if (Log.shouldLogToDatabase()) {
	    	Log.db("ServerRequestCallable", "useServerClient - " + url + " response string: " + jsonStr);
	    }
	    
	    // Matched as substrings anywhere in the body, and only one retry is made; the retry's body
	    // is read straight from the entity with EntityUtils and is not checked again.
	    if (jsonStr.contains("user not logged in") || jsonStr.contains("LOGIN_REQUIRED")) {
	       
	        response = mtClient.makeRequest(url, requestType, nameValuePairList, true);
	        jsonStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
	    }
	    
	    return jsonStr;
	}
	
	/**
	 * A null account makes call() use the account name stored in AppPreferences.
	 */
	public static ServerResponse sendGetRequest(String requestUrl, List<NameValuePair> nameValuePairs) {
		return sendRequest(null, "GET", requestUrl, nameValuePairs);
	}
	
	public static ServerResponse sendGetRequest(String account, String requestUrl, List<NameValuePair> nameValuePairs) {
		return sendRequest(account, "GET", requestUrl, nameValuePairs);
	}
	
	public static ServerResponse sendPostRequest(String requestUrl, List<? extends NameValuePair> nameValuePairs) {
		return sendRequest(null, "POST", requestUrl, nameValuePairs);
	}
	
	private static ServerResponse sendRequest(String account, String requestType, String requestUrl, List nameValuePairs) {
		
		ServerResponse retValue = new ServerResponse();
		
		// future.get() waits with no timeout, so the calling thread blocks until the request
		// finishes or fails.
		Future<?> future = ApplicationExecutorService.submit(new ServerRequestCallable(account, requestType, requestUrl, nameValuePairs), ApplicationExecutorService.Priority.APPENGINE);
		
		try {
			String jsonStr = (String) future.get();
	
			retValue.setJsonString(jsonStr);
			
			// Only records an analytics event; the response is still returned as a success.
			if (retValue.getResponseCode() == 302 || retValue.getJsonString().contains("302 Moved")) {
				//track this in Google Analytics
				Analytics.get().trackGoogleAnalyticsEvent("TabletApp", "302-Redirect", requestUrl, 1);
			}
		} catch (Exception e) {
			// Matches by message text as well as by type, since a failure thrown inside the
			// callable reaches here wrapped by the executor. A null message is treated as empty.
			String message = e.getMessage() == null ? "" : e.getMessage();
			if (message.contains("MTServerConnectionException") ||
				e instanceof MTServerConnectionException) {
				
				Log.i("ServerRequestCallable", "makeCall - error: " + e.getMessage());
				retValue.setResponseCode(ApplicationConstants.SERVER_RESPONSE_MTCONNECTION_EXCEPTION);
	
			} else if (message.contains("InternetConnectionException") ||
					   e instanceof InternetConnectionException) {
				
				Log.i("ServerRequestCallable", "makeCall - error: " + e.getMessage());
				retValue.setResponseCode(ApplicationConstants.SERVER_RESPONSE_INTERNETCONNECTION_EXCEPTION);
				
			} else if (message.contains("PendingAuthException")) {
				Log.i("ServerRequestCallable", "makeCall - error: " + e.getMessage());
				retValue.setResponseCode(ApplicationConstants.SERVER_RESPONSE_PENDINGAUTH_EXCEPTION);
				retValue.setErrorString(e.getMessage());
			} else {
				
				// Any other exception, including an interrupted wait, is logged with its stack
				// trace and mapped to SERVER_RESPONSE_UNCAUGHT (-1).
				Log.w("ServerRequestCallable", "makeCall - error", e);
				retValue.setResponseCode(ApplicationConstants.SERVER_RESPONSE_UNCAUGHT);
			}
			
			// On a failed GET the JSON string is left as ServerResponse set it; only POST callers
			// get the "ERROR" marker.
			if (requestType.equals("POST")) {
				retValue.setJsonString("ERROR");
			}
		} catch (OutOfMemoryError e) {
			Log.w("ServerRequestCallable", "makeCall - out of memory error");
			retValue.setResponseCode(ApplicationConstants.SERVER_RESPONSE_OUTOFMEMORY_ERROR);
			if (requestType.equals("POST")) {
				retValue.setJsonString("ERROR");
			}
		}		
		return retValue;
	}
}
