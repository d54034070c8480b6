/*
 * Hosts ContactListFragment under a toolbar with an up arrow. The contact-list theme is applied
 * before super.onCreate so it affects the inflated views, and the fragment receives the launching
 * intent's extras as its arguments.
 */
package com.pritevan.tablet.contacts.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

public class ContactListActivity extends AppFragmentActivityImpl {

    private int mCurrentThemeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mCurrentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.CONTACT_LIST);
        setTheme(mCurrentThemeId);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list);

        setToolbarNavigationUp(R.string.contact_lists_title);

        Fragment contactListFragment = new ContactListFragment();
        contactListFragment.setArguments(getIntent().getExtras());

        // Add the fragment to the contact list container
        if (savedInstanceState == null) {
            // Added only on a fresh start, because after recreation the fragment manager restores
            // the existing fragment and adding again would stack a second copy.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contactListContainer, contactListFragment, "ContactListFragment")
                    .commit();
        }
    }

    @Override
    protected int getActiveDrawerItem() {
        // Drawer item reported as active here; the edit screen returns the same value.
        return 14;
    }

}
