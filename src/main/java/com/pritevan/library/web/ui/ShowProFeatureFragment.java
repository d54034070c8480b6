/*
 * Loads the web page for one pro feature chosen by the launch arguments, with the same spinner,
 * 4000 ms timeout and retry flow as GoProFragment. The feature and client are fixed once in
 * onCreate, while language and orientation are read on every load. Page scripts reach this
 * fragment through the Android interface. showPricingModal moves to the main thread, opens the
 * imported GoProActivity with the feature's type, then closes this activity.
 */
package com.pritevan.library.web.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pritevan.library.R;
import com.pritevan.library.features.helpers.FeatureHelper;
import com.pritevan.tablet.billing.ui.GoProActivity;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.library.web.helpers.CustomWebChromeClient;
import com.pritevan.library.web.helpers.CustomWebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShowProFeatureFragment extends Fragment {
    public static final String TAG = "ShowProFeatureFragment";
    public static final String EXTRA_FEATURE = "extra_feature";
    public static final String EXTRA_CLIENT = "extra_client";

    private Handler mHandler;
    private View mView;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private RelativeLayout mLearnWebViewRetryWrapper;
    private TextView mLearnWebViewRetryButton;
    private ProFeatureList.ProFeature mProFeature;
    private String mClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // EXTRA_FEATURE holds an ordinal into ProFeatureList.Features: 0 selects the first
        // constant and 2 the third. A missing key reads as 0, and an index past the last constant
        // throws. getArguments must not be null at this point.
        mProFeature = ProFeatureList.getInstance().getProFeature(ProFeatureList.Features.values()[getArguments().getInt(EXTRA_FEATURE)]);

        mClient = getArguments().getString(EXTRA_CLIENT);
        // A missing or empty client becomes unknown.
        if (TextUtils.isEmpty(mClient)) {
            mClient = "unknown";
        }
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
                // Retry reruns load with a fresh WebView client and timeout.
                load();
            }
        });

        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads only once the activity exists, since load passes getActivity to FeatureHelper.
        load();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView state goes into the fragment's bundle and is read back in onViewStateRestored.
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
     * Language and orientation are read on each call; any orientation other than landscape is sent
     * as portrait.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void load() {
        String lang = Locale.getDefault().getLanguage();
        String orientation;
        int ornt = getResources().getConfiguration().orientation;

        if (ornt == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "landscape";
        } else {
            orientation = "portrait";
        }

        String url = FeatureHelper.getModalUrl(getActivity(), mProFeature, mClient, lang, orientation);
        final Map<String, String> headers = new HashMap<>(2);

        // Both headers request an uncached response.
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");

        CustomWebViewClient.TimeoutListener timeoutListener = new CustomWebViewClient.TimeoutListener() {
            @Override
            public void onTimeout() {
                timeoutReached();
            }

            @Override
            public int getTimeout() {
                // Milliseconds until the retry panel appears if the page has not finished loading.
                return 4000;
            }
        };

        mWebView.setVisibility(View.INVISIBLE);
        mLearnWebViewRetryWrapper.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.setWebViewClient(new CustomWebViewClient(timeoutListener));
        mWebView.setWebChromeClient(new CustomWebChromeClient(mProgressBar));
        mWebView.getSettings().setJavaScriptEnabled(true);

        // setMixedContentMode exists only from Lollipop on, so older versions keep their default
        // mixed-content handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Unlike GoProFragment, this turns the vertical scroll bar off.
        mWebView.setVerticalScrollBarEnabled(false);

        mWebView.loadUrl(url, headers);

        // Registers this fragment's @JavascriptInterface methods as window.Android.
        mWebView.addJavascriptInterface(this, "Android");
    }

    /**
     * Called from the Timer thread, so the view changes are posted to mHandler, which was created
     * on the main thread in onCreate.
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

    /**
     * Starts the imported GoProActivity with the feature's mType under
     * GoProFragment.EXTRA_FROM_FEATURE. It then finishes the hosting activity so only the new
     * screen remains.
     */
    @JavascriptInterface
    public void showProModal(final Context context, Handler handler) {
        Intent intent = new Intent(context, GoProActivity.class);
        intent.putExtra(GoProFragment.EXTRA_FROM_FEATURE, mProFeature.mType);
        context.startActivity(intent);
        getActivity().finish();
    }

    /**
     * Interface calls arrive off the main thread, so the launch is posted to mHandler and uses the
     * fragment's activity as the context.
     */
    @JavascriptInterface
    public void showPricingModal() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showProModal(getActivity(), mHandler);
            }
        });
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
