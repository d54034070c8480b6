package com.pritevan.tablet.media.ui;

import android.os.Bundle;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

/**
 * Photos & Videos screen (drawer item 2); media_list_wrapper holds the MediaListFragment, and the
 * drawer's refresh action reloads it through REFRESH_UI.
 */
public class MediaActivity extends AppFragmentActivityImpl {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, or the views are
		// inflated with the default theme.
		setTheme(ThemeUtils.getTheme(ThemeUtils.Screen.PHOTOS_VIDEOS));

		super.onCreate(savedInstanceState);

		setContentView(R.layout.media_list_wrapper);
		setTitle(R.string.tabMediaLabel);
	}

	@Override
	protected int getActiveDrawerItem() {
		return 2;
	}
}
