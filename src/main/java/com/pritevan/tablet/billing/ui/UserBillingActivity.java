package com.pritevan.tablet.billing.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.models.UserBillingInfo;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

/**
 * Billing account screen (plan, payment methods); hosts UserBillingFragment, which reports the
 * loaded billing info back here.
 */
public class UserBillingActivity extends AppFragmentActivityImpl implements UserBillingFragment.UserBillingFragmentListener {

    private UserBillingInfo mUserBillingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the inflated views use it.
        setTheme(ThemeUtils.getTheme(ThemeUtils.Screen.BILLING));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_billing);
        setToolbarNavigationUp(R.string.title_activity_user_billing);

        // After recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            Fragment fragment = new UserBillingFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "UserBillingFragment")
                    .commit();
        }
    }

    @Override
    protected int getActiveDrawerItem() {
        return 5;
    }

    @Override
    public void showGoProModal(String fromLocation) {
        super.showGoProModal(fromLocation);
    }

    @Override
    public void setUserBillingInfo(UserBillingInfo userBillingInfo) {
        mUserBillingInfo = userBillingInfo;
    }
}
