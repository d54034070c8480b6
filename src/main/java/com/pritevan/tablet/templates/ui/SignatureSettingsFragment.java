/*
 * Shows the current signature in a card and lets the user edit it in a dialog, saving through
 * background tasks whose results come back as bus events. onCreateView renders the signature held
 * by the application object; tapping the card or the edit icon opens the dialog with the
 * fragment's last known template. Saving shows the host's loading dialog, then either updates the
 * existing template when it has an id or creates a new one, both named "MTSignature". The created
 * and updated handlers, live between onStart and onStop, dismiss the loading dialog and re-render
 * through updateSignature, which also replaces mSignatureTemplate, or report the error.
 */
package com.pritevan.tablet.templates.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.ui.AppFragment;
import com.pritevan.tablet.common.ui.AppFragmentActivity;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserTemplateCreatedEvent;
import com.pritevan.tablet.templates.events.UserTemplateUpdatedEvent;
import com.pritevan.tablet.templates.tasks.CreateUserTemplateAsyncTask;
import com.pritevan.tablet.templates.tasks.UpdateUserTemplateInfoAsyncTask;

import de.greenrobot.event.EventBus;

public class SignatureSettingsFragment extends AppFragment {
	/**
	 * Last template passed to updateSignature, possibly null. The edit dialog is built from it and
	 * getSignatureTemplate returns it.
	 */
	private Template mSignatureTemplate;
	private AppFragmentActivity mAppActivity;
	private Handler mHandler;
	private View.OnClickListener editActionOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showEditSignatureDialog(mSignatureTemplate);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Opens an analytics session that onDestroy stops, tying the session to the fragment's
		// lifetime.
		Analytics.get().startGoogleAnalyticsSession()
			.trackGoogleAnalyticsPageView("SchedulerList");
		
