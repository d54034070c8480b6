/*
 * Hosts the drafts list screen: it applies the drafts theme, sets a toolbar with an up arrow, and
 * links the bulk-delete menu item to the list fragment through EventBus. Choosing the item posts
 * RunBulkDeleteDraftsEvent. The onEventMainThread handler shows or hides that item according to
 * each DisplayBulkDeleteDraftsEvent.
 */
package com.pritevan.tablet.drafts.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.drafts.events.DisplayBulkDeleteDraftsEvent;
import com.pritevan.tablet.drafts.events.RunBulkDeleteDraftsEvent;

import de.greenrobot.event.EventBus;

public class DraftListActivity extends AppFragmentActivityImpl {
	
	private final String TAG = "DraftListActivity";
	private Menu mMenu;
	
	// Themes
	private int currentThemeId= R.style.DefaultDraftsTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// set theme
		currentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.DRAFTS);
		// setTheme runs before super.onCreate and setContentView so the inflated views take the
		// theme's attributes.
		setTheme(currentThemeId);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.draft_list_wrapper);
		setToolbarNavigationUp(R.string.overflowDrafts);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_drafts, menu);
		// mMenu is null until this runs, so the visibility handler below depends on the menu
		// having been created first.
		mMenu = menu;
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.bulkDelete) {
        	EventBus.getDefault().post(new RunBulkDeleteDraftsEvent());
			return true;
		} else
            return super.onOptionsItemSelected(item);
    }

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	public void onEventMainThread(DisplayBulkDeleteDraftsEvent e) {
		// The item's visibility follows the event's flag: true shows it, false hides it.
		if (e.isShowDeleteIcon())
			mMenu.findItem(R.id.bulkDelete).setVisible(true);
		else
			mMenu.findItem(R.id.bulkDelete).setVisible(false);
	}

	@Override
	protected int getActiveDrawerItem() {
		return 4;
	}
}
