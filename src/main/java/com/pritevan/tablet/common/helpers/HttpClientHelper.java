/*
 * Keeps one shared HttpClient that is created on the first getHttpClient call. That first call
 * also fetches an App Engine auth cookie for the account name stored in AppPreferences. The fetch
 * runs as a CookieGetterCallable on the APPENGINE-priority executor, and the calling thread blocks
 * until it finishes. A non-blank cookie is saved and committed to preferences. Later calls return
 * the cached client without fetching again.
 */
package com.pritevan.tablet.common.helpers;

import android.content.Context;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.AppEngineClient;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.concurrent.ApplicationExecutorService;
import com.pritevan.tablet.settings.util.AppPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class HttpClientHelper {
    /**
     * Null until the first getHttpClient call, then reused for every later call.
     */
    private static HttpClient httpClient = null;

    public static HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
            CookieStore cookieStore = new BasicCookieStore();
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            Context context = MyApp.getInstance();
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            String accountName = appPreferences.getAccountName();
            // Fetch the auth cookie on the app engine executor and wait for it
            Future<?> cookieFuture = ApplicationExecutorService.submit(
                    new CookieGetterCallable(context, accountName),
                    ApplicationExecutorService.Priority.APPENGINE);
            String cookie = "";
            try {
                // Blocks until the callable finishes; an error or interruption is logged and
                // leaves cookie as "".
                cookie = (String) cookieFuture.get();
            } catch (Exception e) {
                Log.e("HttpClientHelper", "checkNetwork - error", e);
            }

            Log.d("HttpClientHelper", "setupActivity - cookie received: "
                    + (cookie != null && cookie.trim().length() > 0));

            // Only a non-blank cookie is written, so a failed fetch makes no change to
            // AppPreferences.
            if (cookie != null && cookie.trim().length() > 0) {
                appPreferences.setCookie(cookie);
                appPreferences.commit();
            }
        }

        return httpClient;
    }

    /**
     * Runs on the executor thread and turns any failure into an empty string, so the waiting
     * caller receives a value and not an exception.
     */
    private static class CookieGetterCallable implements Callable<String> {
        private Context c = null;
        private String account = null;

        public CookieGetterCallable(Context c, String account) {
            this.c = c;
            this.account = account;
        }

        @Override
        public String call() {
            String cookie = "";
            AppEngineClient appengineClient = new AppEngineClient(this.c, account);

            try {
                // Errors from AppEngineClient are logged here, and the method still returns "".
                cookie = appengineClient.getCookie(true);
            } catch (Exception e) {
                Log.e("HttpClientHelper", "CookieGetterCallable:call - error", e);

            }

            return cookie;
        }
    }
}
