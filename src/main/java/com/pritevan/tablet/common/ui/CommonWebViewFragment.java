/*
 * Shows a web page in a WebView, with a progress bar while it loads and a retry panel when loading
 * times out. The URL arrives in the "extra_url" argument, which showUrl puts on the intent that
 * starts CommonWebViewActivity; onCreateView inflates the layout and then calls load. WebView
 * history is saved and restored with the fragment's instance state.
 */
package com.pritevan.tablet.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritevan.tablet.R;
import com.pritevan.library.web.helpers.CustomWebChromeClient;
import com.pritevan.library.web.helpers.CustomWebViewClient;

import java.util.HashMap;
import java.util.Map;

public class CommonWebViewFragment extends AppFragment {

	public static final String TAG = "CommonWebViewFragment";

	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate on the main thread, so that work posted from the timeout callback
		// runs on that thread.
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		inflateView(inflater, container, R.layout.fragment_common_web_view);

		load(getArguments().getString("extra_url"));

		// Returns the view cached by inflateView, which may be reused from an earlier
		// onCreateView.
		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		WebView webView = getWebView();
		webView.saveState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		WebView webView = getWebView();
		webView.restoreState(savedInstanceState);
	}

	private WebView getWebView() {
		return (WebView) mView.findViewById(R.id.commonWebView);
	}

	/**
	 * Every call, including a retry, hides the retry panel, rebinds the clients and reloads the
	 * page. The no-cache headers ask not to be served a cached copy.
	 */
	private void load(final String url) {

		final WebView mWebView = getWebView();
		final ProgressBar mProgressBar = (ProgressBar) mView
				.findViewById(R.id.commonWebViewProgress);
		final RelativeLayout mWebViewRetryWrapper = (RelativeLayout) mView
				.findViewById(R.id.commonWebViewRetryWrapper);
		mWebViewRetryWrapper.setVisibility(View.GONE);
		TextView retryButton = (TextView) mView
				.findViewById(R.id.commonWebViewRetryButton);
		// Retrying calls load again with the same URL captured here.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				load(url);
			}
		});

		mProgressBar.setVisibility(View.VISIBLE);

		Map<String, String> extraHeaders = new HashMap<String, String>(2);
		extraHeaders.put("Pragma", "no-cache");
		extraHeaders.put("Cache-Control", "no-cache");

		CustomWebViewClient.TimeoutListener timeoutListener = new CustomWebViewClient.TimeoutListener() {

			@Override
			public void onTimeout() {
				// Posting through mHandler makes the view changes run on the main thread that
				// created it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mWebView.setVisibility(View.INVISIBLE);
						mWebView.stopLoading();
						mProgressBar.setVisibility(View.GONE);
						mWebViewRetryWrapper.setVisibility(View.VISIBLE);
					}
				});

			}

			@Override
			public int getTimeout() {
				return 8000;
			}
		};

		mWebView.setVisibility(View.INVISIBLE);
		mWebView.setWebViewClient(new CustomWebViewClient(timeoutListener));
		mWebView.setWebChromeClient(new CustomWebChromeClient(mProgressBar));

		mWebView.requestFocus(View.FOCUS_DOWN);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalScrollBarEnabled(true);

		// Page scripts can reach this fragment under the name "Android"; JavaScript is enabled
		// just above.
		mWebView.addJavascriptInterface(this, "Android");

		mWebView.loadUrl(url, extraHeaders);

	}

	/**
	 * Entry point for other screens: starts the hosting activity with the URL in the "extra_url"
	 * extra, the key that onCreateView reads back.
	 */
	public static void showUrl(Context context, String url) {

		Intent activity = new Intent(context, CommonWebViewActivity.class);
		activity.putExtra("extra_url", url);
		context.startActivity(activity);

	}
}
