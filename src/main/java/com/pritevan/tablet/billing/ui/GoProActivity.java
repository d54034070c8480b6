/*
 * Shows the go-pro fragment in a themed modal. Tapping the outer wrapper finishes the activity,
 * while taps inside the content container are absorbed so they don't close it. On first creation a
 * GoProFragment is added with the intent's extras as its arguments; after recreation the fragment
 * manager restores it instead.
 */
package com.pritevan.tablet.billing.ui;

import android.os.Bundle;
import android.view.View;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

public class GoProActivity extends AppFragmentActivityImpl {

    private int mCurrentThemeId = R.style.DefaultGoProTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mCurrentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.GOPROMODAL);
        setTheme(mCurrentThemeId);
        setActionBarEnabled(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pro_feature);

        findViewById(R.id.activityWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Setting even a null listener makes the view clickable, so it consumes taps before they
        // reach the wrapper's finish listener.
        findViewById(R.id.showProFeatureContainer).setOnClickListener(null);

        if (savedInstanceState != null) {
            return;
        }
            GoProFragment cardEntryFragment = new GoProFragment();
        cardEntryFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.showProFeatureContainer, cardEntryFragment, "GoProFragment").commit();
    }

    @Override
    protected int getActiveDrawerItem() {
        return -1;
    }
}
