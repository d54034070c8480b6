/*
 * Starts a timeout timer when a page begins loading and cancels it when loading finishes. If the
 * timer fires first, the listener's onTimeout runs on the Timer's background thread, not the UI
 * thread. When a page finishes, the view is made visible and its cache is cleared.
 */
package com.pritevan.tablet.common.util;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class CustomWebViewClient extends WebViewClient {	
	private TimeoutListener timeoutListener;
	private Timer mTimeoutTimer;
	
	public CustomWebViewClient(TimeoutListener listener) {
		super();
		
		mTimeoutTimer = new Timer();
		
		timeoutListener = listener;
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		
		if (timeoutListener != null) {
			// Timer.schedule takes its delay in milliseconds, so getTimeout must return
			// milliseconds.
			mTimeoutTimer.schedule(new TimeoutTimerTask(timeoutListener), timeoutListener.getTimeout()); 
		}
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		// cancel ends this Timer for good. Setting the listener to null makes the guard in
		// onPageStarted skip scheduling on any later page.
		mTimeoutTimer.cancel();
		timeoutListener = null;
		
		super.onPageFinished(view, url);
		
		view.setVisibility(View.VISIBLE);	
		// Passing true also deletes the disk cache files, not only the in-memory cache.
		view.clearCache(true);
	}
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	private class TimeoutTimerTask extends TimerTask {
		private TimeoutListener mTimeoutListener;
		
		TimeoutTimerTask(TimeoutListener listener) {
			mTimeoutListener = listener;			
		}
		@Override
		public void run() {
			mTimeoutListener.onTimeout();			
		}
		
	}
	
	public interface TimeoutListener {
		public int getTimeout();
		public void onTimeout();
	}
}
