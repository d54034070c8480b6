// Stand-in for sleepbot's datetimepicker RadialPickerLayout (served 0.0.2 is unusable here); only the members this app calls.
// Wraps an android.widget.TimePicker instead of drawing a radial clock.
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    final TimePicker timePicker;

    public RadialPickerLayout(Context context) {
        super(context);
        timePicker = new TimePicker(context);
        addView(timePicker);
    }
}
