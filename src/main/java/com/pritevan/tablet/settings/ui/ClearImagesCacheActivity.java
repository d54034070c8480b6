/*
 * Shows a progress layout, clears the image caches through PicassoHelper, shows a long success
 * toast and finishes at once, all within onCreate, so the screen closes as soon as its work is
 * done.
 */
package com.pritevan.tablet.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.PicassoHelper;

public class ClearImagesCacheActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indeterminate_progress);

        PicassoHelper.getInstance().clearImageCaches();

        Toast.makeText(this, R.string.clear_image_cache_success, Toast.LENGTH_LONG).show();

        // Exit
        finish();
    }
}
