/*
 * Base fragment that sends dialogs, loading indicators, network checks and premium-feature queries
 * to its host activity through the AppFragmentActivity reference captured in onAttach. Each of
 * these helpers does nothing, or returns false, while no host is attached. It also keeps one
 * inflated root view in mView, so subclasses that recreate their view reuse it. It also interprets
 * plain-text responses from send-to-phone requests.
 */
package com.pritevan.tablet.common.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.data.ProFeatureList;
import com.pritevan.tablet.common.events.PhoneStatusRequestErrorEvent;

import de.greenrobot.event.EventBus;

public abstract class AppFragment extends Fragment {

	private final String TAG = "AppFragment";

	protected AppFragmentActivity mAppActivity;
	protected View mView;

	@Override
	public void onAttach(Activity aActivity) {
		super.onAttach(aActivity);
		try {
			// The host must implement AppFragmentActivity; a failed cast is rethrown with a
			// message naming the activity.
			mAppActivity = (AppFragmentActivity) aActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(aActivity.toString()
					+ " must implement AppFragmentActivity");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void showConfirmMessage(String title, String message,
			String positiveButtonText,
			DialogInterface.OnClickListener positiveListener,
			String negativeButtonText,
			DialogInterface.OnClickListener negativeListener) {

		if (mAppActivity == null) {
			return;
		}

		mAppActivity.showConfirmMessage(title, message, positiveButtonText,
				positiveListener, negativeButtonText, negativeListener);
	}

	protected void showMessage(String title, String message) {

		if (mAppActivity == null) {
			return;
		}

		mAppActivity.showMessage(title, message);
	}

	protected boolean isNetworkConnected() {
		// A missing host counts as not connected. In that case no error dialog appears, because
		// showMessage returns early without a host.
		boolean result = mAppActivity != null
				&& mAppActivity.isNetworkConnected();
		if (!result) {
			showMessage(getString(R.string.error),
					getString(R.string.no_device_network));
		}

		return result;
	}

	protected boolean isValidSendToPhoneResponse(String reponse) {
		boolean result = true;
		// Null or blank responses count as valid. The checks run on the trimmed text, so " error "
		// matches the second branch and returns false after the error dialog.
		if (reponse != null && reponse.trim().length() > 0) {

			// A registration error anywhere in the text is reported to subscribers as an event
			// rather than shown as a dialog.
			if (reponse.trim().indexOf("DEVICE_NOT_REGISTERED") > -1) {
				EventBus.getDefault().post(new PhoneStatusRequestErrorEvent());
				result = false;
			} else if (reponse.trim().equalsIgnoreCase("ERROR")) {
				showMessage(
						getString(R.string.send_message_error_title),
						getString(R.string.send_message_error_text));
				result = false;
			}
		}

		return result;
	}

	protected void copyTextToClipboard(String text) {

		if (getActivity() == null) {
			return;
		}

		ClipboardManager clipboard = (ClipboardManager) getActivity()
				.getSystemService(Context.CLIPBOARD_SERVICE);

		// The copied text also serves as the clip's label.
		ClipData clip = ClipData.newPlainText(text, text);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(getActivity(), R.string.smsCopySuccess,
				Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Adds a marker entry when nothing else was stored, so the saved bundle is never empty.
		if (outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}
	}

	/**
	 * Returns null if inflation fails. Once mView is set, later calls return that same view and
	 * ignore the layout argument.
	 */
	protected View inflateView(LayoutInflater inflater, ViewGroup container,
			int layout) {

		// Reuse the view once it has been inflated instead of inflating it again
		if (mView != null) {
			// If we are re-using the view, we have to remove it from its
			// parent.
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		} else {
			try {

				mView = inflater.inflate(layout, container, false);

			} catch (InflateException e) {
				mView = null;
			}
		}
		return mView;
	}

	protected boolean isPremiumFeaturesEnabledForUser(
			ProFeatureList.ProFeature feature) {
		if (mAppActivity == null) {
			return false;
		}
		return mAppActivity.isPremiumFeaturesEnabledForUser(feature);
	}

	protected void showLoadingDialog() {
		if (mAppActivity != null) {
			mAppActivity.showLoadingDialog();
		}
	}

	protected void dismissLoadingDialog() {
		if (mAppActivity != null) {
			mAppActivity.dismissLoadingDialog();
		}
	}
}
