/*
 * Hides the given progress bar once the page reports full progress. It marks every console message
 * as handled, so the WebView does not pass them to its default logging.
 */
package com.pritevan.library.web.helpers;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

@SuppressWarnings("unused")
public class CustomWebChromeClient extends WebChromeClient {
    private ProgressBar mProgressBar;

    public CustomWebChromeClient(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress below 100 leaves the bar as it is; a null bar is tolerated.
        if (newProgress == 100 && mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }
}
