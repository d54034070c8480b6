/*
 * Checks whether a 5,000,000-character string can be built. onCreate appends a single a five
 * million times, logs the string and its length, records a success line through LibraryLog.db and
 * shows a toast, then finishes at once. If an Exception is thrown on the way, the error is logged
 * and a failure toast is shown instead.
 */
package com.pritevan.library.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.pritevan.library.util.LibraryLog;

public class StringTestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < 5000000; i++) {
                sb.append("a");
            }
            String t = sb.toString();
            LibraryLog.v("com.pritevan.library", "StringTestReceiver", "onCreate - string=" + t);
            LibraryLog.v("com.pritevan.library", "StringTestReceiver", "onCreate - t length=" + t.length());
            LibraryLog.db(this, "com.pritevan.library", "StringTestReceiver", "able to build text 5000000 characters long");
            Toast.makeText(this, "able to build text 5000000 characters long", Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            LibraryLog.e("com.pritevan.library", "StringTestReceiver", "onCreate - error", e);
            Toast.makeText(this, "unable to build text 5000000 characters long", Toast.LENGTH_LONG).show();
        }
        finish();
	}

}
