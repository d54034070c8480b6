/*
 * Shows a web page whose URL and screen title come from the intent extras, with an OK button that
 * closes the screen. load hides the page and the retry area, shows the progress bar, then starts
 * loading in a WebView with no-cache headers. If the timeout listener fires, timeoutReached stops
 * loading and reveals the retry area, whose button calls load again.
 */
package com.pritevan.library.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritevan.library.R;
import com.pritevan.library.R;
import com.pritevan.library.web.helpers.CustomWebChromeClient;
import com.pritevan.library.web.helpers.CustomWebViewClient;

import java.util.HashMap;
import java.util.Map;

public class ApplicationNewsActivity extends AppCompatActivity {
	/**
	 * Intent extra keys: the page URL read in load and the title set in onCreate.
	 */
	public static final String EXTRA_NEWS_URL = "extra_news_url";
	public static final String EXTRA_TITLE = "extra_title";

	private WebView mWebView;
	private ProgressBar mWebViewProgress;
	private RelativeLayout mWebViewRetryWrapper;
	private TextView mWebViewRetryButton;
	private Button mOkButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		setTitle(title);
		setContentView(R.layout.activity_application_news);
		
		mWebView = (WebView) findViewById(R.id.webView);
		mWebViewProgress = (ProgressBar) findViewById(R.id.webViewProgress);
		mWebViewRetryWrapper = (RelativeLayout) findViewById(R.id.webViewRetryWrapper);
		mWebViewRetryButton = (TextView) findViewById(R.id.webViewRetryButton);
		mWebViewRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		mOkButton = (Button) findViewById(R.id.okBtn);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		load();
	}
	
	private void load() {
		Map<String, String> header = new HashMap<>(2);
		header.put("Pragma", "no-cache");
		header.put("Cache-Control", "no-cache");
		
		// Handed to CustomWebViewClient with a limit of 4000; when onTimeout is called, the page
		// is swapped for the retry view.
		CustomWebViewClient.TimeoutListener timeoutListener = new CustomWebViewClient.TimeoutListener() {
			@Override
			public void onTimeout() {
				timeoutReached();
			}
			
			@Override
			public int getTimeout() {
				return 4000;
			}
		};
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference only adds a toast showing the URL; the same URL is loaded either way.
		boolean forceDisplayRemoteNews = sharedPreferences.getBoolean("pref_key_force_display_remote_news", false);
		
		String newsUrl = getIntent().getStringExtra(ApplicationNewsActivity.EXTRA_NEWS_URL);
		if (forceDisplayRemoteNews) {
			Toast.makeText(this, "Loading from url " + newsUrl, Toast.LENGTH_SHORT).show();
		}
		
		// The page stays invisible while loading and the progress bar is visible;
		// CustomWebChromeClient is given that progress bar.
		mWebView.setVisibility(View.INVISIBLE);
		mWebViewRetryWrapper.setVisibility(View.GONE);
		mWebViewProgress.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new CustomWebViewClient(timeoutListener));
		mWebView.setWebChromeClient(new CustomWebChromeClient(mWebViewProgress));
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Mixed content mode exists only from API 21; allowing all mixed content lets an HTTPS
		// page load HTTP resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.loadUrl(newsUrl, header);
	}
	
	private void timeoutReached() {
		// Uses runOnUiThread so the view changes run on the UI thread, whichever thread calls
		// onTimeout.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.setVisibility(View.INVISIBLE);
				mWebView.stopLoading();
				mWebViewProgress.setVisibility(View.GONE);
				mWebViewRetryWrapper.setVisibility(View.VISIBLE);
			}
		});
	}
}
