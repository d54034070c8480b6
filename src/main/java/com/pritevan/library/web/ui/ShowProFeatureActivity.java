/*
 * Hosts ShowProFeatureFragment inside a wrapper view that closes the activity when tapped outside
 * the content. The intent's extras become the fragment's arguments.
 */
package com.pritevan.library.web.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pritevan.library.R;

public class ShowProFeatureActivity extends AppCompatActivity {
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

        // A null listener still makes the container clickable, so taps inside it stop there
        // instead of finishing the activity.
        findViewById(R.id.showProFeatureContainer).setOnClickListener(null);

        // Only on first creation; after recreation the fragment manager brings back the existing
        // fragment.
        if (savedInstanceState == null) {
            // Create the fragment, set the extras and add it to the container
            Fragment fragment = new ShowProFeatureFragment();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.showProFeatureContainer, fragment, ShowProFeatureFragment.TAG).commit();
        }
    }
}
