/*
 * Opens an otherwise empty screen whose only job is to host UserTemplateInputFragment as a dialog,
 * forwarding the launching intent's extras as the fragment's arguments.
 */
package com.pritevan.tablet.templates.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;

public class UserTemplateInputActivity extends AppFragmentActivityImpl {

    @Override
    protected int getActiveDrawerItem() {
        return 12;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setActionBarEnabled(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        // Only on a fresh start: after recreation the FragmentManager restores the dialog itself,
        // and adding it again would show a second copy.
        if (savedInstanceState == null) {

            final FragmentManager fm = getSupportFragmentManager();
            UserTemplateInputFragment fragment = new UserTemplateInputFragment();

            // Pass through the extras passed in from the intent
            fragment.setArguments(getIntent().getExtras());

            // Show the fragment
            fragment.show(fm,"user_template_input_dialog");
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

}
