/*
 * Hosts the blocked-numbers screen with a theme chosen by ThemeUtils and an up-navigation toolbar
 * titled from resources.
 */
package com.pritevan.tablet.block.ui;

import android.os.Bundle;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

public class BlockedNumbersActivity extends AppFragmentActivityImpl {
	private int currentThemeId = R.style.DefaultBlockedNumbersTheme;
	
	@Override
	protected int getActiveDrawerItem() {
		return 5;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		currentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.BLOCKED_NUMBERS);
		// The theme must be set before super.onCreate and setContentView, or the inflated views
		// would take the previous theme.
		this.setTheme(currentThemeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_numbers);

		setToolbarNavigationUp(R.string.blocked_numbers_title);
	}

	
	



}
