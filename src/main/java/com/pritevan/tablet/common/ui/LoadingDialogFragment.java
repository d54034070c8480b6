package com.pritevan.tablet.common.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pritevan.tablet.R;

/**
 * Loading indicator shown as a dialog over a dimmed background, with an optional message.
 * getInstance stores the message in the arguments, and onCreateView uses it to pick a plain layout
 * or one with text. LoadDialogListener is the pair of callbacks that hosts implement to show and
 * dismiss it.
 */
public class LoadingDialogFragment extends DialogFragment {

	public static final String TAG = "LoadingDialogFragment";

	public interface LoadDialogListener {
		void showLoadingDialog(String message);

		void dismissLoadingDialog();
	}

	private final String MESSAGE_KEY = "message";

	public static LoadingDialogFragment getInstance(String message) {
		LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
		Bundle bundle = new Bundle();
		// MESSAGE_KEY is an instance field, so the static factory reads it through the new
		// instance.
		bundle.putString(loadingDialogFragment.MESSAGE_KEY, message);
		loadingDialogFragment.setArguments(bundle);
		return loadingDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.LoadingTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View loadingView;
		String message = getArguments().getString(MESSAGE_KEY);
		// A null or empty message both select the plain layout, which has no text.
		if (TextUtils.isEmpty(message)) {
			loadingView = inflater.inflate(R.layout.loading, container, false);
		} else {
			loadingView = inflater.inflate(R.layout.loading_with_message,
					container, false);
			TextView textView = (TextView) loadingView
					.findViewById(R.id.loadingMessage);
			textView.setText(message);
		}
		return loadingView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Half-strength dimming, which takes effect with the FLAG_DIM_BEHIND added above.
		dialog.getWindow().getAttributes().dimAmount = 0.50f;

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// As in AppFragment, a marker entry keeps the saved bundle from being empty.
		if (outState.isEmpty()) {
			outState.putBoolean("bug:fix", true);
		}
	}

}
