/*
 * Hosts a CommonWebViewFragment on a themed modal screen that closes when the wrapper around the
 * container is tapped. The intent extras, including the URL, become the fragment's arguments.
 */
package com.pritevan.tablet.common.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.ThemeUtils;

public class CommonWebViewActivity extends AppFragmentActivityImpl {

	private int mCurrentThemeId = R.style.DefaultGoProTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so that the views are created with it.
		mCurrentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.GOPROMODAL);
		setTheme(mCurrentThemeId);

		setActionBarEnabled(false);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_web_view);

		findViewById(R.id.activityWrapper).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// A null listener still makes the container clickable, so taps inside it are consumed and
		// do not close the screen.
		findViewById(R.id.container).setOnClickListener(null);

		// On recreation the fragment manager restores the fragment itself, so adding another would
		// duplicate it.
		if (savedInstanceState != null) {
			return;
		}
		Fragment fragment = new CommonWebViewFragment();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, fragment,
						CommonWebViewFragment.TAG).commit();
	}

	@Override
	protected int getActiveDrawerItem() {
		return 13;
	}
}
