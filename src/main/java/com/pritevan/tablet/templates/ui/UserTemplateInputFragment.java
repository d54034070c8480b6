/*
 * Shows a themed dialog for writing a template's name and body, used both to create a template and
 * to edit one. A passed-in template without an id is created, and one with an id is updated.
 * Saving shows the host's loading dialog and starts an async task. The fragment stays registered
 * on EventBus from onCreate to onDestroy, and its created and updated handlers dismiss the loading
 * dialog, then either finish the host activity or show the error.
 */
package com.pritevan.tablet.templates.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.helpers.Analytics;
import com.pritevan.tablet.common.ui.AppFragmentActivity;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.UserTemplateCreatedEvent;
import com.pritevan.tablet.templates.events.UserTemplateUpdatedEvent;
import com.pritevan.tablet.templates.tasks.CreateUserTemplateAsyncTask;
import com.pritevan.tablet.templates.tasks.UpdateUserTemplateInfoAsyncTask;

import de.greenrobot.event.EventBus;

public class UserTemplateInputFragment extends DialogFragment {

    public static final String EXTRA_TEMPLATE = "extra_template";

    private AppFragmentActivity mAppActivity;
    private LayoutInflater mInflater;
    private Handler mHandler;
    private EditText nameInputField;
    private EditText bodyInputField;
    private Template mPassedInTemplate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that is not an AppFragmentActivity fails here with a message naming it,
            // instead of failing later when the loading dialog or messages are needed.
            mAppActivity = (AppFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AppFragmentActivity");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested here, before the dialog gets its content, because window features cannot be
        // requested after content is set. The background behind the dialog is dimmed to half
        // strength.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().dimAmount = 0.5f;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Access any arguments passed into this fragment
        Bundle args = getArguments();

        if (args != null) {

            // With arguments present, the template comes from EXTRA_TEMPLATE. Without any
            // arguments, a new Template is used instead.
            mPassedInTemplate = args.getParcelable(EXTRA_TEMPLATE);

        } else {

            mPassedInTemplate = new Template();
        }

        mHandler = new Handler();

        // Registered between onCreate and onDestroy so results are still received while the
        // dialog is in the background. The second argument is the subscriber priority.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clone the layout inflater, but change the theme settings to use the new template theme
        mInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), ThemeUtils.getTheme(ThemeUtils.Screen.NEW_TEMPLATE)));

        final View view = mInflater.inflate(R.layout.fragment_user_template_input, container, false);

        nameInputField = (EditText)view.findViewById(R.id.templateNameInput);
        bodyInputField = (EditText)view.findViewById(R.id.templateBodyInput);

        if (mPassedInTemplate != null) {

            nameInputField.setText(mPassedInTemplate.getName());
            bodyInputField.setText(mPassedInTemplate.getBody());
        }

        // Setup save button
        ImageButton saveButton = (ImageButton)view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                save();
            }
        });

        ImageButton cancelButton = (ImageButton)view.findViewById(R.id.closeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel finishes the hosting activity, which takes the dialog with it, instead of
                // only dismissing the dialog.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void save() {

        String name = nameInputField.getText().toString();
        String body = bodyInputField.getText().toString();

        // Both fields must be non-empty. TextUtils.isEmpty only checks length, so a name of just
        // spaces passes.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(body)) {

            mAppActivity.showLoadingDialog();

            // A null or empty template id selects the create path. Any id selects an update of
            // that template.
            if (TextUtils.isEmpty(mPassedInTemplate.getTemplateId())) {

                // Create
                mPassedInTemplate.setName(name);
                // The create path writes the new values into the passed-in template object itself
                // before handing it to the task.
                mPassedInTemplate.setBody(body);

                new CreateUserTemplateAsyncTask(getActivity(), mPassedInTemplate).execute();

            } else { // Edit

                // The edit path builds a separate Template and passes both the original and this
                // one to the task.
                Template updatedTemplate = new Template();
                // These are the unique identifiers
                updatedTemplate.setTemplateId(mPassedInTemplate.getTemplateId());
                updatedTemplate.setEmail(mPassedInTemplate.getEmail());
                updatedTemplate.setUpdated(mPassedInTemplate.getUpdated());
                // The update data
                updatedTemplate.setName(name);
                updatedTemplate.setBody(body);

                new UpdateUserTemplateInfoAsyncTask(getActivity(), mPassedInTemplate, updatedTemplate).execute();
            }

        } else {

            mAppActivity.showMessage(getString(R.string.error), "Both Name and Body fields are required.");
        }
    }

    /**
     * On success, records an analytics event, shows a toast and finishes the host activity. On
     * failure, the dialog stays open with its text so the user can correct it and save again.
     */
    public void onEventMainThread(final UserTemplateCreatedEvent event) {

        mAppActivity.dismissLoadingDialog();

        if (TextUtils.isEmpty(event.getErrorString())) {

            Analytics.get().addData("location", "settings").recordKissMetricsEvent("template-saved");
            Toast.makeText(getActivity(), R.string.template_created_success_message, Toast.LENGTH_LONG).show();
            getActivity().finish();

        } else {

            // Show error message
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The error message is shown through mHandler on a later pass of the main
                    // loop, after the loading dialog has been dismissed above.
                    mAppActivity.showMessage(getString(R.string.error), event.getErrorString());
                }
            });
        }
    }

    /**
     * Same flow as the created handler, for the update task, with the update success message.
     */
    public void onEventMainThread(final UserTemplateUpdatedEvent event) {

        mAppActivity.dismissLoadingDialog();

        if (TextUtils.isEmpty(event.getErrorString())) {

            Analytics.get().addData("location", "settings").recordKissMetricsEvent("template-saved");
            Toast.makeText(getActivity(), R.string.template_updated_success_message, Toast.LENGTH_LONG).show();
            getActivity().finish();

        } else {

            // Show error message
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    mAppActivity.showMessage(getString(R.string.error), event.getErrorString());
                }
            });
        }

    }
}
