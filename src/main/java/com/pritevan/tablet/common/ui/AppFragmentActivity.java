/*
 * Contract a host activity must meet for AppFragment: dialogs, connectivity and premium-feature
 * checks, and a no-argument loading dialog. The message-taking loading dialog and its dismissal
 * come from LoadDialogListener.
 */
package com.pritevan.tablet.common.ui;

import android.content.DialogInterface;

import com.pritevan.tablet.common.data.ProFeatureList;

public interface AppFragmentActivity extends
		LoadingDialogFragment.LoadDialogListener {

	void showConfirmMessage(CharSequence title, CharSequence message,
			String positiveButtonText,
			DialogInterface.OnClickListener positiveListener,
			String negativeButtonText,
			DialogInterface.OnClickListener negativeListener);

	void showMessage(String title, String error);

	void showConnectivityError(int message);

	boolean isNetworkConnected();

	boolean isPremiumFeaturesEnabledForUser(
			ProFeatureList.ProFeature feature);

	void showLoadingDialog();
}
