/*
 * Hosts a two-page tabbed screen, templates on page 0 and signature on page 1, filled from one
 * load of the user's templates. The intent's EXTRA_TAB picks the opening page. onResume starts a
 * GetAllUserTemplatesAsyncTask carrying the templates page's scroll position. onEventMainThread
 * hands the returned list and that position to the templates fragment, and the MyApp signature
 * template to the signature fragment. Saved state goes into a TemplateSettingsState kept on the
 * MyApp singleton rather than in the Bundle, and onDestroy resets it to null.
 */
package com.pritevan.tablet.templates.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ThemeUtils;
import com.pritevan.tablet.templates.data.Template;
import com.pritevan.tablet.templates.events.GetUserTemplatesEvent;
import com.pritevan.tablet.templates.tasks.GetAllUserTemplatesAsyncTask;

import java.util.List;

public class TemplateSignatureSettingsActivity extends AppFragmentActivityImpl {

    public static final String EXTRA_TAB = "extra_tab";
    public static final String EXTRA_TAB_TEMPLATES = "templates";
    public static final String EXTRA_TAB_SIGNATURE = "signature";

    private Handler mHandler;
    private TabLayout mSettingsTabLayout;
    private ViewPager mSettingsViewPager;
    private int currentThemeId = R.style.DefaultTemplatesTheme;

