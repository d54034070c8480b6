/*
 * Loads a page built by FeatureHelper.getModalUrl into a WebView, using the device language,
 * screen orientation, the client argument and ProFeatureList's all-features entry. load hides the
 * WebView, shows a spinner and starts a 4000 ms timeout through CustomWebViewClient. The page
 * becomes visible when loading finishes; if the timeout fires first, a retry panel appears, and
 * tapping retry calls load again. Page scripts can call this fragment's annotated methods through
 * the interface named Android.
 */
package com.pritevan.library.web.ui;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pritevan.library.R;
import com.pritevan.library.features.helpers.FeatureHelper;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.library.web.helpers.CustomWebChromeClient;
import com.pritevan.library.web.helpers.CustomWebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GoProFragment extends Fragment {
    public static final String TAG = "GoProFragment";
    public static final String EXTRA_FROM_FEATURE = "extra_from_feature";
    public static final String EXTRA_CLIENT = "extra_client";
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

    private Handler mHandler;
    private View mView;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private RelativeLayout mLearnWebViewRetryWrapper;
    private TextView mLearnWebViewRetryButton;
    private String mFromFeature;
    private String mClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so posting to it moves timeout handling off the Timer thread
        // onto the UI thread.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.premium_features_view, container, false);

        mWebView = mView.findViewById(R.id.learnWebView);
        mProgressBar = mView.findViewById(R.id.learnWebViewProgress);
        mLearnWebViewRetryWrapper = mView.findViewById(R.id.learnWebViewRetryWrapper);
        mLearnWebViewRetryButton = mView.findViewById(R.id.learnWebViewRetryButton);
        mLearnWebViewRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Retry reruns the whole load, building a new WebView client and timeout each
                    // time.
                    load();
            }
        });

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load waits until the activity exists, because load uses getActivity for the
        // URL and the notification service.
        load();
    }

    /**
     * Each call rereads the arguments and configuration, so a retry after rotation sends the
     * current orientation; any value other than landscape, including undefined, is sent as
     * portrait.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void load() {
        Map<String, String> headers = new HashMap<>(2);

        String lang = Locale.getDefault().getLanguage();
        String orientation;
        int ornt = getResources().getConfiguration().orientation;

        if (ornt == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        } else {
            orientation = "portrait";
        }

        // Uses the fixed button-click value unless the argument key is present; a present key
        // holding null still yields null.
        mFromFeature = "go-pro-button-click";
        if (getArguments() != null && getArguments().containsKey(EXTRA_FROM_FEATURE)) {
            mFromFeature = getArguments().getString(EXTRA_FROM_FEATURE);
        }

        // A missing or empty client is sent as unknown.
        mClient = getArguments().getString(EXTRA_CLIENT);
        if (TextUtils.isEmpty(mClient)) {
            mClient = "unknown";
        }

        // Zero, which is also the result when the extra is absent, means there is nothing to
        // cancel; a failure while cancelling is ignored so the page still loads.
        int notificationId = getArguments().getInt(EXTRA_NOTIFICATION_ID, 0);

        if (notificationId != 0) {
            try {
                ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            } catch (Exception e) {
            }
        }

        ProFeatureList.ProFeature proFeature = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.ALL_FEATURES);

        String url = FeatureHelper.getModalUrl(getActivity(), proFeature, mClient, lang, orientation);

        // Both headers ask for a fresh response rather than a cached one.
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");

        CustomWebViewClient.TimeoutListener timeoutListener = new CustomWebViewClient.TimeoutListener() {
            @Override
            public void onTimeout() {
                timeoutReached();
            }

            @Override
            public int getTimeout() {
                // Milliseconds before the retry panel replaces the spinner; CustomWebViewClient
                // passes this value straight to Timer.schedule.
                return 4000;
            }
        };

        // Kept hidden until CustomWebViewClient.onPageFinished shows it, while
        // CustomWebChromeClient hides the spinner at full progress.
        mWebView.setVisibility(View.INVISIBLE);
        mLearnWebViewRetryWrapper.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.setWebViewClient(new CustomWebViewClient(timeoutListener));
        mWebView.setWebChromeClient(new CustomWebChromeClient(mProgressBar));
        mWebView.requestFocus(View.FOCUS_DOWN);

        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);

        mWebView.setVerticalScrollBarEnabled(true);

        // Exposes this fragment's @JavascriptInterface methods to page scripts as window.Android.
        mWebView.addJavascriptInterface(this, "Android");

        mWebView.loadUrl(url, headers);
    }

    /**
     * Runs from the Timer thread, so the view changes are posted to mHandler; it stops the load
     * and shows the retry panel in place of the spinner.
     */
    private void timeoutReached() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.INVISIBLE);
                mWebView.stopLoading();
                mProgressBar.setVisibility(View.GONE);
                mLearnWebViewRetryWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView writes its state into the fragment's own bundle, which onViewStateRestored
        // reads back.
        mWebView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    /**
     * Returns false to the page for every input; none of the arguments are read.
     */
    @JavascriptInterface
    public boolean startUpgrade(String benefits, String price, String priceDuration, String paymentType, String key, String coupon) {
        return false;
    }

    /**
     * Answers with a JSON object whose coupon_error field is set, whatever coupon is passed in.
     */
    @JavascriptInterface
    public String retrieveCoupon(String startCoupon) {
        return "{\"coupon_error\":\"error\"}";
    }

    /**
     * Delegates to the two-argument form with a null property.
     */
    @JavascriptInterface
    public void trackKissMetricsEvent(String event) {
        trackKissMetricsEvent(event, null);
    }

    /**
     * Takes no action for any event or property.
     */
    @JavascriptInterface
    public void trackKissMetricsEvent(String event, String property) {
    }
}
