/*
 * Hosts the card entry screen. It applies the card-entry theme, inflates the container and, on
 * first creation, adds a CardEntryFragment whose arguments are the launching intent's extras. The
 * activity is that fragment's listener, so the fragment calls back here to close the screen or to
 * report that an upgrade finished.
 */
package com.pritevan.tablet.billing.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.ui.AppFragmentActivityImpl;
import com.pritevan.tablet.common.util.ThemeUtils;

public class CardEntryActivity extends AppFragmentActivityImpl implements CardEntryFragment.CardEntryFragmentListener {

    private int mCurrentThemId = R.style.DefaultCardEntryTheme;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        mCurrentThemId = ThemeUtils.getTheme(ThemeUtils.Screen.CARDENTRY);
        setTheme(mCurrentThemId);
        setActionBarEnabled(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_entry);

        mHandler = new Handler();

        // After a configuration change the fragment manager restores the existing fragment, so
        // adding another one here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        CardEntryFragment cardEntryFragment = new CardEntryFragment();
        cardEntryFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.cardEntryContainer, cardEntryFragment, CardEntryFragment.TAG).commit();

    }

    @Override
    protected int getActiveDrawerItem() {
        return -1;
    }

    @Override
    public void upgradeComplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.upgrading_to_pro, null));
        // The dialog can't be cancelled, so it stays up until the restart posted below runs 2000
        // ms later on this activity's handler.
        builder.setCancelable(false);
        builder.create().show();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartApplication(null);
            }
        }, 2000);
    }

    @Override
    public void close() {
        finish();
    }
}
