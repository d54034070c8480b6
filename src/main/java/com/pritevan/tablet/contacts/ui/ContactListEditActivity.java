/*
 * Hosts ContactListEditFragment and passes it the launching intent's extras. The same screen
 * serves both creating and editing a contact list, and it picks the title by whether the extras
 * hold a contact group.
 */
package com.pritevan.tablet.contacts.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

public class ContactListEditActivity extends AppFragmentActivityImpl {

    private int mCurrentThemeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mCurrentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.CONTACT_LIST);
        // The theme must be set before super.onCreate so the inflated views pick it up.
        setTheme(mCurrentThemeId);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list_edit);

        // Edit mode depends only on whether the key is present, not on its value. getExtras must
        // return a bundle here, so the intent has to carry extras even for a new list.
        boolean editMode = getIntent().getExtras().containsKey("extra_contactgroup");

        setToolbarNavigationUp(editMode
                ? R.string.title_activity_contact_list_edit
                : R.string.title_activity_contact_list_new);

        Fragment contactListEditFragment = new ContactListEditFragment();
        contactListEditFragment.setArguments(getIntent().getExtras());

        // Add the fragment to the contact list edit container
        if (savedInstanceState == null) {
            // Added only on a fresh start, so a recreated activity keeps the restored fragment
            // instead of gaining a duplicate.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contactListEditContainer, contactListEditFragment, "ContactListEditFragment")
                    .commit();
        }
    }

    @Override
    protected int getActiveDrawerItem() {
        return 14;
    }

}