    @Override
    protected int getActiveDrawerItem() {
        return 5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme for the templates screen is resolved and applied before super.onCreate and
        // setContentView, so the inflated layout and toolbar are styled by it.
        currentThemeId = ThemeUtils.getTheme(ThemeUtils.Screen.TEMPLATE);
        setTheme(currentThemeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_template_signature);
        mHandler = new Handler();
        setToolbarNavigationUp(R.string.signature_templates_preference);

        mSettingsViewPager = (ViewPager)findViewById(R.id.settingsViewPager);
        // Setting the adapter first lets setupWithViewPager build the two tabs from its getCount
        // and getPageTitle.
        mSettingsViewPager.setAdapter(new ActivityPagerAdapter(getSupportFragmentManager(), this));
        mSettingsTabLayout = (TabLayout)findViewById(R.id.settingsTabLayout);
        mSettingsTabLayout.setupWithViewPager(mSettingsViewPager);

        String passedInTab = getIntent().getStringExtra(EXTRA_TAB);

        passedInTab = TextUtils.isEmpty(passedInTab) ? EXTRA_TAB_TEMPLATES : passedInTab;

        int initialItem = 0;

        // Only a case-insensitive match on signature selects page 1: "Signature" opens page 1,
        // while "templates", an unknown value or a missing extra stays on page 0.
        if (passedInTab.equalsIgnoreCase(EXTRA_TAB_SIGNATURE)) {

            initialItem = 1;
        }

        mSettingsViewPager.setCurrentItem(initialItem);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, including the first one after onCreate, so the pages reflect
        // changes made while the activity was in the background.
        updateList();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {

        MyApp.getInstance().setTemplateSettingsState(null);
        super.onDestroy();
    }

    private void updateList() {

        showLoadingDialog();

        // The scroll position travels with the task and comes back in the event, so the reloaded
        // list can return to it. getTemplateSettingsFragment creates the fragment if none is
        // cached, so there is a fragment to ask here.
        final int firstVisiblePosition = getActivityPagerAdapter().getTemplateSettingsFragment().getFirstVisiblePosition();
        new GetAllUserTemplatesAsyncTask(this, firstVisiblePosition).execute();
    }

    /**
     * An empty error string means success, and both pages are refreshed. Otherwise the error is
     * shown in a message dialog and neither page changes. The loading dialog is dismissed either
     * way.
     */
    public void onEventMainThread(GetUserTemplatesEvent event) {

        dismissLoadingDialog();

        if (TextUtils.isEmpty(event.getErrorString())) {

            List<Template> templateList = event.getTemplateList();

            if (Log.shouldLogToDatabase()) Log.db("TemplateSignatureSettingsActivity","onEventMainThread - event list size: " + templateList.size());
            // Update the list
            ActivityPagerAdapter activityPagerAdapter = getActivityPagerAdapter();
            TemplateSettingsFragment templateSettingsFragment = activityPagerAdapter.getTemplateSettingsFragment();

            if (Log.shouldLogToDatabase()) Log.db("TemplateSignatureSettingsActivity","onEventMainThread - templateSettingsFragment is null: " + (templateSettingsFragment == null));

            if (templateSettingsFragment != null) {

                // The position passed here is the one captured in updateList, not the list's
                // current one.
                templateSettingsFragment.processTemplateList(templateList, event.getFirstVisiblePosition());
            }

            // Update signature
            SignatureSettingsFragment signatureSettingsFragment = activityPagerAdapter.getSignatureSettingsFragment();

            if (signatureSettingsFragment != null) {

                // The signature comes from the MyApp singleton, not from the event's list.
                signatureSettingsFragment.updateSignature(MyApp.getInstance().getSignatureTemplate());
            }


        } else {

            showMessage(getString(R.string.error), event.getErrorString());
        }



    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Build the state object

        TemplateSettingsState state = new TemplateSettingsState();
        ActivityPagerAdapter pagerAdapter = getActivityPagerAdapter();
        // The stored list is the templates fragment's current list with the signature, when there
        // is one, inserted at index 0. For example, templates A and B with signature S are stored
        // as S, A, B.
        List<Template> templateList = pagerAdapter.getTemplateSettingsFragment().getCurrentList();

        // Add the signature back to the list
        Template signatureTemplate = pagerAdapter.getSignatureSettingsFragment().getSignatureTemplate();

        if (signatureTemplate != null) {

            templateList.add(0, signatureTemplate);
        }

        state.setRetainedTemplateList(templateList);
        state.setRetainedFirstVisiblePosition(pagerAdapter.getTemplateSettingsFragment().getFirstVisiblePosition());

        MyApp.getInstance().setTemplateSettingsState(state);
    }

    private ActivityPagerAdapter getActivityPagerAdapter() {

        return (ActivityPagerAdapter)mSettingsViewPager.getAdapter();
    }

    /**
     * A FragmentPagerAdapter with two fixed pages that remembers the fragment for each page so the
     * activity can call into them directly.
     */
    public class ActivityPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        private TemplateSettingsFragment mTemplateSettingsFragment;
        private SignatureSettingsFragment mSignatureSettingsFragment;

        public ActivityPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            mContext = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            switch (position) {

                case 0:

                    return mContext.getString(R.string.templates);

                case 1:

                    return mContext.getString(R.string.signature);
            }

            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are created once and reused for each page.

            Fragment item;

            switch (position) {

                case 0:

                    // Because a missing fragment is created here, the getters below never return
                    // null for pages 0 and 1, even before the pager has shown them.
                    if (mTemplateSettingsFragment == null) {

                        mTemplateSettingsFragment = new TemplateSettingsFragment();
                    }

                    item = mTemplateSettingsFragment;

                    break;

                case 1:

                    if (mSignatureSettingsFragment == null) {

                        mSignatureSettingsFragment = new SignatureSettingsFragment();
                    }

                    item = mSignatureSettingsFragment;

                    break;

                default:

                    item = null;
            }

            return item;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Restored pages come back from the FragmentManager without getItem being called.
            Object item = super.instantiateItem(container, position);

            if (position == 0) {

                // Overwrites the cached field with the fragment actually attached, which after
                // recreation is the restored one rather than a fresh instance from getItem.
                mTemplateSettingsFragment = (TemplateSettingsFragment)item;

            } else if (position == 1) {

                mSignatureSettingsFragment = (SignatureSettingsFragment)item;
            }

            return item;
        }

        public TemplateSettingsFragment getTemplateSettingsFragment() {

            // Goes through getItem, so it returns the cached page-0 fragment or creates one if
            // none is cached yet.
            return (TemplateSettingsFragment)getItem(0);
        }

        public SignatureSettingsFragment getSignatureSettingsFragment() {

            return (SignatureSettingsFragment)getItem(1);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
