/*
 * Shows a progress layout, clears the trace log through TraceLogDataSource, shows a long success
 * toast and then finishes, all within onCreate on the main thread.
 */
package com.pritevan.tablet.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.pritevan.library.log.TraceLogDataSource;
import com.pritevan.tablet.R;

public class ClearLogsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.indeterminate_progress);

        TraceLogDataSource.clearTraceLog(this);

        Toast.makeText(this, R.string.clear_debug_log_success, Toast.LENGTH_LONG).show();

        // Exit
        finish();
    }
}
