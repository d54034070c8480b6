/*
 * Hides the given progress bar once a page reports full progress, and consumes all console
 * messages.
 */
package com.pritevan.tablet.common.util;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class CustomWebChromeClient extends WebChromeClient {
	private ProgressBar mProgressBar;
	
	public CustomWebChromeClient(ProgressBar progressBar) {
		super();
		
		mProgressBar = progressBar;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Progress below 100 leaves the bar as it is, and a null bar is allowed.
		if (newProgress == 100) {
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
		}
    }
	/**
	 * Returning true marks the message as handled, so WebView does not log it itself.
	 */
	@Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Do nothing
        return true;
    }
}
