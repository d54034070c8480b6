/*
 * Hosts GoProFragment inside a wrapper view that closes the activity when tapped outside the
 * content container. The launch intent's extras become the fragment's arguments.
 */
package com.pritevan.library.web.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pritevan.library.R;

public class GoProActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pro_feature);

        findViewById(R.id.activityWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Setting even a null listener makes the container clickable, so taps on the content stop
        // there and do not reach the wrapper's finish handler.
        findViewById(R.id.showProFeatureContainer).setOnClickListener(null);

        // Create the fragment, set the extras and add it to the container
        if (savedInstanceState != null) {
            // On recreation the fragment manager restores the existing fragment, so adding another
            // here would stack a duplicate.
            return;
        }
        Fragment fragment = new GoProFragment();
        fragment.setArguments(getIntent().getExtras());

        getSupportFragmentManager().beginTransaction().add(R.id.showProFeatureContainer, fragment, GoProFragment.TAG).commit();
    }
}
