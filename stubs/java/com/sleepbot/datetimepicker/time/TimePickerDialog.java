// Stand-in for sleepbot's datetimepicker TimePickerDialog (served 0.0.2 lacks setHeaderTitle and uses the support DialogFragment); only the members this app calls.
// An androidx DialogFragment showing a header, android.widget.TimePicker and a done button.
package com.sleepbot.datetimepicker.time;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fourmob.datetimepicker.R;

public class TimePickerDialog extends DialogFragment {
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener callBack;
    private int hour, minute;
    private boolean is24Hour, vibrate;
    private String headerTitle;
    private RadialPickerLayout picker;

    public void initialize(OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24Hour, boolean vibrate) {
        this.callBack = callBack;
        this.hour = hourOfDay;
        this.minute = minute;
        this.is24Hour = is24Hour;
        this.vibrate = vibrate;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        callBack = listener;
    }

    public void setStartTime(int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
    }

    public void setHeaderTitle(String title) {
        headerTitle = title;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (headerTitle != null) {
            TextView header = new TextView(inflater.getContext());
            header.setText(headerTitle);
            root.addView(header);
        }
        picker = new RadialPickerLayout(inflater.getContext());
        picker.timePicker.setIs24HourView(is24Hour);
        picker.timePicker.setHour(hour);
        picker.timePicker.setMinute(minute);
        Button done = new Button(inflater.getContext());
        done.setId(R.id.done_button);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            if (vibrate) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            if (callBack != null) callBack.onTimeSet(picker, picker.timePicker.getHour(), picker.timePicker.getMinute());
            dismiss();
        });
        root.addView(picker);
        root.addView(done);
        return root;
    }
}
