/*
 * Starts a timeout when a page begins loading and cancels it when a page finishes. If the load
 * runs past the listener's timeout in milliseconds, TimeoutListener.onTimeout is called. That task
 * runs on the Timer's own background thread, not the UI thread. Finishing also makes the WebView
 * visible and clears its cache.
 */
package com.pritevan.library.web.helpers;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class CustomWebViewClient extends WebViewClient {
    private Timer mTimeoutTimer;
    private TimeoutListener timeoutListener;

    public CustomWebViewClient(TimeoutListener timeoutListener) {
        mTimeoutTimer = new Timer();
        this.timeoutListener = timeoutListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (timeoutListener != null) {
            mTimeoutTimer.schedule(new TimeoutTimerTask(timeoutListener), timeoutListener.getTimeout());
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A cancelled Timer cannot schedule again; dropping the listener makes later onPageStarted
        // calls skip scheduling instead of failing.
        mTimeoutTimer.cancel();
        timeoutListener = null;
        super.onPageFinished(view, url);

        view.setVisibility(View.VISIBLE);

        view.clearCache(true);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    private class TimeoutTimerTask extends TimerTask {
        private TimeoutListener mTimeoutListener;

        TimeoutTimerTask(TimeoutListener timeoutListener) {
            mTimeoutListener = timeoutListener;
        }

        @Override
        public void run() {
            mTimeoutListener.onTimeout();
        }
    }

    public interface TimeoutListener {
        void onTimeout();

        int getTimeout();
    }
}
