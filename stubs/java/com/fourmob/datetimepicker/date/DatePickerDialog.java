// Stand-in for fourmob's datetimepicker DatePickerDialog (served 0.0.2 uses the support DialogFragment); only the members this app calls.
// An androidx DialogFragment showing android.widget.DatePicker and a done button.
package com.fourmob.datetimepicker.date;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.fourmob.datetimepicker.R;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int month, int day);
    }

    private OnDateSetListener callBack;
    private int year, month, day, minYear, maxYear;
    private boolean vibrate, closeOnSingleTapDay;
    private DatePicker picker;

    public void initialize(OnDateSetListener callBack, int year, int month, int day, boolean vibrate) {
        this.callBack = callBack;
        this.year = year;
        this.month = month;
        this.day = day;
        this.vibrate = vibrate;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        callBack = listener;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setYearRange(int minYear, int maxYear) {
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    public void setCloseOnSingleTapDay(boolean close) {
        closeOnSingleTapDay = close;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        picker = new DatePicker(inflater.getContext());
        if (maxYear > minYear) {
            Calendar c = Calendar.getInstance();
            c.set(minYear, Calendar.JANUARY, 1, 0, 0, 0);
            picker.setMinDate(c.getTimeInMillis());
            c.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
            picker.setMaxDate(c.getTimeInMillis());
        }
        picker.init(year, month, day, (view, y, m, d) -> {
            if (closeOnSingleTapDay) onDone();
        });
        Button done = new Button(inflater.getContext());
        done.setId(R.id.done);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> onDone());
        root.addView(picker);
        root.addView(done);
        return root;
    }

    private void onDone() {
        if (vibrate) picker.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (callBack != null) callBack.onDateSet(this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        dismiss();
    }
}
