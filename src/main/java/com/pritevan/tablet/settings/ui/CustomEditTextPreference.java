/*
 * Makes an EditTextPreference check the typed text before saving it. showDialog replaces the
 * positive button's click listener with one that runs the optional validator: a null result saves
 * and closes the dialog, while any message is shown as the field's error and the dialog stays
 * open. With no validator set, every value is accepted.
 */
package com.pritevan.tablet.settings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CustomEditTextPreference extends EditTextPreference {

    private CustomEditTextPreferenceValidator customEditTextPreferenceValidator;

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Must follow super.showDialog, because the dialog and its buttons exist only once it has
        // been shown.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);

        // Clears any error left from an earlier rejected value when the dialog opens again.
        getEditText().setError(null);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonClicked(v);
            }
        });
    }

    private void onPositiveButtonClicked(View dialogView) {
        final EditText editTextView = getEditText();

        String validationMessage = onValidate(editTextView.getText().toString());

        if (validationMessage == null) {
            getEditText().setError(null);
            // Records a positive choice just as the stock button would, so that dismissing the
            // dialog then lets EditTextPreference save the text.
            onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
            getDialog().dismiss();
        } else {
            getEditText().setError(validationMessage);
        }
    }

    private String onValidate(String value) {
        String errorMessage = null;

        if (customEditTextPreferenceValidator != null) {
            errorMessage = customEditTextPreferenceValidator.validate(value);
        }

        return errorMessage;
    }

    public void setCustomEditTextPreferenceValidator(CustomEditTextPreferenceValidator customEditTextPreferenceValidator) {
        this.customEditTextPreferenceValidator = customEditTextPreferenceValidator;
    }

    public interface CustomEditTextPreferenceValidator {
        String validate(String value);
    }
}
