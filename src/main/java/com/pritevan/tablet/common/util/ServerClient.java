package com.pritevan.tablet.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.cache.TimeoutCache;
import com.pritevan.tablet.common.events.ExtendNetworkStartupTimeoutEvent;
import com.pritevan.tablet.exceptions.MTServerConnectionException;
import com.pritevan.tablet.settings.util.AppPreferences;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class ServerClient {
	private Context mContext;
	private String mAccountName;
	private final String TAG = "ServerClient";
	
	public ServerClient(Context context) {
		mContext = context;		

		AppPreferences appPrefs = AppPreferences.getInstance(mContext);
		mAccountName = appPrefs.getAccountName();
	}
	
	public ServerClient(Context context, String accountName) {
		mContext = context;
		mAccountName = accountName;
	}
	
	private String getAccountName() {
		if (TextUtils.isEmpty(mAccountName)) {
			
		}
		return mAccountName;
	}

	public HttpResponse makeRequest(String urlPath, String type, List nameValuePairs, boolean forceNew) throws Exception {
		boolean acceptGzip = type.equalsIgnoreCase("POST");	//default is off for GET and on for POST
		
		return makeRequest(urlPath, type, nameValuePairs, forceNew, acceptGzip);
	}

	public HttpResponse makeRequest(String urlPath, String type, List nameValuePairs, boolean forceNew, boolean acceptGzip) throws Exception {
		if(nameValuePairs == null) {
			nameValuePairs = new ArrayList<NameValuePair>();
		}
		
		boolean mightPerformRetryToast = true;
		for(NameValuePair nameValue : (List<NameValuePair>)nameValuePairs) {
			String value = nameValue.getValue();
			// A "checkphonestatus" value in any pair suppresses the retry toast for this call
			// only; the request itself is still retried as usual.
			if(value != null && value.equals("checkphonestatus")) {
				mightPerformRetryToast = false;
				break;
			}
		}
		
		HttpResponse httpResponse = null;
		// Sentinel that no real HTTP status can take, so a request that threw never counts as
		// SC_OK below.
		int statusCode = -1975;
		String cookie = null;
		Exception savedException = null;
		AppPreferences appPrefs = AppPreferences.getInstance(mContext);
		String originalCookie = appPrefs.getCookie();
		cookie = originalCookie;
		
		// A forced refresh or a missing stored cookie fetches a new one and persists it before the
		// request; if no account name is set the stored value becomes null.
		if(forceNew || cookie == null) {

			cookie = getCookie(false);

			appPrefs.setCookie(cookie);
			appPrefs.commit();
		}
		
		final ConnectivityManager connectivityManager = (ConnectivityManager) MyApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
		//fail fast when there is no network connection
		if(info == null || !info.isConnected()) {
			throw new Exception("No network connection detected. Please make sure you have an internet connection.");
		}
		
		try {
			httpResponse = makeRequestNoRetry(urlPath, type, nameValuePairs, cookie, acceptGzip);
			statusCode = httpResponse.getStatusLine().getStatusCode();
		}
		catch(AppEngineClient.PendingAuthException e) {
			throw e;
		}
		catch(SocketTimeoutException e) {
			savedException = e;
			Log.w(TAG, "initial makeRequest socket timed out to " + urlPath, e);
		}
		catch(ConnectTimeoutException e) {
			savedException = e;
			Log.w(TAG, "initial makeRequest connect timed out to ", e);
		}
		catch(Exception e) {
			savedException = e;
			Log.w(TAG, "initial makeRequest error to " + urlPath, e);
		}
		
		// A non-200 response without an exception is returned as is to the caller; only a thrown
		// exception leads to MTServerConnectionException.
		if (statusCode == HttpStatus.SC_OK) {
			//do nothing
		} else {
			final TimeoutCache timeoutCache = TimeoutCache.getInstance();
			// TimeoutCache decides per path and parameters whether one second attempt is allowed;
			// there is never more than one.
			boolean performRetryOnException = timeoutCache.performRetryOnException(urlPath, nameValuePairs);
			if(performRetryOnException) {
				Log.w(TAG, "initial makeRequest to " + urlPath + " failed. Retrying");
				
				try {
					// Cleared so a successful second attempt returns its response instead of the
					// first failure.
					savedException = null;
					if(mightPerformRetryToast) {
						Intent toastIntent = new Intent("com.migtytext.tablet.receivers.SHOW_RETRY_TOAST");
						MyApp.getBroadcastManager().sendBroadcast(toastIntent);
					}
					
					// Reuses the same cookie; a rejected cookie is not refreshed here.
					httpResponse = makeRequestNoRetry(urlPath, type, nameValuePairs, cookie, acceptGzip);
				}
				catch(SocketTimeoutException e) {
					savedException = e;
					Log.w(TAG, "makerequest - second socket timeout. " + e.getMessage(), e);
				}
				catch(ConnectTimeoutException e) {
					savedException = e;
					Log.w(TAG, "makerequest - second connection timeout. " + e.getMessage(), e);
				}
				catch(Exception e) {
					savedException = e;
					Log.w(TAG, "makerequest - second failed. " + e.getMessage(), e);
				}
			}
			
			if(savedException != null) {
				throw new MTServerConnectionException("Error connecting to PriteVan servers.", savedException);
			}
		}
				
		return httpResponse;
	}
	
	private HttpResponse makeRequestNoRetry(String urlPath, String type, List nameValuePairs, String cookie, boolean acceptGzip) throws Exception {
		// The millisecond timestamp goes on every URL, so two otherwise identical requests differ,
		// e.g. "/x" becomes "/x?ts=1700000000000".
		Long tsLong = (new Date()).getTime();
		String ts = "ts=" + tsLong.toString();
		HttpResponse httpResponse = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		// Only the ts parameter picks "?" or "&"; the fixed "&" after it is valid because ts
		// always added a query.
		urlPath += (urlPath.indexOf("?") > -1 ? "&" : "?") + ts;
		String sourceClient = "33";
		String versionNumber = URLEncoder.encode(MyApp.getInstance().getVersionName(), "UTF-8");
		// Version name is URL-encoded so spaces or symbols in it cannot break the query string.
		urlPath = String.format("%s&source_client=%s&client_version=%s", urlPath, sourceClient, versionNumber);
		
		Log.v(TAG, false, "makeRequestNoRetry - urlPath: " + urlPath);
		
		final TimeoutCache timeoutCache = TimeoutCache.getInstance();
		// Timeouts come from TimeoutCache per path and parameters, and the URL here already
		// carries ts and client fields.
		final int connectTimeout = timeoutCache.getConnectionTimeout(urlPath, nameValuePairs);
		final int socketTimeout = timeoutCache.getSocketTimeout(urlPath, nameValuePairs);
		HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);

        
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        // The library may resend inside a single execute call, separate from the one outer retry
        // in makeRequest.
        httpClient.setHttpRequestRetryHandler(myRetryHandler);
        final long start = System.currentTimeMillis();
        
        if (type.equalsIgnoreCase("POST")) {	
			if(nameValuePairs == null) {
				nameValuePairs = new ArrayList<NameValuePair>();
			}
						
			// POST paths are always relative to the base URL, unlike GET which accepts absolute
			// URLs.
			URI uri = new URI(Texty.getBaseUrl() + urlPath);
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			if(!TextUtils.isEmpty(cookie)) {
				httpPost.setHeader("Cookie", cookie);
			}
			
			httpPost.setHeader("X-Same-Domain", "1");
			
			if(acceptGzip) {
				//set request mode as gzip
				httpPost.addHeader("Accept-Encoding", "gzip");
			}
			
			final long afterBasicSetup = System.currentTimeMillis();
			httpResponse = httpClient.execute(httpPost);
			
        } else if (type.equalsIgnoreCase("GET")) {
        	URI tmpUri = new URI(urlPath);
        	String uriStringPath = tmpUri.getPath();
        	List qparams = new ArrayList();
        	
			if(urlPath.indexOf("?") >= 0) {
				// The query already on the path, including ts and client fields, is parsed back
				// into pairs so the caller's pairs are appended after it.
				qparams = URLEncodedUtils.parse(new URI(urlPath), HTTP.UTF_8);
			}

			qparams.addAll(nameValuePairs);

			URI uri = null;
			
			// An absolute URL is used verbatim, so the caller's pairs merged into qparams are not
			// sent.
			if(urlPath.startsWith("http")) {
				uri = new URI(urlPath);
			}
			else {
				// Relative paths are rebuilt on the configured base URL (pref env), as POSTs are; a
				// path without its leading slash (draft?function=...) gets one.
				uri = new URI(Texty.getBaseUrl() + (uriStringPath.startsWith("/") ? "" : "/") + uriStringPath + "?" + URLEncodedUtils.format(qparams, HTTP.UTF_8));
			}
        	

			
			HttpGet httpGet = new HttpGet(uri);
			
			if(!TextUtils.isEmpty(cookie)) {
				httpGet.setHeader("Cookie", cookie);
			}

			// Any type other than POST or GET falls through and returns null.
			httpGet.setHeader("X-Same-Domain", "1");
			
			final long afterBasicSetup = System.currentTimeMillis();
			httpResponse = httpClient.execute(httpGet);
        }
                
        return httpResponse;
	}
	
	
	private HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler()
	{
		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// executionCount starts at 1, so a request runs at most 5 times in one execute call.
			if (executionCount >= 5) {
                // Do not retry if over max retry count
                return false;
            }
            if (exception instanceof SSLPeerUnverifiedException) {
            	Log.w(TAG, "makeRequestNoRetry - HTTP get/post failed, SSLPeerUnverifiedException: retrying... =" + exception.toString());
                return true;
            }
            if (exception instanceof NoHttpResponseException) {
            	Log.w(TAG, "makeRequestNoRetry - HTTP get/post failed, NoHttpResponseException: retrying... =" + exception.toString());
                return true;
            }
            if (exception instanceof ClientProtocolException) {
            	Log.w(TAG, "makeRequestNoRetry - HTTP get/post failed, ClientProtocolException: retrying... =" + exception.toString());
            	return true;
            }
            if (exception instanceof UnknownHostException) {
            	Log.w(TAG, "makeRequestNoRetry - HTTP get/post failed, UnknownHostException: retrying... =" + exception.toString());
            	return true;
            }
            // Handshake failures are logged as retrying but are not retried.
            if (exception instanceof SSLHandshakeException) {
                // SSL handshake exception
            	Log.w(TAG, "makeRequestNoRetry - HTTP get/post failed, SSLHandshakeException: retrying... =" + exception.toString());
                return false;
            }
            
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            // Requests with a body, such as the form POST, are treated as non-idempotent and not
            // resent for other IO errors.
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
            
            if (idempotent) {
                // Retry if the request is considered idempotent
            	Log.e(TAG, "makeRequestNoRetry - HTTP get/post failed, idempotent retrying... =" + exception.toString());
                return true;
            }
			return false;
		}
	};
	
	private String getAuthToken(Context context, Account account) {
		String result = null;
		AccountManager am = AccountManager.get(context);
		try {
			final AccountManagerFuture<Bundle> future;
			if(MyApp.hasKitKat()) {
				// The KitKat form takes an extra options bundle and notifyAuthFailure false; the
				// older form notifies on failure.
				future = am.getAuthToken(account, "ah", null, false, null, null);
			}
			else {
				future = am.getAuthToken(account, "ah", true, null, null); //callback, global.handler
			}
			final Bundle bundle = future.getResult();
			result = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			// A null token with a bundle usually means the user must approve access; the bundle is
			// broadcast so the UI can show that prompt.
			if(result == null) {
				if(Log.shouldLogToDatabase()) {
					Log.db(TAG, "getAuthToken - authToken is NULL, show permissions dialog...");
				}
				
				Intent authPermissionIntent = new Intent("com.pritevan.tablet.notifier.AUTH_PERMISSION");
				authPermissionIntent.putExtra("AccountManagerBundle", bundle);
				MyApp.getBroadcastManager().sendBroadcast(authPermissionIntent);
			}
		} catch (Exception e) {
			Log.e(TAG, "getAuthToken - error", e);
		}
		return result;
	}
	
	String getCookie(boolean invalidate) throws Exception {
		String cookie = null;
		long start = System.currentTimeMillis();
		String email = getAccountName();
		if(TextUtils.isEmpty(email)) {
			return null;
		}
		Account account = new Account(email, "com.google");
		final long tokenStart = System.currentTimeMillis();

		String authToken = getAuthToken(mContext, account);

		// Only a null token triggers PendingAuthException; an empty string is passed on.
		if(authToken == null) {
			//the user has to grant the auth permission first
			throw new AppEngineClient(mContext).new PendingAuthException(email);
		}
		
		// Invalidating drops the cached token so the next request gets a fresh one from the
		// account manager.
		if(invalidate == true) {
			AccountManager am = AccountManager.get(mContext);
			am.invalidateAuthToken(account.type, authToken);
			final long startGetAuthToken = System.currentTimeMillis();
			authToken = getAuthToken(mContext, account);
		}
		
		DefaultHttpClient hc = new DefaultHttpClient();
		hc.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {

			@Override
			public long getKeepAliveDuration(HttpResponse response,
					HttpContext context) {
				return 60;
			}
			
		});
		String baseUrl = Texty.getBaseUrl();
		String ACSID_AUTH_PATH = baseUrl + MightyStrings.getAuthPath() + "?continue=";
		URI u = new URI(ACSID_AUTH_PATH + URLEncoder.encode(baseUrl, "UTF-8") + "&auth=" + authToken);
		HttpGet hg = new HttpGet(u);

		HttpParams myhttpParams = new BasicHttpParams();
		// Redirects are off so the 302 and its Set-Cookie header reach this code instead of being
		// followed.
		HttpClientParams.setRedirecting(myhttpParams, false);
		hg.setParams(myhttpParams);
		
		// Posted before the network call so the startup timeout is raised to 120000 ms while auth
		// may be slow.
		extendTimeouts();
		final long secondFetchStart = System.currentTimeMillis();
		HttpResponse hr = hc.execute(hg); 

		final Header[] setCookieHeaders = hr.getHeaders("Set-Cookie");
		int statusCode = hr.getStatusLine().getStatusCode();
		if(statusCode == 302 && setCookieHeaders.length != 0) {
			for(Header h : setCookieHeaders) {
				// Only the name=value part before the first ";" is kept; the last ACSID header
				// wins.
				if(h.getValue().indexOf("ACSID=") >= 0) {
					String[] parts = h.getValue().split(";");
					cookie = parts[0];
				}
			}
		} else {
			//retry once with an invalidated token
			if(invalidate) {
				cookie = null;
			} else {
				cookie = getCookie(true);
			}
		}
		
		return cookie;
	}
	
	private void extendTimeouts() {
		ExtendNetworkStartupTimeoutEvent event = new ExtendNetworkStartupTimeoutEvent();
		int newTimeout = 120 * 1000; //120 seconds

		event.setNewTimeout(newTimeout);
		EventBus.getDefault().post(event);
	}
}
