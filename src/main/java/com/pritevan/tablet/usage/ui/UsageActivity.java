/*
 * Hosts UsageFragment and answers its two link callbacks by opening the upgrade modal, passing a
 * different source string for each.
 */
package com.pritevan.tablet.usage.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

public class UsageActivity extends AppFragmentActivityImpl implements UsageFragment.UsageFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate so that it applies when the window and views are
    	// built.
    	setTheme(ThemeUtils.getTheme(ThemeUtils.Screen.USAGE));
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_usage);
        setToolbarNavigationUp(R.string.title_activity_usage);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start avoids a duplicate. The intent extras become the fragment's arguments.
        if (savedInstanceState == null) {
        	Fragment to = new UsageFragment();
        	to.setArguments(getIntent().getExtras());
        	getSupportFragmentManager().beginTransaction()
					.add(R.id.container, to, "UsageFragment")
					.commit();
        }

    }

	@Override
	protected int getActiveDrawerItem() {
		return 5;
	}

	@Override
	public void onGetMoreClicked() {
		showGoProModal("media-quota-link-usage-pane");
	}
	
	@Override
	public void onRemoveSendLimitClicked() {
		showGoProModal("remove-send-limit-link-usage-pane");
	}
	
	

}
