package com.pritevan.tablet.drafts.ui;

import android.os.Bundle;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

/**
 * Popup listing the drafts for the "phone_number" extra. DraftListFragment returns the tapped
 * draft under "result_draft" with RESULT_OK and closes the popup.
 */
public class DraftListPopupActivity extends AppFragmentActivityImpl {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, or the views are
		// inflated with the default theme.
		setTheme(ThemeUtils.getTheme(ThemeUtils.Screen.DRAFTS_POPUP));
		setActionBarEnabled(false);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.draft_list_popup_wrapper);
	}

	@Override
	protected int getActiveDrawerItem() {
		return -1;
	}
}