		mHandler = new Handler();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Analytics.get().stopGoogleAnalyticsSession();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflateView(inflater, container, R.layout.signature_input);
		ImageView editAction = (ImageView) mView.findViewById(R.id.signatureEdit);
		editAction.setOnClickListener(editActionOnClickListener);
		CardView cardView = (CardView) mView.findViewById(R.id.card_view);
		// CardView takes elevation in pixels, not dp.
		cardView.setCardElevation(4);
        cardView.setOnClickListener(editActionOnClickListener);
		// Needs mView, so it must come after inflateView; the getters below look views up in it.
		updateSignature(MyApp.getInstance().getSignatureTemplate());
		return mView;
	}
	
	/**
	 * Looks the view up on each call instead of caching it; valid only once onCreateView has set
	 * mView.
	 */
	private TextView getSignatureInput() {
		return (TextView) mView.findViewById(R.id.signatureInput);
	}

	private TextView getNoSignatureInput() {
		return (TextView) mView.findViewById(R.id.noSignatureInput);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mAppActivity = (AppFragmentActivity) activity;
		} catch (Exception e) {
			// A host that is not an AppFragmentActivity fails here at attach time; the save button
			// later relies on it for showLoadingDialog.
			throw new ClassCastException(activity.toString() + " must implement AppFragmentActivity");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void showEditSignatureDialog(final Template mPassedInTemplate) {
		View customView = LayoutInflater.from(getActivity()).inflate(R.layout.user_template_input, null);
		View templateNameWrapper = customView.findViewById(R.id.templateNameWrapper);
		// Reuses the user-template input layout with the name field hidden, because the name is
		// fixed as "MTSignature" when saving.
		templateNameWrapper.setVisibility(View.GONE);
		final EditText templateNameInput = (EditText) customView.findViewById(R.id.templateNameInput);
		templateNameInput.setVisibility(View.GONE);
		final EditText templateBodyInput = (EditText) customView.findViewById(R.id.templateBodyInput);
		final TextView templateBodyString = (TextView) customView.findViewById(R.id.templateBodyString);
		templateBodyString.setText(R.string.signature);

		// Only a template that already has an id is prefilled, with the cursor placed at the end
		// of the body; otherwise the dialog opens empty.
		if(mPassedInTemplate != null && !TextUtils.isEmpty(mPassedInTemplate.getTemplateId())) {
			templateNameInput.setText(mPassedInTemplate.getName());
			templateBodyInput.setText(mPassedInTemplate.getBody());
			templateBodyInput .setSelection(mPassedInTemplate.getBody().length());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(customView)
		.setPositiveButton(R.string.button_save, null)
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog alertDialog = builder.create();
		// getButton returns null until the dialog is shown, so show() must come before the
		// listener is attached.
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String body = templateBodyInput.getText().toString();
				// The loading dialog stays up until one of the event handlers below dismisses it.
				mAppActivity.showLoadingDialog();
				// Same test as the prefill above: a template with an id is updated, anything else
				// creates a new one.
				if(mPassedInTemplate != null &&
						!TextUtils.isEmpty(mPassedInTemplate.getTemplateId())) {
					// Carries over id, email and the updated value from the old template, forces
					// the name and takes the new body; the task receives both old and new
					// templates.
					Template updatedTemplate = new Template();
					updatedTemplate.setTemplateId(mPassedInTemplate.getTemplateId());
					updatedTemplate.setEmail(mPassedInTemplate.getEmail());
					updatedTemplate.setUpdated(mPassedInTemplate.getUpdated());
					updatedTemplate.setName("MTSignature");
					updatedTemplate.setBody(body);
					new UpdateUserTemplateInfoAsyncTask(
							getActivity(),
							mPassedInTemplate,
							updatedTemplate).execute();
				} else {
					Template mNewTemplate = new Template();
					mNewTemplate.setName("MTSignature");
					mNewTemplate.setBody(body);
					new CreateUserTemplateAsyncTask(
							getActivity(),
							mNewTemplate).execute();
				}

				// The dialog closes at once; the outcome arrives later through
				// UserTemplateCreatedEvent or UserTemplateUpdatedEvent.
				alertDialog.dismiss();
			}
		});
	}

	public void updateSignature(Template signature) {
    	if(Log.shouldLogToDatabase()) {
    		Log.db("SignatureSettingsFragment", "updateSignature - signature id: " +
    				(signature != null ? signature.getTemplateId() : ""));
    	}
    	// Example: a null signature or an empty body leaves "", which shows the no-signature text.
    	// A body of "   " passes the check below but trims to empty further down, so it is hidden
    	// too.
    	String signatureString = "";
        if(signature != null && !TextUtils.isEmpty(signature.getBody())) {
        	signatureString = signature.getBody();
        }
    	if(Log.shouldLogToDatabase()) {
    		Log.db("SignatureSettingsFragment", "updateSignature - signature: " + signatureString);
    	}

        final TextView signatureInput = getSignatureInput();
        final View noSignatureInput = getNoSignatureInput();
        if(TextUtils.isEmpty(signatureString.trim())) {
        	signatureInput.setVisibility(View.GONE);
        	noSignatureInput.setVisibility(View.VISIBLE);
        } else {
            signatureInput.setText(signatureString);
        	signatureInput.setVisibility(View.VISIBLE);
        	noSignatureInput.setVisibility(View.GONE);
        }
        // Stored even when null or blank, so the next edit dialog uses exactly what is displayed.
        mSignatureTemplate = signature;
	}

    public void onEventMainThread(UserTemplateCreatedEvent event) {
		if(Log.shouldLogToDatabase()) {
			Log.db("SignatureSettingsFragment", "onEvent - created errorString: " +
					event.getErrorString());
		}
		// An empty error string means success. A created template that is not a signature passes
		// through with no action here.
		if(TextUtils.isEmpty(event.getErrorString())) {
			Template resultTemplate = event.getTemplate();
			if(resultTemplate.isSignature()) {
				Analytics.get().recordKissMetricsEvent("signature-saved")
				.logIntercomEvent("pro-signature-saved");
				dismissLoadingDialog();
		    	updateSignature(resultTemplate);
				Toast.makeText(
						getActivity(),
						R.string.signature_created_success_message,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			showEventError(event.getErrorString());
		}
    }

    public void onEventMainThread(UserTemplateUpdatedEvent event) {
		// Success is judged by isUpdated, not by the error string as in the created handler.
		if(event.isUpdated()) {
			Template newTemplate = event.getNewTemplate();
			if(Log.shouldLogToDatabase()) {
				Log.db("SignatureSettingsFragment", "onEvent - isSignature: " +
						newTemplate.isSignature());
			}
			if(newTemplate.isSignature()) {
				Analytics.get().recordKissMetricsEvent("signature-saved")
				.logIntercomEvent("pro-signature-saved");
		    	updateSignature(newTemplate);
				dismissLoadingDialog();
				Toast.makeText(
						getActivity(),
						R.string.signature_updated_success_message,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			showEventError(event.getErrorString());
		}
    }

    private void showEventError(String errorString) {
        // The loading dialog is closed before the error message is shown, so the message is not
        // left behind it.
        dismissLoadingDialog();
    	showMessage(
    			getString(R.string.error),
    			errorString
    			);
    }

    public Template getSignatureTemplate() {
    	return mSignatureTemplate;
    }
}
