package com.pritevan.tablet.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.List;

import org.apache.http.HttpResponse;

/**
 * App Engine client for calls outside ServerRequestCallable: requests and the ACSID session
 * cookie go through ServerClient, which holds the auth logic ("ah" token, authPath, cookie);
 * getCookie gives null when no cookie could be had (no account, auth pending, no connection).
 */
public class AppEngineClient {
	private static final String TAG = "AppEngineClient";
	private Context mContext;
	private String mAccountName;

	public AppEngineClient(Context context) {
		this(context, AppPreferences.getInstance(context).getAccountName());
	}

	public AppEngineClient(Context context, String accountName) {
		mContext = context;
		mAccountName = accountName;
	}

	public HttpResponse makeRequest(String urlPath, String type, List nameValuePairs) throws Exception {
		return new ServerClient(mContext, mAccountName).makeRequest(urlPath, type, nameValuePairs, false);
	}

	public String getCookie(boolean invalidate) {
		try {
			return new ServerClient(mContext, mAccountName).getCookie(invalidate);
		} catch (Exception e) {
			Log.e(TAG, "getCookie - error", e);
			return null;
		}
	}

	public boolean checkIfAuthTokenExists(Context context, String accountName) {
		try {
			Bundle bundle = AccountManager.get(context).getAuthToken(new Account(accountName, "com.google"), "ah",
					null, false, null, null).getResult();
			return bundle.getString(AccountManager.KEY_AUTHTOKEN) != null;
		} catch (Exception e) {
			Log.e(TAG, "checkIfAuthTokenExists - error", e);
			return false;
		}
	}

	public class PendingAuthException extends Exception {
		private static final long serialVersionUID = 1L;

		public PendingAuthException(String message) {
			super(message);
		}
	}
}
