package com.pritevan.tablet.billing.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.models.UserBillingInfo;
import com.pritevan.tablet.billing.tasks.CancelSubscriptionAsyncTask;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

/**
 * Billing account screen (plan, payment methods); hosts UserBillingFragment, which reports the
 * loaded billing info back here. Its menu offers cancelling a subscription the loaded info holds.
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
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_billing, menu);
        menu.findItem(R.id.cancelSubscription).setVisible(mUserBillingInfo != null && !TextUtils.isEmpty(mUserBillingInfo.getSubscription().getStatus()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancelSubscription) {
            showConfirmMessage(getString(R.string.user_billing_cancel_subscription), getString(R.string.user_billing_cancel_subscription_confirm),
                    getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLoadingDialog();
                            new CancelSubscriptionAsyncTask(UserBillingActivity.this).execute();
                        }
                    }, getString(R.string.button_no), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
