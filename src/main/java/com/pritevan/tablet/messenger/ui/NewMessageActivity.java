/*
 * Shows a single NewMessageFragment on a themed screen with the action bar disabled. The launching
 * intent's extras are passed to the fragment as its arguments.
 */
package com.pritevan.tablet.messenger.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

import de.greenrobot.event.EventBus;

public class NewMessageActivity extends AppFragmentActivityImpl {

    private final String TAG = "NewMessageActivity";

    private int mCurrentThemeId = R.style.DefaultNewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme must precede super.onCreate so that views inflated afterwards use the chosen
        // theme.
        mCurrentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.NEW_MESSAGE);
        setTheme(mCurrentThemeId);
        setActionBarEnabled(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        // Skipped on recreation, because the fragment manager restores the existing fragment and
        // adding another would duplicate it.
        if (savedInstanceState == null) {
            Fragment fragment = new NewMessageFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.newMessageContainer,
                    fragment, "NewMessageFragment").commit();
        }

    }

    @Override
    protected void registerOnEventBus() {
        // Registers with priority 1, so this activity receives posted events before
        // default-priority subscribers in the same thread mode.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getActiveDrawerItem() {
        return -1;
    }

}
