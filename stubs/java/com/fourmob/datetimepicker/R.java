// Stand-in for the datetimepicker library's R (its resources are not served); only the ids this app reads.
// The stand-in dialogs give their done buttons these (framework) ids.
package com.fourmob.datetimepicker;

public final class R {
    public static final class id {
        public static final int done = android.R.id.button1;
        public static final int done_button = android.R.id.button2;
    }
}
